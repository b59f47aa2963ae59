package app.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.ext.EventQueuePatch;
import ji.ext.jiQuickStart;
import ji.io.ByteSink;
import ji.io.Log;
import ji.secure.EncryptedParameters;
import ji.util.CacheBuffer;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.TextArea;
import java.awt.TextComponent;
import ji.applet.support.AppletSupport;
import ji.applet.support.ShutdownFix;
import ji.document.Command;
import ji.io.PrefReader;
import ji.res.ResourceKey;
import ji.util.Invoker;
import ji.util.Rights;
import java.awt.Frame;
import ji.io.DocumentReader;
import app.sec.Permissions;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import ji.document.MenuFactory;
import ji.v1event.PageEvent;
import ji.filter.pdf.PdfLibrary;
import ji.res.FrameProvider;
import ji.res.ResourceLoader;
import app.sec.OptimizedCache;
import ji.util.LoadInfo;
import ji.util.ResourceLocator;
import ji.util.ViewerUtil;
import java.io.InputStream;
import java.net.URLConnection;
import ji.ext.ExtensionRegistry;
import ji.font.FontFactory;
import ji.res.ResourceSettings;
import ji.util.LocalInstall;
import ji.util.ProductNames;
import ji.util.TextUtil;
import ji.v1event.ProgressListener;
import ji.res.ResourceConfig;
import ji.res.ResourceTable;
import java.awt.Graphics;
import ji.adjustment.AdjustmentParams;
import java.awt.SystemColor;
import app.annotate.AnnotationStyle;
import java.lang.reflect.Method;
import java.util.Enumeration;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import ji.v1event.EventHandler;
import java.awt.Toolkit;
import java.io.FileOutputStream;
import ji.res.Resources;
import ji.util.Settings;
import ji.util.Flags;
import app.annotate.Annotation;
import ji.net.cookie.CookieParser;

/**
 * Nearly every setting is held as a String field that starts as null. Each instance receives its
 * own log tag at construction, and that tag is used for registration, environment checks and
 * logging.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler
{
  // Loads a document from the given path in the background, then clears the pending task.
  class DocLoadTask implements Runnable
  {
    /**
     * The path is stored as given and may be null. It is passed on to the load unchanged.
     */
    String path = null;

    public DocLoadTask(String path)
    {
      this.path = path;
    }

    public void run()
    {
      try
      {
        // The load is called with the enclosing applet, so it acts on the instance that created
        // this task.
        jiApplet.loadFromPath(jiApplet.this, path);
      }
      catch(Exception e)
      {
        // The exception is printed and swallowed, so run() always returns normally and no
        // exception leaves this thread.
        e.printStackTrace();
      }
      finally
      {
        // This runs even when the load throws, so the startup task is cleared on every exit path
        // and a failed load never leaves it set.
        jiApplet.setStartupTask(jiApplet.this, null);
      }
    }
        String docName = null;}

  DocumentPanel document = null;
  private Applet applet = null;
  private String language = null, description = null, altImageUrl = null;
  private String baseFilename = null, pageCount = null, buttonResource1 = null;
  private String appletName = null, buttonResource3 = null, appletVersion = null;
  private String archiveList2 = null, altDocumentPath = null, fileDir = null;
  private String timeout = null, acmRedirect = null, acmReInstall = null;
  private String acmUpdate = null, acmRemove = null, acmEnabled = null;
  private String acmCanRemoveCachedVersion = null;
  private String acmDownloadPrompt = null, acmDownloadPromptTrigger = null;
  private String backgroundParam = null, clickFlag = null;
  private String pageNumber = null, option200 = null, cachedPageUrls[] = null;
  private String pageNames[] = null, extraPageUrls[] = null, docThumbs[] = null, docNames[] = null;
  private String annotationSubstitutions[] = null;
  private String annotationTemplateValuesFile = null;
  private String backgroundImagePageNumber = null;
  private String archiveName = null, agentName = null, backUrls[] = null;
  private String annotationProperties = null;
  private String fileNetPoolParam = null;
  private String fileNetColdTemplateResource = null;
  private String fileNetColdSimpleValidation = null;
  private String fileNetColdUseTemplateResolution = null;
  private String fileNetColdUseDefaultFontHeight = null;
  private String option178 = null, filenetColdUseAllCrlfChars = null, maxColorMemory = null;
  private String maxColorMemoryLimit = null, webAnnotationReadMode = null;
  private String wangTextBorder = null;
  private String localAnnotationReadMode = null;
  private String webAnnotationWriteMode = null, appLabel = null, unsupportedWangError = null;
  private String saveAntAndWang = null;
  /**
   * The substitution delimiters start as ":", "," and "=". Unlike most string fields here, they
   * are not null at construction.
   */
  private String annotationSubstitutionDelimiter1 = ":";
  private String annotationSubstitutionDelimiter2 = ",", annotationSubstitutionDelimiter3 = "=";
  private String annotationEmptyDelimiter = null;
  private String separatorAnnotationFile = null;
  private String archiveList[] = null;
  private String docArrayCopy[] = null, docArrayCopy2[] = null;
  private String docThumbsEnabled = null, docThumbsImageEnabled = null;
  private String docThumbsTextEnabled = null, thumbsImageEnabled = null, thumbsTextEnabled = null;
  private String thumbsRetrieveOnView = null, customResourceList[] = null;
  private int currentDocIndex = 0;
  private String pageColors[] = null;
  private String boxNames[] = null;
  private String pageLabelNullifier = null;
  private String indexes[] = null, documentIndexes[] = null;
  private String indexList = null;
  private String byteStreamName = null;
  private String overlayUrl = null;
  private String boxFillColors[] = null, boxTextValues[] = null, boxAltNames[] = null;
  private String boxLineColors[] = null, boxTextColors[] = null;
  private String bar1Buttons[] = null, bar2Buttons[] = null;
  private String printLabels = null, printLabelBorder = null;
  private String printingFontSelectionEnabled = null, printingFontSize = null;
  private String printingFontName = null, printingFontBold = null;
  private String allowSelectAnnotation = null, allowAnnotationAutoScroll = null;
  private String allowAnnotationMove = null, abortPrintOnAppletClose = null;
  private String printingNotesFontName = null, printingNotesFontSize = null;
  private String printingNotesTitleFontSize = null, printingColorHeader = null;
  private String printingNotesText = null, printNoteAnnotation = null;
  private String printingNotesTextTitle = null, printingNotesTextPageTitle = null;
  private String printingNotesStandardFont = null, displayPageLabels = null, charset = null;
  private String printMargin = null;
  private String snapZoom = null, zoomWithMouseWheel = null, scale = null, option201 = null;
  private String enhance = null, colorSpec = null, enhanceModeAutoSharp = null, enhanceMenu = null;
  private String autoEnhanceBlack = null;
  private String autoColdResolution = null, resolutionEqualization = null;
  private String cacheDir = null, coldTextResolution = null, enhanceColor = null;
  private String cachedCode = null, border = null, invert = null, rotation = null;
  private String pageRotations[] = null;
  private String textScale = null, annotationTextScale = null, annotationTextBold = null;
  private String thumbsWidth = null, thumbsHeight = null, thumbsText = null;
  private String routeDocs = null, routeHtml = null, routeTarget = null;
  private String redirectTarget = null, flip = null;
  private String flickScrollEnabled = null, offscreenHighlightEnabled = null;
  private String areaZoomEnabled = null;
  private String areaZoom = null, areaCrop = null, fileBase = null;
  private String docBase = null, xScroll = null, yScroll = null;
  private String traceLoad = null, dirPath = null, dashSpec = null;
  private String simulateNetDelayResource = null, simulateNetDelayImage = null;
  private String deviceName = null, traceShutdown = null, renderSupport = null;
  private String useWindowsTempPath = null, traceFocus = null, traceClose = null;
  private String extraTrace = null, baseUrl = null, traceFile = null;
  private String traceNet = null, traceExtendedCache = null, tracePerformance = null;
  private String traceDecomp = null, traceAppletLifecycle = null;
  private String tracePro = null, traceFNSecurity = null, traceSync = null;
  private String traceKeys = null, traceDir = null, traceJavascript = null;
  private String traceQuickStart = null, tracePrint = null, traceFilter = null;
  private String tracePdfDecoderCommands = null, traceBurn = null;
  private String tracePrefetch = null, tracePaint = null, traceTime = null;
  private String traceException = null, traceAnnotManagement = null, printFrame = null;
  private String java1NtBackgroundPrinting = null, winCloseShutdownFix = null;
  private String prefOverrideAnnotationToolbar = null, simulateSlowConnection = null;
  private String annotationsSticky = null, emptyStickyNotesEnabled = null;
  private String allowMultipleStickyNotes = null;
  private String annotationsStickyAcrossPages = null, allowTextRubberband = null;
  private String areaZoomSticky = null, areaCropSticky = null;
  private String errorText = null, docButtonsInNw = null, enhanceButton = null;
  private String annotationEditButton = null, newWindowButtons = null;
  private String highlightColor = null, imageForeColor = null, imageBackColor = null;
  private String allButtons = null, progressBar = null, fallbackOption = null;
  private String allMenus = null, allKeys = null, supportKeys = null;
  private String resizeButtonDelay = null;
  private String dbCompressMode = null;
  private String eventHandler = null;
  private String eventInterest = null;
  private String serverEventHandler = null;
  private String serverFileMonitor = null, logHandler = null, documentId = null;
  private String imageHandlerUrl = null;
  private String imageKeyName = null;
  private String clickTarget = null, documentBaseFallback = null, memoryTrigger = null;
  private String toolTips = null, toolTipsBackground = null, toolTipsForeground = null;
  private String serviceNotFound = null;
  private String serviceTransformation = null, serviceOpenError = null;
  private String redirectOpenError = null, redirectNotFound = null;
  private String annotationClipping = null, serviceAnnotationError = null, focusBorder = null;
  private String autoScroll = null, cropOptions = null, adjustOptions = null;
  private String adjustControls1 = null, adjustControls4 = null, adjustControls8 = null;
  private String adjustControls24 = null, adjustBars = null, brightness = null;
  private String contrast = null, newWindow = null, luminance = null;
  private String cachePath = null, overrideExtendedCaching = null;
  private String allowOptimizePerformance = null, maxOptimizedMemory = null;
  private String lastResult = null, retrievalText = null;
  private String maxDBCache = null, processClip = null, maxDBCacheMem = null;
  private String retrievalTextDelay = null, imageDecodeTextDelay = null;
  private String keepPageAdjustments = null, keepDocumentAdjustments = null;
  private String defaultPrintDoc = null, rotateAnnotationsWithView = null,
          guideOption = null, defaultRotateDoc = null;
  private String defaultTransformDoc = null, option202 = null, option203 = null;
  private String defaultZoomDoc = null, option204 = null, delayRepaint = null;
  private String defaultAutoLimitPdfResolution = null;
  private String autoLimitPdfResolutionValue = null, autoLimitJpeg2000Resolution = null;
  private String jpeg2000PixelLimit = null, defaultPdfPixelDepth = null, defaultPdfResolution = null;
  private String defaultLineWidth = null, textFileFont = null, option205 = null;
  private String defaultFontHeight = null, defaultSavePage = null;
  private String defaultSaveFilename = null, fileButtons = null;
  private String fileButtonOpen = null, fileButtonClose = null, fileButtonSave = null;
  private String allowHeaderTags = null, allowHeaderTagsOnPrint = null;
  private String allowAnnotationRotationOnTags = null;
  private String allowResolutionTags = null, fileKeys = null;
  private String fileKeyOpen = null, fileKeyClose = null, fileKeySave = null, cacheDecomp = null;
  private String newWindowKey = null, flipOptions = null, infoOptions = null;
  private String infoOptionsShowSize = null, infoOptionsShowSizeCm = null;
  private String helpUrl = null, helpTarget = null, saveAllOptions = null;
  private String clipOptions = null, magOptions = null, zoom100Options = null;
  private String zoom100 = null, zoom = null, fileMenus = null, fileMenuOpen = null;
  private String fileMenuClose = null, fileMenuSave = null, menuNewWindow = null;
  private String imageButtons = null, option206 = null, option207 = null, option208 = null, option209 = null, option210 = null;
  private String option211 = null, option212 = null, option213 = null, option214 = null, option215 = null, option216 = null, option217 = null;
  private String option218 = null, option219 = null, option220 = null, option221 = null, option222 = null, option223 = null;
  private String imageSize = null, option224 = null, quickStartPath = null;
  private boolean hideStatus = false, disableShutdownDialogs = false;
  private boolean disableShutdownFix = false;
  private boolean disposed = false;
  private int quickstartLaunchHandle = 0;
  private String option225 = null, extraInfo = null, cacheDir2 = null;
  private String cookieDomain = null;
  private String extraInfo4 = null, extraInfo5 = null, extraInfo6 = null;
  private String option226 = null, option227 = null, option228 = null, option229 = null, option230 = null, option231 = null, option232 = null, option233 = null;
  private String option234 = null, option235 = null, backgroundSpec = null, foregroundColor = null;
  private String foregroundColors[] = null;
  private String option236 = null, option237 = null, option238 = null, option239 = null, option240 = null, printerName = null;
  private String option241 = null, option242 = null, option243 = null, option244 = null;
  private boolean modifyingAnnotations = false;
  private boolean annotationsChanged = false;
  private String mayScript = null;
  private String option245 = null, option246 = null, option247 = null, option248 = null, option249 = null, option250 = null, option251 = null;
  private String option252 = null, option253 = null, option254 = null, option255 = null, option256 = null, option257 = null, option258 = null;
  private String option259 = null;
  private String option260 = null, option261 = null, option262 = null, option263 = null, option264 = null, option265 = null;
  private String appName = null, option266 = null;
  private String option267 = null, option268 = null;
  private String widthExpr = null, heightExpr = null, option269 = null;
  private String option270 = null, option271 = null, option272 = null;
  private String docKey = null, option273 = null, option274 = null, option275 = null, option276 = null, option277 = null;
  private String option278 = null, option279 = null, option280 = null, option281 = null, option282 = null, option283 = null, option284 = null, option285 = null;
  private String option286 = null, option287 = null, option288 = null, option289 = null;
  private String option290 = null, option291 = null, option292 = null, option293 = null, option294 = null, option295 = null, option296 = null;
  private String option297 = null, option298 = null, option299 = null, option300 = null, option301 = null, option302 = null, option303 = null;
  private String option304 = null, option305 = null, option306 = null, option307 = null, option308 = null, option309 = null, option310 = null;
  private String option311 = null, option312 = null, option313 = null, option314 = null, option315 = null;
  private String option316 = null, labelOne = null, labelTwo = null, labelThree = null, labelFour = null;
  private String option317 = null, option318 = null, option319 = null, option320 = null, option111 = null;
  private String option321 = null, option322 = null, option323 = null, option324 = null, option325 = null;
  private String option326 = null, option327 = null, option328 = null, option329 = null, option330 = null;
  private String option331 = null, option332 = null, option333 = null, option334 = null;
  private String option335 = null, option336 = null, option337 = null, option338 = null, option339 = null, option340 = null;
  private String option341 = null, option342 = null, option343 = null;
  private String option344 = null, option345 = null, option346 = null, option347 = null, linkedMethodHolder = null, mainOption2 = null;
  private String option348 = null, option349 = null, option350 = null, option351 = null, option352 = null, option353 = null, option354 = null;
  private String option355 = null, option356 = null, eventHandlerError = null;
  private String cabBase = null, archiveName2 = null, option357 = null, option358 = null, option359 = null, rulerUnits = null;
  private String option360 = null, rulerScale = null, option361 = null, option362 = null, option363 = null, option364 = null, option365 = null;
  private String option366 = null, cropParam = null, option87 = null, option367 = null;
  private String initOption = null, loadOption = null, option368 = null, option369 = null;
  private String option370 = null, option371 = null, option372 = null, option373 = null, option374 = null, option375 = null, option376 = null;
  private String option377 = null, option378 = null, option379 = null, option380 = null;
  /**
   * A Hashtable throws NullPointerException for a null key or value, so entries stored here must
   * be non-null.
   */
  private Hashtable paramStore = new Hashtable();
  private String option381 = null, option382 = null, option383 = null, option384 = null, option385 = null, option386 = null, option387 = null;
  private String option388 = null, toolbarParam = null, option389 = null, option390 = null;
  private String option391 = null, option8a = null, option392 = null, option393 = null;
  private String option394 = null, commandUrl = null, reportUrl = null;
  private String outputSlots = null;
  private String servletUrl = null;
  private String postUrl = null;
  private String headerSpec = null, targetSpec = null;
  private String exportSpec = null, sourceSpec = null, printSpec = null;
  private String extraParams[] = null, lastResult2 = null;
  private String tertiaryOpenUrl = null, titleParam = null;
  private String fontParam = null;
  private boolean linkEnabled = false;
  private String option395 = null, option396 = null, option397 = null, option398 = null;
  private String option399 = null, annotationDefaults = null, option400 = null, option401 = null, rulerOptions = null;
  private String optionList402[] = null, optionList403[] = null;
  private String option404 = null, option405 = null, option406 = null, option407 = null, option408 = null;
  private int optionValue409 = -1;
  private String option410 = null, option411 = null, option412 = null, option413 = null;
  private String option414 = null, optionList415[] = null, option416 = null;
  private String option417 = null, option418 = null, shapeNames = null, shapeSpec = null;
  private String shapeArray1[] = null, shapeArray2[] = null;
  private String option419 = null, option420 = null, option421 = null, option422 = null, option423 = null, option424 = null;
  private String option425 = null, option426 = null, optionList427[] = null, optionList428[] = null, optionList429[] = null;
  private String option430 = null, option431 = null, option432 = null, option433 = null, option434 = null, option435 = null;
  private boolean optionFlag436 = false;
  private int layoutPasses = 0;
  private int heightPercent = 0;

  private int widthMargin = 0;
  private int heightMargin = 0;

  private String primaryTile = null, option184 = null, secondaryTile = null, tertiaryTile = null;
  private String flagParam = null, option107 = null;

  public static final boolean SHUTDOWN_DIALOG_CODE_ON = true;
  public static final int NORTH = 0;
  /**
   * Each direction is the previous one plus one, giving NORTH 0, EAST 1, SOUTH 2 and WEST 3.
   * Inserting a new value here shifts all later ones.
   */
  public static final int EAST = NORTH + 1;
  public static final int SOUTH = EAST + 1;
  public static final int WEST = SOUTH + 1;
  private int optionValue478 = 0;
  private int optionValue479 = 0;
  private Window parentWindow = null;
  /**
   * It is static, so a single lock object is shared by every applet in the class loader.
   */
  public static final Object EventProcessorLOCK = new Object();
  /**
   * These layout codes run from 0 to 6 and each must stay distinct.
   */
  public static final int FULLPAGE = 0;
  public static final int THUMBS_WEST = 1;
  public static final int THUMBS_NORTH = 2;
  public static final int THUMBS_EAST = 3;
  public static final int THUMBS_SOUTH = 4;
  public static final int THUMBS_ONLY = 5;
  public static final int TWO_PAGE = 6;
  /**
   * This is the name of the applet parameter that carries encrypted configuration.
   */
  public static final String PARAM_ENCRYPTED_PARAMETERS = "encConfig";
  /**
   * These scale modes run from 0 to 3 and each must stay distinct.
   */
  public static final int SCALE_FTOH = 0;
  public static final int SCALE_FTOW = 1;
  public static final int SCALE_BEST_FIT = 2;
  public static final int SCALE_ZOOM = 3;
  /**
   * Rotations are angles in degrees, all multiples of 90.
   */
  public static final int ROTATION_0 = 0;
  public static final int ROTATION_90 = 90;
  public static final int ROTATION_180 = 180;
  public static final int ROTATION_270 = 270;
  public static final int FLIP_NONE = 0;
  public static final int FLIP_H = 1;
  public static final int FLIP_V = 2;
  /**
   * The value 3 equals FLIP_H | FLIP_V, that is 1 | 2.
   */
  public static final int FLIP_HV = 3;
  ExitCanvas exitCanvas = null;
  private String option437 = null, option438 = null;

  private Rectangle clipBounds = null;
  Object pageObjects[] = null;
  URL separatorUrls[] = null;
  String optionList439[] = null, optionList440[] = null;
  Object pageObjectsCache[] = null;
  String appletArgs[] = null;
  Color labelColors[] = null;
  String altLabelTexts[] = null;
  Color altLabelColors[] = null;
  String docLabelTexts[] = null;
  Color docLabelColors[] = null;
  int rotationArray[] = null;

  private String option441 = null, option442 = null, option443 = null, option444 = null, option445 = null, option446 = null;
  private String option447 = null, option448 = null, option449 = null, option109 = null;
  private String sizeParam = null, option450 = null, option451 = null;
  /**
   * These comparison tokens start as "<", ">" and "=" and are not null at construction.
   */
  private String lessThanSymbol = "<", greaterThanSymbol = ">", eqToken = "=";
  private NamedThread workerThread = null;
  private CacheBuffer commandLock = null;

  /**
   * These counters are static, so they are shared by every instance in the class loader rather
   * than kept per applet.
   */
  private static int initDepth = 0;
  private static int startDepth = 0;
  private static int instanceCount = 0;
  private static int openDepth = 0;

  private boolean optionFlag453 = true;
  private boolean optionFlag454 = false, openInProgress = false, traceEnabled = false;
  private boolean destroyed = false;
  private int initCount = 0;
  private CacheBuffer commandQueue = null;
  private boolean optionFlag455 = false, commandsOpen = true;
  private boolean busy = false, layoutDeferred = false, boundsCaptured = false;
  private boolean boundsChanged = false;
  private boolean imageFailed = false;
  private boolean imageBusy = false;
  private Dimension appletSize = null;

  private static int optionValue456 = 0;
  private boolean optionFlag457 = false;
  private boolean optionFlag458 = false;
  private boolean destroying = false;
  private boolean skipOpenAlt = false;
  private boolean optionFlag459 = false;
  private static boolean optionFlag460 = false;
  private boolean destroyRunning = false;
  private boolean stopRequested = false;
  private String option461 = null;
  private String option462 = null, intSpecA = null, intSpecB = null, intSpecC = null, intSpecD = null;
  private String option463 = null, option464 = null, doubleSpecA = null, statusText = null;
  private String intSpecF = null, doubleSpecB = null, intSpecG = null, intSpecH = null;
  private String pointSpecX = null, pointSpecY = null, pointSpecX1 = null, pointSpecY1 = null;
  private String doubleSpecC = null;
  private String cachedValue = null, intSpecI = null, intSpecJ = null;
  private String tagValue5 = null;
  private String tagValue6 = null;
  private String toolbarText = null;
  private String boolSpecA = null, boolSpecB = null;
  private String option465 = null;
  private String intArrayA[], intArrayB[], intArrayC[], intArrayD[];
  private String doubleArrayA[], doubleArrayB[], pointArrayX[], pointArrayY[];
  private String pointArrayX1[], pointArrayY1[], doubleArrayC[];
  private String doubleArrayD[];
  private String boolArrayA[], boolArrayB[], intArrayE[], intArrayF[], intArrayG[];
  private String intArrayH[], intArrayI[], intArrayJ[];
  private NamedThread commandThread = null;
  private CommandProcessor commandProcessor = null;
  private boolean startPending = true;

  private boolean autoNext = false;
  private boolean commandPending = false;
  private boolean optionFlag466 = true;
  private boolean commandsEnabled = true;
  private boolean destroyed2 = false;
  private Vector commandQueue2 = null;

  private ItemMap paramCache = null;

  private ItemMap eventInterests = null;
  /**
   * htmlParams is created with the instance, while paramCache and eventInterests above start as
   * null.
   */
  private ItemMap htmlParams = new ItemMap("htmlParamsList");

  private boolean quick = false;
  private boolean destroyed3 = false;
  private static boolean initRunning = false;
  private static boolean optionFlag467 = false;
  private static boolean startRequested = false;
  private static boolean traceParams = false;

  private static boolean aborting = false;

  private static String option468 = null;
  /**
   * It is static, so one log map is shared by all instances.
   */
  private static ItemMap appletLog = new ItemMap("jiApplet1");
  private static int debugLevel = 0;

  /**
   * It is static and only incremented in the constructor under creationLock. It supplies the
   * number in each instance's tag.
   */
  private static int instanceCounter = 0;
  private boolean optionFlag469 = false;
  private String option470 = null;
  private Vector cookieAllowedDomains = null;
  private String cookieString = null;
  private DocLoadTask docLoadTaskRef = null;
  private String eventHandlerResponse = null;
  private jiQuickStart quickStart = null;
  private ShutdownFix shutdownHook;

  public EventQueuePatch java_1_3_hangEventQueuePatch;
  private EncryptedParameters encParams;
  private boolean encryptedMode = false;
  private String option471 = null;
  private String option472 = null;
  private String option473 = null;
  private String option474 = null;
  private String option475 = null;
  private String option476 = null;
  private String option477 = null;
  String logTag = null;

  private final Object syncLock = new Object();
  /**
   * There is one lock for all instances, and selectLock returns it when feature 279 is on.
   */
  static final Object sharedLock = new Object();
  /**
   * This is the per-instance lock that selectLock returns when feature 279 is off.
   */
  final Object instanceLock = new Object();
  /**
   * It is static, so the constructor bodies of all instances run one at a time.
   */
  static final Object creationLock = new Object();
  /**
   * This flag is shared by all instances. The constructor can only turn it off, never back on.
   */
  private static boolean synchronizing = true;

  /**
   * A new Rectangle starts at 0,0 with zero width and height.
   */
  Rectangle lastBounds = new Rectangle();

  /**
   * This always returns true.
   */
  public boolean isInterfaceOK()
  {
    return true;
  }

  /**
   * The lock start, stop and destroy take first is the one the command processor takes.
   */
  public Object getLock()
  {
    return selectLock();
  }

  // Chooses the shared lock when feature 279 is on, else this instance's lock.
  private Object selectLock()
  {
    // With feature 279 on, every instance synchronizes on one static lock and applets serialize
    // against each other. With it off, each applet locks only itself and instances never block one
    // another through this choice.
    if(FeatureFlags.isEnabled(279))
    {
      return sharedLock;
    }
    else
    {
      return instanceLock;
    }
  }

  // Each instance gets an id of the form "-a<n>".
  public jiApplet()
  {
    // Holding the static creationLock makes the increment and the tag built from it one step. Two
    // applets constructed at the same time therefore never share a tag.
    synchronized(creationLock)
    {
      instanceCounter++;
      // The counter is bumped before use, so the first instance is "-a1" and the third is "-a3".
      // The counter only grows here, so a number is not handed out twice.
      logTag = "-a".concat(String.valueOf(String.valueOf(instanceCounter)));
      AppUtil.registerInstance((Object) this, logTag);
      // Both environment checks take logTag, so this must stay after the tag is built.
      if(Environment.isVirtualized(logTag) || Environment.isTestEnvironment(logTag))
      {
        // The synchronizing flag is static and this constructor only ever clears it. Once one
        // instance sees a virtualized or test environment, every later instance in this class
        // loader also runs with it off.
        synchronizing = false;
      }
      Log.attach(logTag);

      setParentApplet(this);

      AppUtil.prepareInstance(logTag);
      AppUtil.setInstanceFlag(logTag, false);
    }
  }

  /**
   * This returns the counter bumped in the constructor. It counts instances constructed so far in
   * this class loader, not those still live, and it is separate from the instanceCount field.
   */
  final public int getInstanceCount()
  {
    return(instanceCounter);
  }

  public String getInstanceId()
  {
    return logTag;
  }

  private final String withInstanceId(String s)
  {
    // The instance tag is prefixed with a colon. With logTag "-a2" and s "open", the result is
    // "-a2:open".
    return String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(logTag)))).append(":").append(s)));
  }

  private static final boolean isReservedName(String s)
  {
    // The result is true when either the reserved-key check or the reserved-id check matches.
    return AppUtil.isReservedKey(s) || AppUtil.isReservedId(s);
  }

  // Writes a timestamped line to the given sink, or to the named log when there is none.
  private static final void logMessage(String name, ByteSink out, String m)
  {
    // Every exception is discarded, including one from the sink write or from Log.write. Logging
    // can never fail its caller.
    try
    {
      if(out!=null)
      {
        // Only the sink path adds a timestamp prefix and a CRLF line end, for example
        // "<timestamp>: opened\r\n". getBytes() encodes with the platform default charset, so the
        // bytes depend on the JVM's settings.
        String m2 = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(AppUtil.timestamp(false))))).append(": ").append(m).append("\r\n")));
        out.write(m2.getBytes());
      }
      else
      {
        // With no sink, the message and log name are passed to Log.write as given, without the
        // timestamp or line end added above.
        Log.write(name,m);
      }
    }
    catch(Exception e)
    {
    }
  }
    /**
     * Holds the container type from AppletSupport.getContainerType, set during init.
     */
    private int appState = 0;
    /**
     * Holds the container version from AppletSupport.getContainerVersion, set during init.
     */
    private int annotationCount = 0;
    private Window hostWindow = null;
    private String trace = null;
    private String configValue = null;
    private String optionValue = null;
    private String settingValue = null;
    private String propertyValue = null;
    private String argumentValue = null;
    private boolean notApplet = false;
    private String primaryValue = null;
    private String secondaryValue = null;
    private static boolean destroying2 = false;


    public void setIsApplet(boolean v, String id) {
        // Passing false also enables feature flag 7. Passing true leaves that flag as it is.
        this.notApplet = !v;
        appletName = id;
        if (v == false) {
            FeatureFlags.enable(7);
        }
    }

    /**
     * Provide Applet install path information.
     */
    public void setInstallationPath(String path) {
        AppUtil.setInstallationPath(path);
    }

    /**
     * Allow a parent Applet to set this Applet.
     */
    public void setParentApplet(Object applet) {
        // The cast runs before registration, so a non-Applet argument throws ClassCastException
        // and nothing is registered.
        this.applet = (Applet)applet;
        AppUtil.registerParentApplet(applet, logTag);
    }

    public final void setUsingCustomClassLoader(boolean v) {
        AppUtil.setUsingCustomClassLoader(v);
    }

    public void initQuickstart() {
        if (jiQuickStart.isSupported(logTag)) {
            if (FeatureFlags.isEnabled(105)) {
                Log.debug(logTag, "QuickStart Applet: initQuickstart");
            }

            try {
                // The quickstart helper is created once. If the preference cannot be read it
                // defaults to false, and if construction fails the field stays null.
                if (quickStart == null) {
                    boolean launchWithNotesPub = false;
                    try {
                        launchWithNotesPub = new PrefReader(logTag).readQuickstartPreference(false, document);

                    } catch(Exception e) {
                        if (FeatureFlags.isEnabled(105)) {
                            Log.debug(logTag, "QuickStart Applet: unable to read quickstart preference");
                        }
                    }
                    // Passes true for every instance except the main quickstart window.
                    quickStart = new jiQuickStart(this,logTag,launchWithNotesPub,!disposed);
                }
            } catch (Exception e) {
                quickStart = null;
                e.printStackTrace();
            }

            if (FeatureFlags.isEnabled(105)) {
                Log.debug(logTag, "QuickStart Applet: initQuickstart help = "+quickStart);
            }
        }
    }

    public final jiQuickStart getQuickstart() {
        return quickStart;
    }

    /**
     * Returns the flag set by the mainQuickstartWindow parameter.
     */
    public final boolean isMainQuickstartWindow() {
        return disposed;
    }

    public final int getQuickstartLaunchHandle() {
        return quickstartLaunchHandle;
    }

    public void shutdownQuickstart() {
        if (jiQuickStart.isSupported(logTag)) {
            if (FeatureFlags.isEnabled(105)) {
                Log.debug(logTag, "QuickStart Applet: shutdownQuickstart help = "
                    +quickStart);
            }

            try {
                if (quickStart != null) {
                    quickStart.shutdown(logTag);
                }
                // Reached only when shutdown returns normally. If it throws, the reference is
                // kept.
                quickStart = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parent applet, when one was set, stands in for this applet when finding the top window.
     */
    private final Applet parentOrThis( ) {
        if (this.applet != null) return this.applet;
        return this;
    }
    /* init parameters end */

    /**
     * Provide Applet cached message information.
     */
    public static void setCachedMessageInfo(byte[] data) {
        AppUtil.setCachedMessageInfo(data);
    }

    /**
     * Provide Applet cached locals information.
     */
    public static void setCachedLocalsInfo(byte[] data) {
        AppUtil.setCachedLocalsInfo(data);
    }

    /**
     * Provide Applet cached version information.
     */
    public static void setCachedVersionInfo(byte[] data) {
        ResourceKey.setCachedVersionInfo(data);
    }

    /**
     * Provide Applet cached license information.
     */
    public static void setCachedLicInfo(byte[] data) {
        AppUtil.setCachedLicInfo(data);
    }


    /**
     * Looks the tag up in the shared registry first. On a miss with a local parent, it
     * re-registers the parent and looks again, then falls back to the local reference. Returns
     * null only when neither is available.
     */
    private final Object getParentApplet(String logTag) {
        Object ret = AppUtil.lookupParentApplet(logTag);
        if (ret != null) {
            return ret;
        }
        if (applet != null) {
            // Registering null first clears the entry for this tag, so the entry is rebuilt from
            // the local applet.
            AppUtil.registerParentApplet(null, logTag);
            AppUtil.registerParentApplet(applet, logTag);
            ret = AppUtil.lookupParentApplet(logTag);
            if (ret != null) {
                return ret;
            } else {
                Log.debug(this.logTag, "*** Failed to recover parent applet ***");
                return applet;
            }
        }
        return null;
    }

    private final Invoker getParentAppletInvoke(String logTag) {
        Invoker ret = AppUtil.lookupParentAppletInvoke(logTag);
        if (ret != null) {
            return ret;
        } else if (applet != null) {
            AppUtil.registerParentApplet(null, logTag);
            AppUtil.registerParentApplet(applet, logTag);
            ret = AppUtil.lookupParentAppletInvoke(logTag);
            if (ret != null) {
                return ret;
            } else {
                Log.debug(this.logTag, "*** Failed to recover parent applet invoke ***");
                // Falls back to an invoker around the local parent when the registry still has
                // none.
                return new Invoker(applet);
            }
        }
        return null;
    }

    public URL getCodeBase() {
        try {
            Object parent = getParentApplet(this.logTag);
            if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase: myId = "+this.logTag+", getParentApplet = "+parent));
            // Skipping delegation when the parent is this applet keeps the invoker from calling
            // back into this same method.
            if (parent != null && parent != this) {
                try {
                    return (URL)getParentAppletInvoke(this.logTag).call("getCodeBase");
                 } catch (Exception e) {
                    try {
                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", getParentAppletInvoke = "+AppUtil.lookupParentAppletInvoke(this.logTag)));
                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", parentApplets = "+AppUtil.parentApplets ));
                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", parentAppletsInvoke = "+AppUtil.parentAppletsInvoke ));

                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", lastParentId = "+AppUtil.lastParentId ));
                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", lastParent = "+AppUtil.lastParent ));
                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", lastParentInvokeId = "+AppUtil.lastParentInvokeId ));
                        if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase1: myId = "+this.logTag+", lastParentInvoke = "+AppUtil.lastParentInvoke ));
                    } catch (Exception e1) {
                    }
                }
            }
        } catch (Exception e) {
            // Any failure only logs the registry state under flag 78, then falls through to this
            // applet's own code base.
            try {
                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", getParentAppletInvoke = "+AppUtil.lookupParentAppletInvoke(this.logTag)));
                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", parentApplets = "+AppUtil.parentApplets ));
                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", parentAppletsInvoke = "+AppUtil.parentAppletsInvoke ));

                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", lastParentId = "+AppUtil.lastParentId ));
                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", lastParent = "+AppUtil.lastParent ));
                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", lastParentInvokeId = "+AppUtil.lastParentInvokeId ));
                if (FeatureFlags.isEnabled(78)) Log.debug(this.logTag, ("getCodeBase2: myId = "+this.logTag+", lastParentInvoke = "+AppUtil.lastParentInvoke ));
            } catch (Exception e1) {
            }
        }
        return super.getCodeBase();
    }

    public AppletContext getAppletContext() {
        try {
            Object parent = getParentApplet(this.logTag);
            if (parent != null && parent != this) {
                return (AppletContext)getParentAppletInvoke(this.logTag).call("getAppletContext");
            }
            return super.getAppletContext();
        } catch (Exception e) {
            return super.getAppletContext();
        }
    }

    public URL getDocumentBase() {
        try {
            Object parent = getParentApplet(this.logTag);
            if (parent != null && parent != this) {
                return (URL)getParentAppletInvoke(this.logTag).call("getDocumentBase");
            }
            return super.getDocumentBase();
        } catch (Exception e) {
            return super.getDocumentBase();
        }
    }

    public void showStatus(String text) {
        // Suppression is checked before any delegation, so a suppressed status reaches neither the
        // parent nor this applet.
        if (AppUtil.isStatusSuppressed(this.logTag)) return;
        try {
            Object parent = getParentApplet(this.logTag);
            if (parent != null && parent != this) {
                getParentAppletInvoke(this.logTag).callWith("showStatus", text);
            } else {
                super.showStatus(text);
            }
        } catch (Exception e) {
            super.showStatus(text);
        }
    }


    private final void enableLegacyFlags() {
        /*
         * Enable legacy flags
         */
        applyIntParam(222, "useJRECacheForRepFiles"); // use JRE rep. cache
        applyIntParam(279, "useStaticAppletDispatchLock");
        applyIntParam(70, "jvmShutdownFix");
        applyIntParam(141, "enableShutdownDialogs");
        try {
            // Both parameter names are applied to flag 273. An exception in the first call skips
            // the second, and init carries on either way.
            applyIntParam(273, "plumtreeContentLengthFix");
            applyIntParam(273, "contentLengthFix");
        } catch (Exception e) {
        }
        try {
            applyIntParam(274, "contentLengthIgnoreUnset");
        } catch (Exception e) {
        }
    }

    private final void readTraceParameters() {

        /*
         * Disable trace HTML
         */
        applyIntParam(285, "disableTraceHTML");

        /*
         * Read trace parameters
         */
        // trace.net
        if (this.traceNet == null) {
            // Each trace parameter is fetched only while its field is null. A value already read,
            // even an empty one, is not read again on a later init, and an empty value leaves the
            // current setting unchanged.
            try { traceNet=getRawParameter("traceNet"); } catch (Exception e) {}
            if (!AppUtil.isEmpty(this.traceNet)) {
                AppUtil.setTraceNet(parseBoolean(this.traceNet));
            }
        }

        // trace
        if (this.trace == null) {
            try { trace=getRawParameter("trace"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(this.trace)) {
                AppUtil.setTrace(parseBoolean(this.trace));
            }
        }

        // trace.extendedcache
        if (this.traceExtendedCache == null) {
            try { traceExtendedCache=getRawParameter("traceextendedcache"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(this.traceExtendedCache)) {
                FeatureFlags.setEnabled(
                    195,
                    parseBoolean(this.traceExtendedCache));
            }
        }

        // traceDecomp
        if (this.traceDecomp == null) {
            try { traceDecomp=getRawParameter("traceDecomp"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(this.traceDecomp)) {
                // enable trace decomp
                FeatureFlags.setEnabled(
                    89,
                    parseBoolean(this.traceDecomp));
            }
        }

        // tracePerformance
        if (this.tracePerformance == null) {
            try { tracePerformance=getRawParameter("tracePerformance"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(this.tracePerformance)) {
                // enable trace performance
                FeatureFlags.setEnabled(
                    159,
                    parseBoolean(this.tracePerformance));
            }
        }

        // traceShutdownDialogs
        try {
            String traceShutdownDialogs =
                getParameter("traceShutdownDialog");

            // The singular parameter name is tried first. The plural name is read only when the
            // singular one is missing or empty.
            if (AppUtil.isEmpty(traceShutdownDialogs)) {
                // try plural
                traceShutdownDialogs =
                    getParameter("traceShutdownDialogs");
            }
            if (traceShutdownDialogs != null && traceShutdownDialogs.length() > 0) {
                FeatureFlags.setEnabled(
                    124,
                    parseBoolean(traceShutdownDialogs));
            }
        } catch (Exception e) {
        }

        // traceAppletLifecycle
        if (this.traceAppletLifecycle == null) {
            try { traceAppletLifecycle=getParameter("traceAppletLifecycle"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(traceAppletLifecycle)) {
                // enable applet lifecycle logging
                FeatureFlags.setEnabled(
                    131,
                    parseBoolean(traceAppletLifecycle));
            }
        }

        // traceException
        if (this.traceException == null) {
            try { traceException=getParameter("traceException"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(traceException)) {
                FeatureFlags.setEnabled(
                    137,
                    parseBoolean(traceException));
            }
        }

        // traceAnnotManagement
        if (this.traceAnnotManagement == null) {
            try { traceAnnotManagement=getRawParameter("traceAnnotManagement"); } catch (Exception e) {}

            if (!AppUtil.isEmpty(traceAnnotManagement)) {
                FeatureFlags.setEnabled(
                    145,
                    parseBoolean(traceAnnotManagement));
            }
        }


        // winCloseShutdownFix
        if (this.winCloseShutdownFix == null) {
            try { winCloseShutdownFix=getParameter("winCloseShutdownFix"); } catch (Exception e) {}
            // The alternative name is consulted only when winCloseShutdownFix is missing or empty.
            if (AppUtil.isEmpty(this.winCloseShutdownFix)) {
                // try the alternative parameter name
                try { winCloseShutdownFix=getParameter("IMCWVshutdownFix"); } catch (Exception e) {}
            }
            if (!AppUtil.isEmpty(winCloseShutdownFix)) {
                FeatureFlags.setEnabled(
                    135,
                    parseBoolean(winCloseShutdownFix));
            }
        }

        // shutdownDialogCode
        try {
            String shutdownDialogCode =
                getParameter("shutdownDialogCode");
            if (!AppUtil.isEmpty(shutdownDialogCode)) {
                DocumentPanel.verbose =
                    parseBoolean(shutdownDialogCode);
            } else {
                // DocumentPanel.verbose is static, so every init overwrites it for all panels, and
                // an unset parameter resets it to false.
                DocumentPanel.verbose =
                    false;
            }
            if (DocumentPanel.verbose) Log.debug(this.logTag, "Shutdown dialog code enabled");
        } catch (Exception e) {
        }


        // disableShutdownDialogs
        try {
            // Unlike the trace fields, this parameter and disableShutdownFix are re-read on every
            // init, and unset or empty means false.
            String disableShutdown =
                getParameterWithDefault("disableShutdownDialogs", null);
            if (disableShutdown != null && disableShutdown.length() > 0) {
                disableShutdownDialogs =
                    parseBoolean(disableShutdown);
            } else {
                disableShutdownDialogs =
                    false;
            }
        } catch (Exception e) {
        }

        // disableShutdownFix
        try {
            String disableShutdown =
                getParameterWithDefault("disableShutdownFix", null);
            if (disableShutdown != null && disableShutdown.length() > 0) {
                disableShutdownFix =
                    parseBoolean(disableShutdown);
            } else {
                disableShutdownFix =
                    false;
            }
        } catch (Exception e) {
        }

        // Must run before the disposed check below, because it is what sets disposed for the main
        // quickstart window.
        readQuickstartParameters();

        // The main quickstart window does not initialise the environment.
        if (!disposed) {
            Environment.initialize();
        }

        applyIntParam(227, "javascriptTestAPI");
    }

    private final void readQuickstartParameters() {
        if (jiQuickStart.isSupported(this.logTag)) {
            try {
                String mainQuickstart = getParameterWithDefault("mainQuickstartWindow", null);
                // Quickstart parameters are read only where quickstart is supported, and only a
                // true mainQuickstartWindow value enables this path.
                if (mainQuickstart != null && parseBoolean(mainQuickstart)) {
                    // Marks this instance as the main quickstart window. isMainQuickstartWindow
                    // returns this flag, initQuickstart passes its negation, and
                    // readTraceParameters then skips Environment.initialize.
                    this.disposed = true;

                    String quLaunchHandle = getParameterWithDefault("launchHandle", null);
                    if (quLaunchHandle != null) {
                        // An explicit launchHandle parameter takes precedence over the document
                        // URL. Without one, the handle stays 0 unless the URL query supplies it,
                        // and any failure while reading the URL also leaves 0.
                        quickstartLaunchHandle = parseIntParam(quLaunchHandle);
                    } else {
                        quickstartLaunchHandle = 0;
                        try {
                            URL documentBase = getDocumentBase();
                            if (documentBase != null) {
                                String query = null;
                                try {
                                    // Probes for URL.getQuery by reflection. Where the method is
                                    // missing, the NoSuchMethodException is swallowed and the
                                    // query is cut from the URL text after the first '?'.
                                    documentBase.getClass().getMethod("getQuery", null);
                                    Object o2 = new Invoker(documentBase).call("getQuery");
                                    if (o2 != null && o2 instanceof String) {
                                        query = (String)o2;
                                    }
                                } catch (NoSuchMethodException nsme) {
                                }
                                if (query == null) {
                                    String url = documentBase.toString();
                                    int qloc = url.indexOf("?");
                                    if (qloc > -1) {
                                        query = url.substring(qloc+1);
                                    }
                                }
                                if (query != null) {
                                    // Takes the value between "launchHandle=" and the next '&' or
                                    // the end. For example, the query "a=1&launchHandle=42&b=2"
                                    // gives hloc 4, hval 4+13=17 and hend 19, so "42" is parsed.
                                    int hloc = query.indexOf("launchHandle=");
                                    if (hloc > -1) {
                                        int hval = hloc + ("launchHandle=").length();
                                        int hend = query.indexOf("&", hval);
                                        if (hend == -1) {
                                            hend = query.length();
                                        }
                                        quickstartLaunchHandle = parseIntParam(query.substring(hval, hend));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (AppUtil.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Registered only after the launch handle is resolved. An exception from the
                    // explicit handle parse skips registration.
                    jiQuickStart.registerMainWindow(this.logTag);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Java Applet Required method to launch all items in the Applet.
     */
    public void init() {
        try {
            try {
                // Appends the tag to the thread name so that log lines identify the instance. Each
                // call to init appends it again.
                Thread.currentThread().setName(Thread.currentThread().getName()+" "+logTag);

                /* read parameters */
                readTraceParameters();

                /* we are using legacy parameters */
                enableLegacyFlags();

                if( FeatureFlags.isEnabled(131)) {
                    Log.debug(this.logTag, "init start "+Thread.currentThread().getName()+" "+this.logTag);
                }
                if ( AppUtil.isTraceInit() || FeatureFlags.isEnabled(89) ) {
                    Log.debug(this.logTag, "Applet Init" );
                }

                hostWindow = AppletSupport.findTopWindow(this.logTag, this.parentOrThis());
                // The container type and version both come from the top window. They drive the
                // hang fix, the shutdown fix and the shutdown dialog decisions below.
                appState = AppletSupport.getContainerType(this.logTag, hostWindow);
                annotationCount = AppletSupport.getContainerVersion(appState, hostWindow, this.logTag);

                if ( hostWindow == null ) {
                    if( FeatureFlags.isEnabled(131)) {
                        Log.debug(this.logTag, "parent container null, aborting");
                    }
                    // With no top window, init stops here. No hang fix, shutdown fix or initWorker
                    // runs, though the finally block still logs the end of init.
                    return;
                }

                if (AppletSupport.needsHangFix(appState, annotationCount) && hostWindow!=null) {
                    if( FeatureFlags.isEnabled(131)) {
                        Log.debug(this.logTag, "Installing 1.3 hang fix");
                    }
                    java_1_3_hangEventQueuePatch = AppletSupport.installHangFix(this.logTag, appState, hostWindow, this);
                }



                // shutdown dialog support
                if (!disableShutdownDialogs && !disableShutdownFix) {
                    boolean canCreateShutDownFix =
                        ShutdownFix.canInstall(appState, annotationCount, this.logTag);
                    if (canCreateShutDownFix) {
                        if (shutdownHook == null) {
                            if( FeatureFlags.isEnabled(131)) {
                                Log.debug(this.logTag, "Installing EP4");
                            }
                            // Created at most once per instance, so a repeated init keeps the
                            // existing hook. The hang fix is installed above first, and the patch
                            // field is read afterwards when the listener is attached.
                            shutdownHook =
                                new ShutdownFix(this.logTag, hostWindow, this.appState, annotationCount);

                            // hand the hang patch to the shutdown fix as its listener
                            if (java_1_3_hangEventQueuePatch != null) {
                                if( FeatureFlags.isEnabled(131)) {
                                    Log.debug(this.logTag, "Setting shutdown listener");
                                }
                                shutdownHook.setShutdownListener(java_1_3_hangEventQueuePatch);
                            }
                        }
                    } else {
                        if( FeatureFlags.isEnabled(131)) {
                            Log.debug(this.logTag, "Not installing shutdown fix - invalid container type");
                        }
                    }
                }
                if (disableShutdownFix) {
                    if( FeatureFlags.isEnabled(131)) {
                        Log.debug(this.logTag, "Not installing shutdown fix - disabled by parameter");
                    }
                }
                if (disableShutdownDialogs) {
                    if( FeatureFlags.isEnabled(131)) {
                        Log.debug(this.logTag, "Disabling shutdown dialogs - disabled by parameter");
                    }
                }
                // When the shutdown fix is allowed, dialogs also need the hook to have been
                // installed. When the fix is disabled by parameter, only canUseShutdownDialogs
                // decides.
                boolean canUseDialogsNow = canUseShutdownDialogs();
                if (!disableShutdownFix) {
                    canUseDialogsNow =
                        canUseDialogsNow && (this.shutdownHook != null);
                }
                AppUtil.setCanUseShutdownDialogs(this.logTag, canUseDialogsNow);
                if( FeatureFlags.isEnabled(131) ||
                    FeatureFlags.isEnabled(124)) {
                    Log.debug(this.logTag,
                        "Can use dialogs on shutdown: " + AppUtil.canUseShutdownDialogs(this.logTag));
                }

                commandsOpen = true;

                if (AppUtil.isDebug() || AppUtil.traceInit || AppUtil.traceVerbose || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) {
                    if (synchronizing==true) {
                        Log.debug(this.logTag, "init synchronizing...");
                    } else {
                        Log.debug(this.logTag, "init pre-start...");
                    }
                }

                if (synchronizing==true) {
                    // Takes the container's selectLock before this instance's syncLock. Any other
                    // code that holds both must take them in the same order, or two threads can
                    // deadlock.
                    synchronized (this.selectLock()) {
                        synchronized (syncLock) {
                            if (FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) {
                                Log.debug(this.logTag, "init synchronized");
                            }
                            this.initWorker();
                            if (FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) {
                                Log.debug(this.logTag, "init end synchronized");
                            }
                        }
                    }
                } else {
                    this.initWorker();
                }
            } catch (Exception e) {
                AppUtil.handleException(e);
            }
        } finally {
            if (AppUtil.isTraceInit()) Log.debug(this.logTag, "Applet Init done" );
            if( FeatureFlags.isEnabled(131) ) {
                Log.debug(this.logTag, "init end "+Thread.currentThread().getName()+" "+this.logTag);
            }
        }
    }

    /**
     * Precedence: disableShutdownDialogs always wins, then the override flag 141, then container
     * support. The container answer is still logged under the override for comparison.
     */
    private boolean canUseShutdownDialogs() {
        // shutdown dialog may be disabled
        if (this.disableShutdownDialogs) {
            if( FeatureFlags.isEnabled(124)) {
                Log.debug(this.logTag, "Shutdown dialog: all shutdown dialogs disabled");
            }
            return false;
        }

        // shutdown dialog may be enabled regardless of container type
        if( FeatureFlags.isEnabled(141)) {
            if( FeatureFlags.isEnabled(124)) {
                Log.debug(this.logTag, "Shutdown dialog: all shutdown dialogs enabled override");
            }
            if( FeatureFlags.isEnabled(124)) {
                Log.debug(this.logTag, "Shutdown dialog: answer would have been "+AppletSupport.supportsShutdownDialogs(this.appState, this.annotationCount));
            }
            return true;
        }

        boolean supports = AppletSupport.supportsShutdownDialogs(this.appState, this.annotationCount);
        if( FeatureFlags.isEnabled(124)) {
            Log.debug(this.logTag, "Shutdown dialog: supports? " + supports);
        }
        return supports;
    }

    private void initWorker() {
        try {
            // initDepth is static, so it counts initWorker calls still running across all
            // instances. The finally block below lowers it again even when the body throws.
            initDepth++;
            if (AppUtil.isDebug()) {
              Log.debug(this.logTag, "initWorker jiInitRunning " + initDepth);
            }
            jiApplet.initRunning=true;
            AppUtil.beginInit();
            this.destroyed2=false;

            // A reserved tag turns off shared mode and also skips the command path below.
            if (jiApplet.isReservedName(this.logTag)) {
                AppUtil.setSharedMode(false);
            }

            // A start requested before init is applied here, once init is under way.
            if (jiApplet.startRequested==true) {
                AppUtil.setStarted(true);
                Log.print(this.logTag, "Start1");
            }

            if (this.destroyed2 == false) {
                if (AppUtil.isDebug() || AppUtil.traceShutdown || AppUtil.traceVerbose) {
                    Log.debug(this.logTag, "initA shuttingDown="+jiApplet.destroying2);
                }
                if (AppUtil.areCommandsDisabled() == true) {
                    this.commandsEnabled=false;
                }

                if (AppUtil.isEmbedded() ) {
                    boolean cantTreqRewrite = !Environment.isRewriteSupported(this.logTag);
                    if (cantTreqRewrite == true) this.quick=true;
                }
                // Embedded mode without rewrite support, or quick mode for this tag, turns quick
                // on. The global disable is checked last, so it overrides both.
                if (AppUtil.isQuickMode(this.logTag) == true) {
                    this.quick=true;
                }
                if (AppUtil.isQuickModeDisabled() == true) {
                    this.quick=false;
                }

                if (this.commandsEnabled && !jiApplet.isReservedName(this.logTag)) {
                    // With rights granted, setup is queued as command 44. Otherwise
                    // Environment.prepare and initParams run immediately. Reserved names and
                    // disabled commands always take the immediate path.
                    if (Rights.isGranted()) {
                        Command command = new Command(44);
                        this.addCommand(command);
                    } else {
                        Environment.prepare();
                        this.initParams();
                    }
                } else {
                    Environment.prepare();
                    this.initParams();
                }
            } else {
                this.setLayout(new BorderLayout());
                TextComponent tb =
                    new TextArea("A previous version of viewONE needed to be removed which has just been completed.\n"+
                        "Please restart your browser to use viewONE", 2, 1, 3);
                tb.setEditable(false);
                this.add(tb, "Center");

                this.validate();
            }

            if (AppUtil.isDebug() || AppUtil.traceShutdown || AppUtil.traceVerbose) Log.debug(this.logTag, "initC shuttingDown="+jiApplet.destroying2);
        } finally {
            // Decremented in finally so that the count stays balanced when the body throws.
            jiApplet.initDepth--;
        }

        if (AppUtil.isDebug() || AppUtil.traceInit || AppUtil.traceVerbose || FeatureFlags.isEnabled(36)) {
            Log.debug(this.logTag, "init complete.");
        }
    }
	private int initialized=0;

	class AppletLoader implements Runnable 
	{
		private final jiApplet owner;

		Applet applet = null;
		public AppletLoader(Applet applet_) 
		{ 
			owner = jiApplet.this;
			this.applet = null;
			this.applet = applet_; 
		}

		public void run() 
		{ 
							destroyed3 = LocalInstall.isInstalled(getCodeBase(), applet, logTag);
		} // run  	
  			} 

	class AppletReleaser implements Runnable 
	{
		private final jiApplet owner;

		AppletReleaser()
		{ 
			owner = jiApplet.this;
		}

		public void run() 
		{
			AppUtil.releaseApplet(owner.logTag);
		}} 

	// shutdown work that destroy() may run on a thread of its own

	class AppletShutdown implements Runnable 
	{
		/**
		 * Holds the outer instance so run() can use its logTag after destroy() hands the work to
		 * another thread.
		 */
		private final jiApplet owner;

		AppletShutdown()
		{ 
			owner = jiApplet.this;
		}

		public void run() 
		{
			if(FeatureFlags.isEnabled(240))
			{
				Permissions.revoke(this, owner.logTag);
			}
			try
			{
				DocumentReader xy=DocumentReader.get((Object)null, owner.logTag);
				if(xy!=null)
				{
					xy.release();
				}
			} 
			catch (Throwable e) 
			{
			}
		}}
	/**
	 * Clearing stopRequested here lets the next stop() run in full; stop() returns early while the
	 * flag is still set from an earlier call.
	 */
	public void start() 
	{
			stopRequested = false;
			try 
			{	
				prepareStart();
				if (hostWindow == null) hostWindow = attachHost();
				
				if(FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "start start " + Thread.currentThread().getName() + " " + logTag);
				}
				
				// attachHost() is expected to set hostWindow; without a host window, start() does
				// nothing more. stop() and destroy() make the same check and also skip their work.
				if(hostWindow==null)
				{
					if(FeatureFlags.isEnabled(131))
					{
						Log.d(logTag, "parent container null, aborting");
					}
					return;
				}
				
				if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Start");
				AppUtil.markStarted(logTag);
				if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
				{						
					if(synchronizing)
						Log.d(logTag, "start synchronizing...");
					else
						Log.d(logTag, "start pre-start...");
				}
				
				// start(), stop() and destroy() all take getLock() first and syncLock second. Keep
				// that order everywhere, or two threads can deadlock.
				if(synchronizing)
				{
					synchronized(getLock())
					{
						synchronized(syncLock)
						{
							if(FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "start synchronized");
							}
							startWorker();
							if(FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "start end synchronized");
							}
						}	
					}
				}	
				else
				{
					startWorker();
				}
		}
		catch (Exception  e) 
		{ 
			e.printStackTrace(); 
		}
		finally
		{
			if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Start done");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "start end " + Thread.currentThread().getName()+ " " + logTag);
			}
		}
	}
	
	private void startWorker()
	{
		if(AppUtil.isVerbose()) Log.d(logTag,"startWorker called");

		try
		{
		try
		{
			if(document!=null)
				document.setModified(false);
		}
		catch(Exception ignoredHuh)
		{
		}
		if(isReservedName(logTag))
			AppUtil.setSuspended(false);
		
		// In quick mode, readers are reset and parameters reloaded on each start unless an image
		// is busy.
		if(!imageBusy&&quick)
		{
			DocumentReader.resetAll();
			initParams();
		}
		
		if(!destroyed2)
		{
			if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet) Log.d(logTag,"start");

			// With the command queue in use, startup is queued rather than run on the calling
			// thread. Reserved names, or rights that are not granted, run it directly.
			if(commandsEnabled&&(!isReservedName(logTag))&&Rights.isGranted())
			{
				addCommand(new Command(45));
			}
			else
			{
				runStartup();
			}
			if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet) Log.d(logTag,"start done");
			AppUtil.afterStart();
		}
		} catch(Exception ignoredHuh) {}
		if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)) 
			Log.d(logTag, "start complete.");
	}
	public void stop() 	
	{
		try 
		{
			if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Stop");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stop start " + Thread.currentThread().getName() + " " + logTag);
			}
			if (hostWindow!=null) 
			{

				// dont block it
				if(stopRequested)
					return;
				stopRequested=true;
				AppUtil.setStopping(logTag,true);
				destroyRunning=true;
				try
				{
					// start() sets this back to false.
					if(document!=null)
						document.setModified(true); // dont save
				}
				catch(Exception ex)
				{
					AppUtil.handleException(ex);
				}
				if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
				{						
					if(synchronizing)
						Log.d(logTag, "stop synchronizing...");
					else
						Log.d(logTag, "stop pre-start...");
				}
				if(synchronizing)
				{
					if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
					{						
						Log.d(logTag, "stop synchronizing...");
					}
					synchronized(getLock())
					{
						synchronized(syncLock)
						{
							if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "stop synchronized");
							}
							// With the locks held, stopWorker skips waitForCommands(). Only the
							// unsynchronized path waits for queued commands.
							stopWorker(false);
							if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "stop end synchronized");
							}
						}
					}	
				}
				else
					stopWorker(true);
			}
			else
			{
				if(FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "parent container null, aborting");
				}
			}
		} 
		catch (Throwable e) 
		{
			AppUtil.handleException(e);
		}
		finally
		{
			// This runs even when hostWindow is null or stop was already requested.
			if(commandProcessor!=null)
				commandProcessor.requestStop();
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stopFinished called in stop()");
			}
			// stopWorker also calls stopFinished() in its own finally, so the hook may see it
			// twice for one stop().
			if(shutdownHook!=null)
				shutdownHook.stopFinished();
			if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Stop Done");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stop end " + Thread.currentThread().getName() + " " + logTag);
			}
		}
	}
	
	
	private void stopWorker(boolean waiting) 	
	{
		try
		{
			if (waiting) 
			{
				waitForCommands();
			}
	
			
			if(!destroyed2)
			{
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop()||FeatureFlags.isEnabled(124)||FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "stop quick=" + quick);
					Log.d(logTag, "stop useCommandQueue=" + commandsEnabled);
					Log.d(logTag, "stop isNetscapeStyle(myId)=" + isReservedName(logTag));
				}
				AppUtil.beforeStop();
				// Without quick mode, shutdown is queued as a command when the queue is used.
				// Otherwise it runs here directly.
				if(!quick)
				{
					if(commandsEnabled&&(!isReservedName(logTag)))
					{
						addCommand(new Command(46));
					}
					else
					{
						Frame f = new Frame("test");
						f.setBounds(100, 100, 300, 100);
						Environment.prepareStop();
						shutdownApplet();
					}
				}
				else
				{
					// The static destroying2 flag is set for every instance during this block. The
					// finally below clears it even if shutdown throws.
					destroying2=true;
					if(commandProcessor!=null)
						commandProcessor.requestStop();
					try
					{
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop1");
					    if(isReservedName(logTag))
							AppUtil.setSuspended(true);
					    if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop2");
					    Environment.prepareStop();
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop3");
						shutdownApplet();
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop4");
						// When DocumentPanel.verbose is set, only reserved names get the stopped
						// notification.
						boolean notifyStopped=document!=null;
						if(DocumentPanel.verbose)
							notifyStopped=document!=null&&isReservedName(logTag);
						if(notifyStopped)
							notifyAppletStopped();
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop5");
						destroyApplet2(waiting);
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop6");
					}
					finally
					{
						destroying2=false;
					}
					if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
						Log.d(logTag, "A-Stop7");
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stopFinished called in stopWorker");
			}
			if(shutdownHook!=null)
				shutdownHook.stopFinished();
		}
		if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)) 
			Log.d(logTag, "stop complete.");
	}

	private final void notifyAppletStopped()
	{
		try
		{
			// The isAppletStopped() check keeps doAppletStopped() from running twice for the same
			// document.
			if(document!=null&&!document.isAppletStopped())
			{
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
					Log.d(logTag, "doAppletStopped3 ");
				document.doAppletStopped();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void destroy() 
	{
		try 
		{
			if(AppUtil.traceLifecycle()||AppUtil.traceApplet) Log.d(logTag, "Applet Destroy");

			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "destroy start " + Thread.currentThread().getName() + " " + logTag);
			}

			if (hostWindow!=null) 
			{
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet)
					Log.d(logTag,"JVM-destroy1");

				if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
				{						
					if(synchronizing)
						Log.d(logTag, "destroy synchronizing...");
					else
						Log.d(logTag, "destroy pre-start..");
				}
				if(synchronizing)
				{
					if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet)
						Log.d(logTag,"JVM-destroy2");

					synchronized(getLock())
					{
						synchronized(syncLock)
						{
							if(FeatureFlags.isEnabled(36)||AppUtil.traceApplet||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "destroy synchronized");
							}
							destroyApplet(true);
							if(FeatureFlags.isEnabled(36)||AppUtil.traceApplet||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "destroy end synchronized");
							}
						}
					}	
				}
				else
					destroyApplet(true);
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet)
					Log.d(logTag,"JVM-destroy3");
			}
			else
			{
				if(FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "parent container null, aborting");
				}
			}
		} 
		catch (Throwable e) 
		{
			AppUtil.handleException(e);
		}
		finally
		{
			// Everything in this finally runs even when hostWindow is null or destroyApplet
			// throws. destroyFinished() is signalled before permissions and the reader are
			// released.
			try
			{
				if(shutdownHook!=null)
				{
					if(FeatureFlags.isEnabled(131))
					{
						Log.d(logTag, "notifying shutdown object destroyFinished");
					}
					shutdownHook.destroyFinished();
				}
				else
				{
					if(FeatureFlags.isEnabled(131))
					{
						Log.d(logTag, "not notifying shutdown object destroyFinished (null)");
					}
				}
			}
			catch(Exception EE)
			{
				AppUtil.handleException(EE);
			}
			try
			{
				// This branch does the same work as AppletShutdown.run(); keep the two in step.
				if(AppUtil.useSeparateThread())
				{
					NamedThread xy = new NamedThread(logTag, new AppletShutdown());
					xy.start();
					try
					{
						// If the join is interrupted, destroy carries on while the shutdown thread
						// may still be running.
						xy.join();
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					if(FeatureFlags.isEnabled(240))
					{
						Permissions.revoke(this, logTag);
					}
					try
					{
						DocumentReader xy=DocumentReader.get((Object)null, logTag);
						if(xy!=null)
						{
							xy.release();
						}
					}
					catch(Throwable e)
					{
					}
				}
			}
			finally
			{
				// The nested finally ensures unregister and release run even if the reader release
				// above fails.
				AppUtil.unregister((Object)null, logTag);
				if(AppUtil.useSeparateThread())
				{
					NamedThread releaser = new NamedThread(logTag, new AppletReleaser());
					releaser.start();
					try
					{
						releaser.join();
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					AppUtil.releaseApplet(logTag);
				}
				// The applet is cleared only after it has been released.
				applet = null;
			}

			if(AppUtil.traceLifecycle()||AppUtil.traceApplet) Log.d(logTag, "Applet Destroy done");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "destroy end " + Thread.currentThread().getName() + " " + logTag);
			}
		}
	}

    class LocalInstallRemover implements Runnable
    {
        Applet applet = null;

        public LocalInstallRemover(Applet applet)
        {
            this.applet = applet;
        }
        public void run()
        {
            try
            {
                Log.debug(logTag, "Removing local installation...");
                LocalInstall.remove(applet.getCodeBase(), applet, logTag);
                Log.debug(logTag, "Removed...");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } // run 
    }
    private void destroyApplet(boolean force)
    {
        try
        {
            if (!destroyed2)
            {
                // Reserved names get a pause before shutdown starts. In quick mode every shutdown
                // step is skipped.
                if (!quick && isReservedName(logTag))
                {
                    AppUtil.sleep(300, 2, logTag);
                }

                if (!quick)
                {
                    // This field is static, so setting it marks shutdown for every instance in the
                    // JVM.
                    destroying2 = true;
                }

                if (AppUtil.isDebugEnabled() || AppUtil.traceApplet ||
                        AppUtil.traceAll)
                {
                    Log.debug(logTag, "A-Destroy");
                }

                if (!quick)
                {
                    // While commands are enabled and the name is not reserved, shutdown is queued
                    // as command 47. It then runs on the command thread after the commands queued
                    // before it. Otherwise destroyApplet2 runs at once on this thread.
                    if (commandsEnabled && !isReservedName(logTag))
                    {
                        addCommand(new Command(47));
                    }
                    else
                    {
                        destroyApplet2(force);
                    }
                }

                if (AppUtil.isDebugEnabled() || AppUtil.traceApplet ||
                        AppUtil.traceAll)
                {
                    Log.debug(logTag, "A-Destroyed");
                }
            }
        }
        catch (Exception e)
        {
        }
        if (AppUtil.isDebugEnabled() || AppUtil.traceShutdown ||
                AppUtil.traceAll || FeatureFlags.isEnabled(36))
        {
            Log.debug(logTag, "destroy complete.");
        }
    }

    /**
     * Runs the link action carried by a page event on the document and,
     * if there is one, on its linked document.
     */
    public final void performLinkCommand(Object obj, String name)
    {
        if (document != null)
        {
            // The event must be a PageEvent, or the cast throws.
            PageEvent e = (PageEvent) obj;
            if (linkEnabled)
            {
                dispatchLink(e, name, document);
                if (document.hasLinkedDocument())
                {
                    // The linked document receives appName as its context, not the name passed in.
                    dispatchLink(e, appName, document.getLinkedDocument());
                }
            }
        }
    }

    /**
     * Returns the checksum of the image currently displayed, or null
     * when it is not available.
     */
    public final String getRenderedImageChecksum()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: getRenderedImageChecksum()");
        }
        String chk = null;
        if (traceEnabled && !AppUtil.isRestricted(logTag))
        {
            if (document != null)
            {
                long size = -1L;
                try
                {
                    size = document.getFileSize();
                }
                catch (Exception e)
                {
                    if (FeatureFlags.isEnabled(6))
                    {
                        Log.debug(logTag, traceEnabled +
                              ">JS: getRenderedImageChecksum() failed " +
                              e.getMessage());
                    }
                }

                // A size of -1, including when getFileSize threw, means no value is available.
                if (size != -1L)
                {
                    chk = String.valueOf(size);
                }

                if (FeatureFlags.isEnabled(6))
                {
                    Log.debug(logTag, traceEnabled +
                          ">JS: getRenderedImageChecksum() returning " +
                          chk);
                }
            }
            else
            {
                if (FeatureFlags.isEnabled(6))
                {
                    Log.debug(logTag, traceEnabled +
                          ">JS: getRenderedImageChecksum() null image");
                }
            }
        }
        else
        {
            if (FeatureFlags.isEnabled(6))
            {
                Log.debug(logTag, traceEnabled +
                      ">JS: getRenderedImageChecksum() no init");
            }
        }

        return chk;
    }
    // Runs the action for the link type of a page link event (event type 49).
    private final void dispatchLink(PageEvent e, String context,
                                    DocumentPanel document)
    {
        try
        {
            // Only page link events (type 49) act, and only while tracing is on and the document
            // allows links. Link types not listed are ignored.
            if (document != null && traceEnabled &&
                    e.getEventType() == 49 &&
                    document.linksEnabled())
            {
                if (FeatureFlags.isEnabled(6))
                {
                    Log.debug(logTag, traceEnabled +
                          ">JS: Event link = " + e.getLinkType());
                }
                switch (e.getLinkType())
                {
                    case 1:
                        document.followLink(e.getTarget(), e.getOption());
                        break;
                    case 2:
                        document.showStatus(e.getText());
                        break;
                    case 3:
                        document.followLink(
                            e.getTarget(), e.getValue());
                        break;
                    case 4:
                        document.gotoUrl(e.getTarget());
                        break;
                    case 5:
                        document.autoPrint(e.getTarget());
                        break;
                    case 6:
                        document.sendMail(e.getTarget());
                        break;
                    case 7:
                        document.zoomIn();
                        break;
                    case 8:
                        document.zoomOut();
                        break;
                    case 9:
                        document.startPresentation(e.getTarget());
                        break;
                    case 10:
                        document.zoomMax();
                        break;
                    case 11:
                        document.zoomEighty();
                        break;
                    case 12:
                        document.fullPage();
                        break;
                    case 13:
                        document.twoUp();
                        break;
                    case 14:
                        document.fullTwoUp();
                        break;
                    case 15:
                        document.showAudioMark(
                            e.getTarget(), e.getOption(), e.getStart(), e.getEnd());
                        break;
                    case 16:
                        document.gotoUrlAll(e.getTarget());
                        break;
                    case 17:
                        document.executeLink(
                            e.getValue(), e.getExtra());
                        break;
                    case 18:
                        document.executeLink(e.getTarget(), e.getOption());
                        break;
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        // The link type itself is passed on for these marks.
                        document.handleMark(e.getLinkType(), e.getTarget(),
                                e.getText());
                        break;
                    case 27:
                        document.playMedia(e.getTarget());
                        break;
                    case 28:
                        document.enableHighlight();
                        break;
                    case 29:
                        document.disableHighlight();
                        break;
                    case 30:
                        document.softcopyPrint();
                        break;
                    case 31:
                        document.setRegionSelection(e.getValue());
                        break;
                }
            }
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
    }
    /**
     * Mode names are matched without regard to case. Any other string is parsed as a number. Note
     * that "embedded" maps to 2 and "antnwang" to 3. A null string throws.
     */
    private static int parseMode(String s)
    {
        int mode;
        if (s.toLowerCase().equals("ant"))
        {
            mode = 0;
        }
        else if (s.toLowerCase().equals("wang"))
        {
            mode = 1;
        }
        else if (s.toLowerCase().equals("antnwang"))
        {
            mode = 3;
        }
        else if (s.toLowerCase().equals("embedded"))
        {
            mode = 2;
        }
        else
        {
            mode = parseIntParam(s);
        }
        return mode;
    }

    /**
     * Returns the decoded value of an encrypted parameter, or null when
     * no encrypted parameters are loaded.
     * @see #getParameter
     */
    public String getParameterDecode(String name)
    {
        if (encParams != null)
        {
            return encParams.getParameter(name);
        }
        return null;
    }
    // Parameters that are always read as plain text, even in encrypted mode.
    private boolean isPlainParam(String name)
    {
        if (name.equalsIgnoreCase("encConfig"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("resourcePath"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("mayscript"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("cabbase"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("archive"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("doc"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("docRef"))
        {
            return true;
        }

        if (name.equalsIgnoreCase("customResource"))
        {
            return true;
        }
        return false;
    }
    /**
     * This skips both decoding and delegation to a wrapped applet. Any error gives null.
     */
    private String getRawParameter(String key)
    {
        try
        {
            String value = super.getParameter(key);
            return value;
        }
        catch (Exception e)
        {
        }
        return null;
    }
    /**
     * The one routine that user methods must call to get an HTML
     * parameter value. This will return 1) a decoded parameter value
     * if encryption is enabled and the parameter does not get special
     * treatment; or 2) a plain-text parameter value if encryption is not
     * enabled or the parameter does get special treatment (e.g., the
     * parameter that indicates whether encryption is enabled).
     */
    public String getParameter(String key)
    {
        String value = null;
        try
        {
            // In encrypted mode every name except the plain list is read from the decoded set. It
            // returns null when no encrypted parameters are loaded.
            if (encryptedMode && !isPlainParam(key))
            {
                value = getParameterDecode(key);
            }
            else if (applet == null)
            {
                value = super.getParameter(key);
            }
            else if (applet != this)
            {
                value = applet.getParameter(key);
            }
            else
            {
                value = super.getParameter(key);
            }
        }
        catch (Exception e)
        {
            if (encryptedMode && !isPlainParam(key))
            {
                value = getParameterDecode(key);
            }
            else if (applet == null)
            {
                value = super.getParameter(key);
            }
            else if (applet != this)
            {
                value = applet.getParameter(key);
            }
            else
            {
                value = super.getParameter(key);
            }
        }

        try
        {
            // appletLog is static, so each key is traced only once per JVM, whichever instance
            // reads it.
            if (traceParams && value != null && appletLog != null)
            {
                if (!appletLog.contains((Object) key))
                {
                    Log.debug(logTag, "TAG: " + key + " = " + value);
                    appletLog.add(key);
                }
            }
        }
        catch (Exception e)
        {
        }
        return value;
    }
    /**
     * the following function returns the value in the applet tag
     * and if not found returns the passed in default value.
     */
    public String getParameterWithDefault(String key, String defaultValue)
    {
        return getParameterOrDefault(key, defaultValue, true);
    }
    private String getParameterOrDefault(String key,
                                         String defaultValue,
                                         boolean cache)
    {
        String value = null;
        try
        {
            // Cached values are consulted before the applet parameters.
            if (paramCache != null)
            {
                value = (String) paramCache.get(key.toLowerCase());
            }
        }
        catch (Exception e)
        {
            value = null;
        }
        if (value == null)
        {
            value = getParameter(key);
            if (value == null)
            {
                value = defaultValue;
            }
        }
        try
        {
            // Found values and non-null defaults are recorded in htmlParams, blank ones included.
            if (value != null && cache)
            {
                htmlParams.put(key, value);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (traceParams && value != null && cache &&
                    !appletLog.contains((Object) key))
            {
                Log.debug(logTag, "TAGL: " + key + " = " + value);
                appletLog.add(key);
            }
        }
        catch (Exception e)
        {
        }
        // Blank values, including a blank default, come back as null. So
        // getParameterWithDefault("cabbase", "") yields null, not "", when the tag leaves it
        // empty.
        if (AppUtil.isBlank(value))
        {
            return null;
        }
        return value;
    }
    /**
     * Queues a command while holding the applet's lock.
     */
    private final void addCommand(Command command)
    {
        if (FeatureFlags.isEnabled(36))
        {
            Log.debug(logTag, "add command synchronizing");
        }
        // Both the queue and the lazily created thread are guarded by this lock, so only one
        // command thread is started.
        synchronized (this)
        {
            if (FeatureFlags.isEnabled(36))
            {
                Log.debug(logTag, "add command synchronized");
            }
            queueCommand(command);
            if (FeatureFlags.isEnabled(36))
            {
                Log.debug(logTag, "add command end synchronized");
            }
        }
    }
    private final void queueCommand(Command command)
    {
        try
        {
            if (commandQueue2 == null)
            {
                commandQueue2 = new Vector(0);
            }
            commandQueue2.addElement(command);
        }
        catch (Exception e)
        {
            if (AppUtil.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        try
        {
            if (AppUtil.isDebugEnabled() ||
                    AppUtil.traceApplet ||
                    AppUtil.traceAll ||
                    AppUtil.isLoadTraceEnabled())
            {
                Log.debug(logTag, "Queue Thread: " + commandThread);
            }
            // The command thread is created lazily by the first queued command, and busy is set at
            // that moment. Later commands reuse the same processor.
            if (commandThread == null)
            {
                if (FeatureFlags.isEnabled(131))
                {
                    Log.debug(logTag, "Creating new applet command processor");
                }
                busy = true;
                commandProcessor = new CommandProcessor(this);
                commandThread = new NamedThread(logTag, commandProcessor);
                commandThread.start();
            }
            if (commandProcessor != null)
            {
                // The processor is woken after every addition, not only when the thread is new.
                commandProcessor.wake();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public final String getMyName()
    {
        return appName;
    }
    private final void reopenDocument()
    {
        try
        {
            if (AppUtil.isLoadTraceEnabled())
            {
                Log.trace(logTag, "jiJustOPenDocument Open doc");
            }
            openDocument(false);
            if (AppUtil.isLoadTraceEnabled())
            {
                Log.trace(logTag, "jiJustOPenDocument Done");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public final void nextDoc()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: nextDoc()");
        }
        try
        {
            if (document != null)
            {
                // The action is run through the document as if triggered at a fixed point. Errors
                // are ignored, and without a document nothing happens.
                document.runAction("nextd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "nextd"));
            }
        }
        catch (Exception e)
        {
        }
    }
    private final void gotoNextDoc()
    {
        // The source is cleared before openDoc checks the index. At the last document, openDoc
        // leaves the index as it is but the source stays cleared.
        document.loadSource((Object) null);
        openDoc(currentDocIndex + 1);
    }
    public final void prevDoc()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: prevDoc()");
        }
        try
        {
            if (document != null)
            {
                document.runAction("prevd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "prevd"));
            }
        }
        catch (Exception e)
        {
        }
    }
    private final void gotoPrevDoc()
    {
        document.loadSource((Object) null);
        openDoc(currentDocIndex - 1);
    }
    public final void firstDoc()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: firstDoc()");
        }
        try
        {
            if (document != null)
            {
                document.runAction("firstd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "firstd"));
            }
        }
        catch (Exception e)
        {
        }
    }
    private final void gotoFirstDoc()
    {
        document.loadSource((Object) null);
        openDoc(0);
    }
    public final void lastDoc()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: lastDoc()");
        }
        try
        {
            if (document != null)
            {
                document.runAction("lastd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "lastd"));
            }
        }
        catch (Exception e)
        {
        }
    }
    private final void gotoLastDoc()
    {
        document.loadSource((Object) null);
        // Requires docArrayCopy to be non-null. With three docs this opens index 2.
        openDoc(docArrayCopy.length - 1);
    }
    /**
     * Instructs the applet to load the specified document,
     * where index is the 0-based index into the doc param array.
     */
    public final void openDoc(int index)
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: openDoc(" + index + ")");
        }
        try
        {
            // 0 <= index < docArrayCopy.length
            if (docArrayCopy != null && index != currentDocIndex &&
                    index < docArrayCopy.length && index >= 0)
            {
                // Unless autoNext is set, the current document is redrawn before the index
                // changes.
                if (!autoNext)
                {
                    document.redrawDocument();
                }
                currentDocIndex = Math.min(index, docArrayCopy.length - 1);
                currentDocIndex = Math.max(index, 0);
                Environment.currentDocIndex = currentDocIndex;
                // A blank doc entry is only logged, but currentDocIndex and
                // Environment.currentDocIndex have already moved to it.
                if (!AppUtil.isBlank(docArrayCopy[currentDocIndex]))
                {
                    if (!document.isNavEnabled())
                    {
                        document.setNavEnabled(true);
                    }
                    // Command 88 with the doc name is queued before command 93, and the queue
                    // keeps that order. Command 93 is added only while startPending is set.
                    addCommand(new Command(88,
                                           docArrayCopy[currentDocIndex]));
                    if (startPending)
                    {
                        addCommand(new Command(93));
                    }
                }
                else
                {
                    Log.debug(logTag, traceEnabled +
                          ">JS: Error openDoc(" + index + ") not defined.");
                }
            }
        }
        catch (Exception e)
        {
            AppUtil.report(e);
        }
    }
    /**
     * Returns the 1-based index of the displayed document. The return
     * value will be 1 for the first document is open, the second 2, etc.
     */
    public final int getDocIndex()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: getDocIndex()");
        }
        try
        {
            if (docArrayCopy != null)
            {
                return currentDocIndex + 1;
            }
        }
        catch (Exception e)
        {
        }

        // When no numbered doc parameters exist, the applet counts as showing a single document,
        // numbered 1.
        return 1;
    }
    /**
     * Returns the doc reference (docRef param) for the displayed document.
     * This is a reference ID.  If no docRef param was specified for this
     * doc param, the result will be the empty string "".
     */
    public final String getDocReference()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: getDocReference()");
        }
        try
        {
            // getDocIndex gives 1 when there is no doc list, so this reads entry 0. A docRef list
            // shorter than the doc list makes the lookup throw, and the result is "".
            if (docArrayCopy2 != null)
            {
                return docArrayCopy2[getDocIndex() - 1];
            }
        }
        catch (Exception e)
        {
        }

        return "";
    }
    /**
     * Returns the number of document parameters configured for this applet.
     */
    public final int getNumDocs()
    {
        if (FeatureFlags.isEnabled(6))
        {
            Log.debug(logTag, traceEnabled +
                  ">JS: getNumDocs()");
        }
        try
        {
            if (docArrayCopy != null)
            {
                return docArrayCopy.length;
            }
        }
        catch (Exception e)
        {
        }

        // Reports 1 when there is no doc list, matching getDocIndex.
        return 1;
    }
    /**
     * Reads the startup parameters and loads the current document.
     */
    private void initParams()
    {
        if (AppUtil.isDebugEnabled() ||
                AppUtil.traceApplet ||
                AppUtil.traceAll)
        {
            Log.debug(logTag, "jiInit");
        }
        // initCount counts every init. The shutdown flags are cleared so that an instance can be
        // started again after destroy.
        initCount++;
        destroying = false;
        skipOpenAlt = false;
        destroyed = false;
        try
        {
            // This is only read while still null, and blank values stay null, so an empty cabbase
            // is read again on every init.
            if (cabBase == null)
            {
                cabBase = getParameterWithDefault("cabbase", "");
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (archiveName2 == null)
            {
                archiveName2 = getParameterWithDefault("archive", "");
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (mayScript == null)
            {
                mayScript = getParameterWithDefault("mayscript", null);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (documentBaseFallback == null)
            {
                documentBaseFallback = resourcePath = getParameterWithDefault("resourcePath",
                                                               null);
            }
            if (documentBaseFallback != null)
            {
                Environment.setResourcePath(documentBaseFallback);
            }
        }
        catch (Exception e)
        {
        }

        // Blank and missing values were turned into null above, so they are set to "" here before
        // being joined. For example, archive "a.jar" with no cabbase gives "a.jar\n".
        if (AppUtil.isBlank(cabBase))
        {
            cabBase = "";
        }
        if (AppUtil.isBlank(archiveName2))
        {
            archiveName2 = "";
        }
        AppUtil.setArchiveList(archiveName2 + "\n" + cabBase);
        try
        {
            docArrayCopy = getNumberedParameters("doc");
            docArrayCopy2 = getNumberedParameters("docRef");
            Environment.docRefs = docArrayCopy2;
            Environment.docs = docArrayCopy;
            docThumbsEnabled = getParameterWithDefault("docThumbsEnabled", null);
            docThumbsImageEnabled = getParameterWithDefault("docThumbsImageEnabled", null);
            docThumbsTextEnabled = getParameterWithDefault("docThumbsTextEnabled", null);
            thumbsImageEnabled = getParameterWithDefault("thumbsImageEnabled", null);
            thumbsTextEnabled = getParameterWithDefault("thumbsTextEnabled", null);
        }
        catch (Exception s)
        {
        }
        try
        {
            // Numbered resources are read separately, so a failure here does not undo the doc
            // lists read above.
            customResourceList = getNumberedParameters("customResource");
        }
        catch (Exception s)
        {
        }
        try
        {
            // currentDocIndex is not reset here, so a repeated init reloads the document that was
            // current. With no doc list, null is passed.
            if (docArrayCopy != null)
            {
                loadDocument(docArrayCopy[currentDocIndex]);
            }
            else
            {
                loadDocument(null);
            }
        }
        catch (Exception s)
        {
        }
    }
    // This is the main loading for the initial document
    private void loadDocument(String configFile)
    {
        try
        {
            if (AppUtil.useLoaderThread())
            {
                docLoadTaskRef = new DocLoadTask(configFile);
                new NamedThread(logTag, docLoadTaskRef).start();
                // Blocks the caller until docLoadTaskRef is null. DocLoadTask's finally block
                // calls setStartupTask with null whether or not the load throws.
                while (docLoadTaskRef != null)
                {
                    AppUtil.sleep(1, -1, logTag);
                }
            }
            else
            {
                readParameters(configFile);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The value is parsed as a boolean. A missing or blank parameter leaves the flag as it is, and
     * parse errors are only logged.
     */
    private void applyIntParam(int flag, String name)
    {
        try
        {
            String value = getParameterWithDefault(name, null);
            if (!AppUtil.isBlank(value))
            {
                boolean b = parseBoolean(value);
                FeatureFlags.setFlag(flag, b);
            }
        }
        catch (Exception e)
        {
            Log.exception("", e);
        }
    }
    /**
     * A value is kept only when it is non-blank and MenuFactory supports the name.
     */
    private void storeParam(String name)
    {
        String value = getParameterWithDefault(name, null);
        if (!AppUtil.isBlank(value))
        {
            if (MenuFactory.isSupported(name))
            {
                paramStore.put(name, value);
            }
        }
    }
    /**
     * The array is kept only when MenuFactory supports the name. Unlike storeParam, no blank check
     * is made here.
     */
    private void storeArrayParam(String name)
    {
        String[] value = getNumberedParameters(name);
        if (value != null)
        {
            if (MenuFactory.isSupported(name))
            {
                paramStore.put(name, value);
            }
        }
    }
    /**
     * The raw text is stored as given. A missing or blank parameter leaves the value unchanged.
     */
    private void applyParam(int flag, String name)
    {
        try
        {
            String value = getParameterWithDefault(name, null);
            if (!AppUtil.isBlank(value))
            {
                FeatureFlags.setValue(flag, value);
            }
        }
        catch (Exception e)
        {
            Log.exception("", e);
        }
    }
    private void parseDataParams(String param)
    {
        StringTokenizer st = new StringTokenizer(param, ";");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            // Param list cannot have ampersands.
            if (token.indexOf("&") != -1)
            {
                continue;
            }
            int equals = token.indexOf('=');
            // Must have exactly one equals sign.
            if (equals > -1 && token.indexOf('=', equals + 1) == -1)
            {
                String name = token.substring(0, equals);
                String value = token.substring(equals + 1);
                if (name.equalsIgnoreCase("data"))
                {
                    FeatureFlags.setValue(4, value);
                }
                else if (name.equalsIgnoreCase("size"))
                {
                    FeatureFlags.setValue(3, value);
                }
                else if (name.equalsIgnoreCase("numdata"))
                {
                    FeatureFlags.setValue(5, value);
                }
            }
        }
    }
    private String filename = null;
    private String buttonResource2 = null;
    private String buttonResource4 = null;
    private String fileList = null;
    private String zoomRate = null;
    private String hyperlink = null;
    private String hyperlinkDblClick = null;
    private String[] hyperlinks = null;
    private String[] pages = null;
    private String[] thumbs = null;
    private String[] separators = null;
    private String backgroundOption = null;
    private String backgroundImage = null;
    private String[] backgroundImages = null;
    private String docIdMarker = null;
    private String pageIdMarker = null;
    private String coldTemplateResource = null;
    private String coldSimpleValidation = null;
    private String coldUseTemplateResolution = null;
    private String coldUseDefaultFontHeight = null;
    private String textIgnoreBlankLines = null;
    private String coldUseAllCrlfChars = null;
    private String localAnnotationWriteMode = null;
    private String[] docs = null;
    private String[] pageLabels = null;
    private String documentIndexList = null;
    private String separatorList = null;
    private String[] pageLabelColors = null;
    private String[] thumbLabels = null;
    private String[] docThumbLabels = null;
    private String[] thumbLabelColors = null;
    private String[] docThumbLabelColors = null;
    private String disablePrintCopies = null;
    private String enhanceMode = null;
    private String resolutionPrintAdjustment = null;
    private String fastAlias = null;
    private String keepAlive = null;
    private String keepAliveTime = null;
    private String traceRepository = null;
    private String traceCache = null;
    private String traceSecurity = null;
    private String draggingEnabled = null;
    private String hideAnnotationToolbar = null;
    private String openOnClick = null;
    private String mode = null;
    private String resourcePath = null;
    private String maxOptimizedAgeout = null;
    private boolean encryptedError = false;
    private String documentParameters = null;
    private String showTags = null;
    private boolean showTagsEnabled = false;
    private String resCompany = null;
    private String resProduct = null;
    private String repositoryIntegration = null;
    private String repositorySystem = null;
    private String mouseRightButtonEnabled = null;
    private String keepAliveParam = null;
    private String zoomLevelParam = null;
    private String demo = null;
    private String netscapeWidth = null;
    private String netscapeHeight = null;
    private String netscapeWidthOffset = null;
    private String netscapeHeightOffset = null;
    private String netscapeMaxWidth = null;
    private String netscapeMaxHeight = null;
    private String saveExtension = null;
    private String emptyOnClose = null;
    private String emptyClipboardOnClose = null;
    private String oldStyleClipCopy = null;
    private String annotationTabLength = null;
    private String viewModeParam = null;
    private String nwViewMode = null;
    private String showNoteIds = null;
    private String showNoteTooltips = null;
    private String tooltipsMaxLength = null;
    private String keepScroll = null;
    private String annotate = null;
    private String annotationEncoding = null;
    private String annotationUseEncoding = null;
    private String textEncoding = null;
    private String imageSaveAllToServer = null;
    private String imageSave = null;
    private String imageSaveServlet = null;
    private String imageSavePost = null;
    private String saveButtonToServer = null;
    private String annotationSaveSeparatePages = null;
    private String annotationNoteTextWrapping = null;
    private String defaultAnnotationSelection = null;
    private String thirdPartyFileCache = null;
    private String java2PrintSetupDialog = null;
    private String htmlListShortcutEnabled = null;
    private String systemInfoShortcutEnabled = null;
    private String makeSaveNameSafe = null;
    private String noDirectDraw = null;
    private String addEscapeCharactersToXml = null;
    private String keepBackground = null;
    private String annotationCache = null;
    private String annotationLocalSave = null;
    private String fastJpeg = null;
    private String newColor = null;
    private String annotateFile = null;
    private String adjustFontScale = null;
    private String annotationFont = null;
    private String defaultAnnotationFont = null;
    private String annotationFontHeight = null;
    private String useFontStyle = null;
    private String useFonts = null;
    private String useFontMode = null;
    private String useFontsWithCold = null;
    private String newAnnotAntiAlias = null;
    private String annotationStart = null;
    private String annotationHyperlinkWeb = null;
    private String imageDpiX = null;
    private String imageDpiY = null;
    private String combine = null;
    private String backColor = null;
    private String overrideImageForeColor = null;
    private String textFont = null;
    private String textFontHeight = null;
    private String tiffSaveVersion6Jpeg = null;
    private String tiffSaveJpegQuality = null;
    private String tiffSaveColor = null;
    private String tiffForceLzwSave = null;
    private String tiffForceJpegSave = null;
    private String tiffSaveRotation = null;
    private String tiffSaveThumbsAntiAliased = null;
    private String retrievalModeValuePair = null;
    private String activeColor = null;
    private String activeColor1 = null;
    private String activeColor2 = null;
    private String activeButtons = null;
    private String urlTimeout = null;
    private String urlRetries = null;
    private String magFactor = null;
    private String magBounds = null;
    private String annotationUnits = null;
    private String angleUnits = null;
    private String unitDecimalPlaces = null;
    private String annotationColorMask = null;
    private String thumbWidthParam = null;
    private String thumbHeightParam = null;
    private String annotationNoteSize = null;
    private String annotationNoteColor = null;
    private String annotationLineColor = null;
    private String annotationTextColor = null;
    private String annotationTextFillColor = null;
    private String annotationHighlightColor = null;
    private String annotationRedactColor = null;
    private String allowAnnotationInvert = null;
    private String annotationLimitedColors = null;
    private String xmlDebug = null;
    private String showMousePosition = null;
    private String showPrintStatus = null;
    private String useStandardStamps = null;
    private String stampAnnotationResize = null;
    private String implementCold400200Fix = null;
    private String implementCold300200Fix = null;
    private String stampAnnotationKeepAspect = null;
    private String matchStampResolution = null;
    private String autoScaleNewStamps = null;
    private String annotationDebug = null;
    private String annotationAutoWrap = null;
    private String annotationAllowControlCodes = null;
    private String appletWidth = null;
    private String appletHeight = null;
    private String repositoryKey = null;
    private String allowOpenWithoutAnnotations = null;
    private String alternativeUrlRetries = null;
    private String displayAnnotationsIfError = null;
    private String checkExtensionForJpeg = null;
    private String applyPngMonoPrefix = null;
    private String overlayAdjustmentUiAllowed = null;
    private String overlayAdjustmentUiEnabled = null;
    private String overlayAdjustmentX = null;
    private String overlayAdjustmentY = null;
    private String overlayAdjustmentSaveUrl = null;
    private String overlayRotationAdjustment = null;
    private String overlayBackgroundAdjustmentX = null;
    private String overlayBackgroundAdjustmentY = null;
    private String overlayBackgroundRotationAdjustment = null;
    private String overlayRotationOriginX = null;
    private String overlayRotationOriginY = null;
    private String overlayBackgroundRotationOriginX = null;
    private String overlayBackgroundRotationOriginY = null;
    private String traceImageAdjustment = null;
    private String overlayRotationDegrees = null;
    private String overlayBackgroundRotationDegrees = null;
    private String overlayAdjustmentUnits = null;
    private String overlayBackgroundAdjustmentUnits = null;
    private String overlayAdjustmentStep = null;
    private String overlayBackgroundAdjustmentStep = null;
    private String overlayRotationUnits = null;
    private String overlayBackgroundRotationUnits = null;
    private String overlayBackgroundAsDefault = null;
    private String overlayRotationCentre = null;
    private String overlayBackgroundRotationCentre = null;
    private String imageAdjustmentPermissions = null;
    private String overlayAdjustmentXList[] = null;
    private String overlayAdjustmentYList[] = null;
    private String overlayBackgroundAdjustmentXList[] = null;
    private String overlayBackgroundAdjustmentYList[] = null;
    private String overlayRotationAdjustmentList[] = null;
    private String overlayBackgroundRotationAdjustmentList[] = null;
    private String overlayRotationOriginXList[] = null;
    private String overlayRotationOriginYList[] = null;
    private String overlayBackgroundRotationOriginXList[] = null;
    private String overlayBackgroundRotationOriginYList[] = null;
    private String overlayRotationAngleList[] = null;
    private String overlayBackgroundRotationAngleList[] = null;
    private String overlayAdjustmentUnitsList[] = null;
    private String overlayBackgroundAdjustmentUnitsList[] = null;
    private String overlayAdjustmentStepList[] = null;
    private String overlayBackgroundAdjustmentStepList[] = null;
    private String overlayRotationCentreList[] = null;
    private String overlayBackgroundRotationCentreList[] = null;
    private String overlayRotationUnitsList[] = null;
    private String overlayBackgroundRotationUnitsList[] = null;
    private String replaceTexts[] = null;
    private String errorTexts[] = null;
    private String annotationStamps[] = null;
    private String annotationStampProperties[] = null;
    private String annotationTargets[] = null;
    private String annotationDefaultLineColors[] = null;
    private String annotationDefaultFillColors[] = null;
    private String annotationInputKeyMappings[] = null;
    private String annotationClearTextList[] = null;
    private String overrideImageForeColors[] = null;
    private String documentCookies = null;
    private String traceFinalize = null;
    private String allowFileAccess = null;
    private String obfuscate = null;
    private String allowPrinting = null;
    private String printComplete = null;
    private String printDocumentAllowed = null;
    private String printRangeAllowed = null;
    private String printVisibleAllowed = null;
    private String printSelectedAllowed = null;
    private String printOriginalSizeAllowed = null;
    private String printOriginalSizeOverride = null;
    private String quickStartAllowed = null;
    private String quickStartUrl = null;
    private boolean launchQuickStart = false;
    private String printAccelerator = null;
    private String printAcceleratorReverseMono = null;
    private String printAcceleratorForgetSettings = null;
    private String printAcceleratorDebug = null;
    private String printAcceleratorSuppressMessages = null;
    private String printDialog = null;
    private String printer = null;
    private String reUsePrinter = null;
    private String useErrorFiles = null;
    private String renderAccelerator = null;
    private String rgbCache = null;
    private String localDetect = null;
    private String externalMagnifier = null;
    private String magnifierPersistent = null;
    private String magnifierFollowMouse = null;
    private String annotationSuppressEmptyMessages = null;
    private String annotationFreeHandLimit = null;
    private String annotationNoteRectangular = null;
    private String annotationSecurityModel = null;
    private String annotationEditPasswordModify = null;
    private String annotationEditPasswordSecurity = null;
    private String annotationEditPasswordText = null;
    private String annotationPostChunkSize = null;
    private String annotationTextLimit = null;
    private String annotationTextLimitReachedMessage = null;
    private String displayMonoProgressively = null;
    private String displayColorProgressively = null;
    private String annotationSaveAlways = null;
    private String processKeys = null;
    private String repositoryUg = null;
    private String portalIntegration = null;
    private String extendedAnnotations = null;
    private String alwaysRubberband = null;
    private String legacyIntegration = null;
    private String htmlEncoding = null;
    private String djvu = null;
    private String png = null;
    private String extraRetrievalMessages = null;
    private String estimatedTimes = null;
    private String version3Features = null;
    private String showHotKeys = null;
    private String ramAnnots = null;
    private String gradientColors = null;
    private String splitBarAllowed = null;
    private String progressBarAllowed = null;
    private String toolbarExpandAllowed = null;
    private String toolbarCollapseDelay = null;
    private String toolbarExpandDelay = null;
    private String imageToolbarFolded = null;
    private String imageToolbarCollapsed = null;
    private String viewToolbarFolded = null;
    private String viewToolbarCollapsed = null;
    private String toolbarStyle = null;
    private String prefetchSettleTime = null;
    private String prefetchPages = null;
    private String prefetchThumbs = null;
    private String extendedPrefetch = null;
    private String autoPaging = null;
    private String autoPagingAlways = null;
    private String autoPagingTime = null;
    private String delimiter = null;
    private String javascriptExtensions = null;
    private String annotationJavascriptExtensions = null;
    private String annotationDateStyle = null;
    private String resWebSite = null;
    private String resEmail = null;
    private String synchronizeThumbs = null;
    private String magnifierOnTop = null;
    private String dialogs = null;
    private String annotationDblClick = null;
    private String userAdmin = null;
    private String userCanViewLic = null;
    private String dialogOffset = null;
    private String dialogRecycleOffsets = null;
    private String docCompare = null;
    private String defaultLinkViewer = null;
    private String fullPrint = null;
    private String printWithUserSettings = null;
    private String printAutoRotate = null;
    private String printAnnotations = null;
    private String rightMouseParam = null;
    private String printJobName = null;
    private String msJvmMouseWheelExtensions = null;
    private String transparentRedactionColor = null;
    private String annotationTrace = null;
    private String traceSource = null;
    private String enhanceButtonParam = null;
    private String annotationsLoadMode = null;
    private String demoDisplayUrl = null;
    private String annotationAutoSave = null;
    private String annotationAutoSaveJ2Shutdown = null;
    private String annotationAutoPrompt = null;
    private String annotationClearTextOnSelection = null;
    private String overrideRotateAnnotationsWithViewTest = null;
    private String printHeader = null;
    private String printHeaderLf = null;
    private String nativePdfCache = null;
    private String imageTooLargePrintHeader = null;
    private String allowPrintHeader = null;
    private String forcePrintsPerPage = null;
    private String forceGc = null;
    private String states = null;
    private String photometric = null;
    private String maxDbCache = null;
    private String maxDbCacheMem = null;
    private String progressMessage = null;
    private String progressThread = null;
    private String multiPrintNum = null;
    private String multiPrintGap = null;
    private String multiPrintSingleHeader = null;
    private String visibleImageButtons = null;
    private String annotationHideButtons = null;
    private String annotationHideContextButtons = null;
    private String annotationHideContextButtonsIds = null;
    private String annotationHideContextButtonsList[] = null;
    private String annotationHideContextButtonsIdsList[] = null;
    private String annotationAllowHideAll = null;
    private String annotationStatusLength = null;
    private String securityUrl = null;
    private String annotationSecurityDialogDataString = null;
    private String securityDialogClass = null;
    private String securityDialogJar = null;
    private int stickyNoteView = 0;
    private String signatureSelector = null;
    private String signatureSelectorUrl = null;
    private String signatureSelectorWindowName = null;
    private String suppressMenusDuringOpen = null;
    private String annotationDynamicTextCreation = null;
    private String visibleImageKeys = null;
    private String visibleImageMenus = null;
    private String imageKeys = null;
    private String imageMenus = null;
    private String invertButtons = null;
    private String invertKeys = null;
    private String invertMenus = null;
    private String pageButtonsParam = null;
    private String pageKeys = null;
    private String selectKeys = null;
    private String pageMenus = null;
    private String selectMenus = null;
    private String printButtons = null;
    private String printKeys = null;
    private String printMenus = null;
    private String printMonoAllowed = null;
    private String printMono = null;
    private String printStickyMenus = null;
    private String cacheMenus = null;
    private String viewButtons = null;
    private String viewButtonsDetail = null;
    private String viewKeys = null;
    private String zoomKeys = null;
    private String viewMenus = null;
    private String preferenceMenus = null;
    private String helpMenus = null;
    private String scrollbarParam = null;
    private String statusBar = null;
    private String initialFocus = null;
    private String crc32ChecksumFile = null;
    private String coldHeaderMode = null;
    private String textAndStampBoundsChecking = null;
    private String archive = null;
    private Object sharedState = null;

    /**
     * Reads the applet's HTML parameters into fields and global settings.
     * The document parameters may also come encrypted in the page ("encConfig")
     * or be loaded from the given document parameter file.
     */
    private void readParameters(String docList) throws Exception{
        // resourcePath is read from the page only when it is not already set. A value that is
        // already known is kept and pushed to ResourceLocator unchanged.
        if(resourcePath==null){
            try{
                resourcePath = getParameterWithDefault("resourcePath", null);
            }catch(Exception e){}
        }
        if(resourcePath!=null)
            Environment.setResourcePath(resourcePath);

        try{
            cachePath = getParameterWithDefault("cachePath", null);
        }catch(Exception e){}
        if(cachePath!=null){
            // Trailing forward slashes are stripped first, then trailing backslashes. Example:
            // "viewer/cache//" becomes "viewer/cache". A value made only of slashes ends up as the
            // empty string, which is still passed to setCachePath.
            while(cachePath.endsWith("/"))
                cachePath = cachePath.substring(0, cachePath.length()-1);
            while(cachePath.endsWith("\\"))
                cachePath = cachePath.substring(0, cachePath.length()-1);
            // This call comes before the quick-start return, so quick-start instances use this
            // cache path too.
            ViewerUtil.setCachePath(cachePath, this, logTag);
        }

        try{
            maxOptimizedMemory = getParameterWithDefault("maxOptimizedMemory", null);
        }catch(Exception e){}
        if(maxOptimizedMemory!=null)
            OptimizedCache.maxMemory = parseIntParam(maxOptimizedMemory)*1024*1024;

        try{
            maxOptimizedAgeout = getParameterWithDefault("maxOptimizedAgeout", null);
        }catch(Exception e){}
        if(maxOptimizedAgeout!=null)
            OptimizedCache.maxAge = parseIntParam(maxOptimizedAgeout)*1000;

        try{
            overrideExtendedCaching = getParameterWithDefault("overrideExtendedCaching", null);
        }catch(Exception e){}
        // If overrideExtendedCaching is present at all, settings 201 and 199 are turned on
        // whatever its value is. Only setting 200 follows the parsed value.
        if(overrideExtendedCaching!=null){
            FeatureFlags.set(201,true);
            FeatureFlags.set(199,true);
            FeatureFlags.set(200,parseBoolean(overrideExtendedCaching));
        }

        try{
            allowOptimizePerformance = getParameterWithDefault("allowOptimizePerformance", null);
        }catch(Exception e){}
        // This block runs after the overrideExtendedCaching block and writes setting 201 again. So
        // when both parameters are given, allowOptimizePerformance decides 201. Settings 201 and
        // 198 always get the same parsed value here.
        if(allowOptimizePerformance!=null){
            FeatureFlags.set(201,parseBoolean(allowOptimizePerformance));
            FeatureFlags.set(198,parseBoolean(allowOptimizePerformance));
        }
        try{
            processClip = getParameterWithDefault("processClip", null);
        }catch(Exception e){}
        if(processClip!=null)
            FeatureFlags.set(214,parseBoolean(processClip));

        // This sits before the encConfig branch and the quick-start return, so it also applies to
        // quick-start instances.
        applyIntParam(270,"allowDocumentBaseMacro");

        // encConfig takes precedence over docList, which is only read when encConfig is absent. An
        // encConfig that is present but empty still marks the configuration as encrypted. In that
        // case no EncryptedParameters is built and the parameter file is not read either.
        if(getParameter("encConfig")!=null){
            encryptedMode = true;
            // encConfig is fetched again here, after the presence test above.
            String encData = getParameter("encConfig");
            if(encData!=null&&encData.length()>0){
                try{
                    encParams = new EncryptedParameters(encData);
                }catch(Exception ee){
                    // Only the first failure is reported and thrown. Once encryptedError is set, a
                    // later invalid string is swallowed and reading carries on with
                    // encryptedParameters left as it was.
                    if(!encryptedError){
                        encryptedError = true;
                        ViewerUtil.showError(FrameProvider.getFrame(), ViewerUtil.getResourceString(1010, logTag), getParentFrame(), null, null, logTag, false);
                        // Throwing here leaves the method before encryptedConfig is published to
                        // ViewerUtil. All later reads and the parameter-store hand-off at the end
                        // are skipped too.
                        throw(new Exception("Encrypted parameter string invalid"));
                    }
                }
            }
        }else if(docList!=null){
            // Parameter-file mode, the applet reference and the code base are set before the file
            // is fetched. They are not undone if the fetch fails.
            try{
                ViewerUtil.setParameterFileMode(true);
                ResourceLocator.applet = this;
                ResourceLocator.setCodeBase(getCodeBase());
                try{
                    // docBase is read only in the parameter-file branch. With encConfig, or
                    // without docList, it keeps whatever value it already had.
                    docBase = getParameterWithDefault("docBase", null);
                }catch(Exception e){}

                LoadInfo loadInfo = new LoadInfo();
                if(FeatureFlags.isEnabled(79))
                    Log.debug(logTag, "Reading document parameters from: "+docList);

                byte data[] = ResourceLoader.load(docList, getResourceContext(), 3, null, null, logTag, loadInfo);
                // This conversion runs before the null check below, so documentParameters is
                // assigned even when nothing was loaded.
                documentParameters = ViewerUtil.toParameterString(data);
                // The file's name=value lines are the parameters read before the page's own.
                paramCache = null;
                if(documentParameters!=null){
                    paramCache = new ItemMap("jiApplet-docParams");
                    StringTokenizer lines = new StringTokenizer(documentParameters, "\r\n");
                    while(lines.hasMoreTokens()){
                        String line = lines.nextToken();
                        int eq = line.indexOf('=');
                        if(eq>0)
                            paramCache.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq+1).trim());
                    }
                }

                // With no recorded request URL, the path shown is rebuilt from resourcePath.
                // Example: resourcePath "/viewer" and docList "docs.txt" give "/viewer/docs.txt".
                // Without a resourcePath the result is "/docs.txt".
                if(data==null){
                    String requestPath = ViewerUtil.getLastRequestUrl();
                    if(requestPath==null){
                        if(resourcePath!=null)
                            requestPath = resourcePath+"/"+docList;
                        else
                            requestPath = "/"+docList;
                    }
                    // The message lists the file name and the resolved request path, so the
                    // missing file can be traced from the page.
                    ViewerUtil.showMessage(FrameProvider.getFrame(),
                            docList+"\n ----- "+ViewerUtil.getResourceString(260, logTag)+" -----\n"+requestPath,
                            this, 30, null, null, logTag);
                }
            }catch(Exception e){
                e.printStackTrace();
                docArrayCopy = null;
                docArrayCopy2 = null;
            }
        }

        // This is published once, after both branches, so ViewerUtil sees the final flag. That
        // includes true for an empty encConfig.
        ViewerUtil.encryptedConfig = encryptedMode;

        try{
            showTags = getParameterWithDefault("showtags", null);
        }catch(Exception e){}
        // showTagsEnabled changes only when showtags is given; otherwise it keeps its earlier
        // value.
        if(showTags!=null){
            showTagsEnabled = parseBoolean(showTags);
        }

        try{
            language = getParameterWithDefault("language", null);
        }catch(Exception e){}

        try{
            traceQuickStart = traceQuickStartParam = getParameterWithDefault("traceQuickStart", null);
        }catch(Exception e){}

        // quickStartInstance is tested right after this call. Parameters read before this point
        // also apply in quick-start mode.
        readQuickstartParameters();

        // A quick-start instance stops here, so only what was read above applies to it: resource
        // and cache paths, cache limits, the settings set so far, encrypted or file-based
        // parameters, showtags, language and traceQuickStart. Everything below is skipped,
        // including the last applyBranding, setArchives, setSharedState and the hand-off of the
        // parameter store to the document.
        if(disposed){
            String productId = null;
            try{
                resCompany = getParameterWithDefault("resCompany", null);
            }catch(Exception e){}
            try{
                resProduct = getParameterWithDefault("resProduct", null);
            }catch(Exception e){}
            try{
                productId = getParameterWithDefault("resProductId", null);
            }catch(Exception e){}
            // In quick-start mode, branding is applied only when at least one of resCompany or
            // resProduct is set.
            if(resCompany!=null||resProduct!=null){
                // The company test lower-cases the value and looks for a substring, so any casing
                // matches. resProductId replaces repositorySystem only when it is given; otherwise
                // repositorySystem keeps its previous value.
                if(resCompany!=null&&resCompany.toLowerCase().indexOf("filenet")>-1){
                    repositoryIntegration = "true";
                    if(productId!=null)
                        repositorySystem = productId;
                }
                applyBranding();
            }
            return;
        }

        // From here on each read has its own try. An exception for one name leaves that field as
        // it was and does not stop the reads after it.
        try{
            description = getParameterWithDefault("description", null);
        }catch(Exception e){}
        try{
            filename = altImageUrl = getParameterWithDefault("filename", null);
        }catch(Exception e){}
        try{
            baseFilename = getParameterWithDefault("basefilename", null);
        }catch(Exception e){}
        try{
            backgroundOption = getParameterWithDefault("backgroundOption", null);
        }catch(Exception e){}
        try{
            backgroundImagePageNumber = getParameterWithDefault("backgroundImagePageNumber", null);
        }catch(Exception e){}
        try{
            agentName = backgroundImage = getParameterWithDefault("backgroundImage", null);
        }catch(Exception e){}
        try{
            docIdMarker = getParameterWithDefault("DocIdMarker", null);
        }catch(Exception e){}
        try{
            pageIdMarker = getParameterWithDefault("PageIdMarker", null);
        }catch(Exception e){}
        try{
            coldTemplateResource = fileNetColdTemplateResource = getParameterWithDefault("fileNetCOLDTemplateResource", null);
        }catch(Exception e){}
        try{
            coldSimpleValidation = fileNetColdSimpleValidation = getParameterWithDefault("fileNetCOLDSimpleValidation", null);
        }catch(Exception e){}
        try{
            coldUseTemplateResolution = getParameterWithDefault("fileNetCOLDUseTemplateResolution", null);
        }catch(Exception e){}
        try{
            coldUseDefaultFontHeight = fileNetColdUseDefaultFontHeight = getParameterWithDefault("fileNetCOLDUseDefaultFontHeight", null);
        }catch(Exception e){}
        try{
            textIgnoreBlankLines = getParameterWithDefault("textIgnoreBlankLines", null);
        }catch(Exception e){}
        try{
            coldUseAllCrlfChars = getParameterWithDefault("filenetCOLDUseAllCRLFChars", null);
        }catch(Exception e){}
        try{
            coldTextResolution = getParameterWithDefault("coldTextResolution", null);
        }catch(Exception e){}
        try{
            mouseRightButtonEnabled = getParameterWithDefault("mouseRightButtonEnabled", null);
        }catch(Exception e){}
        // enableAlternativeOpOnButtons is used only when mouseRightButtonEnabled is absent. An
        // empty primary value still wins, because only null triggers the fallback.
        if(mouseRightButtonEnabled==null){
            try{
                mouseRightButtonEnabled = getParameterWithDefault("enableAlternativeOpOnButtons", null);
            }catch(Exception e){}
        }
        try{
            maxColorMemory = getParameterWithDefault("maxColorMemory", null);
        }catch(Exception e){}
        try{
            maxColorMemoryLimit = getParameterWithDefault("maxColorMemoryLimit", null);
        }catch(Exception e){}
        try{
            buttonResource1 = getParameterWithDefault("buttonResource1", null);
        }catch(Exception e){}
        try{
            buttonResource2 = getParameterWithDefault("buttonResource2", null);
        }catch(Exception e){}
        try{
            buttonResource3 = getParameterWithDefault("buttonResource3", null);
        }catch(Exception e){}
        try{
            buttonResource4 = getParameterWithDefault("buttonResource4", null);
        }catch(Exception e){}
        try{
            pageCount = getParameterWithDefault("pagecount", null);
        }catch(Exception e){}
        try{
            fileBase = getParameterWithDefault("filebase", null);
        }catch(Exception e){}
        try{
            keepAlive = keepAliveParam = getParameterWithDefault("keepAlive", null);
        }catch(Exception e){}
        try{
            keepAliveTime = getParameterWithDefault("keepAliveTime", null);
        }catch(Exception e){}
        try{
            fileDir = getParameterWithDefault("fileDir", null);
        }catch(Exception e){}
        try{
            fileList = getParameterWithDefault("filelist", null);
        }catch(Exception e){}
        try{
            hyperlink = documentUrlParam = getParameterWithDefault("hyperlink", null);
        }catch(Exception e){}
        try{
            timeout = getParameterWithDefault("timeout", null);
        }catch(Exception e){}
        try{
            pageNumber = getParameterWithDefault("pagenumber", null);
        }catch(Exception e){}
        try{
            zoomRate = zoomLevelParam = getParameterWithDefault("zoomRate", null);
        }catch(Exception e){}
        try{
            demo = getParameterWithDefault("demo", null);
        }catch(Exception e){}
        try{
            netscapeWidth = getParameterWithDefault("netscapewidth", null);
        }catch(Exception e){}
        try{
            netscapeHeight = getParameterWithDefault("netscapeheight", null);
        }catch(Exception e){}
        try{
            netscapeWidthOffset = getParameterWithDefault("netscapewidthoffset", null);
        }catch(Exception e){}
        try{
            netscapeHeightOffset = getParameterWithDefault("netscapeheightoffset", null);
        }catch(Exception e){}
        try{
            netscapeMaxWidth = getParameterWithDefault("netscapemaxwidth", null);
        }catch(Exception e){}
        try{
            netscapeMaxHeight = getParameterWithDefault("netscapemaxheight", null);
        }catch(Exception e){}
        try{
            saveExtension = getParameterWithDefault("saveExtension", null);
        }catch(Exception e){}
        try{
            emptyOnClose = getParameterWithDefault("emptyOnClose", null);
        }catch(Exception e){}
        try{
            emptyClipboardOnClose = getParameterWithDefault("emptyClipboardOnClose", null);
        }catch(Exception e){}
        try{
            oldStyleClipCopy = getParameterWithDefault("oldStyleClipCopy", null);
        }catch(Exception e){}
        try{
            annotationTabLength = getParameterWithDefault("annotationTabLength", null);
        }catch(Exception e){}
        try{
            webAnnotationReadMode = getParameterWithDefault("webAnnotationReadMode", null);
        }catch(Exception e){}
        try{
            wangTextBorder = getParameterWithDefault("wangtextborder", null);
        }catch(Exception e){}
        try{
            saveAntAndWang = getParameterWithDefault("saveAntAndWang", null);
        }catch(Exception e){}
        try{
            localAnnotationReadMode = getParameterWithDefault("localAnnotationReadMode", null);
        }catch(Exception e){}
        try{
            webAnnotationWriteMode = getParameterWithDefault("webAnnotationWriteMode", null);
        }catch(Exception e){}
        try{
            localAnnotationWriteMode = getParameterWithDefault("localAnnotationWriteMode", null);
        }catch(Exception e){}
        try{
            unsupportedWangError = getParameterWithDefault("unsupportedWangError", null);
        }catch(Exception e){}
        try{
            viewModeParam = getParameterWithDefault("viewmode", null);
        }catch(Exception e){}
        try{
            nwViewMode = getParameterWithDefault("nwviewmode", null);
        }catch(Exception e){}
        storeParam("defaultThumbsDisplayMode");
        try{
            showNoteIds = getParameterWithDefault("showNoteIds", null);
        }catch(Exception e){}
        try{
            showNoteTooltips = getParameterWithDefault("showNoteTooltips", null);
        }catch(Exception e){}
        try{
            showNoteTooltips = getParameterWithDefault("showNoteTooltips", null);
        }catch(Exception e){}
        try{
            tooltipsMaxLength = getParameterWithDefault("tooltipsMaxLength", null);
        }catch(Exception e){}
        try{
            keepScroll = getParameterWithDefault("keepscroll", null);
        }catch(Exception e){}
        storeParam("thumbDblClickSelect");
        storeParam("thumbDblClick");
        try{
            annotate = getParameterWithDefault("annotate", null);
        }catch(Exception e){}
        try{
            option8a = getParameterWithDefault("annotationFile", null);
        }catch(Exception e){}
        try{
            toolbarParam = getParameterWithDefault("annotationTemplate", null);
        }catch(Exception e){}
        try{
            separatorAnnotationFile = getParameterWithDefault("separatorAnnotationFile", null);
        }catch(Exception e){}
        try{
            annotationTemplateValuesFile = getParameterWithDefault("annotationTemplateValuesFile", null);
        }catch(Exception e){}
        try{
            annotationEncoding = getParameterWithDefault("annotationEncoding", null);
        }catch(Exception e){}
        try{
            annotationUseEncoding = getParameterWithDefault("annotationUseEncoding", null);
        }catch(Exception e){}
        try{
            annotationSubstitutionDelimiter1 = getParameterWithDefault("annotationSubstitutionDelimiter1", null);
        }catch(Exception e){}
        try{
            annotationSubstitutionDelimiter2 = getParameterWithDefault("annotationSubstitutionDelimiter2", null);
        }catch(Exception e){}
        try{
            annotationSubstitutionDelimiter3 = getParameterWithDefault("annotationSubstitutionDelimiter3", null);
        }catch(Exception e){}
        try{
            annotationEmptyDelimiter = getParameterWithDefault("annotationEmptyDelimiter", null);
        }catch(Exception e){}
        try{
            lessThanSymbol = getParameterWithDefault("annotationPropertyDelimiter1", lessThanSymbol);
        }catch(Exception e){}
        try{
            greaterThanSymbol = getParameterWithDefault("annotationPropertyDelimiter2", greaterThanSymbol);
        }catch(Exception e){}
        try{
            eqToken = getParameterWithDefault("annotationPropertyDelimiter3", eqToken);
        }catch(Exception e){}
        try{
            textEncoding = getParameterWithDefault("textEncoding", null);
        }catch(Exception e){}
        try{
            imageSaveAllToServer = getParameterWithDefault("imageSaveAllToServer", null);
        }catch(Exception e){}
        try{
            primaryTile = imageSave = getParameterWithDefault("imageSave", null);
        }catch(Exception e){}
        try{
            secondaryTile = imageSaveServlet = getParameterWithDefault("imageSaveServlet", null);
        }catch(Exception e){}
        try{
            tertiaryTile = imageSavePost = getParameterWithDefault("imageSavePost", null);
        }catch(Exception e){}
        try{
            saveButtonToServer = getParameterWithDefault("saveButtonToServer", null);
        }catch(Exception e){}
        try{
            annotationSaveSeparatePages = getParameterWithDefault("annotationSaveSeparatePages", null);
        }catch(Exception e){}
        try{
            annotationNoteTextWrapping = getParameterWithDefault("annotationNoteTextWrapping", null);
        }catch(Exception e){}
        try{
            defaultAnnotationSelection = getParameterWithDefault("defaultAnnotationSelection", null);
        }catch(Exception e){}
        try{
            thirdPartyFileCache = getParameterWithDefault("thirdPartyFileCache", null);
        }catch(Exception e){}
        try{
            java2PrintSetupDialog = getParameterWithDefault("java2PrintSetupDialog", null);
        }catch(Exception e){}
        try{
            htmlListShortcutEnabled = getParameterWithDefault("htmlListShortcutEnabled", null);
        }catch(Exception e){}
        try{
            systemInfoShortcutEnabled = getParameterWithDefault("systemInfoShortcutEnabled", null);
        }catch(Exception e){}
        try{
            makeSaveNameSafe = getParameterWithDefault("makeSaveNameSafe", null);
        }catch(Exception e){}
        try{
            noDirectDraw = getParameterWithDefault("noDirectDraw", null);
        }catch(Exception e){}
        try{
            addEscapeCharactersToXml = getParameterWithDefault("addEscapeCharactersToXML", null);
        }catch(Exception e){}
        try{
            keepBackground = getParameterWithDefault("filenetKeepBackground", null);
        }catch(Exception e){}
        try{
            annotationCache = getParameterWithDefault("annotationCache", null);
        }catch(Exception e){}
        try{
            annotationLocalSave = getParameterWithDefault("annotationLocalSave", null);
        }catch(Exception e){}
        try{
            fastJpeg = getParameterWithDefault("fastJPEG", null);
        }catch(Exception e){}
        try{
            newColor = getParameterWithDefault("newColor", null);
        }catch(Exception e){}
        try{
            loadOption = getParameterWithDefault("annotateEdit", null);
        }catch(Exception e){}
        try{
            annotateFile = getParameterWithDefault("annotateFile", null);
        }catch(Exception e){}
        try{
            adjustFontScale = getParameterWithDefault("adjustFontScale", null);
        }catch(Exception e){}
        try{
            annotationFont = getParameterWithDefault("annotationFont", null);
        }catch(Exception e){}
        try{
            defaultAnnotationFont = getParameterWithDefault("defaultAnnotationFont", null);
        }catch(Exception e){}
        try{
            snapZoom = getParameterWithDefault("snapZoom", null);
        }catch(Exception e){}
        try{
            zoomWithMouseWheel = getParameterWithDefault("zoomWithMouseWheel", null);
        }catch(Exception e){}
        try{
            annotationFontHeight = getParameterWithDefault("annotationFontHeight", null);
        }catch(Exception e){}
        try{
            useFontStyle = getParameterWithDefault("useFontStyle", null);
        }catch(Exception e){}
        try{
            useFonts = getParameterWithDefault("useFonts", null);
        }catch(Exception e){}
        try{
            useFontMode = getParameterWithDefault("useFontMode", null);
        }catch(Exception e){}
        try{
            useFontsWithCold = getParameterWithDefault("useFontsWithCold", null);
        }catch(Exception e){}
        try{
            newAnnotAntiAlias = getParameterWithDefault("newAnnotAntiAlias", null);
        }catch(Exception e){}
        try{
            annotationStart = getParameterWithDefault("annotationStart", null);
        }catch(Exception e){}
        try{
            annotationHyperlinkWeb = getParameterWithDefault("annotationHyperlinkWeb", null);
        }catch(Exception e){}
        try{
            mode = getParameterWithDefault("mode", null);
        }catch(Exception e){}
        try{
            imageDpiX = getParameterWithDefault("imageDPIX", null);
        }catch(Exception e){}
        try{
            imageDpiY = getParameterWithDefault("imageDPIY", null);
        }catch(Exception e){}
        try{
            combine = getParameterWithDefault("combine", null);
        }catch(Exception e){}
        try{
            backColor = getParameterWithDefault("backColor", null);
        }catch(Exception e){}
        storeParam("findResultColor");
        storeParam("findResultHighlightColor");
        storeParam("findResultHighlightWidth");
        storeParam("findResultHistoryListSize");
        storeParam("pdfDllRenderMode");
        storeParam("userLogoutRedirectMatch");
        try{
            overrideImageForeColor = getParameterWithDefault("overrideImageForeColor", null);
        }catch(Exception e){}
        try{
            textFont = getParameterWithDefault("textFont", null);
        }catch(Exception e){}
        try{
            textFontHeight = getParameterWithDefault("textFontHeight", null);
        }catch(Exception e){}
        try{
            tiffSaveVersion6Jpeg = getParameterWithDefault("tiffSaveVersion6Jpeg", null);
        }catch(Exception e){}
        try{
            tiffSaveJpegQuality = getParameterWithDefault("tiffSaveJpegQuality", null);
        }catch(Exception e){}
        try{
            tiffSaveColor = getParameterWithDefault("tiffSaveColor", null);
        }catch(Exception e){}
        try{
            tiffForceLzwSave = getParameterWithDefault("tiffForceLZWsave", null);
        }catch(Exception e){}
        try{
            tiffForceJpegSave = getParameterWithDefault("tiffForceJPEGsave", null);
        }catch(Exception e){}
        try{
            tiffSaveRotation = getParameterWithDefault("tiffSaveRotation", null);
        }catch(Exception e){}
        try{
            tiffSaveThumbsAntiAliased = getParameterWithDefault("tiffSaveThumbsAntiAliased", null);
        }catch(Exception e){}
        try{
            retrievalModeParam = getParameterWithDefault("retrievalMode", null);
        }catch(Exception e){}
        try{
            retrievalModeValuePair = getParameterWithDefault("retrievalModeValuePair", null);
        }catch(Exception e){}
        try{
            activeColor = getParameterWithDefault("activeColor", null);
        }catch(Exception e){}
        try{
            activeColor1 = getParameterWithDefault("activeColor1", null);
        }catch(Exception e){}
        try{
            activeColor2 = getParameterWithDefault("activeColor2", null);
        }catch(Exception e){}
        try{
            activeButtons = getParameterWithDefault("activeButtons", null);
        }catch(Exception e){}
        try{
            scale = defaultFitParam = getParameterWithDefault("scale", null);
        }catch(Exception e){}
        try{
            rotation = getParameterWithDefault("rotation", null);
        }catch(Exception e){}
        try{
            flip = getParameterWithDefault("flip", null);
        }catch(Exception e){}
        try{
            urlTimeout = getParameterWithDefault("urltimeout", null);
        }catch(Exception e){}
        try{
            urlRetries = getParameterWithDefault("urlretries", null);
        }catch(Exception e){}
        try{
            magFactor = getParameterWithDefault("magFactor", null);
        }catch(Exception e){}
        try{
            magBounds = getParameterWithDefault("magBounds", null);
        }catch(Exception e){}
        try{
            textScale = getParameterWithDefault("textScale", null);
        }catch(Exception e){}
        try{
            annotationTextScale = getParameterWithDefault("annotationTextScale", null);
        }catch(Exception e){}
        try{
            annotationTextBold = getParameterWithDefault("annotationTextBold", null);
        }catch(Exception e){}
        try{
            routeDocs = getParameterWithDefault("routeDocs", null);
        }catch(Exception e){}
        try{
            routeHtml = getParameterWithDefault("routeHTML", null);
        }catch(Exception e){}
        try{
            annotationUnits = getParameterWithDefault("annotationUnits", null);
        }catch(Exception e){}
        try{
            rulerUnits = getParameterWithDefault("rulerUnits", null);
        }catch(Exception e){}
        try{
            rulerScale = getParameterWithDefault("rulerScale", null);
        }catch(Exception e){}
        try{
            angleUnits = getParameterWithDefault("angleUnits", null);
        }catch(Exception e){}
        try{
            unitDecimalPlaces = getParameterWithDefault("unitDecimalPlaces", null);
        }catch(Exception e){}
        try{
            annotationColorMask = getParameterWithDefault("annotationColorMask", null);
        }catch(Exception e){}
        try{
            simulateNetDelayResource = getParameterWithDefault("simulateNetDelayResource", null);
        }catch(Exception e){}
        try{
            simulateNetDelayImage = getParameterWithDefault("simulateNetDelayImage", null);
        }catch(Exception e){}
        try{
            pageLabelNullifier = getParameterWithDefault("pageLabelNullifier", null);
        }catch(Exception e){}
        try{
            redirectTarget = getParameterWithDefault("redirectTarget", null);
        }catch(Exception e){}
        try{
            routeTarget = getParameterWithDefault("routeTarget", null);
        }catch(Exception e){}
        try{
            thumbsWidth = thumbWidthParam = getParameterWithDefault("thumbsWidth", null);
        }catch(Exception e){}
        try{
            thumbsHeight = thumbHeightParam = getParameterWithDefault("thumbsHeight", null);
        }catch(Exception e){}
        try{
            thumbsText = getParameterWithDefault("thumbsText", null);
        }catch(Exception e){}
        try{
            annotationNoteSize = getParameterWithDefault("annotationNoteSize", null);
        }catch(Exception e){}
        try{
            annotationNoteColor = getParameterWithDefault("annotationNoteColor", null);
        }catch(Exception e){}
        try{
            annotationLineColor = getParameterWithDefault("annotationLineColor", null);
        }catch(Exception e){}
        try{
            annotationTextColor = getParameterWithDefault("annotationTextColor", null);
        }catch(Exception e){}
        try{
            annotationTextFillColor = getParameterWithDefault("annotationTextFillColor", null);
        }catch(Exception e){}
        try{
            annotationHighlightColor = getParameterWithDefault("annotationHighlightColor", null);
        }catch(Exception e){}
        try{
            annotationDefaults = getParameterWithDefault("annotationDefaults", null);
        }catch(Exception e){}
        try{
            annotationRedactColor = getParameterWithDefault("annotationRedactColor", null);
        }catch(Exception e){}
        try{
            allowAnnotationInvert = getParameterWithDefault("allowAnnotationInvert", null);
        }catch(Exception e){}
        try{
            annotationLimitedColors = getParameterWithDefault("annotationLimitedColors", null);
        }catch(Exception e){}
        try{
            xmlDebug = getParameterWithDefault("xmlDebug", null);
        }catch(Exception e){}
        try{
            showMousePosition = getParameterWithDefault("showMousePosition", null);
        }catch(Exception e){}
        try{
            showPrintStatus = getParameterWithDefault("showPrintStatus", null);
        }catch(Exception e){}
        try{
            useStandardStamps = getParameterWithDefault("useFileNetStandardStamps", null);
        }catch(Exception e){}
        try{
            stampAnnotationResize = getParameterWithDefault("stampAnnotationResize", null);
        }catch(Exception e){}
        try{
            implementCold400200Fix = getParameterWithDefault("implementCOLD400200Fix", null);
        }catch(Exception e){}
        try{
            implementCold300200Fix = getParameterWithDefault("implementCOLD300200Fix", null);
        }catch(Exception e){}
        try{
            stampAnnotationKeepAspect = getParameterWithDefault("stampAnnotationKeepAspect", null);
        }catch(Exception e){}
        try{
            matchStampResolution = getParameterWithDefault("matchStampResolution", null);
        }catch(Exception e){}
        try{
            autoScaleNewStamps = getParameterWithDefault("autoScaleNewStamps", null);
        }catch(Exception e){}
        try{
            annotationDebug = getParameterWithDefault("annotationDebug", null);
        }catch(Exception e){}
        try{
            annotationAutoWrap = getParameterWithDefault("annotationAutoWrap", null);
        }catch(Exception e){}
        try{
            annotationAllowControlCodes = getParameterWithDefault("annotationAllowControlCodes", null);
        }catch(Exception e){}
        try{
            imageForeColor = getParameterWithDefault("imageForeColor", null);
        }catch(Exception e){}
        try{
            imageBackColor = getParameterWithDefault("imageBackColor", null);
        }catch(Exception e){}
        try{
            appletWidth = getParameterWithDefault("width", null);
        }catch(Exception e){}
        try{
            appletHeight = getParameterWithDefault("height", null);
        }catch(Exception e){}
        try{
            repositoryKey = getParameterWithDefault("filenetKey", null);
        }catch(Exception e){}
        try{
            allowOpenWithoutAnnotations = getParameterWithDefault("allowOpenWithoutAnnotations", null);
        }catch(Exception e){}
        try{
            alternativeUrlRetries = getParameterWithDefault("alternativeurlretries", null);
        }catch(Exception e){}
        try{
            displayAnnotationsIfError = getParameterWithDefault("displayAnnotationsIfError", null);
        }catch(Exception e){}
        try{
            checkExtensionForJpeg = getParameterWithDefault("checkExtensionForJPEG", null);
        }catch(Exception e){}

        applyIntParam(142,"newGenerateCode");
        applyIntParam(138,"filenetZOrderEnabled");
        applyIntParam(161,"filenetZOrderChangeEnabled");
        applyIntParam(212,"filenetUpdateStatusOnZOrderChange");
        // Setting 188 is applied again from a second parameter name in the later block. When both
        // are handled, that later call runs second.
        applyIntParam(188,"nonFilenetSystemColdDebug");
        applyIntParam(189,"filenetColdBackgroundImageResolutionFix");
        applyIntParam(211,"filenetColdUseForegroundResolution");
        applyIntParam(202,"filenetIDMResolution");
        applyIntParam(204,"filenetIDMLinewidth");
        applyIntParam(205,"filenetLaserCOLD20x32FontHasDPINoSpacingFix");
        applyIntParam(203,"cancelClientBurnOnBrowserClose");
        applyIntParam(243,"filenetcoldTestBackgroundForTextFile");
        applyIntParam(217,"abortSaveOnShutdown");
        applyParam(0, "customAnnotationToolTip");
        applyIntParam(225,"alwaysShowCustomAnnotationTooltip");
        applyParam(2, "fixedSavePath");
        applyParam(1, "FilenetColdExternalProperties");
        applyIntParam(277,"FilenetColdLaserMono200LineHeight");
        applyIntParam(280,"useAWTList");
        applyIntParam(289,"useSwingList");
        applyIntParam(290,"useImageHeaderDIB");
        applyIntParam(291,"useStartBoundsThread");
        applyIntParam(293,"uvPostscript");
        applyParam(6, "licPostfix");
        applyIntParam(219,"streamerBulkResourceMode");
        applyIntParam(221,"persistViewProcessingProperties");
        storeParam("multipleSaveFormats");
        applyIntParam(228,"filenetAnnotationSecurityNoAdd");
        applyIntParam(230,"filenetAnnotationOutputCreator");
        applyIntParam(231,"cacheLockCheck");
        applyIntParam(233,"repLockCheck");
        applyIntParam(240,"unloadNativeLibs");
        applyIntParam(241,"accuratePageCount");
        applyIntParam(242,"fireAnnotationUpdatedOnSaveableOnly");
        applyIntParam(232,"filenetAllowAnnotationPostPrefix");
        applyIntParam(237,"allowTextFind");
        storeParam("displaySearchBoxThumbnailView");
        applyIntParam(255,"useOldEventDispatcher");
        applyIntParam(256,"useOldFilterDetection");
        applyIntParam(260,"sendCookiesWithCookieHeader");
        storeParam("allowSaveBurnableAnnotations");
        storeParam("burnAllAnnotations");
        storeParam("allowTextFilterDisplayAnyFile");
        storeParam("textfilterMimetypes");
        storeParam("textfilterLocalFileExtensions");
        storeParam("ignoreTextFilterMimetypes");
        storeParam("saveAnnotationsIgnoreFileDisplayErrors");
        applyIntParam(257,"useOldZOrderValues");
        storeParam("textFilterWrapping");
        storeParam("textFilterPageBreaks");
        storeParam("textFilterPageHeight");
        storeParam("textFilterPageWidth");
        storeParam("annotationSaveNoteId");
        applyIntParam(265,"annotationStrikethruSmallScale");
        storeParam("saveTIFFLZWMemoryImprovement");
        storeParam("filenetCOLDUsePageBackgroundImage");
        storeParam("filenetCSAdminPermissionsOnChange");
        storeParam("annotationTextClip");
        storeParam("keepActiveAnnotOnResize");
        // Unlike the reads around it, this read is not inside a try. An exception from it or from
        // parseDataParams leaves readParameters, and every read below is skipped. parseDataParams
        // is called only for a non-empty value.
        String annotationSavePostParamNames = getParameterWithDefault("annotationSavePostParamNames", null);
        if(!ViewerUtil.isEmpty(annotationSavePostParamNames))
            parseDataParams(annotationSavePostParamNames);
        try{
            applyPngMonoPrefix = getParameterWithDefault("applyPngMonoPrefix", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentUiAllowed = option59Param = getParameterWithDefault("overlayAdjustmentUIAllowed", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentUiEnabled = option63Param = getParameterWithDefault("overlayAdjustmentUIEnabled", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentX = getParameterWithDefault("overlayAdjustmentX", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentY = getParameterWithDefault("overlayAdjustmentY", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentSaveUrl = getParameterWithDefault("overlayAdjustmentSaveURL", null);
        }catch(Exception e){}
        try{
            overlayRotationAdjustment = getParameterWithDefault("overlayRotationAdjustment", null);
        }catch(Exception e){}
        try{
            overlayBackgroundAdjustmentX = getParameterWithDefault("overlayBackgroundAdjustmentX", null);
        }catch(Exception e){}
        try{
            overlayBackgroundAdjustmentY = getParameterWithDefault("overlayBackgroundAdjustmentY", null);
        }catch(Exception e){}
        try{
            overlayBackgroundRotationAdjustment = getParameterWithDefault("overlayBackgroundRotationAdjustment", null);
        }catch(Exception e){}
        try{
            overlayRotationOriginX = getParameterWithDefault("overlayRotationOriginX", null);
        }catch(Exception e){}
        try{
            overlayRotationOriginY = getParameterWithDefault("overlayRotationOriginY", null);
        }catch(Exception e){}
        try{
            overlayBackgroundRotationOriginX = getParameterWithDefault("overlayBackgroundRotationOriginX", null);
        }catch(Exception e){}
        try{
            overlayBackgroundRotationOriginY = getParameterWithDefault("overlayBackgroundRotationOriginY", null);
        }catch(Exception e){}
        try{
            traceImageAdjustment = getParameterWithDefault("traceImageAdjustment", null);
        }catch(Exception e){}
        try{
            overlayRotationDegrees = getParameterWithDefault("overlayRotationDegrees", null);
        }catch(Exception e){}
        try{
            overlayBackgroundRotationDegrees = getParameterWithDefault("overlayBackgroundRotationDegrees", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentUnits = getParameterWithDefault("overlayAdjustmentUnits", null);
        }catch(Exception e){}
        try{
            overlayBackgroundAdjustmentUnits = getParameterWithDefault("overlayBackgroundAdjustmentUnits", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentStep = getParameterWithDefault("overlayAdjustmentStep", null);
        }catch(Exception e){}
        try{
            overlayBackgroundAdjustmentStep = getParameterWithDefault("overlayBackgroundAdjustmentStep", null);
        }catch(Exception e){}
        try{
            overlayRotationUnits = getParameterWithDefault("overlayRotationUnits", null);
        }catch(Exception e){}
        try{
            overlayBackgroundRotationUnits = getParameterWithDefault("overlayBackgroundRotationUnits", null);
        }catch(Exception e){}
        try{
            overlayBackgroundAsDefault = option62Param = getParameterWithDefault("overlayBackgroundAsDefault", null);
        }catch(Exception e){}
        try{
            overlayRotationCentre = getParameterWithDefault("overlayRotationCentre", null);
        }catch(Exception e){}
        try{
            overlayBackgroundRotationCentre = getParameterWithDefault("overlayBackgroundRotationCentre", null);
        }catch(Exception e){}
        try{
            imageAdjustmentPermissions = getParameterWithDefault("imageAdjustmentPermissions", null);
        }catch(Exception e){}

        // Each overlay name is read twice: as a single value above and as a list of the same base
        // name here.
        overlayAdjustmentXList = getParameterList("overlayAdjustmentX");
        overlayAdjustmentYList = getParameterList("overlayAdjustmentY");
        overlayBackgroundAdjustmentXList = getParameterList("overlayBackgroundAdjustmentX");
        overlayBackgroundAdjustmentYList = getParameterList("overlayBackgroundAdjustmentY");
        overlayRotationAdjustmentList = getParameterList("overlayRotationAdjustment");
        overlayBackgroundRotationAdjustmentList = getParameterList("overlayBackgroundRotationAdjustment");
        overlayRotationOriginXList = getParameterList("overlayRotationOriginX");
        overlayRotationOriginYList = getParameterList("overlayRotationOriginY");
        overlayBackgroundRotationOriginXList = getParameterList("overlayBackgroundRotationOriginX");
        overlayBackgroundRotationOriginYList = getParameterList("overlayBackgroundRotationOriginY");
        overlayRotationAngleList = getParameterList("overlayRotationAngle");
        overlayBackgroundRotationAngleList = getParameterList("overlayBackgroundRotationAngle");
        overlayAdjustmentUnitsList = getParameterList("overlayAdjustmentUnits");
        overlayBackgroundAdjustmentUnitsList = getParameterList("overlayBackgroundAdjustmentUnits");
        overlayAdjustmentStepList = getParameterList("overlayAdjustmentStep");
        overlayBackgroundAdjustmentStepList = getParameterList("overlayBackgroundAdjustmentStep");
        overlayRotationCentreList = getParameterList("overlayRotationCentre");
        overlayBackgroundRotationCentreList = getParameterList("overlayBackgroundRotationCentre");
        overlayRotationUnitsList = getParameterList("overlayRotationUnits");
        overlayBackgroundRotationUnitsList = getParameterList("overlayBackgroundRotationUnits");

        // These list fields are reassigned on every call from getParameterList. backgroundImage,
        // hyperlink and overrideImageForeColor were also read above as single values into other
        // fields.
        replaceTexts = getParameterList("replaceText");
        errorTexts = getParameterList("errorText");
        pageNames = pages = getParameterList("page");
        separators = getParameterList("separator");
        pageColors = getParameterList("pagecolor");
        extraPageUrls = thumbs = getParameterList("thumb");
        docThumbs = getParameterList("docThumb");
        docs = getParameterList("doc");
        cachedPageUrls = hyperlinks = getParameterList("hyperlink");
        pageLabels = getParameterList("pagelabel");
        pageLabelColors = getParameterList("pageLabelColor");
        thumbLabels = getParameterList("thumblabel");
        docThumbLabels = getParameterList("docThumbLabel");
        thumbLabelColors = getParameterList("thumbLabelColor");
        docThumbLabelColors = getParameterList("docThumbLabelColor");
        bar1Buttons = getParameterList("bar1button");
        bar2Buttons = getParameterList("bar2button");
        annotationSubstitutions = getParameterList("annotationSubstitution");
        annotationStamps = getParameterList("annotationStamp");
        annotationStampProperties = getParameterList("annotationStampProperties");
        annotationTargets = getParameterList("annotationTarget");
        annotationDefaultLineColors = getParameterList("annotationDefaultLineColor");
        annotationDefaultFillColors = getParameterList("annotationDefaultFillColor");
        annotationInputKeyMappings = getParameterList("annotationInputKeyMapping");
        annotationClearTextList = getParameterList("annotationClearTextList");
        backUrls = backgroundImages = getParameterList("backgroundImage");
        overrideImageForeColors = getParameterList("overrideImageForeColor");
        pageRotations = getParameterList("pageRotation");
        indexes = getParameterList("index");
        documentIndexes = getParameterList("documentIndex");

        try{
            // The list is reset first, so a list from an earlier call does not survive. A
            // parameter with no non-blank entries leaves the list null rather than empty.
            cookieAllowedDomains = null;
            String domains = getParameterWithDefault("cookieAllowedDomainList", null);
            if(!ViewerUtil.isEmpty(domains)){
                StringTokenizer st = new StringTokenizer(domains, ",");
                while(st.hasMoreTokens()){
                    String token = st.nextToken();
                    if(!ViewerUtil.isEmpty(token)){
                        String domain = token.trim();
                        if(!ViewerUtil.isEmpty(domain)){
                            // The Vector is created on the first real entry. Tokens are trimmed
                            // and blank ones dropped, and duplicates are kept in order. Example: "
                            // a.com, ,b.com " gives [a.com, b.com].
                            if(cookieAllowedDomains==null)
                                cookieAllowedDomains = new Vector<>();
                            cookieAllowedDomains.addElement(domain);
                        }
                    }
                }
            }
        }catch(Exception e){
            if(ViewerUtil.isDebug())
                e.printStackTrace();
        }

        try{
            documentCookies = getParameterWithDefault("documentCookies", null);
        }catch(Exception e){}
        try{
            trace = getParameterWithDefault("trace", null);
        }catch(Exception e){}
        try{
            traceFinalize = getParameterWithDefault("traceFinalize", null);
        }catch(Exception e){}
        try{
            allowFileAccess = getParameterWithDefault("allowFileAccess", null);
        }catch(Exception e){}
        try{
            obfuscate = getParameterWithDefault("obfuscate", null);
        }catch(Exception e){}
        try{
            allowPrinting = getParameterWithDefault("allowPrinting", null);
        }catch(Exception e){}
        try{
            printComplete = getParameterWithDefault("printComplete", null);
        }catch(Exception e){}
        try{
            printDocumentAllowed = getParameterWithDefault("printDocumentAllowed", null);
        }catch(Exception e){}
        try{
            printRangeAllowed = getParameterWithDefault("printRangeAllowed", null);
        }catch(Exception e){}
        try{
            printVisibleAllowed = getParameterWithDefault("printVisibleAllowed", null);
        }catch(Exception e){}
        try{
            printSelectedAllowed = getParameterWithDefault("printSelectedAllowed", null);
        }catch(Exception e){}
        try{
            printOriginalSizeAllowed = getParameterWithDefault("printOriginalSizeAllowed", null);
        }catch(Exception e){}
        try{
            printOriginalSizeOverride = getParameterWithDefault("printOriginalSizeOverride", null);
        }catch(Exception e){}
        try{
            indexList = getParameterWithDefault("indexList", null);
        }catch(Exception e){}
        try{
            documentIndexList = byteStreamName = getParameterWithDefault("documentIndexList", null);
        }catch(Exception e){}
        try{
            separatorList = getParameterWithDefault("separatorList", null);
        }catch(Exception e){}
        try{
            quickStartAllowed = getParameterWithDefault("quickStartAllowed", null);
        }catch(Exception e){}
        try{
            quickStartUrl = getParameterWithDefault("quickstartURL", null);
            if(FeatureFlags.isEnabled(105)){
                if(quickStartUrl==null)
                    Log.debug(logTag, "QuickStart has not been enabled (no quickstartURL parameter set)");
                else
                    Log.debug(logTag, "QuickStart: quickstartURL set to "+quickStartUrl);
            }
        }catch(Exception e){}
        // launchQuickstart has three outcomes. Absent gives false. An empty string leaves
        // launchQuickStart unchanged. Any other value is parsed as a boolean.
        try{
            String quickstartRequest = getParameterWithDefault("launchQuickstart", null);
            if(quickstartRequest!=null){
                if(quickstartRequest.length()>0){
                    launchQuickStart = parseBoolean(quickstartRequest);
                }
            }else
                launchQuickStart = false;
        }catch(Exception e){}

        applyIntParam(128,"burnMultiPage");
        applyIntParam(129,"burnUseGZip");
        applyIntParam(127,"burnIncrementalAnnotations");
        applyIntParam(132,"excludeBurnableAnnotsFromSave");
        applyIntParam(133,"excludeBurnedAnnotsFromSave");
        applyIntParam(136,"oleAccLockupFix");
        applyIntParam(140,"RTLrightAlign");
        applyIntParam(150,"annotationAlignmentSupport");
        applyIntParam(148,"printAcceleratorDisableThreading");
        storeParam("convertToTIFFOnSave");
        storeParam("burnPDFToPDF");
        storeParam("filenetAnnotBoundsCheck");
        storeParam("annotBoundsCheck");
        storeParam("filenetAnnotBoundsCheckAllPages");
        storeParam("annotBoundsCheckAllPages");
        applyIntParam(155,"invisibleAppletNewWindow");
        applyIntParam(165,"allowCorruptDIBHeaders");
        applyIntParam(166,"loadPdfDllsInNativeCode");
        applyIntParam(169,"coldDocZeroDefaultSoftMargins");
        applyIntParam(173,"allowStickyAnnotationsNoRightButton");
        applyIntParam(174,"stickyAndSelectionAnnotationInteractions");
        applyIntParam(188,"nonFilenetSystemDebug");
        applyIntParam(206,"filenetColdExternal");
        applyIntParam(207,"filenetColdExternalVanilla");
        applyIntParam(208,"obfuscateFilenetCOLD");
        applyIntParam(213,"obfuscateUV");
        applyIntParam(220,"allowAccentedCharsInCachePath");
        applyIntParam(238,"enableAnnotationParsingSync");
        applyIntParam(249,"showAnnotationBurnPrompt");

        // This must come after both quick-start reads. A quickstartURL on its own then implies
        // quickStartAllowed, but an explicit quickStartAllowed value, even "false", is kept.
        if(quickStartUrl!=null&&quickStartAllowed==null)
            quickStartAllowed = "true"; //don't require the quickstartAllowed parameter if a quickstartURL has been set

        try{
            printAccelerator = getParameterWithDefault("printAccelerator", null);
        }catch(Exception e){}
        try{
            printAcceleratorReverseMono = getParameterWithDefault("printAcceleratorReverseMono", null);
        }catch(Exception e){}
        try{
            printAcceleratorForgetSettings = getParameterWithDefault("printAcceleratorForgetSettings", null);
        }catch(Exception e){}
        try{
            printAcceleratorDebug = getParameterWithDefault("printAcceleratorDebug", null);
        }catch(Exception e){}
        try{
            printAcceleratorSuppressMessages = getParameterWithDefault("printAcceleratorSuppressMessages", null);
        }catch(Exception e){}
        try{
            printDialog = getParameterWithDefault("printDialog", null);
        }catch(Exception e){}
        try{
            printer = getParameterWithDefault("printer", null);
        }catch(Exception e){}
        try{
            reUsePrinter = getParameterWithDefault("reUsePrinter", null);
        }catch(Exception e){}
        try{
            useErrorFiles = getParameterWithDefault("useErrorFiles", null);
        }catch(Exception e){}
        try{
            renderAccelerator = getParameterWithDefault("renderAccelerator", null);
        }catch(Exception e){}
        try{
            rgbCache = getParameterWithDefault("rgbCache", null);
        }catch(Exception e){}
        try{
            localDetect = getParameterWithDefault("localDetect", null);
        }catch(Exception e){}
        try{
            externalMagnifier = getParameterWithDefault("externalMagnifier", null);
        }catch(Exception e){}
        try{
            magnifierPersistent = getParameterWithDefault("magnifierPersistent", null);
        }catch(Exception e){}
        try{
            magnifierFollowMouse = getParameterWithDefault("magnifierFollowMouse", null);
        }catch(Exception e){}
        try{
            annotationSuppressEmptyMessages = getParameterWithDefault("annotationSuppressEmptyMessages", null);
        }catch(Exception e){}
        try{
            annotationFreeHandLimit = getParameterWithDefault("annotationFreeHandLimit", null);
        }catch(Exception e){}
        try{
            annotationNoteRectangular = getParameterWithDefault("annotationNoteRectangular", null);
        }catch(Exception e){}
        try{
            annotationSecurityModel = getParameterWithDefault("annotationSecurityModel", null);
        }catch(Exception e){}
        try{
            annotationEditPasswordModify = getParameterWithDefault("annotationEditPasswordModify", null);
        }catch(Exception e){}
        try{
            annotationEditPasswordSecurity = getParameterWithDefault("annotationEditPasswordSecurity", null);
        }catch(Exception e){}
        try{
            annotationEditPasswordText = getParameterWithDefault("annotationEditPasswordText", null);
        }catch(Exception e){}
        try{
            annotationPostChunkSize = getParameterWithDefault("annotationPostChunkSize", null);
        }catch(Exception e){}
        try{
            annotationTextLimit = getParameterWithDefault("annotationTextLimit", null);
        }catch(Exception e){}
        try{
            annotationTextLimitReachedMessage = getParameterWithDefault("annotationTextLimitReachedMessage", null);
        }catch(Exception e){}
        try{
            displayMonoProgressively = getParameterWithDefault("displaymonoprogressively", null);
        }catch(Exception e){}
        try{
            displayColorProgressively = getParameterWithDefault("displaycolorprogressively", null);
        }catch(Exception e){}
        storeParam("annotationStream");
        try{
            annotationSaveAlways = getParameterWithDefault("annotationSaveAlways", null);
        }catch(Exception e){}
        storeParam("annotationGZip");
        storeParam("annotationGZipGet");
        storeParam("annotationGZipLocal");
        try{
            processKeys = getParameterWithDefault("ProcessKeys", null);
        }catch(Exception e){}
        try{
            repositoryIntegration = getParameterWithDefault("filenet", null);
        }catch(Exception e){}
        try{
            repositoryUg = getParameterWithDefault("filenetUG", null);
        }catch(Exception e){}
        try{
            repositorySystem = getParameterWithDefault("filenetSystem", null);
        }catch(Exception e){}
        try{
            portalIntegration = getParameterWithDefault("vignette", null);
        }catch(Exception e){}
        try{
            extendedAnnotations = getParameterWithDefault("filenetExtendedAnnotations", null);
        }catch(Exception e){}
        try{
            alwaysRubberband = getParameterWithDefault("filenetAlwaysRubberband", null);
        }catch(Exception e){}

        // applyBranding can run up to three times in this method: here, after portalIntegration,
        // and once more unconditionally near the end. Only that last call comes after resCompany,
        // resProduct, resWebSite and resEmail are read, which happens further down.
        if(repositorySystem!=null){
            applyBranding();
        }

        // Setting 239 follows the parsed portal value, and branding is applied straight after it.
        if(portalIntegration!=null){
            FeatureFlags.set(239,parseBoolean(portalIntegration));
            applyBranding();
        }

        try{
            legacyIntegration = getParameterWithDefault("iconect", null);
        }catch(Exception e){}
        try{
            htmlEncoding = getParameterWithDefault("htmlencoding", null);
        }catch(Exception e){}
        try{
            djvu = getParameterWithDefault("djvu", null);
        }catch(Exception e){}
        try{
            png = getParameterWithDefault("png", null);
        }catch(Exception e){}
        try{
            extraRetrievalMessages = getParameterWithDefault("extraRetrievalMessages", null);
        }catch(Exception e){}
        try{
            estimatedTimes = getParameterWithDefault("estimatedTimes", null);
        }catch(Exception e){}
        try{
            version3Features = getParameterWithDefault("version3Features", null);
        }catch(Exception e){}
        try{
            showHotKeys = getParameterWithDefault("showHotKeys", null);
        }catch(Exception e){}
        try{
            ramAnnots = getParameterWithDefault("ramAnnots", null);
        }catch(Exception e){}
        try{
            gradientColors = getParameterWithDefault("gradientColors", null);
        }catch(Exception e){}
        storeParam("thumbsTextModeAllowed");
        storeParam("pdfDibMemoryBuffer");
        try{
            splitBarAllowed = getParameterWithDefault("splitBarAllowed", null);
        }catch(Exception e){}
        try{
            progressBarAllowed = getParameterWithDefault("progressBarAllowed", null);
        }catch(Exception e){}
        try{
            toolbarExpandAllowed = getParameterWithDefault("toolbarExpandAllowed", null);
        }catch(Exception e){}
        try{
            toolbarCollapseDelay = getParameterWithDefault("toolbarCollapseDelay", null);
        }catch(Exception e){}
        try{
            toolbarExpandDelay = getParameterWithDefault("toolbarExpandDelay", null);
        }catch(Exception e){}
        try{
            imageToolbarFolded = getParameterWithDefault("imageToolbarFolded", null);
        }catch(Exception e){}
        try{
            imageToolbarCollapsed = getParameterWithDefault("imageToolbarCollapsed", null);
        }catch(Exception e){}
        try{
            viewToolbarFolded = getParameterWithDefault("viewToolbarFolded", null);
        }catch(Exception e){}
        try{
            viewToolbarCollapsed = getParameterWithDefault("viewToolbarCollapsed", null);
        }catch(Exception e){}
        try{
            toolbarStyle = getParameterWithDefault("toolbarStyle", null);
        }catch(Exception e){}
        try{
            prefetchSettleTime = getParameterWithDefault("prefetchSettleTime", null);
        }catch(Exception e){}
        try{
            prefetchPages = getParameterWithDefault("prefetchPages", null);
        }catch(Exception e){}
        try{
            prefetchThumbs = getParameterWithDefault("prefetchThumbs", null);
        }catch(Exception e){}
        try{
            extendedPrefetch = getParameterWithDefault("extendedPrefetch", null);
        }catch(Exception e){}
        try{
            autoPaging = getParameterWithDefault("autoPaging", null);
        }catch(Exception e){}
        try{
            autoPagingAlways = getParameterWithDefault("autoPagingAlways", null);
        }catch(Exception e){}
        try{
            autoPagingTime = getParameterWithDefault("autoPagingTime", null);
        }catch(Exception e){}
        try{
            delimiter = getParameterWithDefault("delimiter", null);
        }catch(Exception e){}
        try{
            javascriptExtensions = getParameterWithDefault("javascriptExtensions", null);
        }catch(Exception e){}
        try{
            annotationJavascriptExtensions = getParameterWithDefault("annotationJavascriptExtensions", null);
        }catch(Exception e){}
        try{
            annotationDateStyle = getParameterWithDefault("annotationDateStyle", null);
        }catch(Exception e){}
        try{
            resCompany = getParameterWithDefault("resCompany", null);
        }catch(Exception e){}
        try{
            resProduct = getParameterWithDefault("resProduct", null);
        }catch(Exception e){}
        try{
            resWebSite = getParameterWithDefault("resWebSite", null);
        }catch(Exception e){}
        try{
            resEmail = getParameterWithDefault("resEmail", null);
        }catch(Exception e){}
        try{
            synchronizeThumbs = getParameterWithDefault("synchronizeThumbs", null);
        }catch(Exception e){}
        try{
            magnifierOnTop = getParameterWithDefault("magnifierOnTop", null);
        }catch(Exception e){}
        try{
            dialogs = getParameterWithDefault("dialogs", null);
        }catch(Exception e){}
        try{
            hyperlinkDblClick = clickFlag = getParameterWithDefault("hyperlinkDblClick", null);
        }catch(Exception e){}
        try{
            annotationDblClick = getParameterWithDefault("annotationDblClick", null);
        }catch(Exception e){}
        try{
            titleParam = getParameterWithDefault("userId", null);
        }catch(Exception e){}
        try{
            userAdmin = getParameterWithDefault("userAdmin", null);
        }catch(Exception e){}
        try{
            userCanViewLic = getParameterWithDefault("userCanViewLic", null);
        }catch(Exception e){}
        try{
            dialogOffset = getParameterWithDefault("dialogOffset", null);
        }catch(Exception e){}
        try{
            dialogRecycleOffsets = getParameterWithDefault("dialogRecycleOffets", null);
        }catch(Exception e){}
        try{
            autoColdResolution = getParameterWithDefault("autoCOLDResolution", null);
        }catch(Exception e){}
        try{
            autoEnhanceBlack = getParameterWithDefault("autoEnhanceBlack", null);
        }catch(Exception e){}
        try{
            enhance = getParameterWithDefault("enhance", null);
        }catch(Exception e){}
        try{
            enhanceMode = getParameterWithDefault("enhanceMode", null);
        }catch(Exception e){}
        try{
            enhanceMenu = getParameterWithDefault("enhanceMenu", null);
        }catch(Exception e){}
        try{
            enhanceModeAutoSharp = getParameterWithDefault("enhanceModeAutoSharp", null);
        }catch(Exception e){}
        applyIntParam(224,"enableSharpEnhanceModes");
        try{
            resolutionEqualization = getParameterWithDefault("resolutionEqualization", null);
        }catch(Exception e){}
        try{
            printMargin = getParameterWithDefault("printMargin", null);
        }catch(Exception e){}
        try{
            resolutionPrintAdjustment = getParameterWithDefault("resolutionPrintAdjustment", null);
        }catch(Exception e){}
        try{
            thumbsRetrieveOnView = getParameterWithDefault("thumbsRetrieveOnView", null);
        }catch(Exception e){}
        try{
            fastAlias = getParameterWithDefault("fastAlias", null);
        }catch(Exception e){}
        try{
            enhanceColor = getParameterWithDefault("enhanceColor", null);
        }catch(Exception e){}
        try{
            printLabels = getParameterWithDefault("printLabels", null);
        }catch(Exception e){}
        try{
            printLabelBorder = getParameterWithDefault("printLabelBorder", null);
        }catch(Exception e){}
        try{
            printingFontSelectionEnabled = getParameterWithDefault("printingFontSelectionEnabled", null);
        }catch(Exception e){}
        try{
            printingFontName = getParameterWithDefault("printingFontName", null);
        }catch(Exception e){}
        try{
            printingFontSize = getParameterWithDefault("printingFontSize", null);
        }catch(Exception e){}
        try{
            printingFontBold = getParameterWithDefault("printingFontBold", null);
        }catch(Exception e){}
        try{
            printingNotesFontName = getParameterWithDefault("printingNotesFontName", null);
        }catch(Exception e){}
        try{
            printingNotesFontSize = getParameterWithDefault("printingNotesFontSize", null);
        }catch(Exception e){}
        try{
            printingColorHeader = getParameterWithDefault("printingColorHeader", null);
        }catch(Exception e){}
        try{
            printingNotesText = getParameterWithDefault("printingNotesText", null);
        }catch(Exception e){}
        try{
            abortPrintOnAppletClose = getParameterWithDefault("abortPrintOnAppletClose", null);
        }catch(Exception e){}
        try{
            allowSelectAnnotation = getParameterWithDefault("allowSelectAnnotation", null);
        }catch(Exception e){}
        try{
            allowAnnotationAutoScroll = getParameterWithDefault("allowAnnotationAutoScroll", null);
        }catch(Exception e){}
        try{
            allowAnnotationMove = getParameterWithDefault("allowAnnotationMove", null);
        }catch(Exception e){}
        // defaultPrintingNotesText is consulted only when printingNotesText is null, so an empty
        // primary value is kept.
        if(printingNotesText==null){
            try{
                printingNotesText = getParameterWithDefault("defaultPrintingNotesText", null);
            }catch(Exception e){}
        }
        try{
            printNoteAnnotation = getParameterWithDefault("printNoteAnnotation", null);
        }catch(Exception e){}
        // defaultPrintNoteAnnotation is used only when printNoteAnnotation is null.
        if(printNoteAnnotation==null){
            try{
                printNoteAnnotation = getParameterWithDefault("defaultPrintNoteAnnotation", null);
            }catch(Exception e){}
        }
        try{
            printingNotesTitleFontSize = getParameterWithDefault("printingNotesTitleFontSize", null);
        }catch(Exception e){}
        try{
            printingNotesTextTitle = getParameterWithDefault("printingNotesTextTitle", null);
        }catch(Exception e){}
        try{
            printingNotesTextPageTitle = getParameterWithDefault("printingNotesTextPageTitle", null);
        }catch(Exception e){}
        try{
            printingNotesStandardFont = getParameterWithDefault("printingNotesStandardFont", null);
        }catch(Exception e){}
        applyIntParam(269,"printingNotesStandardFontBidiAlign");
        applyParam(8, "bidiBaseDirection");
        try{
            disablePrintCopies = getParameterWithDefault("disablePrintCopies", null);
        }catch(Exception e){}
        try{
            displayPageLabels = getParameterWithDefault("displayPageLabels", null);
        }catch(Exception e){}
        try{
            docCompare = getParameterWithDefault("docCompare", null);
        }catch(Exception e){}
        try{
            defaultLinkViewer = getParameterWithDefault("defaultLinkViewer", null);
        }catch(Exception e){}
        try{
            border = getParameterWithDefault("border", null);
        }catch(Exception e){}
        try{
            invert = getParameterWithDefault("invert", null);
        }catch(Exception e){}
        try{
            fullPrint = getParameterWithDefault("fullPrint", null);
        }catch(Exception e){}
        try{
            printWithUserSettings = getParameterWithDefault("printWithUserSettings", null);
        }catch(Exception e){}
        try{
            printAutoRotate = getParameterWithDefault("printAutoRotate", null);
        }catch(Exception e){}
        try{
            printAnnotations = getParameterWithDefault("printAnnotations", null);
        }catch(Exception e){}
        try{
            rightMouseParam = getParameterWithDefault("rightMouseEmulator", null);
        }catch(Exception e){}
        try{
            printJobName = getParameterWithDefault("printJobName", null);
        }catch(Exception e){}
        try{
            msJvmMouseWheelExtensions = getParameterWithDefault("msJVMMouseWheelExtensions", null);
        }catch(Exception e){}
        try{
            transparentRedactionColor = getParameterWithDefault("transparentRedactionColor", null);
        }catch(Exception e){}
        try{
            annotationTrace = getParameterWithDefault("annotationTrace", null);
        }catch(Exception e){}
        // traceAnnotation is the second name for annotationTrace and is read only when
        // annotationTrace is null.
        if(annotationTrace==null){
            try{
                annotationTrace = getParameterWithDefault("traceAnnotation", null);
            }catch(Exception e){}
        }
        try{
            simulateSlowConnection = getParameterWithDefault("simulateSlowConnection", null);
        }catch(Exception e){}
        try{
            traceFocus = getParameterWithDefault("traceFocus", null);
        }catch(Exception e){}
        try{
            tracePaint = getParameterWithDefault("tracePaint", null);
        }catch(Exception e){}
        try{
            traceClose = getParameterWithDefault("traceClose", null);
        }catch(Exception e){}
        try{
            traceNet = traceNetParam = getParameterWithDefault("traceNet", null);
        }catch(Exception e){}
        try{
            traceException = getParameterWithDefault("traceException", null);
        }catch(Exception e){}
        try{
            traceDecomp = traceDecompParam = getParameterWithDefault("traceDecomp", null);
        }catch(Exception e){}
        try{
            tracePerformance = tracePerformanceParam = getParameterWithDefault("tracePerformance", null);
        }catch(Exception e){}
        try{
            traceAnnotManagement = getParameterWithDefault("traceAnnotManagement", null);
        }catch(Exception e){}
        try{
            useWindowsTempPath = getParameterWithDefault("useWindowsTempPath", null);
        }catch(Exception e){}
        try{
            traceCache = traceCacheParam = getParameterWithDefault("traceCache", null);
        }catch(Exception e){}
        // Both settings are touched only when their parameter is present, so their existing values
        // stay otherwise.
        if(useWindowsTempPath!=null){
            FeatureFlags.set(106, parseBoolean(useWindowsTempPath));
        }
        if(traceCache!=null){
            FeatureFlags.set(83, parseBoolean(traceCache));
        }
        try{
            extraTrace = getParameterWithDefault("extraTrace", null);
        }catch(Exception e){}
        try{
            traceFile = getParameterWithDefault("traceFile", null);
        }catch(Exception e){}
        try{
            traceSource = getParameterWithDefault("traceSource", null);
        }catch(Exception e){}
        try{
            tracePro = getParameterWithDefault("tracePro", null);
        }catch(Exception e){}
        try{
            traceSecurity = traceFNSecurity = getParameterWithDefault("traceFNSecurity", null);
        }catch(Exception e){}
        try{
            traceSync = getParameterWithDefault("traceSync", null);
        }catch(Exception e){}
        try{
            traceKeys = getParameterWithDefault("traceKeys", null);
        }catch(Exception e){}
        try{
            traceJavascript = traceJavascriptParam = getParameterWithDefault("traceJavascript", null);
        }catch(Exception e){}
        try{
            tracePrint = tracePrintParam = getParameterWithDefault("tracePrint", null);
        }catch(Exception e){}
        try{
            traceDir = traceDirParam = getParameterWithDefault("traceDir", null);
        }catch(Exception e){}
        try{
            traceFilter = getParameterWithDefault("traceFilter", null);
        }catch(Exception e){}
        try{
            tracePdfDecoderCommands = getParameterWithDefault("tracePDFDecoderCommands", null);
        }catch(Exception e){}
        try{
            traceBurn = getParameterWithDefault("traceBurn", null);
        }catch(Exception e){}
        try{
            tracePrefetch = tracePrefetchParam = getParameterWithDefault("tracePrefetch", null);
        }catch(Exception e){}
        try{
            traceTime = traceTimeParam = getParameterWithDefault("traceTime", null);
        }catch(Exception e){}
        try{
            traceShutdown = getParameterWithDefault("traceShutdown", null);
        }catch(Exception e){}
        try{
            renderSupport = getParameterWithDefault("renderSupport", null);
        }catch(Exception e){}
        try{
            acmDownloadPrompt = getParameterWithDefault("ACMDownloadPrompt", null);
        }catch(Exception e){}
        try{
            acmDownloadPromptTrigger = getParameterWithDefault("ACMDownloadPromptTrigger", null);
        }catch(Exception e){}
        try{
            acmRedirect = getParameterWithDefault("ACMRedirect", null);
        }catch(Exception e){}
        try{
            acmReInstall = getParameterWithDefault("ACMReInstall", null);
        }catch(Exception e){}
        try{
            acmUpdate = getParameterWithDefault("ACMUpdate", null);
        }catch(Exception e){}
        try{
            acmRemove = getParameterWithDefault("ACMRemove", null);
        }catch(Exception e){}
        try{
            acmEnabled = getParameterWithDefault("ACMEnabled", null);
        }catch(Exception e){}
        try{
            acmCanRemoveCachedVersion = getParameterWithDefault("ACMCanRemoveCachedVersion", null);
        }catch(Exception e){}
        try{
            java1NtBackgroundPrinting = getParameterWithDefault("java1NTBackgroundPrinting", null);
        }catch(Exception e){}
        try{
            printFrame = getParameterWithDefault("printFrame", null);
        }catch(Exception e){}
        try{
            traceLoad = getParameterWithDefault("traceLoad", null);
        }catch(Exception e){}
        try{
            traceRepository = getParameterWithDefault("traceRepository", null);
        }catch(Exception e){}
        try{
            xScroll = getParameterWithDefault("xScroll", null);
        }catch(Exception e){}
        try{
            yScroll = getParameterWithDefault("yScroll", null);
        }catch(Exception e){}
        try{
            areaZoom = getParameterWithDefault("areaZoom", null);
        }catch(Exception e){}
        try{
            annotationsSticky = getParameterWithDefault("annotationsSticky", null);
        }catch(Exception e){}
        try{
            annotationsStickyAcrossPages = getParameterWithDefault("annotationsStickyAcrossPages", null);
        }catch(Exception e){}
        try{
            emptyStickyNotesEnabled = getParameterWithDefault("emptyStickyNotesEnabled", null);
        }catch(Exception e){}
        try{
            allowMultipleStickyNotes = getParameterWithDefault("allowMultipleStickyNotes", null);
        }catch(Exception e){}
        try{
            offscreenHighlightEnabled = getParameterWithDefault("offscreenHighlightEnabled", null);
        }catch(Exception e){}
        try{
            flickScrollEnabled = getParameterWithDefault("flickScrollEnabled", null);
        }catch(Exception e){}
        try{
            areaZoomSticky = getParameterWithDefault("areaZoomSticky", null);
        }catch(Exception e){}
        try{
            areaZoomEnabled = getParameterWithDefault("areaZoomEnabled", null);
        }catch(Exception e){}
        try{
            draggingEnabled = getParameterWithDefault("draggingEnabled", null);
        }catch(Exception e){}
        try{
            newWindowButtons = getParameterWithDefault("newWindowButtons", null);
        }catch(Exception e){}
        try{
            newWindow = getParameterWithDefault("newWindow", null);
        }catch(Exception e){}
        try{
            highlightColor = getParameterWithDefault("highlightColor", null);
        }catch(Exception e){}
        try{
            enhanceButton = enhanceButtonParam = getParameterWithDefault("enhanceButton", null);
        }catch(Exception e){}
        try{
            docButtonsInNw = getParameterWithDefault("docButtonsInNW", null);
        }catch(Exception e){}
        try{
            annotationEditButton = getParameterWithDefault("annotationEditButton", null);
        }catch(Exception e){}
        try{
            annotationToolbarParam = getParameterWithDefault("annotationToolbar", null);
        }catch(Exception e){}
        try{
            addAnnotationButtonParam = getParameterWithDefault("addAnnotationButton", null);
        }catch(Exception e){}
        try{
            helpButtonParam = getParameterWithDefault("helpButton", null);
        }catch(Exception e){}
        try{
            allowTextRubberband = getParameterWithDefault("allowTextRubberband", null);
        }catch(Exception e){}
        try{
            prefOverrideAnnotationToolbar = getParameterWithDefault("prefOverrideAnnotationToolbar", null);
        }catch(Exception e){}
        try{
            areaCrop = getParameterWithDefault("areaCrop", null);
        }catch(Exception e){}
        try{
            areaCropSticky = getParameterWithDefault("areaCropSticky", null);
        }catch(Exception e){}
        try{
            cacheDecomp = getParameterWithDefault("cacheDecomp", null);
        }catch(Exception e){}
        try{
            progressBar = getParameterWithDefault("progressBar", null);
        }catch(Exception e){}
        try{
            hideAnnotationToolbar = getParameterWithDefault("hideAnnotationToolbar", null);
        }catch(Exception e){}
        try{
            allButtons = getParameterWithDefault("allButtons", null);
        }catch(Exception e){}
        try{
            allMenus = getParameterWithDefault("allMenus", null);
        }catch(Exception e){}
        try{
            allKeys = getParameterWithDefault("allKeys", null);
        }catch(Exception e){}
        try{
            supportKeys = getParameterWithDefault("supportKeys", null);
        }catch(Exception e){}
        try{
            dbCompressMode = getParameterWithDefault("dbCompressMode", null);
        }catch(Exception e){}
        try{
            resizeButtonDelay = getParameterWithDefault("resizeButtonDelay", null);
        }catch(Exception e){}
        try{
            annotationsLoadMode = getParameterWithDefault("annotationsLoadMode", null);
        }catch(Exception e){}
        try{
            eventHandler = getParameterWithDefault("eventHandler", null);
        }catch(Exception e){}
        try{
            eventInterest = getParameterWithDefault("eventInterest", null);
        }catch(Exception e){}
        try{
            commandUrl = getParameterWithDefault("annotationSave", null);
        }catch(Exception e){}
        try{
            servletUrl = getParameterWithDefault("annotationSaveServlet", null);
        }catch(Exception e){}
        try{
            reportUrl = getParameterWithDefault("annotationBurnURL", null);
        }catch(Exception e){}
        try{
            demoDisplayUrl = getParameterWithDefault("demoDisplayURL", null);
        }catch(Exception e){}
        try{
            postUrl = getParameterWithDefault("annotationSavePost", null);
        }catch(Exception e){}
        try{
            headerSpec = getParameterWithDefault("annotationPostPrefix", null);
        }catch(Exception e){}
        try{
            annotationAutoSave = getParameterWithDefault("annotationAutoSave", null);
        }catch(Exception e){}
        try{
            annotationAutoSaveJ2Shutdown = getParameterWithDefault("annotationAutoSaveJ2Shutdown", null);
        }catch(Exception e){}
        try{
            annotationAutoPrompt = getParameterWithDefault("annotationAutoPrompt", null);
        }catch(Exception e){}
        try{
            annotationClearTextOnSelection = getParameterWithDefault("annotationClearTextOnSelection", null);
        }catch(Exception e){}
        try{
            serverEventHandler = getParameterWithDefault("serverEventHandler", null);
        }catch(Exception e){}
        try{
            serverFileMonitor = serverFileMonitorParam = getParameterWithDefault("serverFileMonitor", null);
        }catch(Exception e){}
        try{
            documentId = getParameterWithDefault("documentId", null);
        }catch(Exception e){}
        try{
            logHandler = logHandlerParam = getParameterWithDefault("logHandler", null);
        }catch(Exception e){}
        try{
            openOnClick = imageHandlerUrl = getParameterWithDefault("openOnClick", null);
        }catch(Exception e){}
        try{
            imageKeyName = getParameterWithDefault("openOnClickKey", null);
        }catch(Exception e){}
        try{
            clickTarget = getParameterWithDefault("openOnClickTarget", null);
        }catch(Exception e){}
        try{
            memoryTrigger = getParameterWithDefault("memoryTrigger", null);
        }catch(Exception e){}
        try{
            toolTips = getParameterWithDefault("toolTips", null);
        }catch(Exception e){}
        try{
            toolTipsBackground = getParameterWithDefault("toolTipsBackground", null);
        }catch(Exception e){}
        try{
            toolTipsForeground = getParameterWithDefault("toolTipsForeground", null);
        }catch(Exception e){}
        try{
            autoScroll = autoScrollParam = getParameterWithDefault("autoScroll", null);
        }catch(Exception e){}
        try{
            focusBorder = getParameterWithDefault("focusBorder", null);
        }catch(Exception e){}
        try{
            serviceNotFound = getParameterWithDefault("serviceNotFound", null);
        }catch(Exception e){}
        try{
            serviceOpenError = getParameterWithDefault("serviceOpenError", null);
        }catch(Exception e){}
        try{
            redirectNotFound = getParameterWithDefault("redirectNotFound", null);
        }catch(Exception e){}
        try{
            redirectOpenError = getParameterWithDefault("redirectOpenError", null);
        }catch(Exception e){}
        try{
            serviceAnnotationError = getParameterWithDefault("serviceAnnotationError", null);
        }catch(Exception e){}
        try{
            serviceTransformation = getParameterWithDefault("serviceTransformation", null);
        }catch(Exception e){}
        try{
            defaultPrintDoc = getParameterWithDefault("defaultPrintDoc", null);
        }catch(Exception e){}
        try{
            delayRepaint = getParameterWithDefault("delayRepaint", null);
        }catch(Exception e){}
        try{
            defaultZoomDoc = getParameterWithDefault("defaultZoomDoc", null);
        }catch(Exception e){}
        try{
            defaultRotateDoc = getParameterWithDefault("defaultRotateDoc", null);
        }catch(Exception e){}
        try{
            defaultTransformDoc = getParameterWithDefault("defaultTransformDoc", null);
        }catch(Exception e){}
        try{
            rotateAnnotationsWithView = getParameterWithDefault("rotateAnnotationsWithView", null);
        }catch(Exception e){}
        try{
            overrideRotateAnnotationsWithViewTest = getParameterWithDefault("overrideRotateAnnotationsWithViewP8Test", null);
        }catch(Exception e){}
        try{
            textFileFont = getParameterWithDefault("textFileFont", null);
        }catch(Exception e){}
        try{
            defaultFontHeight = getParameterWithDefault("defaultFontHeight", null);
        }catch(Exception e){}
        try{
            defaultLineWidth = getParameterWithDefault("defaultLineWidth", null);
        }catch(Exception e){}
        try{
            defaultPdfPixelDepth = getParameterWithDefault("defaultPDFPixelDepth", null);
        }catch(Exception e){}
        try{
            defaultPdfResolution = getParameterWithDefault("defaultPDFResolution", null);
        }catch(Exception e){}
        try{
            defaultAutoLimitPdfResolution = getParameterWithDefault("defaultAutoLimitPDFResolution", null);
        }catch(Exception e){}
        try{
            autoLimitPdfResolutionValue = getParameterWithDefault("autoLimitPDFResolutionValue", null);
        }catch(Exception e){}
        try{
            annotationClipping = getParameterWithDefault("annotationClipping", null);
        }catch(Exception e){}
        try{
            autoLimitJpeg2000Resolution = getParameterWithDefault("autoLimitJPEG2000Resolution", null);
        }catch(Exception e){}
        try{
            jpeg2000PixelLimit = getParameterWithDefault("jpeg2000PixelLimit", null);
        }catch(Exception e){}
        try{
            defaultSaveFilename = getParameterWithDefault("defaultSaveFilename", null);
        }catch(Exception e){}
        try{
            defaultSavePage = getParameterWithDefault("defaultSavePage", null);
        }catch(Exception e){}
        try{
            cropOptions = getParameterWithDefault("cropOptions", null);
        }catch(Exception e){}
        try{
            adjustOptions = getParameterWithDefault("adjustOptions", null);
        }catch(Exception e){}
        try{
            adjustBars = getParameterWithDefault("adjustBars", null);
        }catch(Exception e){}
        try{
            brightness = getParameterWithDefault("brightness", null);
        }catch(Exception e){}
        try{
            contrast = getParameterWithDefault("contrast", null);
        }catch(Exception e){}
        try{
            luminance = getParameterWithDefault("luminance", null);
        }catch(Exception e){}
        try{
            keepPageAdjustments = getParameterWithDefault("keepPageAdjustments", null);
        }catch(Exception e){}
        try{
            keepDocumentAdjustments = getParameterWithDefault("keepDocumentAdjustments", null);
        }catch(Exception e){}
        try{
            adjustControls1 = getParameterWithDefault("adjustControls1", null);
        }catch(Exception e){}
        try{
            adjustControls4 = getParameterWithDefault("adjustControls4", null);
        }catch(Exception e){}
        try{
            adjustControls8 = getParameterWithDefault("adjustControls8", null);
        }catch(Exception e){}
        try{
            adjustControls24 = getParameterWithDefault("adjustControls24", null);
        }catch(Exception e){}
        try{
            fileButtons = getParameterWithDefault("fileButtons", null);
        }catch(Exception e){}
        try{
            fileButtonOpen = getParameterWithDefault("fileButtonOpen", null);
        }catch(Exception e){}
        try{
            fileButtonClose = getParameterWithDefault("fileButtonClose", null);
        }catch(Exception e){}
        try{
            fileButtonSave = getParameterWithDefault("fileButtonSave", null);
        }catch(Exception e){}
        try{
            allowHeaderTags = getParameterWithDefault("allowHeaderTags", null);
        }catch(Exception e){}
        try{
            allowHeaderTagsOnPrint = getParameterWithDefault("allowHeaderTagsOnPrint", null);
        }catch(Exception e){}
        try{
            allowAnnotationRotationOnTags = getParameterWithDefault("allowAnnotationRotationOnTags", null);
        }catch(Exception e){}
        try{
            allowResolutionTags = getParameterWithDefault("allowResolutionTags", null);
        }catch(Exception e){}
        try{
            fileKeys = getParameterWithDefault("fileKeys", null);
        }catch(Exception e){}
        try{
            fileKeyOpen = getParameterWithDefault("fileKeyOpen", null);
        }catch(Exception e){}
        try{
            fileKeyClose = getParameterWithDefault("fileKeyClose", null);
        }catch(Exception e){}
        try{
            fileKeySave = getParameterWithDefault("fileKeySave", null);
        }catch(Exception e){}
        try{
            newWindowKey = getParameterWithDefault("newWindowKey", null);
        }catch(Exception e){}
        try{
            fileMenus = getParameterWithDefault("fileMenus", null);
        }catch(Exception e){}
        try{
            fileMenuOpen = getParameterWithDefault("fileMenuOpen", null);
        }catch(Exception e){}
        try{
            fileMenuClose = getParameterWithDefault("fileMenuClose", null);
        }catch(Exception e){}
        try{
            fileMenuSave = getParameterWithDefault("fileMenuSave", null);
        }catch(Exception e){}
        try{
            menuNewWindow = getParameterWithDefault("menuNewWindow", null);
        }catch(Exception e){}
        try{
            infoOptions = getParameterWithDefault("infoOptions", null);
        }catch(Exception e){}
        try{
            flipOptions = getParameterWithDefault("flipOptions", null);
        }catch(Exception e){}
        try{
            helpUrl = getParameterWithDefault("helpURL", null);
        }catch(Exception e){}
        try{
            helpTarget = getParameterWithDefault("helpTarget", null);
        }catch(Exception e){}
        try{
            saveAllOptions = getParameterWithDefault("saveAllOptions", null);
        }catch(Exception e){}
        try{
            clipOptions = getParameterWithDefault("clipOptions", null);
        }catch(Exception e){}
        try{
            magOptions = getParameterWithDefault("magOptions", null);
        }catch(Exception e){}
        try{
            zoom100Options = getParameterWithDefault("zoom100Options", null);
        }catch(Exception e){}
        try{
            zoom100 = getParameterWithDefault("zoom100", null);
        }catch(Exception e){}
        try{
            zoom = getParameterWithDefault("zoom", null);
        }catch(Exception e){}
        // cachePath is read and trimmed a second time, but setCachePath is not called again. Only
        // the field gets this trimmed copy, and quick-start instances never reach it.
        try{
            cachePath = getParameterWithDefault("cachePath", null);
        }catch(Exception e){}
        try{
            infoOptionsShowSize = getParameterWithDefault("infoOptionsShowSize", null);
        }catch(Exception e){}
        try{
            infoOptionsShowSizeCm = getParameterWithDefault("infoOptionsShowSizeCm", null);
        }catch(Exception e){}
        // Same trimming as at the top: forward slashes first, then backslashes.
        if(cachePath!=null){
            while(cachePath.endsWith("/"))
                cachePath = cachePath.substring(0, cachePath.length()-1);
            while(cachePath.endsWith("\\"))
                cachePath = cachePath.substring(0, cachePath.length()-1);
        }
        try{
            printHeader = getParameterWithDefault("printHeader", null);
        }catch(Exception e){}
        try{
            printHeaderLf = getParameterWithDefault("printHeaderLF", null);
        }catch(Exception e){}
        try{
            nativePdfCache = getParameterWithDefault("nativePDFCache", null);
        }catch(Exception e){}
        try{
            imageTooLargePrintHeader = getParameter("imageTooLargePrintHeader");
        }catch(Exception e){}
        try{
            allowPrintHeader = getParameterWithDefault("allowPrintHeader", null);
        }catch(Exception e){}
        try{
            forcePrintsPerPage = getParameterWithDefault("forcePrintsPerPage", null);
        }catch(Exception e){}
        try{
            forceGc = getParameterWithDefault("forcegc", null);
        }catch(Exception e){}
        try{
            states = getParameterWithDefault("states", null);
        }catch(Exception e){}
        try{
            photometric = getParameterWithDefault("photometric", null);
        }catch(Exception e){}
        try{
            retrievalText = getParameterWithDefault("retrievalText", null);
        }catch(Exception e){}
        try{
            retrievalTextDelay = getParameterWithDefault("retrievalTextDelay", null);
        }catch(Exception e){}
        try{
            imageDecodeTextDelay = getParameterWithDefault("imageDecodeTextDelay", null);
        }catch(Exception e){}
        try{
            maxDbCache = getParameterWithDefault("maxDBCache", null);
        }catch(Exception e){}
        try{
            maxDbCacheMem = getParameterWithDefault("maxDBCacheMem", null);
        }catch(Exception e){}
        try{
            progressMessage = getParameterWithDefault("progressMessage", null);
        }catch(Exception e){}
        try{
            progressThread = getParameterWithDefault("progressThread", null);
        }catch(Exception e){}
        try{
            multiPrintNum = getParameterWithDefault("multiPrintNum", null);
        }catch(Exception e){}
        try{
            multiPrintGap = getParameterWithDefault("multiPrintGap", null);
        }catch(Exception e){}
        try{
            multiPrintSingleHeader = getParameterWithDefault("multiPrintSingleHeader", null);
        }catch(Exception e){}
        try{
            visibleImageButtons = getParameterWithDefault("visibleImageButtons", null);
        }catch(Exception e){}
        try{
            annotationHideButtons = getParameterWithDefault("annotationHideButtons", null);
        }catch(Exception e){}
        try{
            annotationHideContextButtons = getParameterWithDefault("annotationHideContextButtons", null);
        }catch(Exception e){}
        try{
            annotationHideContextButtonsIds = getParameterWithDefault("annotationHideContextButtonsIds", null);
        }catch(Exception e){}
        // The hide lists are read in addition to the single values above, under the same names.
        try{
            annotationHideContextButtonsList = getParameterList("annotationHideContextButtons");
        }catch(Exception e){}
        try{
            annotationHideContextButtonsIdsList = getParameterList("annotationHideContextButtonsIds");
        }catch(Exception e){}
        try{
            annotationAllowHideAll = getParameterWithDefault("annotationAllowHideAll", null);
        }catch(Exception e){}
        try{
            annotationStatusLength = getParameterWithDefault("annotationStatusLength", null);
        }catch(Exception e){}
        try{
            securityUrl = getParameterWithDefault("fnSecURL", null);
        }catch(Exception e){}
        try{
            annotationSecurityDialogDataString = getParameterWithDefault("annotationSecurityDialogDataString", null);
        }catch(Exception e){}
        try{
            securityDialogClass = getParameterWithDefault("securityDialogClass", null);
        }catch(Exception e){}
        try{
            securityDialogJar = getParameterWithDefault("securityDialogJar", null);
        }catch(Exception e){}
        try{
            // Only a non-empty value is parsed. Any exception from parsing is swallowed, and
            // stickyNoteView keeps its previous value.
            String stickyNoteViewParam = getParameterWithDefault("fnStickyNoteView", null);
            if(stickyNoteViewParam!=null&&!stickyNoteViewParam.equals(""))
                stickyNoteView = parseIntParam(stickyNoteViewParam);
        }catch(Exception e){}
        try{
            signatureSelector = getParameterWithDefault("signatureSelector", null);
        }catch(Exception e){}
        try{
            signatureSelectorUrl = getParameterWithDefault("signatureSelectorURL", null);
        }catch(Exception e){}
        try{
            signatureSelectorWindowName = getParameterWithDefault("signatureSelectorWindowName", null);
        }catch(Exception e){}
        try{
            suppressMenusDuringOpen = getParameterWithDefault("suppressMenusDuringOpen", null);
        }catch(Exception e){}
        try{
            annotationDynamicTextCreation = getParameterWithDefault("annotationDynamicTextCreation", null);
        }catch(Exception e){}
        try{
            ViewerUtil.dotNetSecurityErrorUrl = getParameterWithDefault("dotNetSecurityErrorURL", null);
        }catch(Exception e){}
        try{
            ViewerUtil.dotNetSecurityErrorText = getParameterWithDefault("dotNetSecurityErrorText", null);
        }catch(Exception e){}
        try{
            ViewerUtil.dotNetSecurityErrorFile = getParameterWithDefault("dotNetSecurityErrorFile", null);
        }catch(Exception e){}
        try{
            visibleImageKeys = getParameterWithDefault("visibleImageKeys", null);
        }catch(Exception e){}
        try{
            visibleImageMenus = getParameterWithDefault("visibleImageMenus", null);
        }catch(Exception e){}
        try{
            imageButtons = getParameterWithDefault("imageButtons", null);
        }catch(Exception e){}
        try{
            imageKeys = getParameterWithDefault("imageKeys", null);
        }catch(Exception e){}
        try{
            imageMenus = getParameterWithDefault("imageMenus", null);
        }catch(Exception e){}
        try{
            invertButtons = getParameterWithDefault("invertButtons", null);
        }catch(Exception e){}
        try{
            invertKeys = getParameterWithDefault("invertKeys", null);
        }catch(Exception e){}
        try{
            invertMenus = getParameterWithDefault("invertMenus", null);
        }catch(Exception e){}
        try{
            pageButtonsParam = getParameterWithDefault("pageButtons", null);
        }catch(Exception e){}
        try{
            pageKeys = getParameterWithDefault("pageKeys", null);
        }catch(Exception e){}
        try{
            selectKeys = getParameterWithDefault("selectKeys", null);
        }catch(Exception e){}
        try{
            pageMenus = getParameterWithDefault("pageMenus", null);
        }catch(Exception e){}
        try{
            selectMenus = getParameterWithDefault("selectMenus", null);
        }catch(Exception e){}
        try{
            printButtons = getParameterWithDefault("printButtons", null);
        }catch(Exception e){}
        try{
            printKeys = getParameterWithDefault("printKeys", null);
        }catch(Exception e){}
        try{
            printMenus = getParameterWithDefault("printMenus", null);
        }catch(Exception e){}
        try{
            printMonoAllowed = getParameterWithDefault("printMonoAllowed", null);
        }catch(Exception e){}
        try{
            printMono = getParameterWithDefault("printMono", null);
        }catch(Exception e){}
        try{
            printStickyMenus = getParameterWithDefault("printStickyMenus", null);
        }catch(Exception e){}
        try{
            cacheMenus = getParameterWithDefault("cacheMenus", null);
        }catch(Exception e){}
        try{
            viewButtons = getParameterWithDefault("viewButtons", null);
        }catch(Exception e){}
        try{
            viewButtonsDetail = getParameterWithDefault("viewButtonsDetail", null);
        }catch(Exception e){}
        try{
            viewKeys = getParameterWithDefault("viewKeys", null);
        }catch(Exception e){}
        try{
            zoomKeys = getParameterWithDefault("zoomKeys", null);
        }catch(Exception e){}
        try{
            viewMenus = getParameterWithDefault("viewMenus", null);
        }catch(Exception e){}
        try{
            preferenceMenus = getParameterWithDefault("preferenceMenus", null);
        }catch(Exception e){}
        try{
            helpMenus = getParameterWithDefault("helpMenus", null);
        }catch(Exception e){}
        try{
            scrollbarParam = getParameterWithDefault("scrollbars", null);
        }catch(Exception e){}
        try{
            statusBar = getParameterWithDefault("statusBar", null);
        }catch(Exception e){}
        try{
            initialFocus = bookmarkTarget = getParameterWithDefault("initialfocus", null);
        }catch(Exception e){}
        try{
            crc32ChecksumFile = getParameterWithDefault("crc32checksumFile", null);
        }catch(Exception e){}
        try{
            coldHeaderMode = getParameterWithDefault("filenetColdHeaderMode", null);
        }catch(Exception e){}
        try{
            textAndStampBoundsChecking = getParameterWithDefault("textAndStampBoundsChecking", null);
        }catch(Exception e){}

        applyIntParam(85,"traceRender");
        applyIntParam(172,"java2filedialogs");
        applyIntParam(176,"ie7filedialogtest");
        applyIntParam(229,"enableFirstLastDocButtons");
        applyIntParam(254,"checkComponentVersion");
        applyIntParam(261,"ignoreURLAnchorInCache");
        applyIntParam(283,"convertHttpResponseCodes");
        try{
            // The library version is set only when the parameter is present. A parse or set
            // failure is swallowed and the library keeps its current version.
            String pdfVersion = getParameterWithDefault("pdfLibraryVersion", null);
            if(pdfVersion!=null){
                int version = parseIntParam(pdfVersion);
                PdfLibrary.setVersion(logTag, version);
            }
        }catch(Exception e){}
        applyIntParam(286,"useStaticPDFJNILOCK");
        storeParam("nwJSsetRedactionIsSemiTransparent");

        // cabinets is used only when cabbase is null.
        try{
            cabBase = getParameterWithDefault("cabbase", null);
        }catch(Exception e){}
        if(cabBase==null){
            try{
                cabBase = getParameterWithDefault("cabinets", null);
            }catch(Exception e){}
        }
        // The archive name is tried in order: archive, then cache_archive, then cache-archive. The
        // first non-null value wins.
        try{
            archive = getParameterWithDefault("archive", null);
        }catch(Exception e){}
        if(archive==null){
            try{
                archive = getParameterWithDefault("cache_archive", null);
            }catch(Exception e){}
        }
        if(archive==null){
            try{
                archive = getParameterWithDefault("cache-archive", null);
            }catch(Exception e){}
        }
        // id is used only when name is absent.
        try{
            appletName = getParameterWithDefault("name", null);
        }catch(Exception e){}
        if(appletName==null){
            try{
                appletName = getParameterWithDefault("id", null);
            }catch(Exception e){}
        }

        // This has to follow every branding, archive and name read. setArchives receives the
        // archive and cab base as resolved by the fallback chains just above.
        applyBranding();
        ViewerUtil.setArchives(archive, cabBase);
        ViewerUtil.setSharedState(sharedState);

        // This only logs and does not disable the handler. On a Mac without scripting support,
        // that message alone is logged and the MayScript checks are skipped.
        if(eventHandler!=null){
            if(ViewerUtil.isMac(logTag)&&!ViewerUtil.supportsScripting(logTag))
                Log.debug(logTag, "The event handler functionality is not available on MacOS due to browser limitations. ("+mayScript+")");
            else if(mayScript==null)
                Log.debug(logTag, "The MayScript tag needs to be included in your HTML, and set to a value of 'TRUE' for your EventHandler to work ("+eventHandler+").");
            else if(!isMayScript())
                Log.debug(logTag, "The MayScript tag needs to be set to a value of 'TRUE' for your EventHandler to work ("+eventHandler+").");
        }

        storeParam("allowSaveAttachments");
        storeParam("allowExternalImages");
        storeParam("htmlDecoderMax");
        storeParam("blockOfficeModule");

        // The security dialog jar has to be listed in the ARCHIVE parameter
        if(repositorySystem!=null){
            int systemId = parseIntParam(repositorySystem);
            if(ViewerUtil.usesSecurityDialog(systemId)){
                String jarFile = securityDialogJar;
                // Only system ids 3 and 4 get a built-in jar name when securityDialogJar is empty.
                // For any other id that uses the dialog, nothing is checked unless
                // securityDialogJar is set.
                if(ViewerUtil.isEmpty(jarFile)){
                    if(systemId == 3)
                        jarFile = "p8securityDlg.jar";
                    else if(systemId == 4)
                        jarFile = "viewer-security-dialog.jar";
                }
                if(!ViewerUtil.isEmpty(jarFile)){
                    if(ViewerUtil.archiveList!=null){
                        if(ViewerUtil.archiveList.toLowerCase().indexOf(jarFile.toLowerCase())<0)
                            Log.debug(logTag, "*** ERROR IN HTML *** Missing \""+jarFile+"\" value from ARCHIVE parameter! (\""+ViewerUtil.archiveList+"\")");
                    }else
                        Log.debug(logTag, "*** ERROR IN HTML *** Missing ARCHIVE parameter!");
                }
            }
        }else if(!ViewerUtil.isEmpty(securityDialogClass)){
            String jarFile = securityDialogJar;
            if(ViewerUtil.isEmpty(jarFile)){
                Log.debug(logTag, "*** ERROR IN HTML *** HTML Parameter securityDialogJar has not been set.");
            }else if(ViewerUtil.archiveList!=null){
                if(ViewerUtil.archiveList.toLowerCase().indexOf(jarFile.toLowerCase())<0)
                    Log.debug(logTag, "*** ERROR IN HTML *** Missing \""+jarFile+"\" value from ARCHIVE parameter! (\""+ViewerUtil.archiveList+"\")");
            }else
                Log.debug(logTag, "*** ERROR IN HTML *** Missing ARCHIVE parameter!");
        }

        storeParam("pdf7RenderFix1");
        storeParam("pdf7RenderFix2");
        storeParam("newAnnotationStampMethod");
        storeParam("cookieHandler");
        storeParam("separateThumbsNetCache");
        storeParam("disableIORedirectPDF");
        storeParam("tiffConsolidateStripsG31D");
        storeParam("showEMLAttachments");
        storeParam("attachmentTarget");
        storeParam("attachmentBaseURL");
        storeArrayParam("attachmentID");
        storeArrayParam("attachmentBaseURLPage");
        storeParam("bulkJSQueue");
        storeParam("preventStartAnnotationRender");

        // document can still be null at this point, and then the store is not attached here. A
        // quick-start instance and a thrown encConfig error never reach this line.
        if(document!=null)
            document.setParameterStore(paramStore);
    }

				private String querystring = null;
				private String htmlFormFields = null;
				private String fileName = null;
				private String maxFiles = null;
				private String maxImages = null;
				private String fontsUrl = null;
				private String buttonResource = null;
				private String[] imageList = null;
				private String bookmark = null;
				private String colorReduce = null;
				private String imageButtonTip = null;
				private String extraInfo2 = null;
				private String extraInfo3 = null;
				private String extraInfo7 = null;
				private String extraInfo8 = null;
				private String extraInfo9 = null;
				private String traceResizable = null;
				private String altBranding = null;
				private String altBrandingCode = null;
				private String brandCompany = null;
				private String brandProduct = null;
				private String brandUrl = null;
				private String brandSupport = null;
				/**
				 * Static, so it is shared by every applet instance in the VM.
				 */
				private static boolean restartRequired = false;

				/**
				 * Reads s1, s2, ... up to the first missing number, so a gap ends the list. With
				 * page1 and page2 set and page3 absent, the array has 2 entries. Returns null when
				 * s1 is absent, and an empty value becomes a null entry.
				 */
				private String[] getNumberedParameters(String s)
				{
				    String as[] = null;
				    int i = 0;
				    boolean flag = true;
				    try
				    {
				        while(flag)
				        {
				            if(getParameterWithDefault(String.valueOf((new StringBuffer(String.valueOf((String)s))).append(i + 1)), null) == null)
				                flag = false;
				            else
				                i++;
				        }

				    }
				    catch(Exception exception) { }
				    // The second pass rereads the same names and fills an array sized by the count
				    // from the first pass.
				    if(i > 0)
				    {
				        as = new String[i];
				        flag = true;
				        i = 0;
				        try
				        {
				            while(flag)
				            {
				                String s2 = getParameterWithDefault(String.valueOf((new StringBuffer(String.valueOf((String)s))).append(i + 1)), null);
				                if(s2 == null)
				                    flag = false;
				                else
				                {
				                    if(s2.length() <= 0)
				                        as[i] = null;
				                    else
				                        as[i] = s2;
				                    i++;
				                }
				            }

				        }
				        catch(Exception exception1) { }
				    }
				    return as;
				}

				public  void finalize() {
					if (AppUtil.isTraceFinalize() || AppUtil.traceAll || AppUtil.traceVerbose) Log.d(logTag, "finalize ---- applet "+logTag+"/"+this);
				} // finalize

				/**
				 * initRunning is cleared on every exit. An Exception is swallowed here, while any
				 * other Throwable is rethrown after the reset.
				 */
				private void runStartup() {
					try {
					if (startPending) {
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA1");						
						startApplet();	
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA2");
					 	if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA3");
					} // if
					} // try
					catch (Exception e) {
						initRunning = false;  
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA4");
						return;						
					} // catch
					catch (Throwable t) {
						initRunning = false;
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA4");
						throw t; 
					}
				 initRunning = false;  
				 if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA4");					
				} // runStartup

				/**
				 * Returns destroyed3. In threaded mode it is reset to false and a registered
				 * loader thread writes the real answer later, so the value returned is the one
				 * present when this method reads it.
				 */
				private final  boolean checkLocalCache() {
					try {
					  if (AppUtil.useThreads()) {
							destroyed3 = false;
							Thread t2 = new NamedThread(logTag, new AppletLoader(this));
							t2.start();	
							AppUtil.registerThread(t2, logTag);
					  } // if
				 		else {
				 		destroyed3 = LocalInstall.isInstalled(getCodeBase(), this, logTag);
				 		}
				 	} catch (Exception e) {
				 		e.printStackTrace();
				 	}
				 	return destroyed3;
				 } // checkLocalCache

				private final void removeLocalInstall() {
					try {
						// The threaded path returns at once, while the removal is still running.
						// Exceptions are printed and never thrown.
						if (AppUtil.useThreads()) {
							destroyed3 = false;						
							Thread t2 = new NamedThread(logTag, new LocalInstallRemover(this));
							t2.start();						
							AppUtil.registerThread(t2, logTag);
						}
						else {
							Log.d(logTag, "Removing local installation...");
							LocalInstall.remove(getCodeBase(), this, logTag);
							Log.d(logTag, "Removed...");
						}
				 	} catch (Exception e) {
				 		e.printStackTrace();
				 	}
				 }; // class LocalInstallRemover


  		/**
  		 * startDepth is raised inside the try and lowered in finally, so it returns to its old
  		 * value on the early returns and on any exception.
  		 */
  		private void startApplet() {
				if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStart");
				destroying = false;
				skipOpenAlt = false;

				try {						
					startDepth++;						
					// Parameters are reloaded before any of them is read, so the flags below see
					// the fresh values.
					if (AppUtil.needsParamReload(logTag)) initParams();
					// Set ACM download trigger
					if (acmDownloadPrompt!=null) {
						// When the parameter is absent, the download-prompt flag is cleared, while
						// the enabled and can-remove flags go back to their defaults. Flag 35 and
						// the resolution value keep whatever an earlier start left.
						FeatureFlags.set(27, parseBoolean(acmDownloadPrompt));						  	 
					}	
					else {
						FeatureFlags.clear(27);						  	 
					}
					if (acmDownloadPromptTrigger!=null) {
						AppUtil.setDownloadPromptTrigger(parseIntParam(acmDownloadPromptTrigger));
					} // if	

					// Learn current ACM values
					if (acmEnabled!=null) {
						FeatureFlags.set(25, parseBoolean(acmEnabled));						  	 
					}	
					else {
						FeatureFlags.setDefault(25);						  	 
					}
					if (acmCanRemoveCachedVersion!=null) {
						FeatureFlags.set(26, parseBoolean(acmCanRemoveCachedVersion));
					}	
					else {
						FeatureFlags.setDefault(26);						  						  	 	 
					}

					if (autoColdResolution != null) {						
						FeatureFlags.set(35, parseBoolean(autoColdResolution));
					} 

					if (coldTextResolution != null) {
						FeatureFlags.setValue(1, FontFactory.toResolution(parseIntParam(coldTextResolution))); 						 	
					} // if

					if (documentBaseFallback != null) Environment.setDocumentBaseFallback(documentBaseFallback);

					if (cachePath != null) AppUtil.initCache(cachePath, this, logTag); 

					Environment.setCodeBase(getCodeBase());
					Environment.applet = this;
					// restartRequired is static, so once any instance in this VM has removed the
					// local install, every later start only shows this message and then exits, or
					// just returns under noExit.
					if (restartRequired) 	{
						Log.d(logTag, "*** User did not restart all browser instances as requested before trying to use viewONE!");
						Log.d(logTag, "*** Re-promtping user (in English - because local langiage files have been removed)");
						AppUtil.showMessage("Please restart your browser!", (ProgressListener) null, logTag);
						try {
							if (AppUtil.noExit) {
								Log.d(logTag, "System Exit 5");
							}
							else {
								System.exit(0);
							} // else
						}
						catch(Exception e2) {}
						return;
					}  // if -- show restart error
					// In threaded mode the check result arrives later on another thread, so this
					// branch runs only if that thread has already finished.
					if (checkLocalCache()) {
						applyConfigParams();
						if (FeatureFlags.isSet(26))
						{
							if (AppUtil.isTrace())
							Log.d(logTag, "Local removal required....");

							// Branding is applied before the messages are loaded, so
							// ResourceSettings already carries it when the texts are fetched and
							// shown.
							applyBranding();

							ResourceLoader resourceHash = loadMessages();

							AppUtil.showMessage(
							         AppUtil.getMessage(684, logTag, resourceHash)+"\n"+
	            	         AppUtil.getMessage(685, logTag, resourceHash)+"\n"+   
	            	         AppUtil.getMessage(686, logTag, resourceHash)+"\n"+
	            	         AppUtil.getMessage(687, logTag, resourceHash)+"\n"+
	            	         AppUtil.getMessage(688, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(689, logTag, resourceHash)+"\n"+ 					
	                       AppUtil.getMessage(690, logTag, resourceHash)+"\n"+ 	
	            	         AppUtil.getMessage(691, logTag, resourceHash)
	            	           , 
							 (ProgressListener) null, logTag);

							removeLocalInstall();

							Log.d(logTag, "Requesting user restarts browser.");
							AppUtil.showMessage(AppUtil.getMessage(692, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(693, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(694, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(695, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(696, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(697, logTag, resourceHash), (ProgressListener) null, logTag);
							// This must be set before exiting or returning, so a later start in
							// the same VM does not try the removal again.
							restartRequired = true;
							Log.d(logTag,"User clicked OK. Ending applet to permit restart.");
							LocalInstall.release(getCodeBase(), logTag); 
							try {
								if (AppUtil.noExit) {								
									Log.d(logTag, "System Exit 6");
								}
								else {
									System.exit(0);
								} // else
							}
							catch(Exception e) {} // System exit
							// Returning here skips the shutdown handler, the layout and the
							// activation below.
							return; // on uninstall -- no config loading
						}
						Log.d(logTag, "Unable to remove cached version due to ACMCanRemoveCachedVersion=FALSE");
						Log.d(logTag, "Continuing...");
					} // if -- local installation removal helper
					if (!destroying && !skipOpenAlt) {
						if (!disposed) {
							// The handler is only installed for appState 5 or 3 with shutdownHook
							// present. A failure is logged and start carries on.
							if (FeatureFlags.isSet(70) && ((appState == 5) || (appState == 3))) {
								if (AppUtil.isTrace() || FeatureFlags.isSet(131))Log.d(logTag, "Attempting to install IE shutdown handler");
								try {
									if (shutdownHook != null) {
										if (AppUtil.isTrace() || FeatureFlags.isSet(131))Log.d(logTag, "Setting IE shutdown handler on EP4");
										ExtensionRegistry container = new ExtensionRegistry(this);
										shutdownHook.setShutdownHandler(container);
									} // if
								}
								catch (Exception e) {
									if (AppUtil.isTrace() || FeatureFlags.isSet(131))Log.d(logTag, "Unable to install IE shutdown handler: "+e.getMessage());
								}
							} // if
						}
						else if (FeatureFlags.isSet(124) || FeatureFlags.isSet(131)) {
							Log.d(logTag, "Not installing IE shutdown handler, this is a quickstart instance");
						}
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartA");
						if (!layoutDeferred) {
							if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartB");
							// Saved bounds are reused only when the size is known and no parameter
							// reload is pending. A deferred layout always rebuilds the image.
							if (appletSize != null && (!AppUtil.needsParamReload(logTag))) {
								if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartD");																
								applyInnerBounds();
							}
							else {
								if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartC");							
								initializeImage(false);										
							}
						}
						else {
							if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartE1");																						
							initializeImage(false);
						} // else
					} // if				
					if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartF");
					// The document is activated only when logTag is a reserved name.
					if (document != null  && isReservedName(logTag)){
						document.activate();
					}
				} finally {
					if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartD");							  			
					startDepth--;
				} // finally 
				if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartE2");										
      } // startApplet
        
			/**
			 * Tries the local file language + ".v1" first (for example "en" gives "en.v1"). The
			 * server copy is fetched only if the local read throws. A null local read leaves the
			 * loader empty.
			 */
			private ResourceLoader loadMessages() {
					String localeName = ResourceSettings.getLanguage(logTag);
					ResourceLoader resourceLoader = new ResourceLoader(logTag, "lanMessages");				
					String name = String.valueOf((new StringBuffer(String.valueOf(localeName)))
            .append(".").append("v1"));
          try {  // Try local resource first
            byte[] buff = LocalInstall.readFile(
                getCodeBase(), name,
                this, logTag
            );
            if (buff != null)  {
              if (AppUtil.extendedResources)resourceLoader.loadData(null, buff, null, false);
              else resourceLoader.load(null, buff, null);
            }
            else {                
					    Log.d(logTag, "Local translation " + localeName +" not loaded, using server messages.");              
            } // else 
          }
	     	 catch (Exception e) {
           try { // if still here use remote resource
            URL urlRef = new URL(getCodeBase(), name);
            byte[] buff = downloadBytes(urlRef, false);
            if (buff != null)  {
              // Server bytes go through decodeResource before loading; local bytes are loaded as
              // read.
              byte [] newBuff = AppUtil.decodeResource(buff, name, false,new TextUtil(), logTag);
              if (AppUtil.extendedResources)resourceLoader.loadData(null, newBuff, null, false);
              else resourceLoader.load(null, newBuff, null);              
            }
            else {
            	Log.d(logTag, "Server based, local translation " + localeName +" not loaded, using server messages.");
						} // else
          } catch (Exception notFound) { 
            	e.printStackTrace();
					}
        }  // if
        return resourceLoader;
			}

/**
 * Fetches the whole body at url into a byte array, or returns null if anything throws.
 * localuseonly is passed straight to AppUtil.openConnection.
 */
private final byte[] downloadBytes(URL url, boolean localuseonly) {
    try {
      int
        read,
        l,
        bufferSize = -1,
        fileSize;
      InputStream stream;
      boolean hasRandomData = false;

			URLConnection con = null; 
			con = AppUtil.openConnection(url, localuseonly, logTag);
      fileSize = con.getContentLength();
      stream = con.getInputStream();
      // Length unknown: read whatever is available until the stream runs dry
      if(fileSize < 0) {
        fileSize = stream.available();
        if(fileSize == 0)  {
          // Nothing is buffered yet, so one byte is read to block until data or end of stream
          // arrives. At end of stream fileSize becomes 0 and the result is an empty array.
          bufferSize = stream.read();
          if(bufferSize == -1)
            fileSize = 0;
          else  {
            fileSize = stream.available();
          }
        }
        hasRandomData = true;
      }
      l = fileSize;
      byte[] serverData = null;
			int simDelay = AppUtil.getSimulatedDelay();
      if(hasRandomData)  {
        byte temp[] = null;
        int singleByte = 0;
        Vector bytesList = new Vector();
        // A byte taken by the probe read must go first, or the result would lose its leading byte.
        if(bufferSize != -1)  {
          singleByte++;
          byte b2[] = new byte[1];
          b2[0] = (byte)bufferSize;
          bytesList.addElement(b2);
        }
        while(l > 0)  {
					if (simDelay > 0) {
        		Log.d(logTag, "> Net: Simulated delay(1) "+simDelay+" milliseconds: "+url);
        		AppUtil.simulateDelay(simDelay,3000, logTag);        		
        	}
          if(temp == null)
            temp = new byte[l];
          else
          if(temp.length < l)
            temp = new byte[l];
          read = stream.read(temp, 0, l);
          if(read < 0)
            break;
          singleByte += read;
          if(read > 0)  {
            byte b3[] = new byte[read];
            System.arraycopy(temp, 0, b3, 0, read);
            bytesList.addElement(b3);
            // The next chunk is sized by available(), so reading stops once it reports 0. The
            // result holds only what had arrived by then.
            l = stream.available();
          }
        }
        // singleByte counts every stored byte. For example, a probe byte plus chunks of 100 and 50
        // gives a 151-byte array, copied in arrival order.
        serverData = new byte[singleByte];
        int currByte = 0;
        while(bytesList.size() > 0)  {
          byte b5[] = (byte[])bytesList.elementAt(0);
          System.arraycopy(b5, 0, serverData, currByte, b5.length);
          currByte += b5.length;
          bytesList.removeElementAt(0);
        }
      } else  { 
        // With a known length the array is sized exactly. If the stream ends early, the unread
        // tail stays zero.
        serverData = new byte[fileSize];
        int m2 = 0;
        while(l > 0)  {
      			if (simDelay > 0) {
        			Log.d(logTag, "> Net: Simulated delay(2) "+simDelay+" milliseconds: "+url);
        			AppUtil.simulateDelay(simDelay, 3001, logTag);        		
        		}
          read = stream.read(serverData, m2, l);
          if(read < 0)
            break;
          m2 += read;
         
          l -= read;
        }
      }
      stream.close();
      return serverData;
    }
    catch (Exception e) { 
    	e.printStackTrace();
    	return null;
    }
} // downloadBytes

/**
 * Does nothing when no lock exists. Failures are printed, never thrown.
 */
private final void unlockCommand() {
	try {
		if (commandLock != null) {
			if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose || AppUtil.isTraceLock())Log.d(logTag, "Unlocking lockCommand");
  		commandLock.release();
			if (AppUtil.isTrace()  || AppUtil.traceAll || AppUtil.traceVerbose || AppUtil.isTraceLock()) Log.d(logTag, "Unlocked lockCommand");				 
  	}
 	} catch (Exception e) {
 		e.printStackTrace();
 	} 
} // unlockCommand

/**
 * Does nothing when no queue lock exists. Failures are printed, never thrown.
 */
private final void releaseSecondaryLock(){
	try {
		if (commandQueue != null) {
  		commandQueue.release();	
		}						 								
 	} catch (Exception e) {
 		e.printStackTrace();
 	} 
}

private final void flushDocument() {
	try {
	  if (document != null) {	
	  	document.flush();
	  }	
	} catch (Exception e) {}
} // flushDocument

/**
 * The flag-239 settings run after the alternate branding and overwrite its company, product, URL
 * and support.
 */
private final void applyBranding() {

	if	((altBranding != null) && parseBoolean(altBranding))
	{
		brandCompany = "Acme Holdings";
		if (altBrandingCode != null) {
			brandProduct = ProductNames.nameFor(parseIntParam(altBrandingCode));
		}
		else {
   		brandProduct = "Imaging Client";
		}
		brandUrl = "http://support.acme.example";
		brandSupport = "";
		ResourceSettings.useTranslations(true);	
	} // if	
	
	if(FeatureFlags.isSet(239)) {
		AppUtil.buttonFile1 = "vnbt1.v1";
		AppUtil.buttonFile2 = "vnbt2.v1";
		AppUtil.buttonFile3 = "vnbt3.v1";
		AppUtil.buttonFile4 = "vnbt4.v1";
	  brandProduct    = "Page Explorer";
		brandCompany = "Globex Partners";
		brandUrl = "http://connect.globex.example";
		brandSupport = "support@globex.example";
		ResourceSettings.useTranslations(true);	
	}
	// Only non-null values are pushed, so any setting already in ResourceSettings stays when its
	// field is null.
	if (brandCompany != null) ResourceSettings.setCompany(brandCompany);
	if (brandProduct != null) ResourceSettings.setProduct(brandProduct);
	if (brandUrl != null) ResourceSettings.setUrl(brandUrl);
	if (brandSupport != null) ResourceSettings.setSupport(brandSupport);		
}

/**
 * Each parameter changes its flag only when present. An exception from any step ends the method
 * quietly and leaves the later settings unapplied.
 */
private final void applyConfigParams() {
try {
		if (acmRemove != null) FeatureFlags.set(36, parseBoolean(acmRemove));
		if (acmRedirect != null) FeatureFlags.set(78, parseBoolean(acmRedirect));
		if (traceNet != null) AppUtil.setTraceNet(parseBoolean(traceNet));
		if (tracePerformance != null) {
			 FeatureFlags.set(159, parseBoolean(tracePerformance));
		} // if
		if (traceFocus != null) {
  			FeatureFlags.set(102, parseBoolean(traceFocus));
		} // if
		applyIntParam(168, "traceScrollbar");
		if (traceDecomp != null) {
			FeatureFlags.set(89, parseBoolean(traceDecomp));
  	} // if
  	if (traceAnnotManagement != null) {
    		FeatureFlags.set(145, parseBoolean(traceAnnotManagement));
  	} // if		
  	if (tracePro != null) {
   		FeatureFlags.set(37, parseBoolean(tracePro));
   	} // if
  	if (traceFNSecurity != null) {
    		FeatureFlags.set(57, parseBoolean(traceFNSecurity));
  	} // if
  	if (traceFile != null) {
  		FeatureFlags.set(84, parseBoolean(traceFile));
  	} // if
  	if (traceDir != null) {
      FeatureFlags.set(4, parseBoolean(traceDir));
   	} // if
  	if (traceKeys != null) { 
   		FeatureFlags.set(34, parseBoolean(traceKeys));
  	} // if
  	if (tracePrint != null) { 
  		FeatureFlags.set(40, parseBoolean(tracePrint));
  	} // if
  	if (traceJavascript != null) { 
    	FeatureFlags.set(6, parseBoolean(traceJavascript));
  	} // if
  	if (traceQuickStart != null) {
    	FeatureFlags.set(105, parseBoolean(traceQuickStart));
  	} // if
  	if (traceFilter != null) { 
    		FeatureFlags.set(5, parseBoolean(traceFilter));    			 				  			
  	} // if
  	if (tracePdfDecoderCommands != null) { 
    		FeatureFlags.set(284, parseBoolean(tracePdfDecoderCommands));    			 				  			
  	} // if
  	if (traceBurn != null) {
    		FeatureFlags.set(126, parseBoolean(traceBurn));
  	} // if
  	if (tracePrefetch != null) {
      AppUtil.setTracePrefetch(parseBoolean(tracePrefetch));
   	} // if
  	if (tracePaint != null) {
   		AppUtil.setTracePaint(parseBoolean(tracePaint));
  	} // if
  	if (traceTime != null) {
  		AppUtil.setTraceTime(parseBoolean(traceTime));
  	} // if	
  	// Unlike the others, flag 95 is forced off when this parameter is absent.
  	if (traceResizable != null) {
  		FeatureFlags.set(95, parseBoolean(traceResizable));
  	} else {
			FeatureFlags.set(95, false);
		} // else
  } catch (Exception e) { } // catch
}  // applyConfigParams



    private int startState = 0;

    private String statusParam = null;

    private String thumbBarSizeParam = null;

    private String panLengthParam = null;

    private String targetParam = null;

    private String sessionParam = null;

    private String versionParam = null;

    private String formatParam = null;

    private String modeParam = null;

    private String documentUrlParam = null;

    private String[] extraFiles = null;

    private String layoutParam = null;

    private String[] extraOptions = null;

    private String thumbsRegenParam = null;

    private String option118Param = null;

    private String option119Param = null;

    private String option116Param = null;

    private String option117Param = null;

    private String databaseModeParam = null;

    private String[] transferFiles = null;

    private String startPageParam = null;

    private String[] pageListParam = null;

    private String[] pageIndexListParam = null;

    private String pageListOverride = null;

    private String pageIndexOverride = null;

    private String[] publicFunctions = null;

    private String[] privateFunctions = null;

    private String redactParam = null;

    private String option43Param = null;

    private String option65Param = null;

    private String highlightFontSize = null;

    private String highlightFontName = null;

    private String highlightFontBold = null;

    private String option234Param = null;

    private String option235Param = null;

    private String option236Param = null;

    private String option101Param = null;

    private String noteFontName = null;

    private String noteFontSize = null;

    private String noteFontStyle = null;

    private String option71Param = null;

    private String enablePrintParam = null;

    private String enableSaveParam = null;

    private String option75Param = null;

    private String option76Param = null;

    private String option77Param = null;

    private String baseScaleParam = null;

    private String option267Param = null;

    private String option268Param = null;

    private String defaultFitParam = null;

    private String prefetchParam = null;

    private String prefetchCountParam = null;

    private String option209Param = null;

    private String option186Param = null;

    private String retrievalModeParam = null;

    private String option187Param = null;

    private String option218Param = null;

    private String disableValueCheckParam = null;

    private String disablePrintParam = null;

    private String rowParam = null;

    private String pageCachingParam = null;

    private String errorPageParam = null;

    private String interactionScaleParam = null;

    private String scaleFactorParam = null;

    private String systemFontsParam = null;

    private String defaultWidthParam = null;

    private String defaultHeightParam = null;

    private String toolbarRelativeParam = null;

    private String multiDocumentParam = null;

    private String thumbBarColorParam = null;

    private String sharedSourceParam = null;

    private String bufferSizeParam = null;

    private String option281Param = null;

    private String option282Param = null;

    private String altImageParam = null;

    private String enableButtonsParam = null;

    private String enableFitParam = null;

    private String zoomWidthParam = null;

    private String zoomHeightParam = null;

    private String defaultTimeOutParam = null;

    private String defaultTimeOutRetryParam = null;

    private String thumbBarParam = null;

    private String startupDebugParam = null;

    private String traceDirParam = null;

    private String tracePrefetchParam = null;

    private String traceJavascriptParam = null;

    private String traceNetParam = null;

    private String tracePerformanceParam = null;

    private String traceDecompParam = null;

    private String traceCompressParam = null;

    private String traceCacheParam = null;

    private String traceEventsParam = null;

    private String traceEventDetailParam = null;

    private String traceQuickStartParam = null;

    private String traceOptionsParam = null;

    private String tracePrintParam = null;

    private String traceLogParam = null;

    private String traceTimeParam = null;

    private String shortFileNameParam = null;

    private String displayVersionParam = null;

    private String quickLoopParam = null;

    private String debugFlagParam = null;

    private String stretchAloneParam = null;

    private String trimBorderAloneParam = null;

    private String trimBorderEdgeParam = null;

    private String option104Param = null;

    private String autoEdgeParam = null;

    private String displayButtonsEnabledParam = null;

    private String printButtonsEnabledParam = null;

    private String staticHighlightParam = null;

    private String option175Param = null;

    private String exportParam = null;

    private String maskAnnotationsParam = null;

    private String colorParam = null;

    private String pageColorParam = null;

    private String canvasColorParam = null;

    private String printColorParam = null;

    private String grayCanvasParam = null;

    private String annotationDotParam = null;

    private String annotationBoxParam = null;

    private String option88Param = null;

    private String highlighterModeParam = null;

    private String cacheParam = null;

    private String serverFileMonitorParam = null;

    private String logHandlerParam = null;

    private String navigationPageParam = null;

    private String pageMarginParam = null;

    private String stampSelectionParam = null;

    private String decoratorColorParam = null;

    private String decoratorBackColorParam = null;

    private String sourceParam = null;

    private String sourceOptionsParam = null;

    private String sourceSuffixParam = null;

    private String altSourceServerParam = null;

    private String sourceServerParam = null;

    private String keepContentIntactParam = null;

    private String sourcePathParam = null;

    private String serverRotatedImageParam = null;

    private String logPrintParam = null;

    private String serverPrintParam = null;

    private String autoScrollParam = null;

    private String statusFlagsParam = null;

    private String tabFlagsParam = null;

    private String menuFlagsParam = null;

    private String thumbFlagsParam = null;

    private String fullLayoutParam = null;

    private String frameWidthParam = null;

    private String frameHeightParam = null;

    private String scaleRateParam = null;

    private String encodingParam = null;

    private String zoomStepParam = null;

    private String maxZoomParam = null;

    private String minZoomParam = null;

    private String maxHeightParam = null;

    private String fitWidthParam = null;

    private String fitHeightParam = null;

    private String liveBoundaryParam = null;

    private String option244Param = null;

    private String option250Param = null;

    private String printQualityParam = null;

    private String printQualityAltParam = null;

    private String fbaParam = null;

    private String fullPagePrintParam = null;

    private String restrictedPrintParam = null;

    private String voidPrintParam = null;

    private String option51Param = null;

    private String printLineWeightParam = null;

    private String approvedPrintParam = null;

    private String draftPrintParam = null;

    private String fontScaleParam = null;

    private String initEntries[] = null;
    private String processSetting = null;
    private String ddrawOverride = null;
    private String traceSetting60 = null;
    private String traceSettingAlt = null;
    private String keyboardAccessParam = null;
    private String traceLevelParam = null;
    private String antialiasParam = null;
    private String option15Param = null;
    private String option120Param = null;
    private String option14Param = null;
    private String option12Param = null;
    private String option21Param = null;
    private String option94Param = null;
    private String option97Param = null;
    private String debugTag = null;
    private String printOptionParam = null;
    private String pageNavParam = null;
    private String secondaryNavParam = null;
    private String option1Param = null;
    private String highlightDepth = null;
    private String highlightMode = null;
    private String featureGate = null;
    private String layoutSettings = null;
    private String cacheModeParam = null;
    private boolean restartRequested = false;
    private boolean quickStartPending = true;
    private String openModeParam = null;
    private int startCounter = 0;
    private String option10Level = null;
    private String option247Param = null;
    private String option271Param = null;
    private String option263Param = null;
    private boolean headlessMode = false;
    private String remoteEnv = null;
    private String embeddedCommands[] = null;
    private String nextPageOptionParam = null;
    private String keepAliveAltParam = null;
    private String reuseConnectionParam = null;
    private String reuseConnectionAltParam = null;
    private boolean useBorderLayout = false;
    private String showPageNumberParam = null;
    private String toolbarTopParam = null;
    private String toolbarBottomParam = null;
    private String viewFlagASidedParam = null;
    private String singleSidedParam = null;
    private String forceEncryptionParam = null;
    private String viewFlagBSidedParam = null;
    private String flipHorizontalParam = null;
    private String flipVerticalParam = null;
    private String option38Param = null;
    private String option39Param = null;
    private String viewFlagDSidedParam = null;
    private String removeHeaderParam = null;
    private String fullWindowParam = null;
    private String infoTextParam = null;
    private String lengthModeParam = null;
    private String keepFmtVerticalParam = null;
    private String logFileParam = null;
    private String totalPagesParam = null;
    private String option28Param = null;
    private String option74Param = null;
    private String normalZoomParam = null;
    private String stretchPixelsParam = null;
    private String stretchPixelsAloneParam = null;
    private String smoothingParam = null;
    private String displayRotateParam = null;
    private String rotationAngleParam = null;
    private String displaySpeedParam = null;
    private String accessEnabledParam = null;
    private String memoryLimitParam = null;
    private String proxyParam = null;
    private String debugMarksParam = null;
    private String displayStatsParam = null;
    private String bitFiltersParam = null;
    private String pageCacheSize = null;
    private String lockFlagA = null;
    private String lockFlagB = null;
    private String lockFlagC = null;
    private String pageBorderFlag = null;
    private String option8Param = null;
    private String option9Param = null;
    private String option10Param = null;
    private String memoryPagesParam = null;
    private String cacheSizeParam = null;
    private String navigationParam = null;
    private String lineWidthParam = null;
    private String option108Param = null;
    private String option181Param = null;
    private String option180Param = null;
    private String globalFlagParam = null;
    private String debugFileParam = null;
    private String statusLabelParam = null;
    private String cachingParam = null;
    private String cacheLimitParam = null;
    private String fontName = null;
    private String fontSize = null;
    private String option153Param = null;
    private String option5Param = null;
    private String option160Param = null;
    private String option156Param = null;
    private String option157Param = null;
    private String option158Param = null;
    private String widthMarginText = null;
    private String heightMarginText = null;
    private String heightPercentParam = null;
    private String layoutPassesParam = null;
    private String thumbnailWidthParam = null;
    private String colorListParam = null;
    private String primaryColorList[] = null;
    private String secondaryColorList[] = null;
    private String thumbItems = null;
    private String showButtonsParam = null;
    private String largeButtonsParam = null;
    private String alignParam = null;
    private String pageItems = null;
    private int currentPageParam = -1;
    private String pageNumberParam = null;
    private String prefixText = null;
    private String suffixText = null;
    private String fileItems = null;
    private String mainItems = null;
    private String flagsSpec = null;
    private String toolbarDefaultFlags = null;
    private String toolbarFlagsParam = null;
    private String pageLayoutParam = null;
    private String residentNetworkParam = null;
    private String processPollTimeoutParam = null;
    private String processInitTriesParam = null;
    private String serviceTimeoutParam = null;
    private String maxImageWidthParam = null;
    private String maxImageHeightParam = null;
    private String allowImageUpscaleParam = null;
    private String option64Param = null;
    private String option194Param = null;
    private String fbaDocParam = null;
    private String option67Param = null;
    private String gcIntervalParam = null;
    private String option68Param = null;
    private String thumbsModeParam = null;
    private String bookmarkTarget = null;
    private String option146Param = null;
    private String antialiasParam2 = null;
    private String cacheEnabledParam2 = null;
    private String statusTextParam = null;
    private String debugEnabledParam = null;
    private String embeddedModeParam = null;
    private String linkEnabledSetting = null;
    private String linkedParam = null;
    private String colorParam2 = null;
    private String smoothScrollParam = null;
    private String enableAnnotationsParam = null;
    private String reloadSourceParam = null;
    private String jsEventParam = null;
    private String option66Param = null;
    private String pageToolTipParam = null;
    private String pageValueParam = null;
    private String enableMultiTabsParam = null;
    private String reuseTabParam = null;
    private String option41Param = null;
    private String option163Param = null;
    private String option113Param = null;
    private String option139Param = null;
    private String option259Param = null;
    private String option130Param = null;
    private String option121Param = null;
    private String option42Param = null;
    private String option151Param = null;
    private String option114Param = null;
    private String option122Param = null;
    private String doubleTapActionParam = null;
    private String option125Param = null;
    private String minZoomFactorParam = null;
    private String option143Param = null;
    private String option170Param = null;
    private String option171Param = null;
    private String fallbackFontParam = null;
    private String fontHeightParam = null;
    private String fontDescentParam = null;
    private String fontPathParam = null;
    private String alternateModeParam = null;
    private String thumbLabelsParam = null;
    private String thumbBordersParam = null;
    private String thumbNumbersParam = null;
    private String thumbTooltipsParam = null;
    private String searchTextParam = null;
    private String liveCopyrightParam = null;
    private String copyrightNoticeParam = null;
    private String headerVisibleParam = null;
    private String titleVisibleParam = null;
    private String footerVisibleParam = null;
    private String liveResolutionParam = null;
    private String liveEnhancementParam = null;
    private String liveBrightnessParam = null;
    private String liveContrastParam = null;
    private String liveLuminanceParam = null;
    private String liveRotationParam = null;
    private String liveScalingParam = null;
    private String watermarkParam = null;
    private String watermarkDismissParam = null;
    private String nominalScaleParam = null;
    private String rulerUnitsParam = null;
    private String angleUnitsParam = null;
    private String rulerPrecisionParam = null;
    private String stampUnitsParam = null;
    private String sizeSpec = null;
    private String colorHexParam = null;
    private String rulerColorParam = null;
    private String rulerBackColorParam = null;
    private String gridColorParam = null;
    private String marginColorParam = null;
    private String selectionColorParam = null;
    private String borderColorParam = null;
    private String printScaleParam = null;
    private String option61Param = null;
    private String option59Param = null;
    private String option63Param = null;
    private String separatorParam = null;
    private String tagCount = null;
    private String option62Param = null;
    private String ioThreadsParam = null;
    private String defaultRotateParam = null;
    private String observeExifParam = null;
    private boolean loaderFlag = false;
    private String loaderParam = null;
    private String loaderFlagParam = null;
    private String marginXParam = null;
    private String marginYParam = null;
    private String aiModeParam = null;
    private String oneBusParam = null;
    private String option96Param = null;
    private String option248Param = null;
    private String option11Param = null;
    private String zoomButtonsParam = null;
    private String rotateButtonsParam = null;
    private String printButtonParam = null;
    private String saveButtonParam = null;
    private String fitButtonsParam = null;
    private String scrollButtonsParam = null;
    private String invertButtonParam = null;
    private String thumbButtonParam = null;
    private String annotationToolbarParam = null;
    private String magnifierParam = null;
    private String searchButtonParam = null;
    private String infoButtonParam = null;
    private String copyButtonParam = null;
    private String pasteButtonParam = null;
    private String undoButtonParam = null;
    private String redoButtonParam = null;
    private String firstPageButtonParam = null;
    private String lastPageButtonParam = null;
    private String previousButtonParam = null;
    private String nextButtonParam = null;
    private String homeButtonParam = null;
    private String helpButtonParam = null;
    private String addAnnotationButtonParam = null;
    private String openButtonParam = null;
    private String closeButtonParam = null;
    private String menuBarParam = null;
    private String toolbarButtonsParam = null;
    private String showAnnotationsParam = null;
    private String propertiesButtonParam = null;
    private String cropButtonParam = null;
    private String rulerButtonParam = null;
    private String notesButtonParam = null;
    private String option47Param = null;
    private String forceMainWindowParam = null;
    private String option33Param = null;
    private String option49Param = null;
    private String option54Param = null;
    private String option53Param = null;
    private String option55Param = null;
    private String defaultPagesParam = null;
    private String disableMouseParam = null;
    private String option58Param = null;
    private String crazyRulersParam = null;
    private String alwaysShowRulersParam = null;
    private String displayCanvas = null;
    private String renderQualityParam = null;
    private String option91Param = null;
    private String barButtonsParam = null;
    private String toolbarEnabledParam = null;
    private String maxBytesParam = null;
    private String offsetParam = null;
    private String limitedPageParam = null;
    private String initialZoomParam = null;
    private String autoZoomParam = null;

    /**
     * Applies every applet parameter to the global settings (AppUtil, FeatureFlags, FontFactory,
     * DocumentPanel statics) and to the document panel. It creates the panel if none exists and
     * then, unless stopped, checks the licence and opens the document. startok is true while the
     * start has not yet succeeded. If it is still true on exit, the command lock is released and
     * the command processor is stopped in finally. forceStart makes the full setup run even when
     * auto start is off and no new panel was built.
     */
    public void initializeImage(boolean forceStart) {
        // findex becomes 1 only after a newly created panel has been set up on a non-disposed
        // applet. That alone is enough to run the full parameter pass below, even without auto
        // start, forceStart or a restart.
        int findex = 0;
        boolean getfocus = true;
        boolean startok = true;

        // tf collects whether any trace-type parameter is true, so tracing is set up once before
        // trace levels are applied.
        boolean tf = false;

        // See the stage=1 assignment. The value here decides whether finally shows the startup
        // error text.
        int stage = 0;

        // The numbered jiStartInit markers show how far the start got. They are written only in
        // debug, debug-all, startup-debug or timing mode.
        if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
            Log.write(this.logTag, "jiStartInit1");
        }

        try {

            applyBranding();

            try {
                if (initEntries != null) {
                    for (int i = 0; i < initEntries.length; i++) {
                        try {
                            // Each entry is split at its first "=", so the value may itself
                            // contain "=". An entry with no "=" makes substring throw, and only
                            // that entry is skipped. Key and value are both trimmed.
                            int c = initEntries[i].indexOf("=");
                            ResourceConfig.setValue(AppUtil.trim(
                                            initEntries[i].substring(0, c)),
                                    AppUtil.trim(
                                            initEntries[i].substring(c + 1)));
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }

            // The busy and destroyed states are set before any parameter is read, so a failure
            // part-way through is still seen as a live, busy image until the catch destroys it.
            imageBusy = true;
            destroyed = false;

            if (this.cachePath != null) {
                AppUtil.setUseCachePath(true);
            }

            URL baseURL = null;

            if (this.processSetting != null) {
                FeatureFlags.set(110, parseBoolean(this.processSetting));
            }

            baseURL = getCodeBase();

            // sun.java2d.noddraw is read by Java2D when it starts, so it must be set before any
            // drawing is done. Where system properties cannot be written, the exception is printed
            // and the start continues.
            try {
                if (ddrawOverride != null) {
                    System.getProperties().put("sun.java2d.noddraw", ddrawOverride);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // traceSetting60 takes precedence over traceSettingAlt. Flag 60 is on when the number
            // is a multiple of 3: 0, 3, 6 and -3 turn it on; 1, 2, 4 and -1 turn it off. With
            // neither parameter the flag is off.
            if (traceSetting60 != null) {
                FeatureFlags.set(60, parseIntParam(traceSetting60) % 3 == 0);
            } else if (traceSettingAlt != null) {
                FeatureFlags.set(60, parseBoolean(traceSettingAlt));
            } else {
                FeatureFlags.set(60, false);
            }

            // control flags

            AppUtil.setLegacyFlags(true); // start in legacy control flag mode

            // establish logging when any trace parameter is on

            if (this.trace != null) {
                tf |= parseBoolean(this.trace);
            }
            if (this.deviceName != null) {
                tf |= parseBoolean(this.deviceName);
            }
            if (this.tracePerformanceParam != null) {
                tf |= parseBoolean(this.tracePerformanceParam);
            }
            if (this.traceLoad != null) {
                tf |= parseBoolean(this.traceLoad);
            }
            if (this.traceNetParam != null) {
                tf |= parseBoolean(this.traceNetParam);
            }
            if (this.traceDecompParam != null) {
                tf |= parseBoolean(this.traceDecompParam);
            }
            if (this.traceCacheParam != null) {
                tf |= parseBoolean(this.traceCacheParam);
            }
            if (this.traceEventsParam != null) {
                tf |= parseBoolean(this.traceEventsParam);
            }
            if (this.traceEventDetailParam != null) {
                tf |= parseBoolean(this.traceEventDetailParam);
            }
            if (this.tracePrefetchParam != null) {
                tf |= parseBoolean(this.tracePrefetchParam);
            }
            if (this.traceJavascriptParam != null) {
                tf |= parseBoolean(this.traceJavascriptParam);
            }
            if (this.traceDirParam != null) {
                tf |= parseBoolean(this.traceDirParam);
            }
            if (this.traceCompressParam != null) {
                tf |= parseBoolean(this.traceCompressParam);
            }
            if (this.tracePrintParam != null) {
                tf |= parseBoolean(this.tracePrintParam);
            }
            if (this.traceLogParam != null) {
                tf |= parseBoolean(this.traceLogParam);
            }
            if (this.traceTimeParam != null) {
                tf |= parseBoolean(this.traceTimeParam);
            }
            if (this.keyboardAccessParam != null) {
                tf |= parseBoolean(this.keyboardAccessParam);
            }
            if (this.traceQuickStartParam != null) {
                tf |= parseBoolean(this.traceQuickStartParam);
            }
            if (this.traceOptionsParam != null) {
                tf |= parseBoolean(this.traceOptionsParam);
            }

            // Tracing is set up only when at least one trace parameter is true. This happens
            // before setTrace and setTraceLevel, so those apply to an existing log.
            if (tf) {
                AppUtil.initTracing(this, null, null, this.logTag);
            }

            if (this.trace != null) {
                AppUtil.setTrace(parseBoolean(this.trace));
            }
            if (this.traceLevelParam != null) {
                AppUtil.setTraceLevel(parseBoolean(this.traceLevelParam));
            }

            if (language != null) {
                ResourceConfig.setLanguage(language.toLowerCase());
            }

            if (antialiasParam != null) {
                FeatureFlags.set(7, parseBoolean(antialiasParam));
            } else {
                FeatureFlags.set(7, true);
            }

            // desk top look and feel support.

            String useLookAndFeel = null;

            // A failure reading SwingLookAndFeel is treated like an absent parameter.
            try {
                useLookAndFeel = getParameterWithDefault("SwingLookAndFeel", null);
            } catch (Exception e) {
            }

            // The look and feel is applied only when Swing is available. Otherwise the parameter
            // is ignored.
            if (useLookAndFeel != null && Environment.isSwingAvailable() == true) {

                applyLookAndFeel(useLookAndFeel);

            }


            // A disposed applet skips all of these global settings.
            if (!this.disposed) {

                if (quickStartAllowed != null) {
                    FeatureFlags.set(103, parseBoolean(quickStartAllowed));
                } else {
                    FeatureFlags.set(103, false);
                }

                // The mere presence of helpUrl, even empty, turns flag 16 off.
                if (helpUrl != null) {
                    FeatureFlags.set(16, false);
                }

                if (this.option15Param != null)
                    FeatureFlags.set(15, parseBoolean(this.option15Param));

                if (this.option120Param != null)
                    FeatureFlags.set(120, parseBoolean(this.option120Param));

                if (this.option14Param != null)
                    FeatureFlags.set(14, parseBoolean(this.option14Param));

                if (this.option12Param != null)
                    FeatureFlags.set(12, parseBoolean(this.option12Param));

                if (this.option21Param != null)
                    FeatureFlags.set(21, parseBoolean(this.option21Param));

                if (this.option94Param != null)
                    FeatureFlags.set(94, parseBoolean(this.option94Param));

                if (this.option97Param != null)
                    FeatureFlags.set(97, parseBoolean(this.option97Param));

                // Print disabled below forces debug level 2 after this, so a debugTag value is
                // lost when printing is turned off.
                if (this.debugTag != null)
                    AppUtil.setDebugLevel(this.parseIntParam(this.debugTag));

                if (printOptionParam != null) {
                    boolean printFeatureEnabled = parseBoolean(printOptionParam);
                    AppUtil.setPrintEnabled(printFeatureEnabled);
                    if (!printFeatureEnabled) {
                        AppUtil.setDebugLevel(2);
                    }
                }

                if (this.pageNavParam != null) {
                    AppUtil.setPageNavigation(this.parseBoolean(this.pageNavParam));
                }

                if (this.secondaryNavParam != null) {
                    AppUtil.setSecondaryNavigation(this.parseBoolean(this.secondaryNavParam));
                }

                if (this.option1Param != null)
                    FeatureFlags.set(1, this.parseBoolean(this.option1Param));

                if (this.highlightDepth != null) {
                    AppUtil.setHighlightDepth(this.parseIntParam(this.highlightDepth));
                }

                if (this.highlightMode != null) {
                    AppUtil.setHighlightMode(this.parseIntParam(this.highlightMode));
                }

                // annotations

                if (this.webAnnotationReadMode != null) {
                    AppUtil.setWebAnnotationReadMode(this.parseMode(this.webAnnotationReadMode));
                }

                if (this.wangTextBorder != null) {
                    FeatureFlags.set(177, parseBoolean(this.wangTextBorder));
                }

                boolean antWang = false;

                if (this.saveAntAndWang != null) {
                    antWang = parseBoolean(this.saveAntAndWang);
                }

                if (this.localAnnotationReadMode != null) {
                    AppUtil.setLocalAnnotationReadMode(this.parseMode(this.localAnnotationReadMode));
                }

                // ANT and WANG write modes are only accepted when explicitly allowed
                if (this.webAnnotationWriteMode != null) {
                    // Write modes 0 and 1 are always accepted. Any other mode is accepted only
                    // when saveAntAndWang is true. Otherwise the request is logged and the current
                    // write mode is left unchanged.
                    int wm = this.parseMode(this.webAnnotationWriteMode);
                    if (wm != 0 && wm != 1 && !antWang) {
                        Log.write(this.logTag, "The web annotation write mode can no longer be set to ANT and WANG mode. Please contact Larkfield Software if this functionality is required.");
                    } else {
                        AppUtil.setWebAnnotationWriteMode(wm);
                    }

                }

                // appLabel is read as the local annotation write mode, under the same rule as the
                // web write mode.
                if (this.appLabel != null) {
                    int wm = this.parseMode(this.appLabel);
                    if (wm != 0 && wm != 1 && !antWang) {
                        Log.write(this.logTag, "The local annotation write mode can no longer be set to ANT and WANG mode. Please contact Larkfield Software if this functionality is required.");
                    } else {
                        AppUtil.setLocalAnnotationWriteMode(wm);
                    }
                }

                if (this.unsupportedWangError != null) {
                    FeatureFlags.set(48, parseBoolean(this.unsupportedWangError));
                }

                if (this.featureGate != null) {
                    AppUtil.setFeatureGate(parseBoolean(this.featureGate));
                }

                if (this.buttonResource1 != null)
                    AppUtil.buttonResource1 = buttonResource1;

                if (this.appletName != null)
                    AppUtil.appletName = appletName;

                if (this.buttonResource3 != null)
                    AppUtil.buttonResource3 = buttonResource3;

                if (this.appletVersion != null)
                    AppUtil.appletVersion = appletVersion;

                // Colour parse failures are ignored, leaving the previous background.
                if (this.backgroundParam != null && !this.disposed) {

                    try {
                        Environment.setBackgroundColor(AppUtil.parseColor(this.backgroundParam));
                        setBackground(AppUtil.parseColor(this.backgroundParam));
                    } catch (Exception ignored) {
                    }

                } else if (this.backgroundParam == null && !this.disposed && AppUtil.isDefaultBackground(this.logTag) && AppUtil.isDesktop()) {
                    // defaulting background param
                    this.backgroundParam = "192,192,192";
                }

                // pdf highlighting colors

                if (highlightColor != null) {
                    try {
                        Environment.setHighlightColor(AppUtil.parseColor(highlightColor));
                    } catch (Exception ignored) {
                    }

                } else if (imageForeColor != null) {
                    try {
                        Environment.setHighlightColor(AppUtil.parseColor(imageForeColor));
                    } catch (Exception ignored) {
                    }

                }

                if (this.imageBackColor != null) {
                    try {
                        Environment.setHighlightBackColor(AppUtil.parseColor(imageBackColor));
                    } catch (Exception ignored) {
                    }

                }

                if (this.layoutSettings != null) {
                    try {
                        AppUtil.setLayoutSettings(parseBoolean(this.layoutSettings));
                    } catch (Exception ee) {
                    }

                }

                // A value starting with "non" after trimming and lowercasing, such as "none" or
                // "NONE", clears the highlight colour. Any other value is parsed as a colour.
                if (this.colorParam != null) {

                    if (AppUtil.trim(colorParam.toLowerCase()).startsWith("non")) {
                        AppUtil.setHighlightRgb((Color) null);
                    } else {
                        AppUtil.setHighlightRgb(AppUtil.parseColor(this.colorParam));
                    }


                }

            }

            // load detail traces
            if (this.traceLoad != null) {
                AppUtil.setTraceLoad(parseBoolean(this.traceLoad));
            }

            if (this.deviceName != null) {
                ResourceTable.setDeviceEnabled(parseBoolean(this.deviceName));
            }

            if (this.cacheModeParam != null) {
                AppUtil.setCacheMode(parseBoolean(this.cacheModeParam));
            }

            // quickStartPending gates the layout, toolbar, thumbnail and button steps below. A
            // restart forces it on.
            if (restartRequested) {
                quickStartPending = true;
            }

            if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                Log.write(this.logTag, "jiStartInit2");
            }

            // A panel already exists, so this is a repeat call. Only the open mode is reapplied,
            // and startok is cleared so finally does not tear anything down. The rest of the pass
            // runs only if the condition after panel creation allows it.
            if (document != null) {

                startok = false;

                if (openModeParam != null) {
                    document.setOpenMode(this.parseIntParam(openModeParam));
                }


            } else {
                // The returned size is not used.
                getSize();

                this.startCounter = 0;

                if (this.startupDebugParam != null) {
                    AppUtil.debugStartup = parseBoolean(this.startupDebugParam);
                    AppUtil.debugDetail = parseBoolean(this.startupDebugParam);
                }
                if (this.debugFlagParam != null) {

                    DocumentPanel.setDebugFlag(parseBoolean(this.debugFlagParam));

                }

                applyConfigParams();


                if (this.option186Param != null) {
                    FeatureFlags.set(186, parseBoolean(this.option186Param));
                }

                // process any event actions desired
                if (this.eventInterest != null && !this.disposed) {

                    // The registered events are rebuilt from eventInterest on every call.
                    clearEventInterest();

                    registerEventsInterest(this.eventInterest);

                } else if (this.eventHandler != null && !this.disposed) {

                    Log.write(this.logTag, "The eventHandler parameter has been set but no events have been registered as being of interest.");
                    Log.write(this.logTag, "Use the eventInterest parameter to specify events you wish to register an interest in and receive events for.");
                }


                if (!this.disposed) {

                    if (this.thumbWidthParam != null) {
                        AppUtil.setThumbWidth(this.parseIntParam(this.thumbWidthParam));
                    }

                    if (this.thumbHeightParam != null) {
                        AppUtil.setThumbHeight(this.parseIntParam(this.thumbHeightParam));
                    }


                    if (this.thumbBarParam != null) {
                        DocumentPanel.setThumbBar(this.parseBoolean(this.thumbBarParam));
                    }

                    if (this.shortFileNameParam != null) {
                        AppUtil.setShortFileNames(this.parseBoolean(this.shortFileNameParam));
                    }

                    if (this.displayVersionParam != null) {

                        if (this.parseBoolean(this.displayVersionParam)) {
                            // turn on, global flag
                            FeatureFlags.enable(20);

                        } else {
                            // turn off, global flag
                            FeatureFlags.disable(20);
                        }
                    }

                    if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                        Log.write(this.logTag, "jiStartInit3");
                    }

                    if (AppUtil.isTiming()) {
                        Log.writeTiming(this.logTag, "Start2");
                    }

                    if (this.quickLoopParam != null) {
                        FeatureFlags.set(11, this.parseBoolean(this.quickLoopParam));
                    }

                    // Flag 2 is always turned off on a non-disposed start, whatever the parameters
                    // say.
                    FeatureFlags.disable(2);

                }

                // The cache path is passed even when null.
                AppUtil.setCachePath(this.cachePath);

                // stage stays 1 only until the panel has been built. An exception in this window
                // is the only case that makes finally show the startup error text.
                stage = 1;


                // option10Level takes effect only when Swing is available.
                if (this.option10Level != null && Environment.isSwingAvailable() == true)
                    FeatureFlags.setNumber(10, this.parseIntParam(this.option10Level));

                if (this.option247Param != null)
                    FeatureFlags.set(247, this.parseBoolean(this.option247Param));

                if (this.option271Param != null) {
                    FeatureFlags.set(271, this.parseBoolean(this.option271Param));
                }

                if (this.option263Param != null) {
                    FeatureFlags.set(263, this.parseBoolean(this.option263Param));
                }

                // create the document panel

                if (headlessMode) {

                    this.document = new DocumentPanel(false, null, null, this.remoteEnv, null, this.cachePath, this.logTag, false);

                } else {

                    // The constructor is passed the parent applet when there is one and this
                    // applet otherwise. In quick start tracing a null parent is logged.
                    Applet useParent = parentOrThis();

                    if (useParent == null && FeatureFlags.isSet(105)) {
                        Log.write(logTag, "QuickStart Applet: actual applet is null");
                    }

                    this.document = new DocumentPanel(true, useParent, this, this.documentBaseFallback, null, this.cachePath, this.logTag, false);
                    this.document.setDisposed(this.disposed);
                    // The panel's page events come to javaScriptUpdate, which passes them to the page.
                    this.document.addActionHandler(this);
                }

                // Once the panel exists, later failures no longer count as startup errors for the
                // message in finally.
                stage = 0;

                // When the quick parameter is given it alone decides whether quick start is
                // started. Without it, quick start is started only if one was active before and
                // flag 103 is set. On a non-disposed start, flag 103 was set false above for a
                // missing quick parameter.
                if (quickStartAllowed != null) {
                    if (FeatureFlags.isSet(105)) {
                        Log.write(this.logTag, "QuickStart Applet: quickStartAllowed = " + parseBoolean(quickStartAllowed));
                    }
                    if (parseBoolean(quickStartAllowed))
                        initQuickstart();
                } else if (jiQuickStart.wasActive(this.logTag) && FeatureFlags.isSet(103)) {

                    initQuickstart();
                }

                if (FeatureFlags.isSet(105)) {
                    Log.write(this.logTag, "QuickStart Applet: helper = " + this.quickStart);
                }

                // A disposed applet only redirects to the quick start and skips all applet-side
                // panel setup. findex then stays 0.
                if (this.disposed) {

                    // if quickstart redirect, just reroute any file connections and leave
                    startQuickStart();

                } else {

                    if (AppUtil.isTiming()) {
                        Log.writeTiming(this.logTag, "Start3");
                    }

                    if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {

                        Log.write(this.logTag, "jiStartInit3A");

                    }

                    if (keyboardAccessParam != null) {

                        DocumentPanel.setKeyboardAccess(this.parseBoolean(keyboardAccessParam));

                    }

                    // add embedded commands
                    if (this.embeddedCommands != null) {
                        try {
                            for (int i = 0; i < this.embeddedCommands.length; i++) {

                                this.document.addCommand(this.embeddedCommands[i]);

                            }
                        } catch (Exception ih) {
                        }
                    }

                    if (this.transferFiles != null) {

                        // Transfer file names are resolved against the file base, so the allowed
                        // list holds full URL strings rather than the raw parameter text.
                        String names[] = new String[this.transferFiles.length];

                        for (int i = 0; i < this.transferFiles.length; i++) {
                            names[i] = AppUtil.resolveUrl(getFileBase(), this.transferFiles[i], this.logTag).toString();
                        }

                        ResourceTable.setAllowedFiles(names);

                    }


                    // functionsGiven records whether any function list was given. applyFunctions runs even
                    // for an empty list, but not when both lists are absent.
                    boolean functionsGiven = false;

                    // javascript functions valid for this context

                    if (this.publicFunctions != null) {
                        for (int aa = 0; aa < this.publicFunctions.length; aa++) {
                            // Public functions are registered at level 1 and private ones at level
                            // 2.
                            this.document.registerFunction(this.publicFunctions[aa], 1);
                        }
                        functionsGiven = true;
                    }

                    if (this.privateFunctions != null) {
                        for (int aa = 0; aa < this.privateFunctions.length; aa++) {
                            this.document.registerFunction(this.privateFunctions[aa], 2);

                        }
                        functionsGiven = true;
                    }

                    if (functionsGiven) {
                        this.document.applyFunctions();
                    }

                    findex = 1;

                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit4");
                }


                this.document.setFileBase(this.getFileBase());

                if (this.nextPageOptionParam != null) {

                    this.document.setNextPageOption(this.parseBoolean(this.nextPageOptionParam));

                }


                // connection management

                if (this.keepAliveParam != null) {
                    this.document.setKeepAlive(this.parseBoolean(this.keepAliveParam));
                } else if (this.keepAliveAltParam != null) {
                    this.document.setKeepAlive(this.parseBoolean(this.keepAliveAltParam));
                }

                if (this.reuseConnectionParam != null) {
                    this.document.setReuseConnection(this.parseBoolean(this.reuseConnectionParam));
                } else if (this.reuseConnectionAltParam != null) {
                    this.document.setReuseConnection(this.parseBoolean(this.reuseConnectionAltParam));
                }

            }


            // A disposed applet only tries to hand the quick start over to the panel. A successful
            // attach clears the pending flag.
            if (this.disposed) {

                if (quickStartPending && this.document.attachQuickStart(this)) {

                    quickStartPending = false;
                }

            } else if (findex == 1 || AppUtil.isAutoStart(this.logTag) || forceStart || restartRequested) {

                // The panel is added to the content pane only while the quick start is pending.
                // BorderLayout fills the centre. A null layout uses absolute positioning, so the
                // panel's bounds must be set explicitly.
                if (quickStartPending) {

                    this.useBorderLayout = AppUtil.prefersBorderLayout();

                    if (this.useBorderLayout) {
                        getContentPane().setLayout(new BorderLayout());
                        getContentPane().add(this.document, "Center");
                    } else {
                        getContentPane().setLayout(null);
                        getContentPane().add(this.document);
                    }

                    if (openModeParam != null) {
                        this.document.setOpenMode(this.parseIntParam(openModeParam));

                        // Open mode 1 starts with a 200 MB limit (200 * 1024 * 1024 = 209,715,200
                        // bytes). A memoryLimit parameter applied later replaces it.
                        if (this.parseIntParam(openModeParam) == 1) {
                            AppUtil.setMemoryLimit(200L * 1024 * 1024);
                        }
                    }

                    if (this.language != null) {

                        this.document.setLanguage(this.language.toLowerCase());


                    }

                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit5");
                }


                if (this.showPageNumberParam != null) {

                    this.document.setPageNumberDisplay(this.showPageNumberParam);

                }

                // An empty colour string is ignored instead of being parsed.
                if (this.pageColorParam != null && AppUtil.isEmpty(this.pageColorParam) == false) {

                    this.document.setPageColor(AppUtil.parseColor(this.pageColorParam));

                }

                if (this.canvasColorParam != null && AppUtil.isEmpty(this.canvasColorParam) == false) {

                    this.document.setCanvasColor(AppUtil.parseColor(this.canvasColorParam));

                }

                if (pageMarginParam != null) {

                    this.document.setPageMargin(this.parseIntParam(this.pageMarginParam));

                }

                if (this.defaultTimeOutParam != null) {
                    // A timeout or retry count that is not a number becomes 0.
                    this.document.setTimeout(AppUtil.toInt(this.defaultTimeOutParam, 0));
                }


                if (this.defaultTimeOutRetryParam != null) {

                    this.document.setTimeoutRetries(AppUtil.toInt(this.defaultTimeOutRetryParam, 0));

                }

                if (this.toolbarTopParam != null) {
                    DocumentPanel.setToolbarTop(this.parseBoolean(this.toolbarTopParam));
                }

                if (this.toolbarBottomParam != null) {
                    DocumentPanel.setToolbarBottom(this.parseBoolean(this.toolbarBottomParam));
                }

                if (this.viewFlagASidedParam != null) {
                    DocumentPanel.setSidedViewA(this.parseBoolean(this.viewFlagASidedParam));
                }

                if (this.singleSidedParam != null) {
                    this.document.setSingleSided(this.parseBoolean(this.singleSidedParam));
                }

                if (this.forceEncryptionParam != null) {
                    this.document.setForceEncryption(this.parseBoolean(this.forceEncryptionParam));
                }

                if (this.viewFlagBSidedParam != null) {
                    this.document.setSidedViewB(this.parseBoolean(this.viewFlagBSidedParam));
                }

                if (this.flipHorizontalParam != null) {
                    this.document.setFlipHorizontal(this.parseBoolean(this.flipHorizontalParam));
                }

                if (this.flipVerticalParam != null) {
                    this.document.setFlipVertical(this.parseBoolean(this.flipVerticalParam));
                }

                // Flags 38, 39, 28, 74, 8, 9 and 10 are reset to off when their parameter is
                // absent, so they never keep an earlier value.
                if (this.option38Param != null) {
                    FeatureFlags.set(38, this.parseBoolean(this.option38Param));
                } else {
                    FeatureFlags.set(38, false);
                }
                if (this.option39Param != null) {
                    FeatureFlags.set(39, this.parseBoolean(this.option39Param));
                } else {
                    FeatureFlags.set(39, false);
                }

                if (this.viewFlagDSidedParam != null) {
                    this.document.setSidedViewD(this.parseBoolean(this.viewFlagDSidedParam));

                }

                if (this.removeHeaderParam != null) {
                    DocumentPanel.setRemoveHeader(this.parseBoolean(this.removeHeaderParam));
                }

                if (this.fullWindowParam != null) {
                    FeatureFlags.set(32, this.parseBoolean(this.fullWindowParam));
                }

                if (this.infoTextParam != null) {
                    this.document.setInfoText(this.infoTextParam);
                }

                // Only "short" (trimmed, any case) selects length mode 2. Any other value,
                // including a misspelling, selects 1.
                if (this.lengthModeParam != null) {
                    this.lengthModeParam = AppUtil.trim(this.lengthModeParam);

                    if (this.lengthModeParam.toLowerCase().equals("short")) {
                        AppUtil.setLengthMode(2);
                    } else {
                        AppUtil.setLengthMode(1);
                    }
                }

                // Turning keepFormatVertical off also forces flag 15 off, overriding option15Param
                // set earlier.
                if (this.keepFmtVerticalParam != null) {
                    boolean fi = this.parseBoolean(this.keepFmtVerticalParam);
                    this.document.setKeepFormatVertical(fi);
                    if (!fi) {
                        FeatureFlags.set(15, false);
                    }
                }

                if (this.logFileParam != null) {
                    AppUtil.setLogFile(AppUtil.resolveUrl(baseURL, this.logFileParam, this.logTag));
                }

                if (this.totalPagesParam != null) {
                    this.document.setTotalPages(this.parseIntParam(this.totalPagesParam));
                }

                if (this.option28Param != null) {
                    FeatureFlags.set(28, this.parseBoolean(this.option28Param));
                } else {
                    FeatureFlags.set(28, false);
                }

                if (this.option74Param != null) {
                    FeatureFlags.set(74, this.parseBoolean(this.option74Param));
                } else {
                    FeatureFlags.set(74, false);
                }

                if (this.normalZoomParam != null) {
                    AppUtil.setNormalZoom(this.parseIntParam(this.normalZoomParam));
                }

                if (this.stretchPixelsParam != null) {
                    this.document.setStretchPixels(this.parseIntParam(this.stretchPixelsParam));
                }

                if (this.stretchPixelsAloneParam != null) {
                    this.document.setStretchPixelsAlone(this.parseIntParam(this.stretchPixelsAloneParam));
                }

                if (this.smoothingParam != null) {
                    this.document.setSmoothing(this.parseBoolean(this.smoothingParam));
                }

                if (this.displayRotateParam != null) {
                    int angle = 0;
                    if (this.rotationAngleParam != null) {
                        angle = this.parseIntParam(this.rotationAngleParam);
                    }

                    // The rotation angle defaults to 0 when rotationAngle is absent.
                    this.document.setRotationDisplay(this.parseBoolean(this.displayRotateParam), angle, false);
                }

                if (this.displaySpeedParam != null) {
                    this.document.setDisplaySpeed(this.parseBoolean(this.displaySpeedParam));
                }

                if (this.accessEnabledParam != null) {
                    this.document.setAccessEnabled(this.parseBoolean(this.accessEnabledParam));
                }

                // memoryLimit is in megabytes; 64 gives 67,108,864 bytes. Multiplying by 1024L
                // makes the product a long, so values of 2048 or more do not overflow int.
                if (quickStartPending && this.memoryLimitParam != null) {
                    // parameter is given in megabytes
                    AppUtil.setMemoryLimit(this.parseIntParam(this.memoryLimitParam) * 1024L * 1024L);
                }

                if (this.proxyParam != null) {
                    AppUtil.setProxy(this.proxyParam);
                }

                if (this.debugMarksParam != null) {
                    AppUtil.setDebugMarks(this.parseBoolean(this.debugMarksParam));
                }

                if (this.displayStatsParam != null) {
                    this.document.setDisplayStats(this.parseBoolean(this.displayStatsParam));
                }

                if (this.bitFiltersParam != null) {
                    this.document.setBitFilters(this.parseBoolean(this.bitFiltersParam));
                }

                if (this.pageCacheSize != null) {
                    AppUtil.setPageCacheSize(this.parseIntParam(this.pageCacheSize));

                }

                if (this.lockFlagA != null) {
                    DocumentPanel.setLockFlagA(this.parseBoolean(this.lockFlagA));
                }

                if (this.lockFlagB != null) {
                    DocumentPanel.setLockFlagB(this.parseBoolean(this.lockFlagB));
                }

                if (this.lockFlagC != null) {
                    DocumentPanel.setLockFlagC(this.parseBoolean(this.lockFlagC));
                }

                // The page border is off unless the parameter turns it on.
                if (this.pageBorderFlag != null) {
                    this.document.setPageBorder(this.parseBoolean(this.pageBorderFlag));
                } else {
                    this.document.setPageBorder(false);
                }

                if (this.scrollbarParam != null) {
                    this.document.setScrollbars(this.parseBoolean(this.scrollbarParam));
                }


                if (this.option8Param != null) {
                    FeatureFlags.set(8, this.parseBoolean(this.option8Param));
                } else {
                    FeatureFlags.set(8, false);
                }

                if (this.option9Param != null) {
                    FeatureFlags.set(9, this.parseBoolean(this.option9Param));
                } else {
                    FeatureFlags.set(9, false);
                }

                if (this.option10Param != null) {
                    FeatureFlags.set(10, this.parseBoolean(this.option10Param));
                } else {
                    FeatureFlags.set(10, false);
                }


                if (this.memoryPagesParam != null) {
                    this.document.setMemoryPages(this.parseIntParam(this.memoryPagesParam));
                }


                if (this.cacheSizeParam != null) {
                    AppUtil.setCacheSize(this.parseIntParam(this.cacheSizeParam));
                }


                if (this.navigationParam != null) {
                    this.document.setVolatileCaching(this.parseBoolean(this.navigationParam));
                }


                if (this.lineWidthParam != null) {
                    AppUtil.setLineWidth(this.parseIntParam(this.lineWidthParam));
                }

                if (this.option108Param != null) {
                    FeatureFlags.set(108, this.parseBoolean(this.option108Param));
                }

                // The presence of option181 alone sets flag 181; its value goes to flag 183.
                // option180 works the same way with flags 180 and 182.
                if (this.option181Param != null) {
                    FeatureFlags.set(181, true);
                    FeatureFlags.set(183, this.parseBoolean(this.option181Param));
                }

                if (this.option180Param != null) {
                    FeatureFlags.set(180, true);
                    FeatureFlags.set(182, this.parseBoolean(this.option180Param));
                }


                if (this.globalFlagParam != null) {
                    DocumentPanel.setGlobalFlag(this.parseBoolean(this.globalFlagParam));
                }


                if (this.debugFileParam != null) {
                    AppUtil.setDebugFile(this.debugFileParam);
                }


                if (this.statusLabelParam != null) {
                    this.document.setStatusLabel(this.statusLabelParam);
                }


                if (this.cachingParam != null) {
                    DocumentPanel.setCaching(parseBoolean(this.cachingParam));
                }


                // The presence of pageCountText enables the page count, and its value decides
                // whether it is shown. Without the parameter the page count is disabled.
                if (this.pageCountText != null) {
                    this.document.setPageCountEnabled(true);
                    this.document.setPageCountShown(parseBoolean(this.pageCountText));

                } else {
                    this.document.setPageCountEnabled(false);
                }


                if (this.currentPageText != null) {
                    FeatureFlags.set(90, this.parseBoolean(this.currentPageText));
                }

                if (this.cacheLimitParam != null) {
                    DocumentPanel.setCacheLimit(this.parseIntParam(this.cacheLimitParam));
                }

                if (this.fontName != null) {
                    FontFactory.setFontName(this.fontName);
                }

                if (this.fontSize != null) {
                    FontFactory.setFontSize(this.parseIntParam(this.fontSize));
                }


                if (this.textFileFont != null) {
                    DocumentPanel.setTextFileFont(this.parseIntParam(this.textFileFont));
                }

                // A later fontHeightParam also calls setFontHeight and replaces this value.
                if (this.defaultFontHeight != null) {
                    FontFactory.setFontHeight(this.parseIntParam(this.defaultFontHeight));
                }

                if (this.defaultLineWidth != null) {
                    AppUtil.setDefaultLineWidth(this.parseIntParam(this.defaultLineWidth));
                }

                // option153 drives both flag 153 and flag 162.
                if (this.option153Param != null) {
                    FeatureFlags.set(153, this.parseBoolean(this.option153Param));
                    FeatureFlags.set(162, this.parseBoolean(this.option153Param));
                }

                if (this.option5Param != null) {
                    FeatureFlags.setNumber(5, this.parseIntParam(this.option5Param));
                }


                if (this.option160Param != null) {
                    FeatureFlags.setNumber(160, this.parseIntParam(this.option160Param));
                }

                if (this.option156Param != null) {
                    FeatureFlags.set(156, this.parseBoolean(this.option156Param));
                }


                if (this.option157Param != null) {
                    FeatureFlags.set(157, this.parseBoolean(this.option157Param));
                }

                if (this.option158Param != null) {
                    FeatureFlags.set(158, this.parseBoolean(this.option158Param));
                }

                applyFlagEx("tiffSaveColor");
                applyFlagEx("waitForSignalRender");

                if (this.document != null)
                    this.document.setParameterStore(paramStore);

                // When panel options 6 and ROTATION_OPTION are both set, rotation display is
                // forced on. This overrides a displayRotate value of false applied above.
                if (this.document.isOptionSet(6) && this.document.isOptionSet(MenuFactory.menuFlag)) {
                    int angle = 0;
                    if (this.rotationAngleParam != null) {
                        angle = this.parseIntParam(this.rotationAngleParam);
                    }
                    this.document.setRotationDisplay(true, angle, false);
                }


                // default to optimal setting
                if (widthExpr == null) {
                    widthExpr = "window.innerWidth";
                }

                if (widthMarginText == null) {
                    widthMarginText = "15";
                }

                // default to optimal setting
                if (heightExpr == null) {
                    heightExpr = "window.innerHeight";
                }

                if (heightMarginText == null) {
                    heightMarginText = "15";
                }

                widthMargin = AppUtil.toInt(widthMarginText, 15);
                heightMargin = AppUtil.toInt(heightMarginText, 15);

                // Layout passes and height percent are applied only when both parameters are
                // given. A value that is not a number becomes 0.
                if (this.layoutPassesParam != null && heightPercentParam != null) {

                    layoutPasses = AppUtil.toInt(layoutPassesParam, 0);

                    heightPercent = AppUtil.toInt(heightPercentParam, 0);

                }

                // Without a parameter the thumbnail width is set to 0.
                if (this.thumbnailWidthParam != null) {
                    this.document.setThumbnailWidth(this.parseIntParam(this.thumbnailWidthParam));
                } else {
                    this.document.setThumbnailWidth(0);
                }

                if (colorListParam != null) {
                    this.document.setColorList(colorListParam);
                }

                if (this.primaryColorList != null) {
                    for (int i = 0; i < this.primaryColorList.length; i++) {
                        this.document.addPrimaryColor(this.primaryColorList[i]);
                    }
                }

                if (this.secondaryColorList != null) {
                    for (int i = 0; i < this.secondaryColorList.length; i++) {
                        this.document.addSecondaryColor(this.secondaryColorList[i]);
                    }
                }

                if (this.thumbItems != null) {
                    AppUtil.applyThumbItems(this.thumbItems, this.logTag);
                }

                if (this.showButtonsParam != null) {
                    this.document.setShowButtons(this.parseBoolean(this.showButtonsParam));
                }

                if (this.largeButtonsParam != null) {
                    this.document.setLargeButtons(this.largeButtonsParam);
                }

                if (this.alignParam != null) {
                    this.document.setAlignment(this.alignParam);
                }

                if (this.pageItems != null) {
                    this.document.setPageItems(this.pageItems);
                }


                // -1 is passed when no current page was given.
                if (this.currentPageParam != -1) {
                    this.document.goToPage(this.currentPageParam);
                } else {
                    this.document.goToPage(-1);
                }

                if (this.pageNumberParam != null) {
                    this.document.setShowPageNumber(this.parseBoolean(this.pageNumberParam));
                }


                // document text settings
                if (this.prefixText != null) {
                    this.document.setPrefixText(this.prefixText);
                }

                if (this.suffixText != null) {
                    this.document.setSuffixText(this.suffixText);
                }

                if (this.fileItems != null) {
                    FeatureFlags.set(56, this.parseBoolean(this.fileItems));
                }

                if (this.mainItems != null) {
                    FeatureFlags.set(93, this.parseBoolean(this.mainItems));
                }


                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit6a");
                }

                // applyIntParam sets flag 258 from its parameter. Only a set flag hides the
                // annotation buttons.
                applyIntParam(258, "hideAnnotationButtonsInHtmlOnly");

                if (FeatureFlags.isSet(258)) {

                    hideAnnotationButtons();

                }

                applyIntParam(264, "useOldPDFFileDetection");

                applyIntParam(266, "MultiAppletDisplayFix");

                applyIntParam(272, "uniqueKeyGeneration");

                applyIntParam(276, "printDialogWin2kOnTop");

                applyIntParam(275, "updateThumbsAfterDocOpened");

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit6b");
                }

                // Marks for approved print
                if (this.approvedPrintParam != null) {
                    this.document.setApprovedPrintMarks(this.parseIntParam(this.approvedPrintParam));
                }


                // Marks for draft print
                if (this.draftPrintParam != null) {
                    this.document.setDraftPrintMarks(this.parseIntParam(this.draftPrintParam));
                }


                // Marks for restricted print
                if (this.restrictedPrintParam != null) {
                    this.document.setRestrictedPrint(this.parseBoolean(this.restrictedPrintParam));
                }


                // Marks for void print
                if (this.voidPrintParam != null) {
                    this.document.setVoidPrintMarks(this.parseIntParam(this.voidPrintParam));
                }

                // restrictedPrint drives both the panel's restricted print and flag 31.
                if (this.restrictedPrintParam != null)
                    FeatureFlags.set(31, this.parseBoolean(this.restrictedPrintParam));

                if (this.option51Param != null)
                    FeatureFlags.set(51, this.parseBoolean(this.option51Param));

                if (this.printLineWeightParam != null)
                    AppUtil.setPrintLineWeight(this.parseIntParam(this.printLineWeightParam));


                if (quickStartPending) {

                    if (this.flagsSpec != null) {
                        boolean[] list = this.parseBooleanList(this.flagsSpec);
                        if (list != null) {
                            // Each flag list is padded or cut to 11 entries. Missing entries are
                            // false and extras are ignored, so "true,false" gives true, false and
                            // then nine false. A list that fails to parse changes nothing.
                            boolean[] fullList = new boolean[11];
                            for (int i = 0; i < list.length && i < fullList.length; i++) {
                                fullList[i] = list[i];
                            }
                            this.document.setFeatureFlags(fullList[0], fullList[1], fullList[2], fullList[3], fullList[4], fullList[5], fullList[6], fullList[7], fullList[8], fullList[9], fullList[10]);
                        }
                    }

                    if (this.toolbarDefaultFlags != null) {
                        boolean[] list = this.parseBooleanList(this.toolbarDefaultFlags);
                        if (list != null) {
                            boolean[] fullList = new boolean[11];
                            for (int i = 0; i < list.length && i < fullList.length; i++) {
                                fullList[i] = list[i];
                            }
                            this.document.setToolbarDefaults(fullList[0], fullList[1], fullList[2], fullList[3], fullList[4], fullList[5], fullList[6], fullList[7], fullList[8], fullList[9], fullList[10]);
                        }
                    }

                    if (this.toolbarFlagsParam != null) {
                        boolean[] list = this.parseBooleanList(this.toolbarFlagsParam);
                        if (list != null) {
                            boolean[] fullList = new boolean[11];
                            for (int i = 0; i < list.length && i < fullList.length; i++) {
                                fullList[i] = list[i];
                            }
                            this.document.setToolbarFlags(fullList[0], fullList[1], fullList[2], fullList[3], fullList[4], fullList[5], fullList[6], fullList[7], fullList[8], fullList[9], fullList[10]);
                        }
                    }
                }

                if (this.pageLayoutParam != null) {

                    String[] list = this.parseStringList(this.pageLayoutParam);
                    if (list != null) {
                        // Tokens must match exactly and in lower case. Unknown tokens are ignored,
                        // repeats are harmless, and every position not named stays false.
                        boolean[] flags = new boolean[7]; // page, thumbs, twopage, left, bottom, right, top
                        for (int a = 0; a < list.length; a++) {
                            if (list[a].equals("page"))
                                flags[0] = true;
                            else if (list[a].equals("thumbs"))
                                flags[1] = true;
                            else if (list[a].equals("twopage"))
                                flags[2] = true;
                            else if (list[a].equals("left"))
                                flags[3] = true;
                            else if (list[a].equals("bottom"))
                                flags[4] = true;
                            else if (list[a].equals("right"))
                                flags[5] = true;
                            else if (list[a].equals("top"))
                                flags[6] = true;

                        }
                        this.document.setPageLayout(flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], flags[6]);
                    }
                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit7");
                }

                // file lookup
                if (this.sourceParam != null)
                    this.document.setSource(this.sourceParam);

                if (this.sourceSuffixParam != null)
                    this.document.setSourceSuffix(this.sourceSuffixParam);

                // Both server URLs are resolved against the code base before the fallbacks below.
                // If only one is given, it becomes both the source server and the alternative
                // source server.
                if (this.sourceServerParam != null) {
                    this.sourceServerParam = AppUtil.resolveUrl(baseURL, this.sourceServerParam, this.logTag).toString();
                }

                if (this.altSourceServerParam != null) {
                    this.altSourceServerParam = AppUtil.resolveUrl(baseURL, this.altSourceServerParam, this.logTag).toString();
                }

                if (this.keepContentIntactParam != null) {
                    AppUtil.keepContentIntact = this.parseBoolean(this.keepContentIntactParam);
                }

                if (this.sourceServerParam != null) {

                    this.document.setSourceServer(this.sourceServerParam);
                } else if (this.altSourceServerParam != null) {

                    this.document.setSourceServer(this.altSourceServerParam);
                }

                if (this.altSourceServerParam != null) {

                    this.document.setAltSourceServer(this.altSourceServerParam);
                } else if (this.sourceServerParam != null) {

                    this.document.setAltSourceServer(this.sourceServerParam);
                }

                // When sharedSource is absent, null is passed instead of leaving the setting as it
                // was.
                if (this.sharedSourceParam != null) {

                    DocumentPanel.setSharedSource(this.sharedSourceParam);

                } else {

                    DocumentPanel.setSharedSource(null);


                }

                if (this.sourcePathParam != null)
                    this.document.setSourcePath(this.sourcePathParam);

                if (this.sourceOptionsParam != null)
                    this.document.setSourceOptions(this.sourceOptionsParam);

                configureDocument(baseURL, this.document);

                if (this.residentNetworkParam != null) {

                    this.document.setResidentNetwork(this.residentNetworkParam);
                }

                if (this.pageRotations != null) {

                    int[] rots = new int[this.pageRotations.length];

                    for (int rr = 0; rr < this.pageRotations.length; rr++) {

                        // A rotation that is not a number becomes 0. The array keeps one entry per
                        // page given.
                        rots[rr] = AppUtil.toInt(this.pageRotations[rr], 0);
                    }

                    this.document.setPageRotations(rots);

                }

                // q-start timeouts and retries

                if (this.processPollTimeoutParam != null) {

                    // A poll timeout that is not a number falls back to 60000 ms (60 s), and init
                    // tries fall back to 3.
                    this.document.setPollTimeout(AppUtil.toInt(this.processPollTimeoutParam, 60000));  // milliseconds
                }

                if (this.processInitTriesParam != null) {

                    this.document.setInitTries(AppUtil.toInt(this.processInitTriesParam, 3));
                }

                if (this.serviceTimeoutParam != null) {

                    AppUtil.setServiceTimeout(this.serviceTimeoutParam);
                }

                if (this.maxImageWidthParam != null) {

                    this.document.setMaxImageWidth(this.maxImageWidthParam);
                }

                if (this.maxImageHeightParam != null) {

                    this.document.setMaxImageHeight(this.maxImageHeightParam);
                }

                if (this.allowImageUpscaleParam != null) {

                    this.document.setAllowUpscale(this.parseBoolean(this.allowImageUpscaleParam));
                }


                if (this.option64Param != null) {
                    FeatureFlags.set(64, this.parseBoolean(this.option64Param));
                }

                if (this.option194Param != null) {
                    FeatureFlags.set(194, this.parseBoolean(this.option194Param));
                }

                if (this.encodingParam != null) {
                    Environment.setEncoding(this.encodingParam);
                }

                if (this.minZoomParam != null) {
                    this.document.setMinZoom(this.parseIntParam(this.minZoomParam));
                }


                // Zoom step, max zoom and max height are applied only when above 0. Zero, negative
                // or unparsed values leave the limits unchanged.
                if (this.zoomStepParam != null) {
                    int zoomStep = this.parseIntParam(this.zoomStepParam);
                    if (zoomStep > 0) {
                        FeatureFlags.setLimit(7, zoomStep);
                    }
                }

                if (this.maxZoomParam != null) {
                    int maxZoom = this.parseIntParam(this.maxZoomParam);
                    if (maxZoom > 0) {
                        FeatureFlags.setLimit(8, maxZoom);
                    }
                }

                if (this.maxHeightParam != null) {
                    int maxHeight = this.parseIntParam(this.maxHeightParam);
                    if (maxHeight > 0) {
                        FeatureFlags.setLimit(0, maxHeight);
                    }
                }

                if (this.fbaDocParam != null) {

                    this.document.setFbaEnabled(this.parseBoolean(this.fbaDocParam));
                }

                // pan length defaults to 25

                if (this.panLengthParam != null) {

                    // A pan length that is not a number falls back to 25.0.
                    this.document.setPanLength(AppUtil.toDouble(this.panLengthParam, 25.0));

                }

                // Flag 67 is on unless the parameter turns it off.
                if (this.option67Param != null) {
                    FeatureFlags.set(67, this.parseBoolean(this.option67Param));
                } else {
                    FeatureFlags.enable(67);
                }

                if (this.gcIntervalParam != null) {
                    FeatureFlags.setLimit(4, this.parseIntParam(this.gcIntervalParam));
                }


                // Without the parameter, flag 68 is on only outside redaction mode.
                if (this.option68Param != null) {
                    FeatureFlags.set(68, this.parseBoolean(this.option68Param));
                } else {
                    FeatureFlags.set(68, !AppUtil.isRedactionMode());
                }

                // fit modes: 1 = width, 0 = height, 2 = best

                if (this.defaultFitParam != null) {

                    // Matching is case-insensitive but not trimmed. Several aliases map to each
                    // mode, and a value matching none leaves the fit mode unchanged.
                    if (this.defaultFitParam.toLowerCase().equals("ftow")) {
                        this.document.setFitMode(1);
                    }
                    if (this.defaultFitParam.toLowerCase().equals("fittowidth")) {
                        this.document.setFitMode(1);
                    }
                    if (this.defaultFitParam.toLowerCase().equals("fitwidth")) {
                        this.document.setFitMode(1);
                    }

                    if (this.defaultFitParam.toLowerCase().equals("ftoh")) {
                        this.document.setFitMode(0);
                    }
                    if (this.defaultFitParam.toLowerCase().equals("fittoheight")) {
                        this.document.setFitMode(0);
                    }
                    if (this.defaultFitParam.toLowerCase().equals("fitheight")) {
                        this.document.setFitMode(0);
                    }

                    if (this.defaultFitParam.toLowerCase().equals("best")) {
                        this.document.setFitMode(2);
                    }
                    if (this.defaultFitParam.toLowerCase().equals("bestfit")) {
                        this.document.setFitMode(2);
                    }

                }


                if (this.viewModeParam != null) {

                    // Names map to view mode numbers: fullpage 0, thumbsleft 1, thumbstop 2,
                    // thumbsright 3, thumbsbottom 4, thumbsonly 5, twopage 6. Unknown names leave
                    // the mode unchanged. thumbsMode below uses the same table.
                    if (this.viewModeParam.toLowerCase().equals("fullpage")) {
                        this.document.setViewMode(0);
                    }
                    if (this.viewModeParam.toLowerCase().equals("thumbsonly")) {
                        this.document.setViewMode(5);
                    }
                    if (this.viewModeParam.toLowerCase().equals("twopage")) {
                        this.document.setViewMode(6);
                    }
                    if (this.viewModeParam.toLowerCase().equals("thumbsleft")) {
                        this.document.setViewMode(1);
                    }
                    if (this.viewModeParam.toLowerCase().equals("thumbsright")) {
                        this.document.setViewMode(3);
                    }
                    if (this.viewModeParam.toLowerCase().equals("thumbstop")) {
                        this.document.setViewMode(2);
                    }
                    if (this.viewModeParam.toLowerCase().equals("thumbsbottom")) {
                        this.document.setViewMode(4);
                    }
                }


                if (this.thumbsModeParam != null) {

                    if (this.thumbsModeParam.toLowerCase().equals("fullpage")) {
                        this.document.setThumbsMode(0);
                    }
                    if (this.thumbsModeParam.toLowerCase().equals("thumbsonly")) {
                        this.document.setThumbsMode(5);
                    }
                    if (this.thumbsModeParam.toLowerCase().equals("twopage")) {
                        this.document.setThumbsMode(6);
                    }
                    if (this.thumbsModeParam.toLowerCase().equals("thumbsleft")) {
                        this.document.setThumbsMode(1);
                    }
                    if (this.thumbsModeParam.toLowerCase().equals("thumbsright")) {
                        this.document.setThumbsMode(3);
                    }
                    if (this.thumbsModeParam.toLowerCase().equals("thumbstop")) {
                        this.document.setThumbsMode(2);
                    }
                    if (this.thumbsModeParam.toLowerCase().equals("thumbsbottom")) {
                        this.document.setThumbsMode(4);
                    }

                }


                // the bookmark setting also decides whether the panel takes the focus
                if (quickStartPending && this.bookmarkTarget != null) {

                    // The bookmark setting also decides getfocus, which controls whether the panel
                    // requests the focus after a successful start.
                    getfocus = this.parseBoolean(this.bookmarkTarget);

                    this.document.setBookmarkFocus(getfocus);
                }

                if (quickStartPending && this.rowParam != null) {

                    this.document.setRowMode(this.parseBoolean(this.rowParam));

                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit9");
                }


                if (this.option146Param != null) {
                    FeatureFlags.set(146, this.parseBoolean(this.option146Param));
                }


                if (this.rightMouseParam != null) {
                    this.document.setRightMouseEmulator(parseBoolean(this.rightMouseParam));
                }

                if (this.antialiasParam2 != null) {
                    this.document.setAntialiasAlt(parseBoolean(this.antialiasParam2));
                }

                if (this.cacheEnabledParam2 != null) {
                    this.document.setCacheEnabled(parseBoolean(this.cacheEnabledParam2));
                }

                if (this.statusTextParam != null) {
                    this.document.setStatusText(this.statusTextParam);
                }

                if (this.debugEnabledParam != null) {
                    this.document.setDebugEnabled(parseBoolean(this.debugEnabledParam));
                }


                if (this.embeddedModeParam != null) {
                    this.document.setEmbeddedMode(parseBoolean(this.embeddedModeParam));
                }


                // hyperlink
                if (this.linkEnabledSetting != null) {

                    this.linkEnabled = this.parseBoolean(this.linkEnabledSetting);

                    this.document.setLinksEnabled(this.linkEnabled);
                }

                // linked is applied only while links are enabled. The link actions are cleared
                // before the value is set.
                if (this.linkedParam != null && this.linkEnabled) {
                    this.document.setLinkActions((DocumentPanel.ActionFlags) null);
                    this.document.setLinksActive(this.parseBoolean(this.linkedParam));
                }


                if (this.colorParam2 != null) {
                    AppUtil.setTapBackground(AppUtil.parseColor(this.colorParam2));
                }

                if (this.smoothScrollParam != null) {
                    this.document.setSmoothScroll(this.parseBoolean(this.smoothScrollParam));

                }

                if (this.option209Param != null) {
                    FeatureFlags.set(209, this.parseBoolean(this.option209Param));
                }

                // cgi pre-fetch
                if (this.prefetchParam != null && this.prefetchCountParam != null) {
                    this.document.setPrefetch(this.parseBoolean(this.prefetchParam), this.parseIntParam(this.prefetchCountParam));
                } else if (this.prefetchParam != null) {
                    this.document.setPrefetch(this.parseBoolean(this.prefetchParam), 0);
                } else if (this.prefetchCountParam != null) {
                    this.document.setPrefetch(true, this.parseIntParam(this.prefetchCountParam));
                }

                if (this.option187Param != null) {
                    FeatureFlags.set(187, this.parseBoolean(this.option187Param));
                }

                if (this.option218Param != null) {
                    FeatureFlags.set(218, this.parseBoolean(this.option218Param));
                }

                if (this.retrievalModeParam != null) {
                    this.document.setRetrievalMode(this.parseIntParam(this.retrievalModeParam));
                }

                if (this.disableValueCheckParam != null) {
                    DocumentPanel.setDisableValueCheck(this.parseBoolean(this.disableValueCheckParam));
                }

                if (this.disablePrintParam != null) {
                    this.document.setDisablePrint(this.parseBoolean(this.disablePrintParam));
                }


                if (this.redactParam != null) {
                    this.document.setRedaction(this.parseBoolean(this.redactParam));
                }


                if (this.databaseModeParam != null) {
                    this.document.setDatabaseMode(this.parseBoolean(this.databaseModeParam));
                }


                if (this.option43Param != null) {
                    FeatureFlags.set(43, this.parseBoolean(this.option43Param));
                }

                if (this.option65Param != null) {
                    FeatureFlags.set(65, this.parseBoolean(this.option65Param));
                }


                if (this.highlightFontName != null) {
                    FontFactory.setHighlightFontName(this.highlightFontName);
                }
                if (this.highlightFontSize != null) {
                    FontFactory.setHighlightFontSize(this.parseIntParam(this.highlightFontSize));
                }
                if (this.highlightFontBold != null) {
                    FontFactory.setHighlightBold(this.parseBoolean(this.highlightFontBold));
                }

                if (this.noteFontName != null) {
                    FontFactory.setNoteFontName(this.noteFontName);
                }
                if (this.noteFontSize != null) {
                    FontFactory.setNoteFontSize(this.parseIntParam(this.noteFontSize));
                }
                if (this.noteFontStyle != null) {
                    FontFactory.setNoteFontStyle(this.parseIntParam(this.noteFontStyle));
                }

                if (this.option101Param != null) {
                    FeatureFlags.set(101, this.parseBoolean(this.option101Param));
                }

                if (this.option234Param != null) {

                    FeatureFlags.set(234, this.parseBoolean(this.option234Param));

                    // option234 also sets AppUtil.boldAnnotationText to the same value.
                    AppUtil.boldAnnotationText = (this.parseBoolean(this.option234Param));
                }

                if (this.option235Param != null)
                    FeatureFlags.set(235, this.parseBoolean(this.option235Param));

                if (this.option236Param != null)
                    FeatureFlags.set(236, this.parseBoolean(this.option236Param));


                if (this.option71Param != null)
                    FeatureFlags.set(71, this.parseBoolean(this.option71Param));


                // Print and save are enabled unless their parameters turn them off.
                if (this.enablePrintParam != null) {
                    this.document.setPrintEnabled(this.parseBoolean(this.enablePrintParam));
                } else {
                    this.document.setPrintEnabled(true);
                }

                if (this.enableSaveParam != null) {
                    this.document.setSaveEnabled(this.parseBoolean(this.enableSaveParam));
                } else {
                    this.document.setSaveEnabled(true);
                }

                // The note titles are passed even when null.
                AppUtil.setPrintNoteTitles(this.printingNotesTextTitle, this.printingNotesTextPageTitle);


                if (this.option75Param != null) {
                    FeatureFlags.set(75, this.parseBoolean(this.option75Param));
                }

                if (this.option76Param != null) {
                    FeatureFlags.set(76, this.parseBoolean(this.option76Param));
                }

                if (this.option77Param != null) {
                    FeatureFlags.set(77, this.parseBoolean(this.option77Param));
                }

                // The base scale is given in inches and stored in points, so 8.5 becomes 612.
                if (this.baseScaleParam != null) {  // inches, 72 points each
                    AppUtil.setBaseScale(72 * parseDoubleParam(this.baseScaleParam));
                }


                if (this.pageCachingParam != null) {
                    this.document.setPageCaching(this.parseBoolean(this.pageCachingParam));
                }

                if (this.enableAnnotationsParam != null) {

                    // Only when enableAnnotations is given: a non-empty reloadSource forces flag
                    // 86 on, whatever enableAnnotations says.
                    if (AppUtil.isEmpty(reloadSourceParam) == false) {
                        FeatureFlags.set(86, true);
                    } else {
                        FeatureFlags.set(86, this.parseBoolean(this.enableAnnotationsParam));
                    }
                }


                if (this.enableButtonsParam != null) {
                    this.document.setByEnabled(this.parseBoolean(this.enableButtonsParam));
                }

                if (this.enableFitParam != null) {
                    this.document.setFitEnabled(this.parseBoolean(this.enableFitParam));
                }

                if (this.jsEventParam != null) {
                    this.document.setJsEvents(this.parseBoolean(this.jsEventParam));
                }

                if (this.option66Param != null) {
                    FeatureFlags.set(66, this.parseBoolean(this.option66Param));

                }

                if (this.pageToolTipParam != null) {
                    DocumentPanel.setPageToolTip(this.parseBoolean(this.pageToolTipParam));
                }

                if (this.pageValueParam != null) {
                    AppUtil.pageValueFlag = this.parseBoolean(this.pageValueParam);
                }

                // multi-tab

                if (this.enableMultiTabsParam != null) {
                    AppUtil.setMultiTabs(this.parseBoolean(this.enableMultiTabsParam));
                }

                if (this.reuseTabParam != null) {
                    this.document.setReuseTab(this.parseBoolean(this.reuseTabParam));
                }


                if (this.option41Param != null) {
                    FeatureFlags.set(41, this.parseBoolean(this.option41Param));
                }

                if (this.option163Param != null) {
                    FeatureFlags.set(163, this.parseBoolean(this.option163Param));
                }
                if (this.option113Param != null) {
                    FeatureFlags.set(113, this.parseBoolean(this.option113Param));
                }
                if (this.option139Param != null) {
                    FeatureFlags.set(139, this.parseBoolean(this.option139Param));
                }
                if (this.option259Param != null) {
                    FeatureFlags.set(259, this.parseBoolean(this.option259Param));
                }
                if (this.option130Param != null) {
                    FeatureFlags.set(130, this.parseBoolean(this.option130Param));
                }
                if (this.option121Param != null) {
                    FeatureFlags.set(121, this.parseBoolean(this.option121Param));
                }
                if (this.option42Param != null) {
                    FeatureFlags.set(42, this.parseBoolean(this.option42Param));
                }
                if (this.option151Param != null) {
                    FeatureFlags.set(151, this.parseBoolean(this.option151Param));
                }
                if (this.option114Param != null) {
                    FeatureFlags.set(114, this.parseBoolean(this.option114Param));
                }
                if (this.option122Param != null) {
                    FeatureFlags.set(122, this.parseBoolean(this.option122Param));
                }

                if (this.option118Param != null) {
                    FeatureFlags.set(118, this.parseBoolean(this.option118Param));
                }

                if (this.option119Param != null) {
                    FeatureFlags.set(119, this.parseBoolean(this.option119Param));
                }

                if (this.option116Param != null) {

                    FeatureFlags.set(116, this.parseBoolean(this.option116Param));

                }

                if (this.option117Param != null) {
                    FeatureFlags.set(117, this.parseBoolean(this.option117Param));
                }

                if (this.doubleTapActionParam != null) {
                    FeatureFlags.setLimit(2, this.parseIntParam(this.doubleTapActionParam));
                }

                if (this.option125Param != null) {
                    FeatureFlags.set(125, this.parseBoolean(this.option125Param));
                }

                if (this.minZoomFactorParam != null) {
                    FeatureFlags.setLimit(3, this.parseIntParam(this.minZoomFactorParam));
                }

                if (this.option143Param != null) {
                    FeatureFlags.set(143, this.parseBoolean(this.option143Param));
                }

                if (option170Param != null) {
                    FeatureFlags.set(170, this.parseBoolean(option170Param));
                }
                if (option171Param != null) {
                    // option171 is inverted: true turns flag 171 off.
                    FeatureFlags.set(171, !this.parseBoolean(option171Param));
                }

                if (fontScaleParam != null)
                    FontFactory.setFontScale(this.parseDoubleParam(fontScaleParam));

                if (fallbackFontParam != null)
                    FontFactory.setFallbackFont(fallbackFontParam);

                if (fontHeightParam != null)
                    FontFactory.setFontHeight(this.parseIntParam(fontHeightParam));

                if (fontDescentParam != null)
                    FontFactory.setFontDescent(this.parseIntParam(fontDescentParam));

                if (fontPathParam != null)
                    FontFactory.setFontPath(fontPathParam);


                if (alternateModeParam != null) {
                    this.document.setAlternateMode(this.parseBoolean(alternateModeParam));
                }

                if (this.option175Param != null) {

                    FeatureFlags.set(175, this.parseBoolean(this.option175Param));

                }

                if (option267Param != null) {

                    FeatureFlags.set(267, this.parseBoolean(option267Param));

                }

                if (option268Param != null) {
                    FeatureFlags.set(268, this.parseBoolean(option268Param));
                }

                // thumbs, then document

                if (quickStartPending) {

                    // Flag 115 is written on every pending start and defaults to off. Thumbnail
                    // documents are set only when regeneration is on. docThumbs is preferred and
                    // passed with true; otherwise the document array copy is passed with false.
                    boolean thumbsRegenFlag = false;

                    if (thumbsRegenParam != null) {
                        thumbsRegenFlag = this.parseBoolean(thumbsRegenParam);
                    }

                    FeatureFlags.set(115, thumbsRegenFlag);

                    if (this.docArrayCopy != null) {

                        this.document.setMultiDocThumbs(true);

                        if (thumbsRegenFlag) {

                            if (this.docThumbs != null) {

                                this.document.setThumbDocuments((Object[]) this.docThumbs, true);

                            } else {

                                this.document.setThumbDocuments((Object[]) this.docArrayCopy, false);

                            }
                        }
                    }

                    if (thumbLabelsParam != null) {
                        this.document.setThumbLabels(this.parseBoolean(thumbLabelsParam));
                    }
                    if (thumbBordersParam != null) {
                        this.document.setThumbBorders(this.parseBoolean(thumbBordersParam));
                    }
                    if (thumbNumbersParam != null) {
                        this.document.setThumbNumbers(this.parseBoolean(thumbNumbersParam));
                    }
                    if (thumbTooltipsParam != null) {
                        this.document.setThumbTooltips(this.parseBoolean(thumbTooltipsParam));
                    }
                    if (exportParam != null) {
                        this.document.setExportEnabled(this.parseBoolean(exportParam));
                    }

                }

                if (autoEdgeParam != null) {
                    this.document.setAutoEdge(this.parseBoolean(autoEdgeParam));
                }

                if (stretchAloneParam != null) {
                    this.document.setStretchAlone(this.parseBoolean(stretchAloneParam));
                }

                if (option104Param != null) {
                    FeatureFlags.set(104, this.parseBoolean(option104Param));
                }

                if (trimBorderAloneParam != null) {
                    AppUtil.trimBorderAlone = this.parseBoolean(trimBorderAloneParam);
                }

                if (trimBorderEdgeParam != null) {
                    AppUtil.trimBorderEdge = this.parseBoolean(trimBorderEdgeParam);
                }

                if (option281Param != null) {
                    FeatureFlags.set(281, this.parseBoolean(option281Param));
                }

                if (option282Param != null) {
                    FeatureFlags.set(282, this.parseBoolean(option282Param));
                }


                // false also disables the panel buttons, overriding enableButtons applied above.
                if (displayButtonsEnabledParam != null) {
                    boolean flag = this.parseBoolean(displayButtonsEnabledParam);
                    if (!flag) {
                        this.document.setByEnabled(false);
                    }
                    this.document.setDisplayButtons(flag);
                }

                // false also disables fit, overriding enableFit applied above.
                if (printButtonsEnabledParam != null) {
                    boolean flag = this.parseBoolean(printButtonsEnabledParam);
                    if (!flag) {
                        this.document.setFitEnabled(false);
                    }
                    this.document.setPrintButtons(flag);
                }

                if (altImageParam != null) {
                    this.document.setAltImage(this.parseBoolean(altImageParam));
                }

                if (this.staticHighlightParam != null) {
                    this.document.setStaticHighlight(this.parseBoolean(this.staticHighlightParam));
                }

                if (searchTextParam != null) {
                    this.document.setSearchText(this.parseBoolean(searchTextParam));
                }
                // The sync option always follows panel option 30.
                this.document.setSyncOption(this.document.isOptionSet(30));


                if (helpUrl != null) {

                    try {
                        // An empty helpUrl clears the help link instead of being resolved.
                        // Resolution errors are printed and ignored.
                        if (AppUtil.isEmpty(helpUrl)) {
                            this.document.setHelp((URL) null, this.helpTarget);
                        } else {
                            this.document.setHelp((URL) AppUtil.resolveUrl(baseURL, helpUrl, this.logTag), this.helpTarget);

                        }
                    } catch (Exception aa) {
                        aa.printStackTrace();
                    }

                }

                if (quickStartPending) {

                    if (liveCopyrightParam != null) {

                        this.document.setLiveCopyright(this.parseBoolean(liveCopyrightParam));

                    }

                    if (copyrightNoticeParam != null) {

                        this.document.setCopyrightNotice(this.parseBoolean(copyrightNoticeParam));

                    }

                    if (headerVisibleParam != null) {

                        this.document.setHeaderVisible(this.parseBoolean(headerVisibleParam));

                    }

                    // Title and footer are visible unless their parameters turn them off.
                    if (titleVisibleParam != null) {

                        this.document.setTitleVisible(this.parseBoolean(titleVisibleParam));

                    } else {

                        this.document.setTitleVisible(true);

                    }

                    if (footerVisibleParam != null) {

                        this.document.setFooterVisible(this.parseBoolean(footerVisibleParam));

                    } else {

                        this.document.setFooterVisible(true);

                    }

                    // maskAnnotations applies only in event mode 0.
                    if (AppUtil.getEventMode() == 0 && maskAnnotationsParam != null) {
                        this.document.setMaskAnnotations(this.parseBoolean(maskAnnotationsParam));
                    }

                    if (stampSelectionParam != null) {

                        this.document.setStampSelection(this.parseBoolean(stampSelectionParam));

                    }

                    if (decoratorColorParam != null) {

                        this.document.setDecoratorColor(AppUtil.parseColor(decoratorColorParam));

                    }

                    if (decoratorBackColorParam != null) {

                        this.document.setDecoratorBackColor(AppUtil.parseColor(decoratorBackColorParam));

                    }

                }

                // live image adjustments

                if (liveResolutionParam != null) {

                    this.document.setLiveResolution(this.parseBoolean(liveResolutionParam));

                }

                if (liveEnhancementParam != null) {

                    this.document.setLiveEnhancement(this.parseBoolean(liveEnhancementParam));

                }

                if (liveBrightnessParam != null) {

                    this.document.setLiveBrightness(this.parseBoolean(liveBrightnessParam));

                }

                if (liveContrastParam != null) {

                    this.document.setLiveContrast(this.parseBoolean(liveContrastParam));

                }

                if (liveLuminanceParam != null) {

                    this.document.setLiveLuminance(this.parseBoolean(liveLuminanceParam));

                }

                // The presence of liveRotation enables it, and its value sets both the current and
                // the default state. Without the parameter live rotation is disabled.
                if (liveRotationParam != null) {

                    this.document.setLiveRotationEnabled(true);

                    this.document.setLiveRotation(this.parseBoolean(liveRotationParam));

                    this.document.setLiveRotationDefault(this.parseBoolean(liveRotationParam));

                } else {

                    this.document.setLiveRotationEnabled(false);

                }

                if (liveScalingParam != null) {

                    this.document.setLiveScaling(this.parseBoolean(liveScalingParam));
                }

                // liveBoundary is applied only when the panel supports it.
                if (liveBoundaryParam != null && this.document.isLiveBoundarySupported()) {

                    this.document.setLiveBoundary(this.parseBoolean(liveBoundaryParam));

                }

                if (fullPagePrintParam != null) {

                    if (this.parseBoolean(fullPagePrintParam)) {
                        // print to full ends of pages
                        FeatureFlags.enable(23);
                    } else {
                        // support margin print
                        FeatureFlags.disable(23);
                    }

                }

                // fba is inverted: true disables flag 19 and false enables it.
                if (fbaParam != null) {
                    if (this.parseBoolean(fbaParam)) {
                        FeatureFlags.disable(19);
                    } else {
                        FeatureFlags.enable(19);
                    }
                }

                if (option244Param != null) {

                    FeatureFlags.set(244, this.parseBoolean(option244Param));

                }

                if (option250Param != null) {

                    FeatureFlags.set(250, this.parseBoolean(option250Param));

                }

                // printQuality wins and the alternative name is read only when it is absent.
                if (printQualityParam != null) {

                    this.document.setPrintQuality(this.parseBoolean(printQualityParam));

                } else if (printQualityAltParam != null) {

                    this.document.setPrintQuality(this.parseBoolean(printQualityAltParam));
                }

                if (watermarkParam != null) {

                    this.document.setWatermark(this.parseBoolean(watermarkParam));

                }


                if (watermarkDismissParam != null) {

                    this.document.setWatermarkDismissal(watermarkDismissParam);

                }

                if (logPrintParam != null) {

                    this.document.setLogPrint(this.parseBoolean(logPrintParam));

                }

                if (serverPrintParam != null) {

                    this.document.setServerPrint(this.parseBoolean(serverPrintParam));

                }

                if (serverRotatedImageParam != null) {

                    this.document.setServerRotatedImage(this.parseBoolean(serverRotatedImageParam));

                }

                if (nominalScaleParam != null) {

                    AppUtil.setNominalScale(this.parseDoubleParam(nominalScaleParam));

                }

                if (rulerUnitsParam != null) {

                    applyRulerUnits(AppUtil.trim(rulerUnitsParam.toLowerCase()));
                }

                // The parameter is stored back trimmed and lowercased. A prefix "dms" selects 1,
                // "rad" selects 2, and anything else selects 0.
                if (angleUnitsParam != null) {
                    angleUnitsParam = AppUtil.trim(angleUnitsParam.toLowerCase());
                    if (angleUnitsParam.startsWith("dms")) {
                        AppUtil.setAngleUnits(1);
                    } else if (angleUnitsParam.startsWith("rad")) {
                        AppUtil.setAngleUnits(2);
                    } else {
                        AppUtil.setAngleUnits(0);
                    }
                }

                if (rulerPrecisionParam != null) {

                    AppUtil.setRulerPrecision(this.parseIntParam(rulerPrecisionParam));

                }


                // Only a value starting with "inches" selects inch units. Any other value, or no
                // parameter, selects pixels.
                if (stampUnitsParam != null) { // stamp display units in inches

                    stampUnitsParam = AppUtil.trim(stampUnitsParam.toLowerCase());

                    if (stampUnitsParam.startsWith("inches")) {
                        DocumentPanel.setInchUnits(true);
                    } else {
                        DocumentPanel.setInchUnits(false);
                    }

                } else {
                    DocumentPanel.setInchUnits(false);  // revert to pixels

                }


                // A size without a comma is ignored. In inch mode both parts are read as doubles.
                // In pixel mode they are ints, and a part of 0 or less keeps the current size for
                // that side; "0,1100" keeps the current width and sets the height to 1100.
                if (this.sizeSpec != null) { // page size given as "width,height"

                    int p = this.sizeSpec.indexOf(",");

                    if (p >= 0) {

                        String x = this.sizeSpec.substring(0, p);
                        String y = this.sizeSpec.substring(p + 1);


                        if (DocumentPanel.usesInchSizes()) {

                            DocumentPanel.setPageSize(this.parseDoubleParam(x), this.parseDoubleParam(y));

                        } else {

                            Dimension check = DocumentPanel.getPageSize();
                            Dimension use = new Dimension(this.parseIntParam(x), this.parseIntParam(y));

                            if (use.width <= 0) {
                                use.width = check.width;
                            }
                            if (use.height <= 0) {
                                use.height = check.height;
                            }

                            DocumentPanel.setPageSizePixels(use);

                        }

                    }


                }


                // The spec is trimmed, lowercased, left-padded with "0000" and cut to its last
                // four characters. The index of each of the letters a, r, g, b in those four
                // characters picks that channel's byte: index i gives the mask 255 << 8*(3-i). For
                // example "argb" gives a=0xFF000000, r=0x00FF0000, g=0x0000FF00, b=0x000000FF.
                // "rgb" becomes "0rgb", so a is 0 and r, g, b are as before. Only the last four
                // characters count, and a repeated letter uses its first position.
                if (this.colorHexParam != null) {

                    colorHexParam = AppUtil.trim(colorHexParam.toLowerCase());

                    colorHexParam = "0000" + colorHexParam;

                    colorHexParam = colorHexParam.substring(colorHexParam.length() - 4);

                    // the position of each channel letter picks its byte in the mask
                    int a = colorHexParam.indexOf("a");
                    int r = colorHexParam.indexOf("r");
                    int g = colorHexParam.indexOf("g");
                    int b = colorHexParam.indexOf("b");

                    // A letter in position 0 gives 255 << 24, which is the negative int
                    // 0xFF000000. It is a mask, not a count. A letter that does not appear gives a
                    // mask of 0.
                    int aa = a >= 0 ? (255 << (8 * (3 - a))) : 0;
                    int rr = r >= 0 ? (255 << (8 * (3 - r))) : 0;
                    int gg = g >= 0 ? (255 << (8 * (3 - g))) : 0;
                    int bb = b >= 0 ? (255 << (8 * (3 - b))) : 0;

                    DocumentPanel.setColorMasks(aa, rr, gg, bb);

                    DocumentPanel.setColorMasksEnabled(true);

                } else {

                    DocumentPanel.setColorMasksEnabled(false);

                }

                if (rulerColorParam != null) {

                    DocumentPanel.setRulerColor(AppUtil.parseColor(rulerColorParam));
                }

                if (rulerBackColorParam != null) {

                    DocumentPanel.setRulerBackColor(AppUtil.parseColor(rulerBackColorParam));
                }

                if (gridColorParam != null) {

                    DocumentPanel.setGridColor(AppUtil.parseColor(gridColorParam));
                }

                if (marginColorParam != null) {

                    DocumentPanel.setMarginColor(AppUtil.parseColor(marginColorParam));
                }

                if (selectionColorParam != null) {

                    DocumentPanel.setSelectionColor(AppUtil.parseColor(selectionColorParam));
                }

                if (borderColorParam != null) {

                    this.document.setBorderColor(AppUtil.parseColor(borderColorParam));
                }

                if (printScaleParam != null) {

                    AppUtil.setPrintScale(this.parseBoolean(printScaleParam));

                }

                if (this.option61Param != null) {
                    FeatureFlags.set(61, this.parseBoolean(this.option61Param));
                }

                if (this.option59Param != null) {
                    FeatureFlags.set(59, this.parseBoolean(this.option59Param));
                }

                if (this.option63Param != null) {
                    FeatureFlags.set(63, this.parseBoolean(this.option63Param));
                }

                if (this.separatorParam != null) {
                    AppUtil.setSeparator(this.separatorParam);
                }

                if (this.tagCount != null) {
                    AppUtil.setTagCount(this.parseIntParam(this.tagCount));
                }

                if (this.option62Param != null) {
                    FeatureFlags.set(62, this.parseBoolean(this.option62Param));
                }

                // Graph data is applied only when flag 59 is set, the alternative data first.
                if (FeatureFlags.isSet(59)) {
                    applyGraphDataAlt(this.document);
                    applyGraphData(this.document);
                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit10");
                }

                if (quickStartPending) {

                    if (autoScrollParam != null) {

                        this.document.setAutoScroll(this.parseBoolean(autoScrollParam));

                    }

                    if (fullLayoutParam != null) {

                        this.document.setFullLayout(this.parseBoolean(fullLayoutParam));

                    }

                    // Missing list entries default to true and entries after the third are
                    // ignored. Bars 1, 4, 8 and 24 are set in the same way.
                    if (statusFlagsParam != null) {   // default enabled
                        boolean[] list = this.parseBooleanList(statusFlagsParam);
                        if (list != null) {
                            boolean[] fullList = new boolean[3];
                            fullList[0] = true;
                            fullList[1] = true;
                            fullList[2] = true;

                            for (int i = 0; i < list.length && i < 3; i++) {
                                fullList[i] = list[i];
                            }

                            this.document.setBarOptions(1, fullList[0], fullList[1], fullList[2]);
                        }
                    }

                    if (tabFlagsParam != null) { // tab default enabled
                        boolean[] list = this.parseBooleanList(tabFlagsParam);
                        if (list != null) {
                            boolean[] fullList = new boolean[3];
                            fullList[0] = true;
                            fullList[1] = true;
                            fullList[2] = true;

                            for (int i = 0; i < list.length && i < 3; i++) {
                                fullList[i] = list[i];
                            }

                            this.document.setBarOptions(4, fullList[0], fullList[1], fullList[2]);
                        }
                    }

                    if (menuFlagsParam != null) { // menu default enabled
                        boolean[] list = this.parseBooleanList(menuFlagsParam);
                        if (list != null) {
                            boolean[] fullList = new boolean[3];
                            fullList[0] = true;
                            fullList[1] = true;
                            fullList[2] = true;

                            for (int i = 0; i < list.length && i < 3; i++) {
                                fullList[i] = list[i];
                            }

                            this.document.setBarOptions(8, fullList[0], fullList[1], fullList[2]);
                        }
                    }

                    if (thumbFlagsParam != null) { // thumb default enabled
                        boolean[] list = this.parseBooleanList(thumbFlagsParam);
                        if (list != null) {
                            boolean[] fullList = new boolean[3];
                            fullList[0] = true;
                            fullList[1] = true;
                            fullList[2] = true;

                            for (int i = 0; i < list.length && i < 3; i++) {
                                fullList[i] = list[i];
                            }

                            this.document.setBarOptions(24, fullList[0], fullList[1], fullList[2]);
                        }
                    }

                }

                // Without parameters: 1 I/O thread, the Environment default rotation, and EXIF
                // ignored.
                if ((this.ioThreadsParam) != null) {
                    this.document.setIoThreads(this.parseIntParam(this.ioThreadsParam));
                } else {
                    this.document.setIoThreads(1);
                }

                if ((this.defaultRotateParam) != null) {
                    this.document.setDefaultRotation(this.parseDoubleParam(this.defaultRotateParam));
                } else {
                    this.document.setDefaultRotation(Environment.getDefaultRotation());
                }

                if ((this.observeExifParam) != null) {
                    this.document.setObserveExif(this.parseBoolean(this.observeExifParam));
                } else {
                    this.document.setObserveExif(false);
                }

                // The value is a percent of the base width. Multiplying before dividing keeps
                // precision: 50 with a base of 800 gives 50*800/100 = 400, where 50/100*800 would
                // give 0. Height and scale rate work the same way.
                if (this.frameWidthParam != null) { // percent of the base width
                    this.document.setFrameWidth(this.parseIntParam(this.frameWidthParam) * AppUtil.baseFrameWidth / 100);
                }

                if (this.frameHeightParam != null) {
                    this.document.setFrameHeight(this.parseIntParam(this.frameHeightParam) * AppUtil.baseFrameHeight / 100);
                }

                if (this.scaleRateParam != null) {
                    this.document.setScaleRate(this.parseIntParam(this.scaleRateParam) * AppUtil.baseScaleRate / 100);
                }

                if (this.fitWidthParam != null) {

                    this.document.setFitWidth(this.parseBoolean(this.fitWidthParam));

                }

                if (this.fitHeightParam != null) {

                    this.document.setFitHeight(this.parseBoolean(this.fitHeightParam));

                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit11");
                }

                // Any of frame width, frame height or scale rate forces fit width and fit height
                // on, overriding fitWidth and fitHeight set just above.
                if (this.frameWidthParam != null || this.frameHeightParam != null || this.scaleRateParam != null) {

                    this.document.setFitWidth(true);

                    this.document.setFitHeight(true);

                }

                // The loader flag is reset on every call, so it is true only when loaderFlag is
                // given in this pass.
                this.loaderFlag = false;


                if (this.loaderParam != null) {

                    this.document.setLoader(this.loaderParam);

                }

                if (this.loaderFlagParam != null) {

                    this.loaderFlag = this.parseBoolean(this.loaderFlagParam);
                    this.document.setLoaderFlag(this.loaderFlag);

                }

                if (this.marginXParam != null) {

                    // Negative margins are clamped to 0.
                    AppUtil.marginX = Math.max(this.parseIntParam(this.marginXParam), 0);

                }

                if (this.marginYParam != null) {

                    AppUtil.marginY = Math.max(this.parseIntParam(this.marginYParam), 0);

                }


                // AI mode is off unless the parameter turns it on.
                if (this.aiModeParam != null) {

                    AppUtil.setAiMode(this.parseBoolean(this.aiModeParam));

                } else {

                    AppUtil.setAiMode(false);

                }

                if (this.oneBusParam != null) {

                    this.document.setOneBus(this.parseBoolean(this.oneBusParam));

                }


                if (this.option96Param != null) {

                    FeatureFlags.set(96, this.parseBoolean(this.option96Param));

                }

                if (quickStartPending) {

                    if (this.option248Param != null) {
                        FeatureFlags.set(248, this.parseBoolean(this.option248Param));
                    }

                    // option11 maps to limit 11 as 1 for true and -1 for false.
                    if (this.option11Param != null) {

                        if (this.parseBoolean(this.option11Param)) {
                            FeatureFlags.setLimit(11, 1);
                        } else {
                            FeatureFlags.setLimit(11, -1);
                        }
                    }

                    if (this.zoomButtonsParam != null) {
                        this.document.setShowZoomButtons(this.parseBoolean(this.zoomButtonsParam));
                    }
                    if (this.rotateButtonsParam != null) {
                        this.document.setShowRotateButtons(this.parseBoolean(this.rotateButtonsParam));
                    }
                    if (this.printButtonParam != null) {
                        this.document.setShowPrintButton(this.parseBoolean(this.printButtonParam));
                    }
                    if (this.saveButtonParam != null) {
                        this.document.setShowSaveButton(this.parseBoolean(this.saveButtonParam));
                    }
                    if (this.fitButtonsParam != null) {
                        this.document.setShowFitButtons(this.parseBoolean(this.fitButtonsParam));
                    }
                    if (pageButtonsParam != null) {
                        this.document.setShowPageButtons(this.parseBoolean(pageButtonsParam));
                    }
                    if (scrollButtonsParam != null) {
                        this.document.setShowScrollButtons(this.parseBoolean(scrollButtonsParam));
                    }
                    if (invertButtonParam != null) {
                        this.document.setShowInvertButton(this.parseBoolean(invertButtonParam));
                    }
                    if (thumbButtonParam != null) {
                        this.document.setShowThumbButton(this.parseBoolean(thumbButtonParam));
                    }
                    // Outside event mode 0 the annotation toolbar is always hidden, whatever its
                    // parameter says.
                    if (AppUtil.getEventMode() == 0) {
                        if (annotationToolbarParam != null) {
                            this.document.setShowAnnotationToolbar(this.parseBoolean(annotationToolbarParam));
                        }
                    } else {
                        this.document.setShowAnnotationToolbar(false);
                    }

                    if (magnifierParam != null) {
                        this.document.setShowMagnifier(this.parseBoolean(magnifierParam));
                    }
                    if (searchButtonParam != null) {
                        this.document.setShowSearchButton(this.parseBoolean(searchButtonParam));
                    }
                    if (infoButtonParam != null) {
                        this.document.setShowInfoButton(this.parseBoolean(infoButtonParam));
                    }

                    if (copyButtonParam != null) {
                        this.document.setShowCopyButton(this.parseBoolean(copyButtonParam));
                    }

                    if (pasteButtonParam != null) {
                        this.document.setShowPasteButton(this.parseBoolean(pasteButtonParam));
                    }

                    if (undoButtonParam != null) {
                        this.document.setShowUndoButton(this.parseBoolean(undoButtonParam));
                    }

                    if (redoButtonParam != null) {
                        this.document.setShowRedoButton(this.parseBoolean(redoButtonParam));
                    }

                    if (firstPageButtonParam != null) {
                        this.document.setShowFirstPageButton(this.parseBoolean(firstPageButtonParam));
                    }

                    if (lastPageButtonParam != null) {
                        this.document.setShowLastPageButton(this.parseBoolean(lastPageButtonParam));
                    }

                    if (previousButtonParam != null) {
                        this.document.setShowPreviousButton(this.parseBoolean(previousButtonParam));
                    }

                    if (nextButtonParam != null) {
                        this.document.setShowNextButton(this.parseBoolean(nextButtonParam));
                    }

                    if ((this.homeButtonParam) != null) { // home arrow

                        this.document.setShowHomeButton(this.parseBoolean(this.homeButtonParam));

                    }

                    if ((this.helpButtonParam) != null) { // help

                        this.document.setShowHelpButton(this.parseBoolean(this.helpButtonParam));

                    }

                    if ((this.addAnnotationButtonParam) != null) { // add annotation

                        this.document.setShowAddAnnotationButton(this.parseBoolean(this.addAnnotationButtonParam));

                    }

                    if ((this.openButtonParam) != null) {

                        this.document.setShowOpenButton(this.parseBoolean(this.openButtonParam));

                    }

                    if ((this.closeButtonParam) != null) {

                        this.document.setShowCloseButton(this.parseBoolean(this.closeButtonParam));

                    }

                    if ((this.menuBarParam) != null) { // Menu/Tool Bar

                        this.document.setShowMenuBar(this.parseBoolean(this.menuBarParam));

                    }

                    if (toolbarButtonsParam != null) {

                        this.document.setShowToolbarButtons(this.parseBoolean(toolbarButtonsParam));

                    }

                    if ((this.showAnnotationsParam) != null) { // Show Annotations

                        this.document.setShowAnnotations(this.parseBoolean(this.showAnnotationsParam));

                    }

                    if (propertiesButtonParam != null) {

                        this.document.setShowPropertiesButton(this.parseBoolean(propertiesButtonParam));

                    }

                    if (enhanceButtonParam != null) {

                        this.document.setShowEnhanceButton(this.parseBoolean(enhanceButtonParam));

                    }

                    if (cropButtonParam != null) {

                        this.document.setShowCropButton(this.parseBoolean(cropButtonParam));

                    }

                    if (rulerButtonParam != null) {

                        this.document.setShowRulerButton(this.parseBoolean(rulerButtonParam));

                    }

                    if (notesButtonParam != null) {

                        this.document.setShowNotesButton(this.parseBoolean(notesButtonParam));

                    }

                    if (option47Param != null) {

                        FeatureFlags.set(47, this.parseBoolean(option47Param));
                    }


                    // Forcing the main window is off unless the parameter turns it on.
                    if (this.forceMainWindowParam != null) {
                        this.document.setForceMainWindow(this.parseBoolean(this.forceMainWindowParam));
                    } else {
                        this.document.setForceMainWindow(false);
                    }

                    if (option33Param != null) {

                        FeatureFlags.set(33, this.parseBoolean(option33Param));

                    }

                    if (option49Param != null) {

                        FeatureFlags.set(49, this.parseBoolean(option49Param));

                    }

                    if (option54Param != null) {

                        FeatureFlags.set(54, this.parseBoolean(option54Param));

                    }

                    if (option53Param != null) {

                        FeatureFlags.set(53, this.parseBoolean(option53Param));

                    }

                    if (option55Param != null) {

                        FeatureFlags.set(55, this.parseBoolean(option55Param));

                    }

                    if (this.defaultPagesParam != null) {

                        DocumentPanel.setDefaultPages(this.parseIntParam(this.defaultPagesParam));

                    }

                    if (this.disableMouseParam != null) {

                        // disableMouse is inverted into mouse enabled.
                        this.document.setMouseEnabled(!this.parseBoolean(this.disableMouseParam));

                    }


                    if (this.option58Param != null) {

                        FeatureFlags.set(58, this.parseBoolean(this.option58Param));

                    }

                    if (this.crazyRulersParam != null) {
                        AppUtil.setRulerMode(this.parseBoolean(this.crazyRulersParam));
                    }


                    if (this.alwaysShowRulersParam != null) {
                        DocumentPanel.setAlwaysShowRulers(this.parseBoolean(this.alwaysShowRulersParam));
                    }

                    // text processing for marks and highlights

                    this.addTaggedEntries(this.document, this.annotationStamps, this.annotationStampProperties, this.lessThanSymbol, this.greaterThanSymbol, this.eqToken);


                    // default redaction box colors
                    if (AppUtil.isRedactionMode()) {
                        this.document.applyRedactionColors();
                    }


                    if (displayCanvas != null) {
                        this.document.setDisplayCanvas(displayCanvas);
                    }

                    if (renderQualityParam != null) {
                        this.document.setRenderQuality(this.parseBoolean(renderQualityParam));
                    }

                    if (grayCanvasParam != null) {
                        this.document.setGrayCanvas(this.parseBoolean(grayCanvasParam));
                    }

                    if (printColorParam != null) {
                        this.document.setPrintColor(this.parseBoolean(printColorParam));
                    }

                    if (annotationDotParam != null) {
                        this.document.setAnnotationDot(this.parseBoolean(annotationDotParam));
                    }

                    if (annotationBoxParam != null) {
                        this.document.setAnnotationBox(this.parseBoolean(annotationBoxParam));
                    }


                    // Flag 88 defaults on, is turned off in encrypted mode, and option88 overrides
                    // both.
                    boolean apply_sign = true;

                    if (this.encryptedMode) {
                        apply_sign = false;
                    }

                    if (option88Param != null) {
                        apply_sign = this.parseBoolean(option88Param);
                    }

                    FeatureFlags.set(88, apply_sign);


                    // option91 can only enable flag 91, and only when its value parses to 1. It
                    // never disables it.
                    if (this.option91Param != null && this.parseIntParam(this.option91Param) == 1) {
                        FeatureFlags.enable(91);
                    }

                    if (this.cacheParam != null) {
                        AppUtil.setCacheLevel(this.parseIntParam(this.cacheParam));
                    }


                    if (this.highlighterModeParam != null) {

                        AppUtil.highlighterMode = this.parseIntParam(this.highlighterModeParam);

                    }

                    if (this.barButtonsParam != null) {

                        this.document.setHideToolbarButtons(this.parseBoolean(this.barButtonsParam));
                    }

                    if (this.toolbarEnabledParam != null) {

                        this.document.setToolbarEnabled(this.parseBoolean(this.toolbarEnabledParam));
                    }

                    if (this.logHandlerParam != null) {

                        // A String result from resolveUrl means the text did not form a URL. An
                        // error is then shown and no handler is set. serverFileMonitor follows the
                        // same rule.
                        Object o = AppUtil.resolveUrl(baseURL, this.logHandlerParam, this.logTag);

                        if (o != null && !(o instanceof String)) {
                            this.document.setLogHandler((URL) AppUtil.resolveUrl(baseURL, this.logHandlerParam, this.logTag));
                        } else {

                            AppUtil.showError("ViewONE Startup problem", "The logHandler parameter is an incorrect URL (" + this.logHandlerParam + ")", (ProgressListener) null, this.logTag);
                        }

                    }

                    if (this.serverFileMonitorParam != null) {

                        Object o = AppUtil.resolveUrl(baseURL, this.serverFileMonitorParam, this.logTag);

                        if (o != null && !(o instanceof String)) {

                            this.document.setServerFileMonitor((URL) o);
                        } else {

                            AppUtil.showError("ViewONE Startup problem", "The serverFileMonitor parameter is an incorrect URL (" + this.serverFileMonitorParam + ")", (ProgressListener) null, this.logTag);

                        }

                    }

                }


                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12");
                }


                if (this.navigationPageParam != null)

                    this.document.setNavigationPage(this.navigationPageParam);


                if (this.errorPageParam != null) {
                    this.document.setErrorPage(this.parseIntParam(this.errorPageParam));
                }

                if (this.bufferSizeParam != null) {
                    this.document.setBufferSize(this.parseIntParam(this.bufferSizeParam)); // size in bytes
                }


                if (this.maxBytesParam != null) {
                    this.document.setMaxBytes(this.parseIntParam(this.maxBytesParam)); // size in bytes
                }

                if (this.interactionScaleParam != null) {

                    DocumentPanel.setInteractionScale(this.parseDoubleParam(this.interactionScaleParam));

                }

                if (this.toolbarRelativeParam != null) {
                    this.document.setToolbarRelative(this.parseBoolean(this.toolbarRelativeParam));
                }

                if (this.scaleFactorParam != null) {
                    AppUtil.setScaleFactor(this.parseDoubleParam(this.scaleFactorParam));
                }


                // true uses system fonts only and false uses built-in fonts only. Embedded fonts
                // end up off either way.
                if (this.systemFontsParam != null) {
                    if (this.parseBoolean(this.systemFontsParam)) {
                        FontFactory.useSystemFonts = true;
                        FontFactory.useEmbeddedFonts = false;
                        FontFactory.useBuiltInFonts = false;
                    } else {
                        FontFactory.useSystemFonts = false;
                        FontFactory.useEmbeddedFonts = false;
                        FontFactory.useBuiltInFonts = true;
                    }
                }


                // rebuild default frame size to accommodate new panel
                if (quickStartPending) {

                    // Width and height override the panel's default size independently; the other
                    // side keeps its default.
                    Dimension set = this.document.getDefaultSize();

                    if (this.defaultWidthParam != null) {
                        set.width = this.parseIntParam(this.defaultWidthParam);
                    }

                    if (this.defaultHeightParam != null) {
                        set.height = this.parseIntParam(this.defaultHeightParam);
                    }

                    this.document.setDefaultSize(set);

                    if (this.offsetParam != null) {
                        this.document.setOffset(this.parseRectangle(this.offsetParam));
                    }
                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12A1");
                }

                if (this.documentUrlParam != null) {

                    // The document link is opened only when the URL resolves.
                    Object o = AppUtil.resolveUrl(baseURL, this.documentUrlParam, this.logTag);

                    if (o != null) {
                        this.document.openLinks(new URL[] {(URL) o}, getAppletContext(), this.parseBoolean(this.clickFlag));
                    }

                }

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12A2");
                }

                // limitedPage true selects page limit mode 2 and false selects 1.
                if (this.limitedPageParam != null) {
                    if (this.parseBoolean(this.limitedPageParam)) {
                        DocumentPanel.setPageLimitMode(2);
                    } else {
                        DocumentPanel.setPageLimitMode(1);
                    }

                }

                try {

                    // Graphics setup and annotation loading share one try block. A failure
                    // anywhere stops the remaining annotation steps and is not reported.
                    this.document.initGraphics();

                    // Empty delimiters fall back to ":", "," and "=". The empty-value delimiter is
                    // set only when non-empty. A template values file takes precedence over inline
                    // substitutions.
                    if (AppUtil.isEmpty(this.annotationSubstitutionDelimiter1))
                        this.annotationSubstitutionDelimiter1 = ":";
                    if (AppUtil.isEmpty(this.annotationSubstitutionDelimiter2))
                        this.annotationSubstitutionDelimiter2 = ",";
                    if (AppUtil.isEmpty(this.annotationSubstitutionDelimiter3))
                        this.annotationSubstitutionDelimiter3 = "=";
                    if (AppUtil.isEmpty(this.annotationEmptyDelimiter) == false) {
                        AppUtil.setEmptyDelimiter(this.annotationEmptyDelimiter);
                    }

                    // annotation load process

                    if (this.annotationTemplateValuesFile != null) {

                        Object addItem = AppUtil.resolveUrl(this.getFileBase(), AppUtil.trim(this.annotationTemplateValuesFile), this.logTag);

                        this.document.loadAnnotationValues(addItem, this.annotationSubstitutionDelimiter1, this.annotationSubstitutionDelimiter2, this.annotationSubstitutionDelimiter3);

                    } else if (this.annotationSubstitutions != null) {  // configure per inline parameter
                        this.document.loadAnnotationSubstitutions(this.annotationSubstitutions,
                                this.annotationSubstitutionDelimiter1,
                                this.annotationSubstitutionDelimiter2,
                                this.annotationSubstitutionDelimiter3);
                    }
                } catch (Exception ignored) {
                }


                if (this.docThumbsEnabled != null) {
                    if (this.parseBoolean(this.docThumbsEnabled))
                        FeatureFlags.enable(17);
                    else
                        FeatureFlags.disable(17);

                }

                // Only a true value switches multi-document on; false leaves it as it was.
                if (this.multiDocumentParam != null && this.parseBoolean(this.multiDocumentParam)) {
                    this.document.setMultiDocument(true);
                }


                if (this.thumbBarColorParam != null) {
                    DocumentPanel.setThumbBarColor(this.thumbBarColorParam);
                }


                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12A3");
                }

                this.applyInnerBounds();


                if (this.thumbBarSizeParam != null) {
                    this.document.setThumbBarSize(this.parseIntParam(this.thumbBarSizeParam));
                }

                AppUtil.setMarksReady(true);

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12A4");
                }


                // The background is reapplied to the panel only when it has none or a different
                // colour. This includes the 192,192,192 desktop default set above. Parse errors
                // are ignored.
                if (this.backgroundParam != null) {
                    try {
                        boolean conFix = false;

                        Color col = AppUtil.parseColor(this.backgroundParam);

                        // only reset the panel background when it differs

                        try {

                            Color c2 = this.document.getBackground();

                            if (c2 == null) {
                                conFix = true;
                            } else {
                                if (!c2.equals(col)) {
                                    conFix = true;
                                }
                            }


                        } catch (Exception x) {
                        }


                        if (conFix) {
                            this.document.setBackground(AppUtil.parseColor(this.backgroundParam));
                        }

                    } catch (Exception ignored) {
                    }
                }


                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12A5");
                }

                // validate runs after the layout, bounds and background changes so the content
                // pane is laid out with them.
                this.validate();

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit12A6");
                }


                // setDirectory is called on every pass, with the parsed dashSpec even when that
                // parameter is absent.
                if (this.document != null) this.document.setDirectory(this.dirPath, this.parseIntParam(this.dashSpec));

                // In headless mode lock flag B is forced on before the headless start, overriding
                // any lockFlagB parameter applied earlier.
                if (quickStartPending) {

                    if (headlessMode) {
                        DocumentPanel.setLockFlagB(true);
                        this.document.startHeadless(true, true);
                    }


                    if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                        Log.write(this.logTag, "jiStartInit12A7");
                    }


                    // If the quick start client attaches, quickStartPending is cleared and the
                    // licence check and open below can run. If attaching fails, quickStartPending
                    // stays true. Then the open is skipped, startok stays true, and the image is
                    // destroyed further down.
                    if (!stopRequested && !destroying && !AppUtil.isStopped(this.logTag)) {

                        if (this.document.attachQuickStart(this)) {
                            quickStartPending = false;
                            this.document.startQuickStartClient(this);

                        } else {
                            this.shutdownQuickstart();

                        }
                    }
                }


                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "jiStartInit13");
                }


                if (AppUtil.isParamTrace()) {
                    Log.write(this.logTag, "Applet paramaters processed");
                }


                // The panel is marked as having processed its parameters even when a stop or
                // destroy cancels the open below.
                this.document.setParametersProcessed(true);

                // The document is opened only after the quick start has attached (or was never
                // pending) and no stop or destroy was requested. Otherwise startok keeps its value
                // and the failure path runs.
                if (!quickStartPending && !stopRequested && !destroying) {

                    if (this.document.checkLicense()) {
                        if (AppUtil.isDebug()) {
                            Log.write(this.logTag, "jiStartInit license is ok");
                        }


                        // Clearing startok here marks the start as successful. A licence failure
                        // leaves it true, which later destroys the image and unlocks commands.
                        startok = false;

                        // we are ok with starting up, start up the document and open

                        if (initialZoomParam != null) {
                            this.document.setInitialZoom(initialZoomParam);
                        } else {

                            boolean enclose = true;

                            if (option248Param != null) {
                                enclose = this.parseBoolean(option248Param);
                            }

                            if (zoomLevelParam != null) {
                                double px = this.parseDoubleParam(zoomLevelParam);

                                if (px > 0) {
                                    if (zoomWidthParam != null && zoomHeightParam != null) {
                                        this.document.setInitialZoom(this.document.computeZoomInBox(px, this.parseIntParam(zoomWidthParam), this.parseIntParam(zoomHeightParam), enclose));

                                    } else {
                                        this.document.setInitialZoom(this.document.computeZoom(px, enclose));
                                    }

                                }

                            } else if (autoZoomParam != null && this.parseBoolean(autoZoomParam)) {
                                this.document.setInitialZoom(this.document.computeZoom(1d, enclose));

                                this.document.applyAutoZoom();
                            }
                        }


                        // server starting page
                        if (startPageParam != null) {
                            this.document.setStartPage(startPageParam);
                        }

                        // The page list and index list apply only when no override is set.
                        if (pageListParam != null && pageListOverride == null)
                            this.document.setPageList(pageListParam);

                        if (pageIndexListParam != null && pageIndexOverride == null)
                            this.document.setPageIndexList(pageIndexListParam);

                        this.document.setReady();

                        if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                            Log.write(this.logTag, "jiStartInit12B");
                        }


                        if (AppUtil.isTiming()) {
                            Log.writeTiming(this.logTag, "Start Open doc");
                        }


                        this.openDocument(true);

                        if (AppUtil.isTiming()) {
                            Log.writeTiming(this.logTag, "Start Done 1");
                        }


                    } else {

                        if (AppUtil.isDebug()) {
                            Log.write(this.logTag, "jiStartInit license failure");
                        }

                        if (AppUtil.isTiming()) {
                            Log.writeTiming(this.logTag, "Start Done 2");
                        }


                    }

                    if (!stopRequested && !destroying && this.cachedPageUrls != null) {


                        // The array keeps one slot per cached page entry. Entries that do not
                        // resolve to a URL stay null in their slot instead of shifting the rest.
                        URL availableUrls[] = new URL[this.cachedPageUrls.length];

                        for (int i = 0; i < this.cachedPageUrls.length; i++) {
                            Object o = AppUtil.resolveUrl(baseURL, this.cachedPageUrls[i], this.logTag);

                            if (o != null && o instanceof URL) {
                                availableUrls[i] = (URL) o;
                            }
                        }

                        this.document.openLinks(availableUrls, getAppletContext(), this.parseBoolean(this.clickFlag));

                    }
                }

            }

            if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                Log.write(this.logTag, "jiStartInit14");
            }


            // A failed start on a live, non-disposed applet paints the background gray
            // (153,153,153) and destroys the image. A successful start takes the focus unless the
            // bookmark setting said not to.
            if (!stopRequested && !destroying && !this.disposed) {


                if (startok) {
                    if (AppUtil.isDebug()) {
                        Log.write(this.logTag, "jiStartInit destroying image due to start failure");
                    }

                    Environment.setBackgroundColor(new Color(153, 153, 153));
                    setBackground(new Color(153, 153, 153));

                    this.destroyImage();
                    this.destroyed = true;

                } else {

                    if (getfocus && !this.disposed) {
                        this.document.requestFocus();
                    }

                    // Tracing is enabled here only when no open is already in progress.
                    if (this.openInProgress == false) {
                        this.traceEnabled = true;
                    }
                }
            }

        } catch (Exception x) {
            // Any exception ends the start by destroying the image. startok is left as it was, so
            // finally still releases the command lock unless the start had already succeeded.
            if (AppUtil.isDebug()) {
                Log.write(this.logTag, "jiStartInit exception occurred:" + x.getMessage());
            }

            x.printStackTrace();
            try {
                this.destroyImage();
                this.destroyed = true;

            } catch (Exception a) {
            }
        } finally {


            // This runs on every exit while the start has not succeeded: licence failure, quick
            // start attach failure, an exception, or a skipped setup on a new instance. The
            // command lock is released and cleared so the user interface is not left locked. The
            // command processor is asked to stop and tracing is turned off.
            if (startok) // unlock the ui for user control
            {

                try {
                    if (AppUtil.isDebug()) {
                        Log.write(this.logTag, "jiStartInit startFailed=" + startok);
                    }

                    this.unlockCommand();

                } catch (Exception ignored) {
                }

                this.commandLock = null;
                this.commandProcessor.requestStop();

                if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
                    Log.write(this.logTag, "set commandLock to null due to failed start");
                }
                this.traceEnabled = false;

                try {
                    // The startup error text is shown only when stage is still 1. That happens
                    // only if the failure came between stage=1 and stage=0, around the creation of
                    // the document panel. Failures at other points leave the user with no message.
                    // The text is resource strings 1124 to 1132 joined by newlines, with string
                    // 192 as the title.
                    if (stage != 0 && AppUtil.showsStartupErrors()) {
                        String x2 =
                                AppUtil.getString(1124, this.logTag) + "\n" +
                                        AppUtil.getString(1125, this.logTag) + "\n" +
                                        AppUtil.getString(1126, this.logTag) + "\n" +
                                        AppUtil.getString(1127, this.logTag) + "\n" +
                                        AppUtil.getString(1128, this.logTag) + "\n" +
                                        AppUtil.getString(1129, this.logTag) + "\n" +
                                        AppUtil.getString(1130, this.logTag) + "\n" +
                                        AppUtil.getString(1131, this.logTag) + "\n" +
                                        AppUtil.getString(1132, this.logTag) + "\n";


                        Log.write(this.logTag, x2);

                        this.showMessage(x2, AppUtil.getString(192, this.logTag));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }

        if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
            Log.write(this.logTag, "jiStartInit15");
        }


    }
    private String pathList = null;
    ExitCanvas splashPanel = null;

    /**
     * UIManager is reached only through reflection, and only when Environment reports Swing
     * available, so this class makes no direct reference to Swing. Any failure, including a null
     * name, is logged and reported rather than thrown.
     */
    private void applyLookAndFeel(String str) {
        if (Environment.isSwingAvailable()) {
            try {
                Class<?> cls = Class.forName("javax.swing.UIManager");
                Invoker invoker = new Invoker();
                invoker.setTargetClass(cls);
                String str2 = null;
                if (FeatureFlags.isEnabled(252)) {
                    Log.debug(this.logTag, "Initial Look And Feel:" + String.valueOf(invoker.invoke("getLookAndFeel").toString()));
                }
                String lowerCase = str.toLowerCase();
                // "system" selects the platform look and feel and "default" selects the
                // cross-platform one. Any other value is matched case-insensitively against the
                // installed names, and the first match wins.
                if (lowerCase.equals("system")) {
                    str2 = (String) invoker.invoke("getSystemLookAndFeelClassName");
                } else if (!lowerCase.equals("default")) {
                    Object[] objArr = (Object[]) invoker.invoke("getInstalledLookAndFeels");
                    int i = 0;
                    while (true) {
                        if (i >= objArr.length) {
                            break;
                        }
                        Invoker invoker2 = new Invoker(objArr[i]);
                        if (((String) invoker2.invoke("getName")).toLowerCase().equals(lowerCase)) {
                            str2 = (String) invoker2.invoke("getClassName");
                            break;
                        }
                        i++;
                    }
                } else {
                    str2 = (String) invoker.invoke("getCrossPlatformLookAndFeelClassName");
                }
                // When no name matched, the current look and feel is left as it is.
                if (str2 != null) {
                    invoker.invokeWith(invoker.findMethod("setLookAndFeel", new String[]{"java.lang.String"}), str2);
                    if (FeatureFlags.isEnabled(252)) {
                        Log.debug(this.logTag, "Look and Feel set to: " + String.valueOf(str2));
                    }
                } else if (FeatureFlags.isEnabled(252)) {
                    Log.debug(this.logTag, "Could not find requested Look and Feel so left as default.");
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = e.toString();
                }
                Log.debug(this.logTag, "Could not set the system Look and Feel: " + String.valueOf(message));
                AppUtil.reportError(e);
            }
        }
    }

    private void applyDocumentOptions() {
        String[][] strArr;
        boolean z;
        boolean z2;
        String stringBuffer2;
        boolean z4 = false;
        String str = this.rulerOptions;
        if (AppUtil.hasRulers() || AppUtil.isTraceOn()) {
            if (str == null) {
                stringBuffer2 = "";
            } else {
                // An existing ruler option list gets a ", " separator before the fixed names are
                // appended. "FOO" becomes "FOO, RULER, ANGLE, SQUARE, CIRCLE", and an unset list
                // becomes just the fixed names.
                stringBuffer2 = String.valueOf(new StringBuffer(String.valueOf(String.valueOf(str))).append(", ").toString());
            }
            str = String.valueOf(new StringBuffer(String.valueOf(String.valueOf(stringBuffer2))).append("RULER, ANGLE, SQUARE, CIRCLE").toString());
        }
        if (str != null) {
            String[] parseStringList = parseStringList(str);
            // The document is refreshed before any filter is added below.
            this.document.refreshAll();
            boolean z6 = true;
            if (parseStringList != null) {
                for (int i = 0; i < parseStringList.length; i++) {
                    // "show", in any case, is a switch and never a filter name. Every other token
                    // is passed to filterByName.
                    if (parseStringList[i].toLowerCase().equals("show")) {
                        z6 = false;
                    } else {
                        this.document.filterByName(parseStringList[i]);
                        z4 = true;
                    }
                }
            }
            // Without "show" the remote flag is set on a document that is not ready yet. With
            // "show" it is cleared, but only on a document that is ready. In every other case the
            // flag is left alone.
            if (z6) {
                if (!this.document.isDocumentReady()) {
                    this.document.setRemoteFlag(true);
                }
            } else if (this.document.isDocumentReady()) {
                this.document.setRemoteFlag(false);
            }
        }
        if (AppUtil.isLoggingEnabled() || AppUtil.traceFlag || AppUtil.debugFlag || AppUtil.isRenderEnabled()) {
            Log.debug(this.logTag, "jiStartInit6");
        }
        this.document.clearHiddenButtons();
        // A single shape spec and the per-index shape specs are alternatives. When the single spec
        // is set, the per-index array is ignored.
        if (this.shapeSpec != null) {
            strArr = new String[1][];
            strArr[0] = parseStringList(this.shapeSpec);
            z = true;
            z2 = false;
        } else if (this.shapeArray2 != null) {
            strArr = new String[this.shapeArray2.length][];
            for (int i2 = 0; i2 < this.shapeArray2.length; i2++) {
                strArr[i2] = parseStringList(this.shapeArray2[i2]);
            }
            z = false;
            z2 = true;
        } else {
            strArr = null;
            z = false;
            z2 = false;
        }
        if (this.shapeNames != null) {
            String[] parseStringList2 = parseStringList(this.shapeNames);
            if (parseStringList2 != null) {
                z4 = true;
                for (int i3 = 0; i3 < parseStringList2.length; i3++) {
                    // The single spec applies to every name only when the names also come as a
                    // single list. When names come that way but the specs come per index, each
                    // name gets an empty spec.
                    if (z) {
                        this.document.addColorStyle(parseStringList2[i3], strArr[0]);
                    } else {
                        this.document.addColorStyle(parseStringList2[i3], new String[0]);
                    }
                }
            }
        } else if (this.shapeArray1 != null) {
            // Any non-empty name array counts as a change, even if its entries yield no names.
            if (this.shapeArray1.length > 0) {
                z4 = true;
            }
            for (int i4 = 0; i4 < this.shapeArray1.length; i4++) {
                String[] parseStringList3 = parseStringList(this.shapeArray1[i4]);
                for (int i5 = 0; i5 < parseStringList3.length; i5++) {
                    // Per-index names pair with the per-index spec at the same index. Indexes
                    // beyond the spec array, or a single spec used with per-index names, get an
                    // empty spec.
                    if (!z2 || i4 >= strArr.length) {
                        this.document.addColorStyle(parseStringList3[i5], new String[0]);
                    } else {
                        this.document.addColorStyle(parseStringList3[i5], strArr[i4]);
                    }
                }
            }
        }
        // Any filter or style added above causes one search reset here, after all of them are in
        // place.
        if (z4) {
            this.document.resetSearch();
        }
    }

    private void applyColors() {
        Color[] colorArr = null;
        Color[] colorArr2 = null;
        Color[] colorArr3 = null;
        // Each color array matches its string array index for index. An unset string array stays
        // null and is passed on as null.
        if (this.boxFillColors != null) {
            colorArr = new Color[this.boxFillColors.length];
            for (int i = 0; i < this.boxFillColors.length; i++) {
                colorArr[i] = AppUtil.parseColor(this.boxFillColors[i]);
            }
        }
        if (this.boxLineColors != null) {
            colorArr3 = new Color[this.boxLineColors.length];
            for (int i2 = 0; i2 < this.boxLineColors.length; i2++) {
                colorArr3[i2] = AppUtil.parseColor(this.boxLineColors[i2]);
            }
        }
        if (this.boxTextColors != null) {
            colorArr2 = new Color[this.boxTextColors.length];
            for (int i3 = 0; i3 < this.boxTextColors.length; i3++) {
                colorArr2[i3] = AppUtil.parseColor(this.boxTextColors[i3]);
            }
        }
        this.document.setColorScheme(this.boxNames, colorArr, this.boxTextValues, colorArr3);
        // The simple scheme is applied only when alternate names or text colors were given.
        // Otherwise it is left as it was.
        if (this.boxAltNames != null || colorArr2 != null) {
            this.document.setColorSchemeSimple(this.boxAltNames, colorArr2);
        }
    }

    private final void configureDocument(URL url, DocumentPanel documentPanel) {
        if (this.headerSpec != null) {
            documentPanel.setAnnotationPath(this.headerSpec);
        }
        // At most one annotation source is opened, with precedence post, then command, then
        // servlet. The report URL below is loaded whether or not one of these was opened.
        if (this.postUrl != null) {
            documentPanel.openAnnotationFrom(AppUtil.buildUrl(url, this.postUrl, this.logTag).toString(), "post");
        } else if (this.commandUrl != null) {
            documentPanel.openAnnotation(AppUtil.buildUrl(url, this.commandUrl, this.logTag).toString());
        } else if (this.servletUrl != null) {
            documentPanel.openAnnotationFrom(AppUtil.buildUrl(url, this.servletUrl, this.logTag).toString(), "servlet");
        }
        if (this.reportUrl != null) {
            documentPanel.loadAnnotationUrl(AppUtil.buildUrl(url, this.reportUrl, this.logTag).toString(), true);
        }
        if (this.targetSpec != null) {
            documentPanel.setDiagnostics(parseBoolean(this.targetSpec));
        }
        if (this.sourceSpec != null) {
            documentPanel.setVerbose(parseBoolean(this.sourceSpec));
        }
        if (this.exportSpec != null) {
            AppUtil.applyOption(parseBoolean(this.exportSpec));
        }
        if (this.printSpec != null) {
            documentPanel.setTraceEnabled(parseBoolean(this.printSpec));
        }
        // loadStrings is always called, with null when no extra parameters were given.
        if (this.extraParams != null) {
            documentPanel.loadStrings(this.extraParams);
        } else {
            documentPanel.loadStrings((String[]) null);
        }
        if (this.initOption != null) {
            FeatureFlags.setFlag(223, parseBoolean(this.initOption));
        }
        if (this.loadOption != null && documentPanel != null) {
            documentPanel.setAnnotationEditing(parseBoolean(this.loadOption), false);
        }
        if (this.annotationEditButton != null) {
            FeatureFlags.setFlag(0, parseBoolean(this.annotationEditButton));
        }
        // This runs after the edit-button flag is set, so a true fallback option turns flag 0 off
        // whatever the edit-button parameter said. Moving it above that step would reverse the
        // outcome.
        if (this.fallbackOption != null) {
            if (parseBoolean(this.fallbackOption)) {
                FeatureFlags.setFlag(0, false);
            }
            documentPanel.setAnnotationsHidden2(parseBoolean(this.fallbackOption));
        }
        if (this.cropOptions != null) {
            documentPanel.setCropEnabled(parseBoolean(this.cropOptions));
        }
        if (this.adjustOptions != null) {
            documentPanel.setAdjustState(parseBoolean(this.adjustOptions));
        }
        if (this.infoOptions != null) {
            documentPanel.setAntialias(parseBoolean(this.infoOptions));
        }
        if (this.flipOptions != null) {
            documentPanel.setFlipState(parseBoolean(this.flipOptions));
        }
        if (this.saveAllOptions != null) {
            documentPanel.setSaveAllState(parseBoolean(this.saveAllOptions));
        }
        if (this.clipOptions != null) {
            documentPanel.setClipboardState(parseBoolean(this.clipOptions));
        }
        if (this.magOptions != null) {
            documentPanel.setMagnifyState(parseBoolean(this.magOptions));
        }
        if (this.zoom100Options != null) {
            documentPanel.setZoom100State(parseBoolean(this.zoom100Options));
        }
        // With flag 258 on, the ruler, filter and shape options are skipped entirely.
        if (FeatureFlags.isEnabled(258)) {
            return;
        }
        applyDocumentOptions();
    }

    private void applyGraphData(DocumentPanel documentPanel) {
        double[] dArr;
        int[] iArr;
        int[] iArr2;
        boolean[] zArr;
        Point[] pointArr = null;
        double[] dArr3 = null;
        int[] iArr3 = null;
        int[] iArr4 = null;
        int[] iArr5 = null;
        boolean[] zArr2 = null;
        if (this.statusText != null) {
            // A single-value parameter takes precedence over its list form. Only when it is unset
            // is the list read, and when both are unset an empty array is used, never null.
            iArr = new int[]{parseIntParam(this.statusText)};
        } else if (this.intArrayC != null) {
            iArr = new int[this.intArrayC.length];
            for (int i3 = 0; i3 < this.intArrayC.length; i3++) {
                iArr[i3] = parseIntParam(this.intArrayC[i3]);
            }
        } else {
            iArr = new int[0];
        }
        int length = iArr.length;
        if (this.intSpecF != null) {
            iArr2 = new int[]{parseIntParam(this.intSpecF)};
        } else if (this.intArrayD != null) {
            iArr2 = new int[this.intArrayD.length];
            for (int i4 = 0; i4 < this.intArrayD.length; i4++) {
                iArr2[i4] = parseIntParam(this.intArrayD[i4]);
            }
        } else {
            iArr2 = new int[0];
        }
        // The count handed to the document is the longest list seen so far. With one int, no
        // second int list and three doubles, it becomes 3. Shorter lists are passed as they are,
        // not padded.
        int max = Math.max(length, iArr2.length);
        if (this.doubleSpecB != null) {
            dArr = new double[]{parseDoubleParam(this.doubleSpecB)};
        } else if (this.doubleArrayB != null) {
            dArr = new double[this.doubleArrayB.length];
            for (int i5 = 0; i5 < this.doubleArrayB.length; i5++) {
                dArr[i5] = parseDoubleParam(this.doubleArrayB[i5]);
            }
        } else {
            dArr = new double[0];
        }
        int max2 = Math.max(max, dArr.length);
        if (this.pointSpecX1 != null || this.pointSpecY1 != null) {
            // Writes the one-point path's x and y straight into this element; where a coordinate
            // parameter is absent, that coordinate keeps the value AdjustmentParams.x already
            // holds.
            pointArr = new Point[]{AdjustmentParams.x};
            if (this.pointSpecX1 != null) {
                pointArr[0].x = parseIntParam(this.pointSpecX1);
            }
            if (this.pointSpecY1 != null) {
                pointArr[0].y = parseIntParam(this.pointSpecY1);
            }
        } else if (this.pointArrayX1 != null || this.pointArrayY1 != null) {
            // The point count is the longer of the x and y lists, so the two lists need not match.
            // With 3 x values and 1 y value this gives 3 points, and points 1 and 2 keep the
            // default y.
            int length2 = this.pointArrayX1 != null ? this.pointArrayX1.length : 0;
            if (this.pointArrayY1 != null && this.pointArrayY1.length > length2) {
                length2 = this.pointArrayY1.length;
            }
            pointArr = new Point[length2];
            for (int i6 = 0; i6 < length2; i6++) {
                // Each point starts as a copy of AdjustmentParams.x, so a coordinate missing from
                // the shorter list keeps its default rather than being zero.
                pointArr[i6] = new Point(AdjustmentParams.x);
                if (this.pointArrayX1 != null && this.pointArrayX1.length > i6) {
                    pointArr[i6].x = parseIntParam(this.pointArrayX1[i6]);
                }
                if (this.pointArrayY1 != null && this.pointArrayY1.length > i6) {
                    pointArr[i6].y = parseIntParam(this.pointArrayY1[i6]);
                }
            }
        } else {
            pointArr = new Point[0];
        }
        int length3 = Math.max(max2, pointArr.length);
        if (this.cachedValue != null) {
            dArr3 = new double[]{parseDoubleParam(this.cachedValue)};
        } else if (this.doubleArrayD != null) {
            dArr3 = new double[this.doubleArrayD.length];
            for (int i7 = 0; i7 < this.doubleArrayD.length; i7++) {
                dArr3[i7] = parseDoubleParam(this.doubleArrayD[i7]);
            }
        } else {
            dArr3 = new double[0];
        }
        int max3 = Math.max(length3, dArr3.length);
        if (this.intSpecG != null) {
            iArr3 = new int[]{parseIntParam(this.intSpecG)};
        } else if (this.intArrayH != null) {
            iArr3 = new int[this.intArrayH.length];
            for (int i8 = 0; i8 < this.intArrayH.length; i8++) {
                iArr3[i8] = parseIntParam(this.intArrayH[i8]);
            }
        } else {
            iArr3 = new int[0];
        }
        int max4 = Math.max(max3, iArr3.length);
        if (this.intSpecH != null) {
            iArr4 = new int[]{parseIntParam(this.intSpecH)};
        } else if (this.intArrayJ != null) {
            iArr4 = new int[this.intArrayJ.length];
            for (int i9 = 0; i9 < this.intArrayJ.length; i9++) {
                iArr4[i9] = parseIntParam(this.intArrayJ[i9]);
            }
        } else {
            iArr4 = new int[0];
        }
        int max5 = Math.max(max4, iArr4.length);
        if (this.intSpecJ != null) {
            iArr5 = new int[]{parseIntParam(this.intSpecJ)};
        } else if (this.intArrayF != null) {
            iArr5 = new int[this.intArrayF.length];
            for (int i10 = 0; i10 < this.intArrayF.length; i10++) {
                iArr5[i10] = parseIntParam(this.intArrayF[i10]);
            }
        } else {
            iArr5 = new int[0];
        }
        int max6 = Math.max(max5, iArr5.length);
        if (this.boolSpecB != null) {
            zArr = new boolean[]{parseBoolean(this.boolSpecB)};
        } else if (this.boolArrayB != null) {
            zArr2 = new boolean[this.boolArrayB.length];
            for (int i11 = 0; i11 < this.boolArrayB.length; i11++) {
                zArr2[i11] = parseBoolean(this.boolArrayB[i11]);
            }
            zArr = zArr2;
        } else {
            zArr = new boolean[0];
        }
        // The first argument is the length of the longest list, including the boolean list. Every
        // array passed here is non-null, though some may be empty.
        documentPanel.applyBackgroundAdjustments(Math.max(max6, zArr.length), iArr, iArr2, dArr, pointArr, dArr3, iArr4, iArr3, iArr5, zArr);
    }

    private void applyGraphDataAlt(DocumentPanel documentPanel) {
        double[] dArr;
        int[] iArr;
        int[] iArr2;
        boolean[] zArr;
        Point[] pointArr = null;
        double[] dArr3 = null;
        int[] iArr3 = null;
        int[] iArr4 = null;
        int[] iArr5 = null;
        boolean[] zArr2 = null;
        if (this.intSpecA != null) {
            iArr = new int[]{parseIntParam(this.intSpecA)};
        } else if (this.intArrayA != null) {
            iArr = new int[this.intArrayA.length];
            for (int i3 = 0; i3 < this.intArrayA.length; i3++) {
                iArr[i3] = parseIntParam(this.intArrayA[i3]);
            }
        } else {
            iArr = new int[0];
        }
        int length = iArr.length;
        if (this.intSpecB != null) {
            iArr2 = new int[]{parseIntParam(this.intSpecB)};
        } else if (this.intArrayB != null) {
            iArr2 = new int[this.intArrayB.length];
            for (int i4 = 0; i4 < this.intArrayB.length; i4++) {
                iArr2[i4] = parseIntParam(this.intArrayB[i4]);
            }
        } else {
            iArr2 = new int[0];
        }
        int max = Math.max(length, iArr2.length);
        if (this.doubleSpecA != null) {
            dArr = new double[]{parseDoubleParam(this.doubleSpecA)};
        } else if (this.doubleArrayA != null) {
            dArr = new double[this.doubleArrayA.length];
            for (int i5 = 0; i5 < this.doubleArrayA.length; i5++) {
                dArr[i5] = parseDoubleParam(this.doubleArrayA[i5]);
            }
        } else {
            dArr = new double[0];
        }
        int max2 = Math.max(max, dArr.length);
        if (this.pointSpecX != null || this.pointSpecY != null) {
            pointArr = new Point[]{AdjustmentParams.x};
            if (this.pointSpecX != null) {
                pointArr[0].x = parseIntParam(this.pointSpecX);
            }
            if (this.pointSpecY != null) {
                pointArr[0].y = parseIntParam(this.pointSpecY);
            }
        } else if (this.pointArrayX != null || this.pointArrayY != null) {
            int length2 = this.pointArrayX != null ? this.pointArrayX.length : 0;
            if (this.pointArrayY != null && this.pointArrayY.length > length2) {
                length2 = this.pointArrayY.length;
            }
            pointArr = new Point[length2];
            for (int i6 = 0; i6 < length2; i6++) {
                pointArr[i6] = new Point(AdjustmentParams.x);
                if (this.pointArrayX != null && this.pointArrayX.length > i6) {
                    pointArr[i6].x = parseIntParam(this.pointArrayX[i6]);
                }
                if (this.pointArrayY != null && this.pointArrayY.length > i6) {
                    pointArr[i6].y = parseIntParam(this.pointArrayY[i6]);
                }
            }
        } else {
            pointArr = new Point[0];
        }
        int length3 = Math.max(max2, pointArr.length);
        if (this.doubleSpecC != null) {
            dArr3 = new double[]{parseDoubleParam(this.doubleSpecC)};
        } else if (this.doubleArrayC != null) {
            dArr3 = new double[this.doubleArrayC.length];
            for (int i7 = 0; i7 < this.doubleArrayC.length; i7++) {
                dArr3[i7] = parseDoubleParam(this.doubleArrayC[i7]);
            }
        } else {
            dArr3 = new double[0];
        }
        int max3 = Math.max(length3, dArr3.length);
        if (this.intSpecC != null) {
            iArr3 = new int[]{parseIntParam(this.intSpecC)};
        } else if (this.intArrayG != null) {
            iArr3 = new int[this.intArrayG.length];
            for (int i8 = 0; i8 < this.intArrayG.length; i8++) {
                iArr3[i8] = parseIntParam(this.intArrayG[i8]);
            }
        } else {
            iArr3 = new int[0];
        }
        int max4 = Math.max(max3, iArr3.length);
        if (this.intSpecD != null) {
            iArr4 = new int[]{parseIntParam(this.intSpecD)};
        } else if (this.intArrayI != null) {
            iArr4 = new int[this.intArrayI.length];
            for (int i9 = 0; i9 < this.intArrayI.length; i9++) {
                iArr4[i9] = parseIntParam(this.intArrayI[i9]);
            }
        } else {
            iArr4 = new int[0];
        }
        int max5 = Math.max(max4, iArr4.length);
        if (this.intSpecI != null) {
            iArr5 = new int[]{parseIntParam(this.intSpecI)};
        } else if (this.intArrayE != null) {
            iArr5 = new int[this.intArrayE.length];
            for (int i10 = 0; i10 < this.intArrayE.length; i10++) {
                iArr5[i10] = parseIntParam(this.intArrayE[i10]);
            }
        } else {
            iArr5 = new int[0];
        }
        int max6 = Math.max(max5, iArr5.length);
        if (this.boolSpecA != null) {
            zArr = new boolean[]{parseBoolean(this.boolSpecA)};
        } else if (this.boolArrayA != null) {
            zArr2 = new boolean[this.boolArrayA.length];
            for (int i11 = 0; i11 < this.boolArrayA.length; i11++) {
                zArr2[i11] = parseBoolean(this.boolArrayA[i11]);
            }
            zArr = zArr2;
        } else {
            zArr = new boolean[0];
        }
        // Same rules as the background path, but it reads the other set of parameters and feeds
        // the foreground adjustments.
        documentPanel.applyForegroundAdjustments(Math.max(max6, zArr.length), iArr, iArr2, dArr, pointArr, dArr3, iArr4, iArr3, iArr5, zArr);
    }

    /**
     * The document panel is removed first so the splash occupies the applet alone. A null layout
     * is needed because centerSplash positions the splash by hand.
     */
    private final void showSplash(String str, String str2) {
        try {
            if (this.document != null) {
                remove(this.document);
            }
            setLayout(null);
            this.splashPanel = new ExitCanvas(str2);
            Graphics graphics = getGraphics();
            // Horizontal margin in pixels on each side of the text.
            int i = 10;
            // widest line, starting from a minimum of two margins
            int i2 = 2 * 10;
            // One line of the message per newline-separated token.
            StringTokenizer stringTokenizer = new StringTokenizer(str, "\n");
            int countTokens = stringTokenizer.countTokens();
            int height = graphics.getFontMetrics().getHeight();
            // The height starts at one line and adds one per token. For 3 lines at a 15-pixel
            // font: 15 + 3×15 = 60, plus two more lines below gives 90. Empty tokens are skipped
            // by StringTokenizer and do not count.
            int i4 = height;
            for (int i5 = 0; i5 < countTokens; i5++) {
                String nextToken = stringTokenizer.nextToken();
                i2 = Math.max(i2, graphics.getFontMetrics().stringWidth(nextToken));
                i4 += height;
            }
            int i7 = i4 + (2 * height);
            // For lines 100 and 40 pixels wide, the width is max(20, 100) + 2×10 = 120.
            int i6 = i2 + (2 * i);
            this.splashPanel.getSize();
            this.splashPanel.setText("", false);
            this.splashPanel.setWidth(i6);
            this.splashPanel.setHeight(i7);
            // Must come after the width and height are set, because centering reads the splash's
            // current size.
            centerSplash();
            add(this.splashPanel);
            validate();
            // The message is set only after the splash has been added and the layout validated.
            this.splashPanel.setSecondaryText(str, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quick start runs only when it was initialized, is available and the browser is supported.
     * Each refusal is logged only when flag 105 is on, and exceptions are printed, never thrown.
     */
    private final void startQuickStart() {
        try {
            initQuickstart();
            if (this.quickStart != null) {
                if (!this.quickStart.isAvailable()) {
                    if (FeatureFlags.isEnabled(105)) {
                        Log.debug(this.logTag, "QuickStart Applet: not starting quick start, because this classloader is not linked to the DLL");
                    }
                } else if (this.quickStart.isBrowserSupported()) {
                    // The disposed state is passed on as the second argument.
                    this.quickStart.start(false, this.disposed);
                } else if (FeatureFlags.isEnabled(105)) {
                    Log.debug(this.logTag, "QuickStart Applet: not starting quick start, because this browser is not supported");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void centerSplash() {
        try {
            Dimension size = getSize();
            Dimension size2 = this.splashPanel.getSize();
            // Offsets are clamped at 0, so a splash larger than the applet sits at the top-left
            // edge instead of off-screen. An applet of 400×300 with a splash of 120×90 gives (140,
            // 105).
            int max = Math.max((size.height - size2.height) / 2, 0);
            this.splashPanel.setBounds(Math.max((size.width - size2.width) / 2, 0), max, size2.width, size2.height);
        } catch (Exception e) {
        }
    }

    public String getAnnotationDefaults() {
        return this.annotationDefaults;
    }

    public String getQuickstartURL() {
        try {
            // Returns null when no quick start path is set, when the path cannot be resolved, or
            // when resolving throws. Otherwise the path is resolved against the code base.
            if (this.quickStartPath != null) {
                Object url = AppUtil.buildUrl(getCodeBase(), this.quickStartPath, this.logTag);
                // a String result means the path could not be resolved to a URL
                if (url instanceof String) {
                    Log.debug(this.logTag, "QuickStart URL is not valid: " + String.valueOf(url));
                    return null;
                }
                return url.toString();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Adds an annotation stamp to the panel for each entry, applying any properties
	 * tagged in the display name at the same index.
	 */
	private static final void addTaggedEntries(DocumentPanel panel, String[] accessories, String[] dispNames,
			String annStart, String annEnd, String annEqual) {
		if (accessories != null) {
			// One try covers the whole loop, so an exception escaping a single entry, such as one
			// thrown by addAnnotationStamp, skips every entry after it.
			try {
				AnnotationStyle props = new AnnotationStyle();
				Object stampFontO = null;
				Object colorBorderO = null;
				Object colorBackgroundO = null;
				Object colorFillO = null;
				Object colorTextO = null;
				Object colorTFillComboO = null;
				Object colorShadowO = null;
				int rotation = 0;
				int stampFontHeight = FontFactory.defaultHeight;
				double opacity = 1.0;
				int surroundMarkup = 0;

				for (int i = 0; i < accessories.length; i++) {
					if (accessories[i] != null) {
						String listValue = accessories[i];
						boolean isImage = (listValue.toLowerCase().startsWith("image:".toLowerCase()));
						// The same style object is reused for every entry, so it is reset first to
						// stop values from carrying over from the previous entry.
						props.reset();
						props.index = FontFactory.defaultHeight;
						String list = listValue;
						Color textColor = null;
						Color fillColor = null;
						String pwdModifyV = null;
						String pwdSecurityV = null;
						String pwdTextV = null;
						int itemRotation = 0;
						int fontHeight = FontFactory.defaultHeight;
						double scale = 1.0;

						if (dispNames != null && dispNames.length > i) {
							if (annStart == null)
								annStart = "<";
							if (annEnd == null)
								annEnd = ">";
							if (annEqual == null)
								annEqual = "=";
							String[] subTokens = AppUtil.splitTagged(list, dispNames[i], annStart, annEnd);

							if (subTokens != null) {
								// Every non-blank tag must hold the equals text with at least one
								// character after it. For example, "color=red" passes, but
								// "color=" or "color" fails and sends the entry to the positional
								// fallback below.
								boolean haveProps = true;

								// Token 0 is not a tag and is skipped. The same start index is
								// used in parseTagProps.
								for (int ii=1; ii < subTokens.length; ii++) {
									String trimA = subTokens[ii];
									if (trimA.startsWith(annStart))
										trimA = trimA.substring(1);
									if (trimA.endsWith(annStart))
										trimA = trimA.substring(0, trimA.length() - 1);
									int indexX = trimA.toLowerCase().indexOf(annEqual.toLowerCase());

									if (AppUtil.isBlank(trimA)) {
										continue;
									}
									if (indexX < 0 || indexX >= trimA.length() - 1) {
										haveProps = false;
										break;
									}
								}

								if (haveProps) {
									parseTagProps(listValue, props, dispNames[i], annStart, annEnd, annEqual);
									list = props.prefix;
									listValue = props.suffix;
									textColor = props.highlightColor;
									fillColor = props.color;
									fontHeight = props.index;
									itemRotation = props.size;
									String modifyPwd = props.name;
									pwdSecurityV = props.caption;
									pwdTextV = props.title;
									pwdModifyV = props.name;
									scale = props.opacity;
								}
								else if (subTokens.length > 1) {
									list = subTokens[1];
									try {
										if (subTokens.length > 2) {
											// For an image entry the third token is appended to
											// the value in angle brackets instead of being parsed
											// as a color. Fill and rotation are never read for
											// images.
											if (isImage) {
												listValue += ("<" + subTokens[2] + ">");
											}
											else {
												textColor = AppUtil.parseColor(subTokens[2]);
												if (textColor != null) {
													// A color equal to SystemColor.control counts as no
													// color, so null reaches the stamp.
													if (textColor.equals(SystemColor.control)) {
														textColor = null;
													}
													props.lineColor = textColor;
												}
											}
										}

										if (!isImage) {
											if (subTokens.length > 3) {
												fillColor = AppUtil.parseColor(subTokens[3]);
												if (fillColor != null) {
													if (fillColor.equals(SystemColor.control)) {
														fillColor = null;
													}
													props.color = fillColor;
												}
											}
											if (subTokens.length > 5) {
												// A negative rotation is clamped to 0.
												itemRotation = Math.max(parseIntParam(subTokens[5]), 0);
												props.size = itemRotation;
											}
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						// Every non-null entry gives exactly one stamp, whether or not its tags
						// could be read.
						panel.addAnnotationStamp("raw:" + list, listValue, textColor, fillColor, FontFactory.getDefaultFont(),
								fontHeight, itemRotation, pwdModifyV, pwdSecurityV, pwdTextV, props, true, scale);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the key/value properties tagged in dispName into props; accessory is kept as the
	 * raw value of the entry.
	 */
	private static final AnnotationStyle parseTagProps(String accessory, AnnotationStyle props, String dispName, String annStart, String annEnd, String annEqual) {
		try {
			if (props == null) {
				props = new AnnotationStyle();
			}

			if (annStart == null)
				annStart = "<";
			if (annEnd == null)
				annEnd = ">";
			if (annEqual == null)
				annEqual = "=";

			String list2 = dispName + annStart + annEnd;
			String[] tokens = AppUtil.splitTagged("", list2, annStart, annEnd);
			boolean havePropsA = true;
			ItemMap tempProps = null;

			if (tokens != null) {
				tempProps = new ItemMap("jiAppletTagProps");

				for (int ii=1; ii < tokens.length; ii++) {
					String trimA = tokens[ii];
					if (trimA.startsWith(annStart))
						trimA = trimA.substring(1);
					if (trimA.endsWith(annStart))
						trimA = trimA.substring(0, trimA.length() - 1);
					int indexX = trimA.toLowerCase().indexOf(annEqual.toLowerCase());

					if (AppUtil.isBlank(trimA)) {
						continue;
					}

					// One malformed pair rejects the whole list. The props are then returned as
					// passed in, without being reset.
					if (indexX < 0 || indexX >= trimA.length() - 1) {
						havePropsA = false;
						System.out.println("Property list seems ot be missing a value pair (see '" + trimA + "')");
						break;
					}
					else {
						tempProps.add(trimA);
					}
				}
			}

			if (havePropsA) {
				props.reset();
				props.index = FontFactory.defaultHeight;
				props.suffix = accessory;
				boolean isImage = false;
				if (accessory != null) {
					props.link = accessory;
					isImage = accessory.toLowerCase().startsWith("image:".toLowerCase());
				}
				for (int ii=0; ii < tempProps.size(); ii++) {
				// Each pair has its own try, so a bad value does not stop the pairs after it.
				try {
					String triptych = (String) tempProps.get(ii);

					int indexX = triptych.toLowerCase().indexOf(annEqual.toLowerCase());
					if (indexX < 0 || indexX >= triptych.length() - 1) {
						continue;
					}
					// Keys are matched case-insensitively, and the value starts after the first
					// equals text. For example, "FontHeight=12" gives the key "fontheight" and the
					// value "12". Keys that are not listed are ignored.
					String keyName = triptych.substring(0, indexX).toLowerCase();

					String theVal = AppUtil.cleanValue(triptych.substring(indexX + 1));

					if (keyName.equals("menu")) {
						// The caller uses this as the stamp's menu text, in place of the raw
						// entry.
						props.prefix = theVal;
					}
					else if (keyName.equals("color")) {
						if (isImage) {
							props.suffix += ("<" + theVal + ">");
						}
						else {
							props.highlightColor = AppUtil.parseColor(theVal);
							if (props.highlightColor != null && props.highlightColor.equals(SystemColor.control)) {
								props.highlightColor = null;
							}
							props.lineColor = props.highlightColor;
						}
					}
					else if (keyName.equals("fillcolor")) {
						if (!isImage) {
							props.color = AppUtil.parseColor(theVal);
							if (props.color != null && props.color.equals(SystemColor.control)) {
								props.color = null;
							}
						}
					}
					else if (keyName.equals("rotation")) {
						if (!isImage) {
							// An unreadable rotation becomes 0 and an unreadable font height
							// becomes -1.
							props.size = AppUtil.toInt(theVal, 0);
						}
					}
					else if (keyName.equals("fontheight")) {
						if (!isImage) {
							props.index = AppUtil.toInt(theVal, -1);
						}
					}
					else if (keyName.equals("pwmodify")) {
						props.name = theVal;
					}
					else if (keyName.equals("pwsecurity")) {
						props.caption = theVal;
					}
					else if (keyName.equals("pwtext")) {
						props.title = theVal;
					}
					else if (keyName.equals("read")) {
						// The permission flags are stored in the border, shadow and filled fields
						// of the style.
						props.borderTop = parseBoolean(theVal);
					}
					else if (keyName.equals("modify")) {
						props.borderLeft = parseBoolean(theVal);
					}
					else if (keyName.equals("print")) {
						props.borderBottom = parseBoolean(theVal);
					}
					else if (keyName.equals("execute")) {
						props.borderRight = parseBoolean(theVal);
					}
					else if (keyName.equals("delete")) {
						props.shadow = parseBoolean(theVal);
					}
					else if (keyName.equals("modifysecurity")) {
						props.filled = parseBoolean(theVal);
					}
					else if (keyName.equals("owner")) {
						props.text = theVal;
					}
					else if (keyName.equals("label")) {
						props.tooltip = theVal;
					}
					else if (keyName.equals("helptext")) {
						props.hint = theVal;
					}
					else if (keyName.equals("scale")) {
						props.opacity = parseDoubleParam(theVal);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
		}
		catch (Exception e) {	}
		return props;
	}

	private final void openDocument(boolean async) throws Exception {
		try {
			// openDepth is static, so it counts open calls across all instances. The finally block
			// keeps it balanced even when this method throws. It counts only the call itself, not
			// the work done by the started thread.
			openDepth++;
			// The flag is set here and never cleared in this method.
			openInProgress = true;
			if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
				Log.write(logTag, "A-doOpenDoc1");
			}
			// While destroy is running, nothing is started; the attempt is only logged when
			// aborting or tracing.
			if (this.isShutdown()) {
				if (aborting || AppUtil.traceOn) {
					Log.write(logTag, getResourceText("OpenDocAction") + ": task start-up aborted due to pending shutown for this task.");
				}
			}
			else {
				if (!AppUtil.isTaskStopping(logTag)) {
					// The open itself runs on its own named thread, so this method returns before
					// the document is open.
					new NamedThread(logTag, new DocOpener(async)).start();
				}
			}
			if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
				Log.write(logTag, "A-doOpenDoc2");
			}
		}
		finally {
			openDepth--;
		}
	}

	private boolean isShutdown() {
		return destroyRunning;
	}

	/**
	 * Unlike openDocument, this opens on the calling thread and never throws. Exceptions are
	 * printed or dropped.
	 */
	private final void openDocQuietly(boolean async) {
		try {
			openDepth++;
			if (isShutdown()) {
				if (aborting || AppUtil.traceOn) {
					Log.write(logTag, getResourceText("OpenDocAction") + ": task aborted due to pending shutown for this task.");
				}
			}
			else {
				if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
					Log.write(logTag, "A-jiOpenDoc1");
				}
				openDocument2(async);
				if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
					Log.write(logTag, "A-jiOpenDoc2");
				}
			}
		}
		catch(Exception e) {
			// Errors mentioning "null" are only reported while debugging.
			if (e.toString().toLowerCase().indexOf("null") >= 0 && !AppUtil.isDebugging()) {

			}
			else {
				e.printStackTrace();
			}
		}
		finally {
			openDepth--;
		}
	}
  private int viewerState = 0;
  private String optionsParam = null;
  private String configParam = null;
  private String settingsParam = null;
  private String[] pageTitles = null;
  private String scriptParam = null;
  private String serverParam = null;
  private String indexParam1 = null;
  private String indexParam2 = null;
  private String indexParam3 = null;
  private String indexParam4 = null;
  private String indexParam5 = null;
  private String menuParam = null;
  private String commandParam = null;
  private String workingDirParam = null;
  private String outputParam = null;

  /**
   * Applies all configured parameters to the document panel, then opens at most one source and, if
   * nothing opened, may show the not-found image. doNotProvideSpec is passed through to
   * setScrollEnabled.
   */
  private final void openDocument2(boolean doNotProvideSpec) throws Exception {
    try {
      boolean openIssued = false;
      int docIndex = -1;
      int docCount = -1;
      // docIndex and docCount stay -1 when no document list is configured.
      if (!destroying && !skipOpenAlt) {
        if (AppUtil.isDebugEnabled()
            || AppUtil.traceFlag
            || AppUtil.verboseFlag
            || AppUtil.isDiagnosticMode()) {
          Log.d(logTag, "A-Open1");
        }

        // A document list resets the page colors and sets the current position in the list
        if (docArrayCopy != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open2");
          }
          // A document list clears any earlier page colors before the new position in the list is
          // set.
          document.clearPageColors((int[]) null);
          docIndex = currentDocIndex;
          docCount = docArrayCopy.length;
        }
        document.setDimensions(docIndex, docCount);

        URL codeBase = getCodeBase();

        if (description != null) {
          document.setStatusText(description);
        }

        if (defaultSaveFilename != null) {
          document.setPageLabel(defaultSaveFilename);
        }

        if (fontParam != null) {
          AppUtil.setFontOption(parseBoolean(fontParam));
        }

        if (titleParam != null) {
          document.setCurrentUser(titleParam);
        }

        if (encodingParam != null) {
          document.setStatusMessage2(encodingParam);
        }

        // Tile precedence is primary (base 0), then secondary (base 2), then tertiary (base 1).
        // Option 184 is applied only when one of the tiles is set.
        if (secondaryTile != null || tertiaryTile != null
            || primaryTile != null) {
          String charEncoding = null;
          int base = 0;

          if (primaryTile != null) {
            charEncoding = primaryTile;
          } else if (secondaryTile != null) {
            base = 2;
            charEncoding = secondaryTile;
          } else if (tertiaryTile != null) {
            base = 1;
            charEncoding = tertiaryTile;
          }

          boolean bool = false;
          if (flagParam != null) {
            bool = parseBoolean(flagParam);
          }

          document.setOutput(charEncoding,
                                          base,
                                          bool);
          if (saveButtonToServer != null) {
            document.setSaveOnPrint(parseBoolean(saveButtonToServer));
          }

          if (option184 != null) {
            FeatureFlags.set(184, parseBoolean(option184));
          }
        }

        if (option107 != null) {
          FeatureFlags.set(107, parseBoolean(option107));
        }

        if (option109 != null) {
          FeatureFlags.set(109, parseBoolean(option109));
        }

        if (sizeParam != null) {
          document.setNeedsRender(parseBoolean(sizeParam));
        }

        if (cropParam != null) {
          document.setFullscreen(parseBoolean(cropParam));
        }

        if (option87 != null) {
          FeatureFlags.set(87, parseBoolean(option87));
        }

        if (separatorAnnotationFile != null) {
          Object url = AppUtil.resolveResource(getFileBase(),
                                        AppUtil.expandParam(separatorAnnotationFile),
                                        logTag);
          if (url != null) {
            if (url instanceof String) {
              document.setAnnotationSource(url);
            } else {
              document.setAnnotationSource((URL) url);
            }
          }
        }

        if (option8a != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open3");
          }
          Object url = AppUtil.resolveResource(getFileBase(),
                                        AppUtil.expandParam(option8a),
                                        logTag);
          if (url != null) {
            if (url instanceof String) {
              document.loadSource(url);
            } else {
              document.loadSource((URL) url);
            }
          }
        }

        if (toolbarParam != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open4");
          }
          Object url = AppUtil.resolveResource(getFileBase(),
                                        AppUtil.expandParam(toolbarParam),
                                        logTag);
          if (url != null) {
            if (url instanceof String) {
              document.setTemplate(url);
            } else {
              document.setTemplate((URL) url);
            }
          }
        }

        int fallbackPos = 1;

        if (option111 != null) {
          FeatureFlags.set(111, parseBoolean(option111));
        }

        if (maxColorMemory != null) {
          FeatureFlags.set(92, parseBoolean(maxColorMemory));
        }

        // Limit is given in megabytes
        if (maxColorMemoryLimit != null) {
          // The megabyte value is multiplied in int before the cast to long, so it keeps its
          // meaning only up to 2047. For example, 64 becomes 67,108,864 bytes.
          AppUtil.setMaxColorMemory((long) (parseIntParam(
                                                           maxColorMemoryLimit) * 1024
                                                           * 1024));
        }

        if (fileNetColdUseDefaultFontHeight != null) {
          FeatureFlags.set(179,
                                         parseBoolean(
                                                 fileNetColdUseDefaultFontHeight));
        }

        if (option178 != null) {
          FeatureFlags.set(178, parseBoolean(option178));
        }

        if (fileNetColdSimpleValidation != null) {
          AppUtil.setSimpleValidation(parseBoolean(fileNetColdSimpleValidation));
        }

        // This value is read again on every open. If the lookup throws, the value from the earlier
        // open stays in place.
        try {
          fileNetColdUseTemplateResolution = getParameterWithDefault(
                                                                                  "fileNetCOLDUseTemplateResolution",
                                                                                  null);
        } catch (Exception ex) {
        }
        if (fileNetColdUseTemplateResolution != null) {
          FeatureFlags.set(246, parseBoolean(
                                                         fileNetColdUseTemplateResolution));
        }

        if (fileNetColdTemplateResource != null) {
          AppUtil.setTemplateResource(fileNetColdTemplateResource);
        }

        if (annotationProperties != null) {
          AppUtil.setAnnotationProperties(annotationProperties);
        }

        if (fileNetPoolParam != null) {
          AppUtil.setPoolParam(fileNetPoolParam);
        }

        if (archiveName != null) {
          document.setDelay(parseIntParam(archiveName));
        }

        // The background page position is at least 1, so "0" or a negative number gives 1.
        if (backgroundImagePageNumber != null) {
          fallbackPos = Math.max(
                  parseIntParam(backgroundImagePageNumber), 1);
        }

        // Background image: a single one or one per page
        if (agentName != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenBack1");
          }
          Object obj = AppUtil.resolveResource(getFileBase(), agentName, logTag);
          if (obj != null) {
            openIssued = true;
            if (obj instanceof String) {
              document.setBackgroundImage(obj,
                                                     fallbackPos);
            } else {
              document.setBackgroundImage(obj,
                                                     fallbackPos);
            }
          }
        }
        else if (backUrls != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenBack2");
          }
          // If resolving one entry throws, the loop stops. The later entries stay null and the
          // partly filled array is still passed on. The color, page and document loops below
          // behave the same way.
          Object[] backObjects = new Object[backUrls.length];
          try {
            for (int i = 0; i < backUrls.length; i++) {
              backObjects[i] = AppUtil.resolveResource(getFileBase(),
                                                         backUrls[i],
                                                         logTag);
            }
          } catch (Exception ex) {
          }
          document.setBackgroundImages(
                  backObjects,
                  fallbackPos);
        }

        if (foregroundColor != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenForeCol1");
          }
          document.setBackgroundColor(AppUtil.parseColor(
                  foregroundColor));
        }
        else if (foregroundColors != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenForeCol12");
          }
          Color[] colors = new Color[foregroundColors.length];
          try {
            for (int i = 0; i < foregroundColors.length; i++) {
              colors[i] = AppUtil.parseColor(foregroundColors[i]);
            }
          } catch (Exception ex) {
          }
          document.setGradientColors(colors);
        }

        // The start page defaults to 1 and, unlike the background position, is not clamped.
        int startPage = 1;
        if (pageNumber != null) {
          startPage = parseIntParam(
                  pageNumber);
        }

        if (workingDirParam != null) {
          document.setWorkingDir(workingDirParam);
        }

        if (commandParam != null) {
          document.runCommand(commandParam);
        }

        if (indexList != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open5");
          }
          // The index list, byte stream, alternate document path and overlay are resolved against
          // the code base. The other resources are resolved against the file base.
          Object obj = AppUtil.resolveResource(codeBase,
                                          indexList,
                                          logTag);
          if (obj != null) {
            document.sendObject(obj);
          }
        }

        if (byteStreamName != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open5a");
          }
          Object obj = AppUtil.resolveResource(codeBase,
                                          byteStreamName,
                                          logTag);
          if (obj != null) {
            document.sendData(obj);
          }
        }

        document.setScrollEnabled(doNotProvideSpec);

        // Nothing is opened once the applet is shut down. This is checked again before the
        // not-found step.
        if (!isShutdown()) {
          if (fileDir != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open6");
            }
            document.openFileAt(fileDir, startPage);
            openIssued = true;
          }
          else if (altDocumentPath != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open7");
            }
            Object file = AppUtil.resolveResource(codeBase,
                                                altDocumentPath,
                                                logTag);
            if (file != null) {
              openIssued = true;
              if (file instanceof String) {
                document.openNamed((String) file,
                    startPage);
              } else {
                document.openUrlOrQueue((URL) file,
                    startPage);
              }
            }
          }
          else if (altImageUrl != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open8");
            }
            Object url = AppUtil.resolveResource(getFileBase(),
                                          altImageUrl,
                                          logTag);
            if (url != null) {
              openIssued = true;
              if (url instanceof String) {
                document.openDocument((String) url,
                    startPage);
              } else {
                document.openUrl((URL) url,
                    startPage);
              }
            }
          }
          // One request per page, built from the base file name and the page count
          else if (baseFilename != null
              && pageCount != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open9");
            }
            int pageCount2 = parseIntParam(pageCount);
            if (pageCount2 > 0) {
              Object[] objs = new Object[pageCount2];
              try {
                for (int i = 0; i < pageCount2; i++) {
                  // The page number is appended to the base name and counts from 1. For example,
                  // "doc?id=7" with a count of 3 gives "doc?id=7&page=1" up to "doc?id=7&page=3".
                  String nextPage = String.valueOf(
                          String.valueOf(new StringBuffer(String.valueOf(String.valueOf(baseFilename))).append(
                          "&page=").append(i + 1)));
                  objs[i] = AppUtil.resolveResource(getFileBase(),
                                                      nextPage,
                                                      logTag);
                }
              } catch (Exception ex) {
              }

              openIssued = true;
              document.openFileList(baseFilename,
                  objs,
                  startPage);
              // Both values are cleared once the list is opened, so a later open falls through to
              // the next source. A count of 0 or less opens nothing, keeps both values and leaves
              // openIssued false.
              pageCount = null;
              baseFilename = null;
            }
          }
          // Explicit list of page files
          else if (pageNames != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open10");
            }
            loadPageIndexes();

            if (pageNames != null) {
              Object[] objs2 = null;
              if (extraPageUrls != null) {
                objs2 = new Object[extraPageUrls.length];
                try {
                  for (int i = 0; i < extraPageUrls.length; i++) {
                    objs2[i] = AppUtil.resolveResource(getFileBase(),
                                                               extraPageUrls[i],
                                                               logTag);
                  }
                } catch (Exception ex) {
                }
              }
              Object[] objs = new Object[pageNames.length];
              try {
                for (int i = 0; i < pageNames.length; i++) {
                  objs[i] = AppUtil.resolveResource(getFileBase(),
                                                       pageNames[i],
                                                       logTag);
                }
              } catch (Exception ex) {
              }
              openIssued = true;
              String baseFileName2 = null;
              // The list name is taken from the document list only while currentDocIndex is within
              // its bounds. Otherwise it is null.
              if (docArrayCopy != null && currentDocIndex < docArrayCopy.length
                  && currentDocIndex >= 0) {
                baseFileName2 = docArrayCopy[currentDocIndex];
              }
              // When extra page URLs are given, they are opened paired with the page files.
              // Otherwise only the page files are opened.
              if (objs2 != null) {
                document.openPairedSources(baseFileName2,
                                                        objs,
                                                        objs2,
                                                        startPage);
              } else {
                document.openFileList(baseFileName2,
                    objs,
                    startPage);
              }
            }
          }

          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open11");
          }

          // With flag 155 set, the fit mode is applied before waitForReady. Without it, the fit
          // mode is applied after the not-found step. Only one of the two calls runs per open. If
          // the open block was skipped and flag 155 is set, neither runs.
          if (newWindow != null && FeatureFlags.isSet(155)) {
            document.setFitMode(parseBoolean(newWindow),
                                              -1);
          }

          // The document must be ready before colors are applied and before the overlay or object
          // list is sent.
          document.waitForReady();

          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open12");
          }
          applyColors();

          // An overlay takes precedence over the document name list. Both are resolved after the
          // main document is open.
          if (overlayUrl != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open13");
            }
            Object obj = AppUtil.resolveResource(codeBase,
                                            overlayUrl,
                                            logTag);
            if (obj != null) {
              if (obj instanceof String) {
                document.openLink(obj);
              } else {
                document.openLink(obj);
              }
            }
          } else if (docNames != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open14");
            }
            Object[] objs = new Object[docNames.length];
            try {
              for (int i = 0; i < docNames.length; i++) {
                objs[i] = AppUtil.resolveResource(getFileBase(), docNames[i], logTag);
              }
            } catch (Exception ex) {
            }
            document.setObjects(objs);
          }
        }
      }
      // Everything from here on runs even when destroying or skipOpenAlt skipped the open block
      // above. In that case openIssued is still false, so the not-found image and the repaint
      // below can still run unless isShutdown() is true.
      if (AppUtil.isDebugEnabled()
          || AppUtil.traceFlag
          || AppUtil.verboseFlag
          || AppUtil.isDiagnosticMode()) {
        Log.d(logTag, "A-Open15 openIssued="+String.valueOf(openIssued));
      }

      if (!isShutdown()) {
        // Nothing was opened: show the "not found" image if configured
        if (openIssued == false
            && (AppUtil.isNotFoundImageDefault()
            || AppUtil.isNotFoundImageEnabled(logTag))) {
          int pageNum = 1;
          document.setLocked4(true);
          document.openUrl((URL) AppUtil.resolveResource(getCodeBase(),"notfound.tif", logTag),
                                       pageNum);
          document.waitForReady();
        }
        if (newWindow != null && !FeatureFlags.isSet(155)) {
          document.setFitMode(parseBoolean(newWindow),
                                            -1);
        }
        // This also runs after the not-found image was opened, because opening that image does not
        // set openIssued.
        if (!openIssued) {
          FeatureFlags.trigger(2);
          document.queueRepaint();
          document.refreshButtons();
        }
        document.launchQuickstart(true, openIssued,
                                                    hideStatus);
      }

      if (AppUtil.isDebugEnabled()
          || AppUtil.traceFlag
          || AppUtil.verboseFlag
          || AppUtil.isDiagnosticMode()) {
        Log.d(logTag, "A-Open16");
      }

    } finally {
      // This finally block runs even when an open step throws, so openInProgress is always cleared
      // and traceEnabled becomes true. Link commands are forwarded only after this point, because
      // dispatchLinkCommand needs traceEnabled.
      openInProgress = false;

      traceEnabled = true;
      flushDocument();

    }
  }

  // -------------------------------------------------------------------
  // FileBase Helpers
  // -------------------------------------------------------------------

  private URL getFileBase() throws Exception {
    if (fileBase != null) {
      URL returnValue = null;
      if (FeatureFlags.isSet(270)) {
        returnValue = resolveUrl(fileBase, true);
      } else {
        returnValue = new URL(fileBase);
      }

      // Flag 79 logs the resolved value.
      if (FeatureFlags.isSet(79)) {
        Log.d(logTag, "FileBase Value: "
                                  + String.valueOf(returnValue.toString()));
      }
      return returnValue;
    } else {
      return getCodeBase();
    }
  }

  /**
   * Returns the document base as a string. Without a configured value this is
   * documentBaseFallback, which may be null. With flag 270 the placeholder is resolved with
   * collapseFlag false.
   */
  private String getDocumentBaseString() throws Exception {
    if (docBase != null) {
      String returnValue = null;
      if (FeatureFlags.isSet(270)) {
        returnValue = resolveUrl(docBase, false).toString();
      } else {
        returnValue = docBase;
      }

      if (FeatureFlags.isSet(79)) {
        Log.d(logTag,
                                  "DocumentBase Value: "
                                      + String.valueOf(returnValue));
      }

      return returnValue;
    } else {
      return documentBaseFallback;
    }
  }

  /**
   * The placeholder is found regardless of case. If the applet's document base cannot be
   * normalized, the candidate reaches the URL constructor with the placeholder still in it.
   */
  private URL resolveUrl(String candidate, boolean collapseFlag) throws Exception {
    // Replace a "<documentbase>" placeholder with the applet's document base, if that is known
    if (candidate.toLowerCase().indexOf(
        "<documentbase>") != -1) {
      URL documentBase = AppUtil.normalizeDocumentBase(getDocumentBase(),
                                              logTag);

      if (documentBase != null) {
        return AppUtil.replaceDocumentBase(
                candidate, "<documentbase>", documentBase,
                collapseFlag,
                logTag);
      }
    }

    return new URL(candidate);
  }

  /**
   * Turns each page color entry into an int and hands the array to the document. If parsing
   * throws, the loop stops and the remaining entries keep the int default of 0. This is only
   * called when a list of page files is opened.
   */
  private final void loadPageIndexes() {
    if (pageColors != null) {
      int[] pages = new int[pageColors.length];
      try {
        for (int i = 0; i < pageColors.length; i++) {
          int indexValue = AppUtil.toInt(
                  pageColors[i], 0);
          pages[i] = indexValue;
        }
      } catch (Exception ex) {
      }
      document.setPageColors(pages);
    }
  }

  /**
   * Handles the link event here when it is addressed to this applet, otherwise
   * passes it to the performLinkCommand method of the other applets.
   * @param event the event with the command and link Name
   */
  private void dispatchLinkCommand(PageEvent event) {
    // Nothing is forwarded before the first open completes or while links are disabled.
    if (linkEnabled && traceEnabled) {
      try {
        if (parentOrThis() != null) {
          try {

            Enumeration applets = getAppletContext().getApplets();

            while (applets.hasMoreElements()) {
              Applet next = (Applet) applets.nextElement();

              if (next != null) {
                boolean foundOurselfs = false;

                // Both this applet and the applet field count as this applet.
                if (next.equals(this)) {
                  foundOurselfs = true;
                }

                if (applet != null && next.equals(applet)) {
                  foundOurselfs = true;
                }

                if (foundOurselfs == true) {
                  // Local events go to this document. Other events go to the linked document, and
                  // are dropped when there is none.
                  if (event.isLocal()) {
                    dispatchLink(event,
                                                               appName,
                                                               document);
                  } else if (document.hasLinkedDocument()) {
                    dispatchLink(event,
                                                               appName,
                                                               document.getLinkedDocument());
                  }
                }
                // If a different app, lookup performLinkCommand method and
                // call it
                else {
                  Invoker refl = null;
                  Method refl1 = null;
                  try {
                    // Other applets are called by reflection through their performLinkCommand
                    // method, with the event and appName. Applets without that method are skipped,
                    // and a failure is printed and does not stop the loop.
                    refl = new Invoker(next);
                    refl1 = refl.findMethod("performLinkCommand");
                    if (refl1 != null) {
                      refl.invoke(refl1,
                                               event,
                                               appName);
                    }

                  } catch (Exception ex) {
                    ex.printStackTrace();
                  } finally {
                    refl1 = null;
                    refl.release();
                  }
                }
              }
            }
          } catch (Exception ex) {
            AppUtil.reportException(ex);
          }
        }
      } catch (Exception ex) {
        AppUtil.reportException(ex);
      }
    }
  }

  /**
   * Entry point for script calls. The event is handed to processEvent and its result returned.
   */
  public final String javaScriptUpdate(PageEvent event) {
    return processEvent(event);
  }


   private  boolean                      mayScriptResult=                false;
   private  boolean                      mayScriptChecked=               false;

   // ****************************************************************************
   // private String processEvent(PageEvent p_event)
   //
   //  Purpose: Handles document navigation events and forwards events to the
   //           JavaScript, server and image click handlers.
   // ****************************************************************************
   private final String processEvent(PageEvent p_event)
   {
      String resultS = "";
      if (disposed)
      {
         return resultS;
      }
      try
      {
         // Events are handled only in these modes. Otherwise, and after dispose, the result is the
         // empty string.
         if (isReservedName(logTag) ||
             AppUtil.isHostMode(logTag) ||
             AppUtil.isEmbeddedMode(logTag) ||
             AppUtil.isStandalone() || AppUtil.isScriptMode(logTag)
            )
         {
            if(p_event.getType()==49)
            {
               dispatchLinkCommand(p_event);
            }
            else
            if(p_event.getType()==16)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoNextDoc();
               // The event is rewritten to type 20 with a "Doc i of n" description, such as "Doc 2
               // of 5". Because this is an else-if chain, the rewrite does not reach the type 20
               // branch and does not reopen the document.
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==17)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoPrevDoc();
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==18)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoFirstDoc();
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==19)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoLastDoc();
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==20)
            {
               try
               {
                  // autoNext is true only for the duration of openDoc. The finally block resets it
                  // even when openDoc throws.
                  autoNext=true;
                  openDoc(p_event.getDocNumber());
               }
               finally
               {
                  autoNext=false;
               }
            }

            if (p_event.getType() == 11)
            {
               // For type 11 the description itself is evaluated as the script command, and the
               // result becomes the return value.
               resultS = callEventHandler(p_event.getDescription(), p_event.getType());
            }
            else
            if ((eventHandler != null) ||
               (serverEventHandler != null) ||
               (eventInterest != null) ||
               (imageHandlerUrl != null))
            {
               // Interests alone, without any handler to deliver to, yield an explanatory message
               // instead of a call.
               if (eventHandler == null &&
                  serverEventHandler == null &&
                  eventInterest != null &&
                  imageHandlerUrl == null)
               {
                  resultS = "Javascript event handler has not been defined";
               }
               else
               if (eventHandler != null ||
                  serverEventHandler != null ||
                  imageHandlerUrl != null)
               {
                  if (mayScript == null)
                  {
                     // When only imageHandlerUrl is configured and MayScript is absent, events
                     // other than type 23 still go on to the server and image handlers.
                     if (imageHandlerUrl == null || p_event.getType() == 23)
                     {
                        return("The MayScript tag needs to be included in your HTML, and set to a value of 'TRUE' for " +
                           "your EventHandler to work (" + eventHandler + ").");
                     }
                  }
                  else
                  if (!isMayScript())
                  {
                     return("The MayScript tag needs to be set to a value of 'TRUE' for " +
                        "your EventHandler to work (" + eventHandler + ").");
                  }

                  if (eventHandler != null)
                  {
                     boolean propogate = false;
                     if (eventInterests != null)
                     {
                        // eventInterests is keyed by the event type as a decimal string, for
                        // example "16". Events not listed are not passed to the JavaScript
                        // handler.
                        if (eventInterests.get("" + p_event.getType()) != null)
                        {
                           propogate = true;
                        }
                     }
                     if(FeatureFlags.isEnabled(6))Log.debug(logTag,traceEnabled + ">JS: Event propogate = " +propogate+", event = " + p_event);

                     if (propogate)
                     {
                        // Flagged events get an (NW) suffix on their description
                        if(p_event.isNewWindow() && p_event.getType()!=23)
                        {
                           resultS = callEventHandler(eventHandler + "(" + p_event.getType() +
                              ", '" + escapeScriptString(p_event.getDescription()) + " (NW)')", p_event.getType());
                        }
                        else
                        {
                           resultS = callEventHandler(eventHandler + "(" + p_event.getType() +
                              ", '" + escapeScriptString(p_event.getDescription()) + "')", p_event.getType());
                        }
                     }
                  }
                  if (serverEventHandler != null &&
                     p_event.getType() != 34 &&
                     p_event.getType() != 44 &&
                     p_event.getType() != 45
                     )
                  {
                     String s = new String(serverEventHandler);
                     s = AppUtil.resolveUrl(getCodeBase(), s, logTag).toString();
                     // NOTE : description is url encoded ...
                     s += "id=" + p_event.getType() + "&description=" + AppUtil.urlEncode(p_event.getDescription());
                     if(AppUtil.isDebug())Log.debug(logTag, "Server object = " + s);
                     AppUtil.sendRequest(s, this, null, true, logTag);
                  }
                  if(imageHandlerUrl!=null && p_event.getType()!=23 && p_event.getType()!=44 && p_event.getType()!=45)
                  {
                     boolean doHandleEvent=false;
                     if(clickFlag!=null)
                     {
                        doHandleEvent = !parseBoolean(clickFlag) ? true : false;
                     }
                     else
                     {
                        doHandleEvent = true;
                     }
                     // When clickFlag is absent or not "true", image clicks are taken from event
                     // type 7. When clickFlag is "true", they are taken from type 8.
                     if(doHandleEvent?p_event.getType()==7:p_event.getType()==8)
                     {
                        String mediaType = p_event.getMediaType();
                        if(mediaType!=null && mediaType.toLowerCase().equals("image"))
                        {
                           boolean doMap=true;
                           if(imageKeyName!=null)
                           {
                              // Only the first character of imageKeyName is compared, in both
                              // lower and upper case. The key is consumed only when it matches.
                              int index = 0;
                              char [] chars = imageKeyName.toLowerCase().toCharArray();
                              doMap=false;
                              if(p_event.getKeyChar()==chars[index])
                              {
                                 doMap=true;
                              }
                              chars        = imageKeyName.toUpperCase().toCharArray();
                              if(p_event.getKeyChar()==chars[index])
                              {
                                 doMap=true;
                              }
                              if(doMap)AppUtil.consumeKey();
                           }
                           if(doMap)
                           {
                              String s = new String(imageHandlerUrl);
                              // Fill the <x>, <y>, <r>, <f>, <fo> and <z> placeholders of the handler URL
                              s = AppUtil.urlEncode
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.resolveUrl(getCodeBase(), s, logTag).toString(),
                                 "<x>",
                                 ""+p_event.getX()
                                 ),
                                 "<y>",
                                 ""+p_event.getY()
                                 ),
                                 "<r>",
                                 ""+p_event.getR()
                                 ),
                                 "<f>",
                                 ""+p_event.getFormId()
                                 ),
                                 "<fo>",
                                 "" + (AppUtil.mapFormId(p_event.getFormId().toString(), logTag))
                                 ),
                                 "<z>",
                                 ""+p_event.getZ()
                                 )
                                 );
                              if(AppUtil.isDebug())Log.debug(logTag, "Server object = " + s);
                              if(clickTarget!=null)
                              {
                                 Environment.openUrlInTarget(new URL(s),clickTarget,this,null,logTag,"AppletOpenOnClick1");
                              }
                              else
                              {
                                 Environment.openUrl(new URL(s),this,null,logTag,"AppletOpenOnClick2");
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         // Any failure is reported to the caller as the exception text instead of being thrown.
         resultS = e.toString();
         e.printStackTrace();
      }
      return resultS;
   }

   private static String escapeScriptString(String p_string)
   {
      String string = String.valueOf(p_string);
      StringBuffer buf = new StringBuffer(string.length() + 16);
      for (int i = 0; i < string.length(); i++)
      {
         char c = string.charAt(i);
         if (c == '\\' || c == '\'' || c == '"')
         {
            buf.append('\\').append(c);
         }
         else
         if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029' || c == '<' || c == '>')
         {
            String hex = Integer.toHexString(c);
            buf.append("\\u");
            for (int j = hex.length(); j < 4; j++)
            {
               buf.append('0');
            }
            buf.append(hex);
         }
         else
         {
            buf.append(c);
         }
      }
      return buf.toString();
   }

   private final boolean isMayScript()
   {
      try
      {
         // The MayScript value is parsed once and cached. Later changes to mayScript are not seen.
         if(!mayScriptChecked)
         {
            if(mayScript!=null)
            {
               mayScriptResult=parseBoolean(mayScript);
            }
            else
            {
               mayScriptResult=false;
            }
            mayScriptChecked=true;
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      return mayScriptResult;
   }

   private Object getWindowObject()
   {
      try
      {
        JSObject win      = null;
        try
        {
           // When this applet is nested in a different parent applet, the window comes from the
           // parent's getJSWindow. Any failure falls back to JSObject.getWindow on the parent if
           // it is an Applet, otherwise on this applet.
           Object parent           = getParentApplet(logTag);
           if (parent != null && parent!=this)
           {
              win = (JSObject)getParentAppletInvoke(logTag).invoke("getJSWindow");
           }
           else
           {
              win = JSObject.getWindow(this);
           }
        }
        catch(Throwable ex)
        {
           if(AppUtil.isDebug())ex.printStackTrace();
        }
        if(win==null)
        {
           try
           {
              Object parent           = getParentApplet(logTag);
              if (parent != null && parent instanceof Applet)
              {
                 return JSObject.getWindow((Applet)parent);
              }
              return JSObject.getWindow(this);
           }
           catch(Exception ex)
           {
              if(ex instanceof JSException)
              {
                 Log.debug(logTag,"Unable to retrieve JS parent window. Ensure that a mayscript=\"true\" element is listed in the <applet> tag");
              }
              return null;
           }
        }
        return win;
      }
      catch(NoClassDefFoundError ex)
      {
         Log.debug(logTag, "getJSWindow failed: " + ex.getMessage());
         if(AppUtil.isDebug())ex.printStackTrace();
      }
      return null;
   }

   private Object evalScript(String command)
   {
      try
      {
         Object parent           = getParentApplet(logTag);
         if(FeatureFlags.isEnabled(6))Log.debug(logTag,traceEnabled + ">JS: Parent = " + parent);

         // Commands go through the parent applet's evalJSCommand when nested. If that throws,
         // evaluation is retried directly in this applet's window, and null is returned when both
         // fail.
         if (parent != null && parent!=this)
         {
            return getParentAppletInvoke(logTag).invokeWithArg("evalJSCommand", command);
         }
         else
         {
            JSObject win              = JSObject.getWindow(this);
            if(win!=null)
               return win.eval(command);
         }
      }
      catch(Exception ex)
      {
         try
         {
            JSObject win              = JSObject.getWindow(this);
            if(win!=null)
               return win.eval(command);
         }
         catch(Exception ex2)
         {
         }

         return null;
      }
      catch(NoClassDefFoundError ex)
      {
         Log.debug(logTag, "evalJSCommand failed: " + ex.getMessage());
         if(AppUtil.isDebug())ex.printStackTrace();
         return null;
      }
      return null;
   }

   private final boolean isJSReady()
   {
      boolean result=true;
      try
      {
          // JavaScript is reported ready only when MayScript is true, a JSObject window is found,
          // and its string form does not contain "self".
          if(isMayScript())
          {
             Object winO = getWindowObject();
             JSObject win              = null;
             if(winO instanceof JSObject)win = (JSObject)getWindowObject();
             if(win==null)result=false;
             if(win.toString().toLowerCase().indexOf("self")>=0)result=false;
          }
          else
          {
             result=false;
          }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      catch(NoClassDefFoundError ex)
      {
         Log.debug(logTag, "initJS failed: " + ex.getMessage());
         if(AppUtil.isDebug())ex.printStackTrace();
         result=false;
      }
      return result;
   }

   public final void setEventHandlerResponse(String p_string)
   {
      eventHandlerResponse=p_string;
   }

   private final String callEventHandler(String command, int p_eventId)
   {
      try
      {
         Object result;
         if(isMayScript() && (!AppUtil.isScriptDisabled(logTag) || AppUtil.isScriptMode(logTag)))
         {
            result = null;

            if(FeatureFlags.isEnabled(6))Log.debug(logTag,"EventHandler: calling " + command);
            // The response is cleared before evaluating so that a setEventHandlerResponse call
            // made by the script during eval is the one picked up. It replaces a null result or a
            // result starting with "undefined".
            eventHandlerResponse=null;
            result = evalScript(command);
            if(FeatureFlags.isEnabled(6))
            {
               Log.debug(logTag, "EventHandler: " + eventHandler + " returned <" + result + ">");
               Log.debug(logTag, "EventHandler: " + eventHandler + " response <" + eventHandlerResponse + ">");
            }

            if(result==null)
            {
               result=eventHandlerResponse;
            }
            else
            if(result.toString().toLowerCase().startsWith("undefined"))
            {
               result=eventHandlerResponse;
            }
            if(FeatureFlags.isEnabled(6))Log.debug(logTag, "EventHandler: " + eventHandler + " final response <" + result + ">");
            try
            {
               if(result!=null)
               {
                  // Results for event type 23 are always swallowed as "", even when the script
                  // returned a value.
                  if(p_eventId==23)
                     return "";
                  else
                     return result.toString();
               }
            }
            catch(Exception ex)
            {
            }
         }
      }
      catch(Exception ex)
      {
         // skipOpenAlt is set by shutdownApplet, so script errors raised during shutdown are not
         // logged or recorded. They fall through to the final "".
         if(!skipOpenAlt)
         {
            Log.debug(logTag,"Error processing : " + command);
            eventHandlerError=ex.toString();
            ex.printStackTrace();
            return ex.toString();
         }
      }
      return "";
   }

   private final void updateBounds(boolean p_quiet)
   {
       if (!imageFailed && isReservedName(logTag))
       {
           try
           {
              Rectangle       r         = new Rectangle(0, 0, 0, 0);
              if(!isJSReady())
              {
                 return;
              }
              String previousWidth = callEventHandler(widthExpr, -1);
              String previousHeight = callEventHandler(heightExpr, -1);

              // Double.valueOf throws on the empty string that callEventHandler returns when
              // scripting is unavailable. The catch below then clears clipBounds unless the call
              // is quiet.
              double a = Double.valueOf(previousWidth);
              double b = Double.valueOf(previousHeight);

              int _newClient = (int)Math.round(a);
              int _newClient1 = (int)Math.round(b);

              boolean changed = false;
              // appletSize is set only on the first successful measurement and never updated, so
              // changed means "differs from the first size seen", not from the previous call.
              if(appletSize==null)
              {
                 appletSize = new Dimension(_newClient,_newClient1);
              }
              else
              if(appletSize.width!=_newClient || appletSize.height!=_newClient1)
              {
                 changed=true;
              }

              a *= ((double)layoutPasses) / 100.0;
              b *= ((double)heightPercent) / 100.0;
              r.width = _newClient- widthMargin;
              r.height = _newClient1- heightMargin;

              Rectangle fullBounds = getBounds();

              // Reload the page once the window size changed and the applet no longer fits
              if((r.x<fullBounds.x ||
                  r.y<fullBounds.y ||
                  r.width > fullBounds.width + 5 ||
                  r.height > fullBounds.height + 5) && changed && boundsCaptured)
              {
                 boundsChanged=true;
                 if(!p_quiet)
                 {
                    // imageFailed latches, so the page reloads at most once. Every later
                    // updateBounds call returns at the first test because the document panel has
                    // already been removed.
                    if(!imageFailed)
                    {
                       imageFailed=true;
                       remove(document);
                       callEventHandler("location.reload()", -1);
                    }
                 }
              }

              if(!imageFailed && !p_quiet)
              {
                 // clipBounds is the script-reported size minus the margins, clamped to
                 // getBounds(). A non-positive width or height discards it below.
                 if(clipBounds==null)
                 {
                    clipBounds= new Rectangle(0,0,0,0);
                 }
                 clipBounds.x = r.x;
                 clipBounds.y = r.y;
                 clipBounds.width = r.width;
                 clipBounds.height = r.height;
                 if(clipBounds.x<fullBounds.x)
                 {
                    clipBounds.x=fullBounds.x;
                 }
                 if(clipBounds.y<fullBounds.y)
                 {
                    clipBounds.y=fullBounds.y;
                 }
                 if(clipBounds.width>fullBounds.width)
                 {
                    clipBounds.width=fullBounds.width;
                 }
                 if(clipBounds.height>fullBounds.height)
                 {
                    clipBounds.height=fullBounds.height;
                 }

                 boundsCaptured=true;
              }
              if (!p_quiet && clipBounds!=null && (clipBounds.width<=0 || clipBounds.height<=0))
              {
                 clipBounds=null;
              }
           }
           catch (Exception e)
           {
              if (!p_quiet)
                   clipBounds=null;
           }
       }
   }

   public void setBackgound(Color p_color)
   {
      try
      {
         if(p_color!=null)
         {
           if(!disposed)
           {
              // The applet and default backgrounds come from backgroundSpec, while the document
              // panel receives p_color. Nothing changes when p_color is null or after dispose, and
              // errors are silently dropped.
              Environment.setDefaultBackground(AppUtil.parseColor(backgroundSpec));

              super.setBackground(AppUtil.parseColor(backgroundSpec));
              if(document!=null)
              {
                  document.setBackground(p_color);
              }
           }
         }
      }
      catch(Exception ex)
      {
         return;
      }
   }

   /**
    * Only "true" after trimming, in any case, counts as true. Null and every other value are
    * false.
    */
   private static boolean parseBoolean(String p_string)
   {
      String string =    AppUtil.trimValue(p_string);
      if(string!=null)
      {
         if(string.toLowerCase().equals("true"))
         {
            return true;
         }
      }
      return false;
   }
   /**
    * Blank, non-numeric and unparsable input all give 0. isNumeric accepts '-' at any position, so
    * "1-2" passes that check, but the catch turns its parse failure into 0.
    */
   private static int parseIntParam(String p_string)
   {
      int result=0;
      if(!AppUtil.isBlank(p_string))
      {
         String string =    AppUtil.trimValue(p_string);
         try
         {
            if(string!=null)
            {
               if(isNumeric(string))
               {
                  result=Integer.parseInt(string);
               }
            }
         }
         catch(Exception ex)
         {
         }
      }
      return result;
   }
   private static double parseDoubleParam(String p_string)
   {
      return AppUtil.parseDouble(AppUtil.trimValue(p_string), 0.0);
   }
   private boolean [] parseBooleanList(String p_string)
   {
      String string =   AppUtil.trimValue(p_string);
      if(string!=null)
      {
         // StringTokenizer skips empty fields, so "a,,b" yields two entries, not three.
         StringTokenizer st = new StringTokenizer(string,",");
         int nextPos = 0;
         boolean []      booleanArr = new boolean[st.countTokens()];
         while(st.hasMoreTokens())
         {
            String name = st.nextToken();
            if(name!=null)
            {
               // A token counts as true when it contains "true" anywhere, in any case. For
               // example, "true,no" gives {true, false}.
               if(name.toLowerCase().indexOf("true")>=0)booleanArr[nextPos]=true;
            }
            else
            {
               booleanArr[nextPos]=false;
            }
            nextPos++;
         }
         return booleanArr;
      }
      return null;
   }

   private String [] parseStringList(String p_string)
   {
      String string =    AppUtil.trimValue(p_string);
      if(string!=null)
      {
         StringTokenizer st = new StringTokenizer(string,",");
         int nextPos = 0;
         String []      arr = new String[st.countTokens()];
         while(st.hasMoreTokens())
         {
            String name=st.nextToken();
            if(name!=null)
            {
               arr[nextPos]=AppUtil.trimValue(name);
            }

            nextPos++;
         }
         return arr;
      }
      return null;

   }
   private  Rectangle parseRectangle(String p_string)
   {

      String 											string    =  AppUtil.trimValue(p_string);
      if(string!=null)
      {
         Rectangle 			rect =      null;
         StringTokenizer st = new StringTokenizer(string,",");

         // Exactly four comma-separated fields are required, otherwise null. The values 40, 40,
         // 200 and 220 are passed to AppUtil.parseInt for left, top, width and height
         // respectively.
         if(st.countTokens()!=4)return null;

         String left = st.nextToken();
         String top = st.nextToken();
         String width = st.nextToken();
         String height = st.nextToken();

         if(left!=null && top!=null && width!=null && height!=null)
         {
            rect = new Rectangle(AppUtil.parseInt(left, 40), AppUtil.parseInt(top, 40),
               AppUtil.parseInt(width, 200), AppUtil.parseInt(height, 220));
         }
         return rect;
      }
      return null;
   }
   private static boolean isNumeric(String p_string)
   {
    String string =    AppUtil.trimValue(p_string);
      if(string==null)return false;
      if(string.equals(""))return false;
      char[] digits = string.toCharArray();
      boolean retval = true;
    for (int i = 0; i < string.length(); i++)
    {
       if(!Character.isDigit(digits[i]) && digits[i] != '-' )
       {
            retval = false;
            break;
       }
    }
    return retval;
   }
   public final void print(Graphics p_graphics)
   {
    try
      {
         // Nothing is printed while no document panel exists.
         if(document!=null)
         {
            document.print(p_graphics);
         }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
   }

   private void shutdownApplet()
   {
    AppUtil.prepareStop();

    if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
    {
       Log.debug(logTag,"jiStop1 ");
    }
    int threadCount=0;
    try
    {
       // Shutdown order: the quick start is stopped, destroyRunning is set, both buffers are
       // stopped, and skipOpenAlt silences script errors. Only then is the document locked and
       // deactivated.
       shutdownQuickstart();
       destroyRunning=true;
       if(commandLock!=null)
       {
          commandLock.setRunning(false);
       }
       if(commandQueue!=null)
       {
          commandQueue.setRunning(false);
       }
       // instanceCount is static and shared by all applets. It is raised here and lowered in the
       // finally block, so it counts shutdowns currently in progress.
       instanceCount++;
       skipOpenAlt=true;
       if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
       {
          Log.debug(logTag,"jiStop1a ");
       }
       if(quickStart!=null)
       {
          quickStart.setStopped(true);
       }
       if(document!=null)
       {
          document.setLocked(true);
          document.setActive(false);

          document.setFitMode(false,-1);
          // For a reserved name the document gets onAppletStart instead of being reset to view
          // mode 0 and reported as stopped.
          if(!isReservedName(logTag))
          {
             if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
             {
                Log.debug(logTag,"jiStop1b1 ");
             }
             document.setViewMode(0);
             if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
             {
                Log.debug(logTag,"jiStop1b2 ");
             }
             notifyAppletStopped();
          }
          else
          {
             if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
             {
                Log.debug(logTag,"jiStop1c ");
             }
             document.onAppletStart();
          }

          if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
          {
             Log.debug(logTag,"jiStop1d ");
          }
       }
    }
    catch(Exception ex)
    {
       // On failure destroyRunning is cleared again. The finally block still runs, unlocking the
       // document and lowering instanceCount.
       destroyRunning=false;
       return;
    }
    finally
    {
       // Unlocked on every path, including failures, so the document is never left locked after
       // shutdown.
       if(document!=null)
       {
          document.setLocked(false);
       }
       if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
       {
          Log.debug(logTag,"jiStop2 ");
       }
       instanceCount--;
    }
   }

    private String args = null;
    private String startupScript = null;
    private String normalStartupScript = null;
    private String viewLinkURL = null;
    private String viewLinkTarget = null;

    /**
     * Full teardown. dc is passed to releaseCommands and decides whether to join the command
     * thread. The document teardown runs once, guarded by destroyed, but everything in the inner
     * finally runs on every call.
     */
    private void destroyApplet2(boolean dc) {
        try {
            if (FeatureFlags.isEnabled(131)) {
                Log.d(logTag, "jiDestroy start " + Thread.currentThread().getName() + " " + (logTag == null ? "null" : logTag));
            }

            boolean timeout = false;

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy1a");
            }

            int timeoutCount = 0;

            // Logs only when the wait loop below will actually start waiting.
            if ((AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) &&
                    initRunning != false && !(timeoutCount >= 15000)) {

                if (isReservedName(logTag)) {
                    Log.d(logTag, "jiDestroy1aA....!.....");
                }
            }

            // Wait for a running startup to complete before tearing down
            while (initRunning != false && !(timeoutCount >= 15000)) {
                // The wait applies only to reserved names; any other tag leaves at once, even
                // while startup is still running.
                if (isReservedName(logTag)) {
                    AppUtil.sleep(25, 3, logTag);
                    // Waits up to 15000 ms in 25 ms steps, about 600 polls, before giving up.
                    timeoutCount += 25;
                    timeout = true;
                }
                else {
                    break;
                }
            }

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy1a2");
            }

            // On time-out teardown goes on anyway, with startup possibly still running.
            if (timeoutCount >= 15000) {
                Log.d(logTag, "Time-out while waiting for startup to complete: " + timeoutCount);
            }
            else if (timeout != false) {
                // After a wait that ended normally, pause a further 100 ms before cleanup begins.
                AppUtil.sleep(100, 4, logTag);
            }

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy1a23");
            }

            AppUtil.cleanUp();
            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy1b");
            }

            try {
                destroying = true;

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "jiDestroy2");
                }
                if (destroyed == false) {
                    if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                        Log.d(logTag, "jiDestroy3");
                    }

                    if (isReservedName(logTag)) {
                        if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                            Log.d(logTag, "jiDestroy4");
                        }
                        // For reserved names the view mode is reset and the stop is signalled
                        // before the image is destroyed.
                        document.setViewMode(0);
                        if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                            Log.d(logTag, "jiDestroy5");
                        }
                        notifyAppletStopped();
                        document.markInitialized();
                        if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                            Log.d(logTag, "jiDestroy6");
                        }
                    }

                    if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                        Log.d(logTag, "jiDestroy7");
                    }
                    AppUtil.cleanUp();

                    if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                        Log.d(logTag, "jiDestroy8");
                    }
                    destroyImage();

                    if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                        Log.d(logTag, "jiDestroy9");
                    }

                    // Set only after destroyImage returns without throwing; if anything above
                    // throws, a later call retries this block.
                    destroyed = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "jiDestroy9a");
                }

                try {
                    // destroyImage may already have disposed and cleared these maps; the null
                    // checks make the second pass a no-op.
                    if (paramCache != null) {
                        paramCache.dispose();
                        paramCache = null;
                    }
                } catch (Exception ex) { }

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "jiDestroy9b");
                }

                try {
                    if (htmlParams != null) {
                        htmlParams.dispose();
                        htmlParams = null;
                    }
                } catch (Exception ex) { }

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "jiDestroy9c");
                }
                try {
                    // appletLog is static, so this disposes and clears it for every instance of
                    // the class. After the first destroy, later instances find it null and skip
                    // this step.
                    if (appletLog != null) {
                        appletLog.dispose();
                        appletLog = null;
                    }
                } catch (Exception ex) { }

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "jiDestroy9d");
                }

                // Runs even if the document teardown threw, so the command thread is always
                // released.
                releaseCommands(dc);

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "jiDestroy10");
                }

                if (!FeatureFlags.isEnabled(69)) {
                    try {
                        ByteSink.flush(null, logTag, false, null);
                    }
                    catch (Exception e) { }
                }

                // Reset in the finally so the static flag never stays set after a failed destroy.
                destroying2 = false;
            }

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy11");
            }

            AppUtil.cleanUp();

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy12");
            }

            AppUtil.releaseShared();
            // Globals are released only when disposed is false; the shared release above always
            // runs.
            if (disposed == false) {
                AppUtil.releaseGlobals();
            }

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy13");
            }
            clearEventInterest();

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "jiDestroy14");
            }
        }
        finally {
            // Cleared on every exit path, including exceptions thrown before the inner try.
            destroyRunning = false;

            if (FeatureFlags.isEnabled(131)) {
                Log.d(logTag, "jiDestroy end " + Thread.currentThread().getName() + " " + (logTag == null ? "null" : logTag));
            }
        }
    }

    /**
     * Blocks until the command queue is drained and no command is pending. There is no time limit,
     * so it returns only once both conditions hold.
     */
    private final void waitForCommands() {

        // Nothing to wait for before the queue exists or once shutdown has begun.
        if (commandQueue2 == null || AppUtil.isShutdown()) {
            return;
        }

        if (commandProcessor != null) {
            if (AppUtil.isDebugMode() || FeatureFlags.isEnabled(131)) {
                Log.d(logTag, "Applet command processor waiting for commands");
            }

            // Wakes the processor before polling; a sleeping processor would not drain the queue
            // on its own.
            commandProcessor.wake();

            // Wait until the processor has drained the queue
            if (commandQueue2.size() > 0) {
                while (commandQueue2.size() > 0) {
                    AppUtil.sleep(10, 0, logTag);
                }
            }
        }

        while (commandPending != false) {
            AppUtil.sleep(10, 0, logTag);
        }
    }

    /**
     * Closes command intake, releases both locks and drops the queue. The thread is joined only
     * when waitForCommands is true and a thread exists.
     */
    private final void releaseCommands(boolean waitForCommands) {
        try {
            // Cleared before the wake below, so the woken processor already sees intake closed.
            commandsOpen = false;

            if (AppUtil.isDebugMode() || FeatureFlags.isEnabled(131)) {
                Log.d(logTag, "Applet command processor releasing commands: " + waitForCommands);
            }

            if (commandProcessor != null) {
                commandProcessor.wake();
            }

            unlockCommand();
            releaseSecondaryLock();

            if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                Log.d(logTag, "set commandLock to null in releaseCommands");
            }
            commandLock = null;
            commandQueue = null;

            if (commandThread != null && waitForCommands) {
                try {
                    // An interrupt during the join is ignored and teardown continues.
                    AppUtil.joinThread(commandThread, logTag);
                }
                catch (InterruptedException ex) {}
            }

        } catch (Exception ex) { }

        // Outside the try, so event release runs even when an earlier step throws.
        EventHandler.release(logTag);
    }

    @Override
    public void resize(int width, int height) {
        // A 0x0 request on an embedded applet is replaced by the host window's size, if that size
        // can be obtained.
        if (width == 0 && height == 0 && hostWindow != null) {
            if (AppUtil.isEmbedded(logTag)) {
                if (hostWindow.getSize().width == 0 && hostWindow.getSize().height == 0) {
                    // Give the host window a chance to lay out before taking its size
                    hostWindow.validate();
                    int count = 0;
                    // At most 10 sleeps of 50 ms, about 500 ms. If the window is still 0x0 after
                    // that, 0x0 is passed through.
                    while (hostWindow.getSize().width == 0 && hostWindow.getSize().height == 0 && count++ < 10) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ex) { }
                    }
                    width = hostWindow.getSize().width;
                    height = hostWindow.getSize().height;
                }
            }
        }

        super.resize(width, height);
    }

    /**
     * Detaches and disposes the document. The flags and the finally block are applied even when
     * there is no document.
     */
    private void destroyImage() {
        AppUtil.cleanUp();

        if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-DestroyImage1");
        }

        boolean blnFlag = false;
        traceEnabled = blnFlag;
        boundsCaptured = blnFlag;
        imageFailed = blnFlag;

        try {
            if (document != null) {
                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage2");
                }
                // Each document call that may throw has its own try, so one failure does not stop
                // the removal below.
                document.rerouteBrowser(this);
                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage3-1");
                }
                try {
                    document.redrawDocumentForced();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage3-2");
                }
                try {
                    document.stopApplet();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage4");
                }
                // The document is removed from the container before the container is refreshed, so
                // the refresh works without it.
                remove(document);

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage4a");
                }
                AppUtil.refreshContainer(this, logTag);

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage5");
                }
                AppUtil.cleanUp();

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage7");
                }

                if (paramCache != null) {
                    paramCache.dispose();
                    paramCache = null;
                }

                if (htmlParams != null) {
                    htmlParams.dispose();
                    htmlParams = null;
                }

                if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
                    Log.d(logTag, "A-DestroyImage8");
                }
                document = null;
            }
        } catch (Exception ex) { }
        finally {
            // Always clears the active object and the busy flag, even when the teardown above
            // failed part way.
            AppUtil.setActiveObject(null, logTag);
            AppUtil.cleanUp();
            imageBusy = false;
        }

        if (AppUtil.isDebugMode() || AppUtil.traceMode || AppUtil.verboseMode || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-DestroyImage9");
        }
    }

	private int statusCode = 0;
	private static int iIndex = 0;

	// With rootdir= the viewer walks a directory tree and test-loads every file,
	// otherwise it opens the viewer in its own frame.
	public static void main(String[] args)
	{
		// Each call gets its own id, "-ap0", "-ap1" and so on, which tags every log line and
		// setting of this instance.
		String iid = "-ap" + (iIndex++);
		AppUtil.registerInstance(new Integer(0), iid);
		AppUtil.initialize(iid);
		AppUtil.initDefaults();

		if (startRequested)
		{
			AppUtil.setDebugMode(true);
			Log.e(iid, "Start1");
		}

		try
		{
			String listFile = null;
			String logFile = null;
			String rootDir = null;
			String resourceDir = null;

			if (args != null && args.length > 0)
			{

				// debug= is looked for from args[1] onward, because args[0] is kept for res= or a
				// document path. The first match wins.
				for (int ctr = 1; ctr < args.length; ctr++)
				{
					String temp = args[ctr];
					if (temp.startsWith("debug="))
					{
						debugLevel = AppUtil.parseInt(temp.substring(6), 0);
						break;
					}
				}

			}

			if (args != null && args.length > 0)
			{

				// Option names are tested in lower case; their values are kept as given.
				String temp = args[0].toLowerCase();
				if (temp.startsWith("res="))
				{
					resourceDir = args[0].substring(4);
				}

				// Positions are fixed: listfile= must be args[1], rootdir= args[2] and logfile=
				// args[3]. None of them is read with fewer than three arguments.
				if (args.length > 2)
				{
					String args1 = args[1].toLowerCase();
					String args2 = args[2].toLowerCase();
					if (args1.startsWith("listfile="))
					{
						listFile = args[1].substring(9);

					}

					if (args.length > 3)
					{
						String args3 = args[3].toLowerCase();
						if (args3.startsWith("logfile="))
						{
							logFile = args[3].substring(8);
						}
					}

					// A rootdir= value switches main to the directory walk instead of the window.
					if (args2.startsWith("rootdir="))
					{
						rootDir = args[2].substring(8);

						Log.d(iid, " ");
						Log.d(iid, " - viewONE image search and test -");
						Log.d(iid, " ");
						Log.d(iid, "Using resource directory : " + resourceDir);
						Log.d(iid, "Using listfile : " + listFile);
						Log.d(iid, "Using rootdir : " + rootDir);

						if (logFile != null)
						{
							Log.d(iid, "Using logfile : " + logFile);

						}
					}
				}

			}

			String forceMode = null;

			// Only levels 1, 2 and 4 preset flags; any other level leaves the defaults.
			if (debugLevel == 1)
			{
				// Debug defaults
				FeatureFlags.setFlag(206, true);
				FeatureFlags.setFlag(237, true);
			}
			else if (debugLevel == 2)
			{

				FeatureFlags.setFlag(7, true);
				FeatureFlags.setFlag(59);
				FeatureFlags.setFlag(115);
			}
			else if (debugLevel == 4)
			{
				// Debug defaults
				FeatureFlags.setFlag(237, true);
				FeatureFlags.setFlag(6, "pro");
				FeatureFlags.setFlag(7, true);
			}

			if (debugLevel == 1)
			{
			}

			// Both the walk and the window use this panel, so it is built before the branch.
			DocumentPanel viewONE = new DocumentPanel(false, null, null, resourceDir,
					null, forceMode, iid, false);
			viewONE.setAllowSave(true);
			if (debugLevel == 1)
			{
			}

			viewONE.enableAllIntelligentZoom(true);

			if (rootDir != null)
			{
				Log.d(iid, " ");
				Log.d(iid, "Starting...");

				ByteSink walkLog = null;

				if (logFile != null)
				{
					try
					{
						// The old log is removed first so each run starts a new one. A failure,
						// such as a missing file, is ignored.
						ByteSink.deleteFile(logFile, iid);
					}
					catch (Exception ignored)
					{
						// ignore
					}
					try
					{
						// If the log cannot be opened, the process exits unless noSystemExit is
						// set. In that case the walk goes on with walkLog left null.
						walkLog = new ByteSink(logFile, true, false, 0, false,
								viewONE, iid);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (AppUtil.noSystemExit)
						{
							Log.d(iid, "System Exit 5");
						}
						else
						{
							System.exit(0);
						}

					}

				}

				FileOutputStream listStream = null;

				if (listFile != null)
				{

					try
					{
						// Opened in append mode, so failure lists from earlier runs are kept.
						listStream = new FileOutputStream(listFile, true);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();

						if (AppUtil.noSystemExit)
						{
							Log.d(iid, "System Exit 7");
						}
						else
						{
							System.exit(0);
						}
					}

				}

				int totalFiles = 0;
				int totalFolders = 0;
				int totalFilesFailed = 0;
				int totalImagesFailed = 0;

				long startTime = System.currentTimeMillis();
				long timeOK = 0;
				long timeFailed = 0;
				long timeOther = 0;
				int totalImages = 0;

				// The viewer must start before any file is tried. If it does not, only the summary
				// is written.
				if (!viewONE.openDocument((ActionHandler) null))
				{
					Log.d(iid, "Problem starting.");
				}
				else
				{
					Log.d(iid, "Started OK...");
					Log.d(iid, " ");

					if (walkLog != null)
					{
						Log.d(iid, "Working...");
						logMessage(iid, walkLog, "Searching...");
					}
					else
					{
						Log.d(iid, "Searching...");
					}
					logMessage(iid, walkLog, " ");

					// Breadth-first walk: folders are taken from the front of toProcess and new
					// subfolders go on the back. toDiff holds only the files of the current folder
					// and is emptied before the next folder starts.
					ItemMap toProcess = new ItemMap("jiApplet3");
					ItemMap toDiff = new ItemMap("jiApplet4");
					// Counted as one folder before the walk begins.
					toProcess.add(rootDir);

					String separator = AppUtil.getFileSeparator(iid);

					totalFolders = 1;

					// Time limit of 10 s, used for each document load and for each further page.
					int nMilliseconds = 1000 * 10;

					String emptyText = "";

					DocumentPanel.setGlobalFlag2(false);

					// Reset here so the total time excludes viewer startup.
					startTime = System.currentTimeMillis();

					while (toProcess.size() > 0)
					{

						logMessage(iid, walkLog, " ");

						int subFoldersInFolder = 0;
						int filesInFolder = 0;

						String folder = (String) toProcess.get(0);
						toProcess.remove(0);

						String filenameS[] = ByteSink.listFiles(folder, iid);

						if (filenameS != null)
						{

							// Sub folders are queued for later, files are queued for loading
							for (int k = 0; k < filenameS.length; k++)
							{

								String filename = folder + separator + filenameS[k];

								if (ByteSink.isDirectory(filename, iid))
								{

									totalFolders++;
									subFoldersInFolder++;

									toProcess.add(filename);
								}
								else
								{
									totalFiles++;
									totalImages++;
									filesInFolder++;

									toDiff.add(filename);

								}

							}

							logMessage(iid, walkLog, "---Directory--- ");
							logMessage(iid, walkLog, " ");

							logMessage(iid, walkLog,
									"" + folder + " : " + subFoldersInFolder
											+ " subdirectories");
							logMessage(iid, walkLog, "" + folder + " : "
									+ filesInFolder + " files");

							if (walkLog != null)
							{

								Log.d(iid, " ");
								Log.d(iid, "---Directory--- ");
								Log.d(iid, " ");
								Log.d(iid, "" + folder + " : " + subFoldersInFolder
										+ " subdirectories");
								Log.d(iid, "" + folder + " : " + filesInFolder
										+ " files");

							}

							logMessage(iid, walkLog, " ");

							int currentDiff = 0;
							int progressCount = 0;

							while (toDiff.size() > 0)
							{
								String targetS = (String) toDiff.get(0);
								toDiff.remove(0);

								if (!AppUtil.isIgnoredFile(targetS))
								{
									int attempts = 0;

									long st1 = System.currentTimeMillis();

									viewONE.openDocument(targetS, 1);

									// Wait until the document has loaded or the time limit is passed
									int ipassed = 0;
									try
									{
										do
										{
											if (viewONE.isLoadFinished())
											{
												break;
											}

											Thread.sleep(100);

											ipassed += 100;
										}
										while (ipassed <= nMilliseconds);
									}
									catch (Exception ex)
									{
									}

									boolean bOk;
									String sMess;
									// A timeout is known only by ipassed going past the limit, so
									// this test must match the loop condition above.
									if (ipassed > nMilliseconds)
									{
										bOk = false;
										sMess = "failed to load";
									}
									else
									{
										bOk = viewONE.isLoadOk();
										sMess = DocumentPanel.getLastError();
									}

									if (bOk)
									{

										timeOK += (System.currentTimeMillis() - st1);

										if ((viewONE.getPageCount() > 1))
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1) + ": "
															+ targetS + " ("
															+ viewONE.getPageCount()
															+ " pages)");
										}
										else
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1) + ": "
															+ targetS);
										}

										if ((viewONE.getPageCount() > 1))
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1)
															+ ": OK Page 1");

											// Check the remaining pages one by one
											for (int page = 1; page < viewONE.getPageCount(); page++)
											{
												totalImages++;

												long st2 = System.currentTimeMillis();

												// gotoPage is 1-based while page starts at 1, so the
												// second page is asked for first.
												viewONE.gotoPage(page + 1);

												int pageWait = 0;
												// This sleep is outside any inner try, so an
												// interrupt here is caught by the outer handler of
												// main and ends the whole run.
												while (!viewONE.isPageLoaded())
												{
													Thread.sleep(100);
													pageWait += 100;
													if (pageWait > nMilliseconds)
													{
														break;
													}
												}

												boolean pageOk;
												String pageMess;
												if (pageWait > nMilliseconds)
												{
													pageOk = false;
													pageMess = "page " + (page + 1) + " failed to load";
												}
												else
												{
													pageOk = viewONE.isLoadOk();
													pageMess = DocumentPanel.getLastError();
												}

												// The first failed page stops the checks for this
												// file. The file counts as failed once, and its
												// later pages are not counted as images.
												if (!pageOk)
												{
													timeFailed += (System.currentTimeMillis() - st2);

													totalFilesFailed++;
													totalImagesFailed++;

													logMessage(iid, walkLog,
															String.valueOf(currentDiff + 1)
																	+ ": FAILED PAGE + " + (page + 1)
																	+ " (" + pageMess + ")");

													if (listStream != null)
													{
														// Each line is numbered by the running failure count
														// and ends in CRLF.
														listStream.write((String.valueOf(totalFilesFailed)
																+ ": <PAGE " + (page + 1) + " " + targetS
																+ "> (" + pageMess + ")" + "\r\n").getBytes());
													}
													break;
												}

												timeOK += (System.currentTimeMillis() - st2);

												logMessage(iid, walkLog,
														String.valueOf(currentDiff + 1)
																+ ": OK Page " + (page + 1));
											}
										}
										else
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1)
															+ ": OK");
										}
									}
									else
									{
										logMessage(iid, walkLog,
												String.valueOf(currentDiff + 1) + ": "
														+ targetS);

										timeFailed = timeFailed
												+ (System.currentTimeMillis() - st1);

										totalFilesFailed++;
										totalImagesFailed++;

										logMessage(iid, walkLog,
												String.valueOf(currentDiff + 1)
														+ ": FAILED (" + sMess + ")");

										if (listStream != null)
										{
											listStream.write((String.valueOf(totalFilesFailed)
													+ ": " + "<" + targetS + "> (" + sMess + ")" + "\r\n").getBytes());
										}

									}

									// Only files that are not ignored advance currentDiff, but
									// filesInFolder counts every file, so the progress line can
									// stop short of its total.
									currentDiff++;

									// Report progress every ten files
									if (++progressCount > 9)
									{
										progressCount = 0;
										Log.d(iid, currentDiff + " of " + filesInFolder
												+ " processed (" + totalFilesFailed
												+ " failed so far)");
									}

									// Closed after every file so the next openDocument starts
									// empty.
									viewONE.closeDocument();
								}
							}

							logMessage(iid, walkLog, " ");

						}
						else
						{
							// listFiles returned null, so the folder is reported with zero entries
							// and nothing is queued.
							logMessage(iid, walkLog, "" + folder + " : " + 0
									+ " subdirectories");
							logMessage(iid, walkLog, "" + folder + " : " + 0 + " files");

						}
					}
				}

				logMessage(iid, walkLog, " ");

				// Whole seconds; fractions are dropped.
				long timer = (System.currentTimeMillis() - startTime) / 1000;

				logMessage(iid, walkLog, "Complete.");
				logMessage(iid, walkLog, " ");
				logMessage(iid, walkLog, "Total directories processed : "
						+ totalFolders);
				logMessage(iid, walkLog, "Total files processed: " + totalFiles);
				logMessage(iid, walkLog, "Total files OK: "
						+ (totalFiles - totalFilesFailed));
				logMessage(iid, walkLog, "Total images processed: "
						+ totalImages);
				logMessage(iid, walkLog, "Total images OK: "
						+ (totalImages - totalImagesFailed));
				logMessage(iid, walkLog, "Total files failed: "
						+ totalFilesFailed);
				logMessage(iid, walkLog, "Total images failed: "
						+ totalImagesFailed);
				logMessage(iid, walkLog, "Total time taken : " + timer
						+ " seconds");
				logMessage(iid, walkLog, "Total time processing OK images: "
						+ (timeOK / 1000) + " seconds");
				logMessage(iid, walkLog, "Total time processing failed images: "
						+ (timeFailed / 1000) + " seconds");

				if (totalImages - totalImagesFailed > 0)
				{
					// Integer division runs before the conversion to double, so averages are cut
					// to whole milliseconds. For example, timeOK 2500 over 3 images gives 833,
					// shown as 0.833 seconds. The guard above avoids division by zero.
					logMessage(iid, walkLog, "Average time per OK image: "
							+ ((double) (timeOK
									/ (totalImages - totalImagesFailed)) / 1000d)
							+ " seconds");
				}
				if (totalImagesFailed > 0)
				{
					logMessage(iid, walkLog, "Average time per failed image: "
							+ ((double) (timeFailed / totalImagesFailed) / 1000d)
							+ " seconds");
				}

				if (walkLog != null)
				{
					Log.d(iid, "Complete.");
					Log.d(iid, " ");
					Log.d(iid, "Total directories processed : " + totalFolders);
					Log.d(iid, "Total files processed: " + totalFiles);
					Log.d(iid, "Total files OK: "
							+ (totalFiles - totalFilesFailed));
					Log.d(iid, "Total images processed: " + totalImages);
					Log.d(iid, "Total images OK: "
							+ (totalImages - totalImagesFailed));
					Log.d(iid, "Total files failed: " + totalFilesFailed);
					Log.d(iid, "Total images failed: " + totalImagesFailed);
					Log.d(iid, "Total time taken : " + timer + " seconds");
					Log.d(iid, "Total time processing OK images: "
							+ (timeOK / 1000) + " seconds");
					Log.d(iid, "Total time processing failed images: "
							+ (timeFailed / 1000) + " seconds");
					if (totalImages - totalImagesFailed > 0)
					{
						Log
								.d(iid,
										"Average time per OK image: "
												+ ((double) (timeOK / (totalImages - totalImagesFailed)) / 1000d)
												+ " seconds");
					}
					if (totalImagesFailed > 0)
					{
						Log.d(iid, "Average time per failed image: "
								+ ((double) (timeFailed / totalImagesFailed) / 1000d)
								+ " seconds");
					}
				}

				Log.d(iid, " ");

				try
				{
					if (walkLog != null)
					{
						walkLog.close(viewONE);
					}
				}
				catch (Exception ex)
				{
				}

				try
				{
					if (listStream != null)
					{
						listStream.close();
					}
				}
				catch (Exception sdf)
				{
				}

				try
				{
					viewONE.shutdownViewer();
					viewONE.releaseResources();
					viewONE = null;
				}
				catch (Exception e)
				{
				}

				// With noSystemExit set, execution falls through and opens the viewer window as
				// well.
				if (AppUtil.noSystemExit)
				{
					Log.d(iid, "System Exit 8");
				}
				else
				{
					System.exit(0);
				}
			}

			String s_ = Resources.getProductName();

			ProgramWindow applet1 = new ProgramWindow(s_, viewONE, iid);
			Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();

			applet1.getContent().setLayout(new BorderLayout());
			viewONE.setStandaloneMode(true, true);

			PrefReader prefs = new PrefReader(iid);

			Rectangle rB = prefs.getWindowBounds(viewONE);
			if (rB == null)
			{
				// No stored bounds: centre a window of half the screen size
				final int size0 = scr.width / 2;
				final int size1 = scr.height / 2;

				rB = new Rectangle((scr.width - size0) / 2,
						-20 + (scr.height - size1) / 2, size0, size1);
			}

			applet1.setBounds(rB.x, rB.y, rB.width, rB.height);
			applet1.getContent().add(viewONE, "Center");
			viewONE.setMagnifyState(true);
			viewONE.setZoom100State(true);
			viewONE.setFlipState(true);
			viewONE.setClipboardState(true);

			AppUtil.setApplicationMode(true);

			FeatureFlags.setFlag(2);
			viewONE.openDocument((ActionHandler) null);
			viewONE.refreshAnnotationState();

			applet1.setVisible(true);

			// Unless the start succeeded, the window is disposed and the process exits.
			if (viewONE.isStarted())
			{

				if (viewONE.isModified())
				{
					applet1.setTitle(s_ + " - " + AppUtil.getString(81, iid));
				}

				if (args != null && args.length > 0)
				{
					// Tested on the argument as given. With res= the document comes from the first
					// file= argument; otherwise args[0] itself is opened.
					if (args[0].startsWith("res="))
					{
						for (int kkk = 1; kkk < args.length; kkk++)
						{
							String temp = args[kkk];
							if (temp.startsWith("file="))
							{
								viewONE.openDocument(temp.substring(5),
										1);
								break;
							}

						}
					}
					else
					{
						viewONE.openDocument(args[0], 1);
					}
				}

				if (debugLevel == 1)
				{
					String[] testImages = new String[9];
					testImages[0] = "image:v1t.bmp";
					testImages[1] = "image:v1.bmp";
					testImages[2] = "image:v1tmono.bmp";
					testImages[3] = "image:manualp1.jpg";
					testImages[4] = "some text1<n>line2";
					testImages[5] = "image:http://fileserver.example/SampleDemo/docs/filenet/signature1.tif";
					testImages[6] = "image:http://fileserver.example/SampleDemo/docs/filenet/sig.tif";
					testImages[7] = "image:http://fileserver2.example/userA/docs/mixed/signature.tif";
					testImages[8] = "image:http://fileserver2.example/userA/docs/mixed/sample2.tif";
					String[] watermarks = new String[3];
					watermarks[0] = "<Watermark - 4 bit trans><white>";
					watermarks[1] = "<ViewONE Watermark><white>";
					watermarks[2] = "<ViewONE Watermark - 1 bit trans><white>";
					viewONE.setTitle("test");
					AppUtil.setTraceMode(true);
					FeatureFlags.setFlag(235, true);
					FeatureFlags.setFlag(234, true);
					AppUtil.extendedTrace = true;
					viewONE.setViewMode(1);
					FeatureFlags.setFlag(247, true);
					viewONE.openDocument("D:/images/big.tif", 2);
					if (viewONE.getCurrentDocument() == null)
					{
						FeatureFlags.setFlag(2);
						viewONE.refreshButtons();
						viewONE.relayout();
					}
				}
				else if (debugLevel == 2)
				{
					FeatureFlags.setFlag(137, true);
					viewONE.setStandaloneMode(true, true);
					viewONE.setNameOverride("redact {burnable=true}");
					viewONE.openDocument("http://localhost:8080/burner/burner?file=pdf.pdf", 1);
				}
				else if (debugLevel == 4)
				{
					viewONE.setVerbose(true);
					FeatureFlags.setFlag(188, true);
					viewONE.setPermission(24, true);
					FeatureFlags.setFlag(79, true);
					String coldField1 = "";
					String coldField2 = "";
					String coldField3 = "";
					String coldField4 = "";
					String coldField5 = "";
					String coldField6 = "";
					String coldField7 = "";
					String coldField8 = "";
					String coldField9 = "";
					String coldField10 = "";
					String coldPage1 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_1.FOB";
					String coldPage2 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_2.FOB";
					String coldPage3 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_3.FOB";
					String coldPage4 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_4.FOB";
					viewONE.openUrl(new URL("http://fileserver.example/userB/Java/doctypes/docs/spiro2.ps"), 1);
					if (viewONE.getCurrentDocument() == null)
					{
						FeatureFlags.setFlag(2);
						viewONE.refreshButtons();
						viewONE.relayout();
					}
				}
				else
				{
					FeatureFlags.setFlag(2);
					viewONE.refreshButtons();
					viewONE.relayout();
				}

			}
			else
			{

				applet1.setVisible(false);
				try
				{
					applet1.removeNotify();
					applet1.dispose();
				}
				catch (Exception q)
				{
				}
				Log.d(iid, "Start error: " + viewONE.getTitle());
				if (AppUtil.noSystemExit)
				{
					Log.d(iid, "System Exit 9");
				}
				else
				{
					System.exit(0);
				}

			}

		}
		catch (Exception err)
		{

			err.printStackTrace();
		}

	}

	/**
	 * Logs the message and shows it on document. Any exception is swallowed, so reporting never
	 * throws to the caller.
	 */
	private final void reportJsPrivilegeError(String methodCall)
	{
		try
		{
			String message = "You do not have sufficient privileges to call the "
					+ methodCall + "() Javascript method.";
			Log.d(logTag, message);
			AppUtil.showMessage(message, document, logTag);
		}
		catch (Exception e)
		{
		}
	}

	private int				cacheWidth		= 0;
	private int				cacheHeight		= 0;




	/**
	 *  JavaScript javadoc
	 *  Sets a flag for autorotation in printable images.
	 */
	public void setPrintAutoRotate(boolean autoRotate) {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setPrintAutoRotate("
				+ autoRotate + ")");
		}
		if (document != null) {
			document.setCanPrint(autoRotate);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the name of this print job.
	 */
	public void setPrintJobName(String name) {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setPrintJobName("
				+ name + ")");
		}
		if (document != null) {
			document.setStatusText2(name);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the applet's version.
	 */
	public String getAppletInfo() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getAppletInfo()");
		}
		return getVersion();
	}

	/**
	 *  JavaScript javadoc
	 *  No parameter info is provided.
	 */
	public String[][] getParameterInfo() {
	   return null;
    }

	/**
	 *  JavaScript javadoc
	 *  Waits until the document's pending save is done.
	 */
	public void waitForAnnotationSave()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: waitForAnnotationSave()");
		}
		if (isReady5()) {
			document.waitForSave();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Closes the current document.
	 */
	public void closeDocument()
	{
		closeDocumentWithMode(true);
	}

	/**
	 *  Closes the current document, clearing the cached page objects.
	 */
	private void closeDocumentWithMode(boolean redraw)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: closeDocument()");
		}
		if (isReady5()) {
			pageObjects = null;
			pageObjectsCache = null;
			if (redraw) {
				document.redrawDocument();
			}
			else {
				document.redrawDocumentOnly();	
			}
			document.waitForSave();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Resizes the applet.
	 */
	public void setSize(int width, int height)
	{
		AppUtil.lastEventTime = System.currentTimeMillis();
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setSize(" + width + ", " + height + ")");
		}
		super.setSize(width, height);
		validate();
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the bounds of the document view inside the applet.
	 */
	public void setInnerBounds(int x, int y, int width, int height) {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setInnerBounds()");
		}
		clipBounds = null;
		clipBounds = new Rectangle(x, y, width, height);
		applyInnerBounds();
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the image width of the current page.
	 */
	public final int getImageWidth()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getImageWidth()");
		}
		try {
			return document.getPageWidth();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the image height of the current page.
	 */
	public final int getImageHeight()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getImageHeight()");
		}
		try {
			return document.getPageHeight();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the horizontal resolution of the current page image.
	 */
	public final int getXResolution()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getXResolution()");
		}
		try {
			return document.getLeft();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the vertical resolution of the current page image.
	 */
	public final int getYResolution()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getYResolution()");
		}
		try {
			return document.getTop();
		}
		catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 *  JavaScript javadoc
	 *  Gets the width of the applet.
	 */
	public int getWidth() {
		int result = 0;
		try {
			result = getSize().width;
		}
		catch (Exception ex) {
			if (AppUtil.isDebugEnabled()) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the inner width, or the applet width if no inner bounds are set.
	 */
	public int getInnerWidth()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerWidth()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.width;
			}
			else {
				return getSize().width;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the height of the applet.
	 */
	public int getHeight()
	{
		int result = 0;
		try {
			result = getSize().height;
		}
		catch (Exception ex) {
			if (AppUtil.isDebugEnabled()) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the applet size, falling back to the host window's size
	 * when the applet reports none.
	 */
	public Dimension getSize()
	{
		Dimension size = super.getSize();
		if (size == null || (size.width == 0 && size.height == 0)) {
			if (AppUtil.usesHostWindow(logTag) && hostWindow != null) {
				size = hostWindow.getSize();
			}
		}
		return size;
	}
	
	/**
	 *  JavaScript javadoc
	 *  Gets the inner height, or the applet height if no inner bounds are set.
	 */
	public int getInnerHeight()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerHeight()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.height;
			}
			else {
				return getSize().height;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the inner x position, or 0 if no inner bounds are set.
	 */
	public int getInnerX()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerX()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.x;
			}
			else {
				return 0;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the inner y position, or 0 if no inner bounds are set.
	 */
	public int getInnerY()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerY()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.y;
			}
			else {
				return 0;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Returns the load count.
	 */
	public final int getLoadCount() {
	   return initCount;
    }

	/** 
	 * Sets the applet bounds. While bounds are locked, a call with the
	 * same bounds as the last one is ignored.
	 */
	public final void setBounds(int x, int y, int width, int height)
	{
		AppUtil.lastEventTime = System.currentTimeMillis();
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBounds(" + x + ", " + y + ", " + width + ", " + height + ")");
		}
		if (AppUtil.isBoundsLocked(logTag)) {
			Rectangle newBounds = new Rectangle(x, y, width, height);
			if (!newBounds.equals(lastBounds))
			{
				lastBounds = newBounds;
				super.setBounds(x, y, width, height);
				if (!isReservedName(logTag)) {
					applyInnerBounds();
				}
			}
		}
		else {
			super.setBounds(x, y, width, height);
			if (!isReservedName(logTag)) {
				applyInnerBounds();
			}
		}
	}

   /**
	 * Sets the applet bounds without laying out the document view again.
	 */
	public final void setBounds(Rectangle r)
	{
		AppUtil.lastEventTime = System.currentTimeMillis();
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBounds(" + r + ")");
		}
		super.setBounds(r);
	}

	/**
	 *  Lays out the document view within the inner bounds, or over the
	 *  whole applet if none are set.
	 */
	private void applyInnerBounds()
	{
		if (Environment.canLayout(logTag)) {
			try
			{
				if (layoutDeferred) {
					if (document != null) {
						document.validate();
					}
				}
				else
				{
					if (!layoutDeferred) {
						if (layoutPasses > 0 && layoutPasses > 0) {	
							updateBounds(false);
						}
					}
					if (clipBounds == null)	{
						if (document != null) {
							Rectangle bounds = getBounds();
							document.setBounds(0, 0, bounds.width, bounds.height);
						}
					}
					else {
						if (document != null) {
							Rectangle rect = document.getBounds();
							if (rect == null) {
								rect = new Rectangle(0, 0, 0, 0);
							}
							if (clipBounds.width == 0 && clipBounds.height == 0) {  
								// zero inner size: keep the view's size, move it to the origin
								document.setBounds(0, 0, rect.width, rect.height);
							}
							else if (rect.width != clipBounds.width || rect.height != clipBounds.height
							  || rect.x != clipBounds.x || rect.y != clipBounds.y) {
								document.setBounds(clipBounds);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Tests whether the JavaScript event handler can be called.
	 *  On failure the reason is available from <code>getEventHandlerError()</code>.
	 * @return True if handler is defined. False if otherwise; with error message.
	 */
	public boolean isEventHandlerOK() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isEventHandlerOK()");
		}
		eventHandlerError = null;
		if (isMayScript()) {
			if (eventHandler == null) {
				eventHandlerError = "No EventHandler tag";
				return false;
			}
			if (!isReservedName(logTag) && !AppUtil.isNetscapeOrIe(logTag)) {
				eventHandlerError = "Not Netscape or Internet Explorer";
				return false;
			}
			callEventHandler(eventHandler + "(0, 'test')", -1);
			if (eventHandlerError != null) {
				eventHandlerError = "function " + eventHandler + "(id, text) not found";
				return false;
			}
			return true;
		}
		else {
			eventHandlerError = "No Mayscript tag";
			return false;
		}
	}
	
	/**
	 *  JavaScript javadoc
	 * @return Error message that <code>isEventHandlerOK()</code> produced.
	 */
	public String getEventHandlerError() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getEventHandlerError()");
		}
		return eventHandlerError;
	}

	/**
	 *  JavaScript javadoc
	 *  Returns true when the applet is ready and, if a document is open,
	 *  it has finished loading.
	 */
	public boolean isReady()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isReady()");
		}
		if (traceEnabled) {	
			if (document.getCurrentDocId() != null) {
				boolean result = document.isLoaded3();
				if (FeatureFlags.isEnabled(6)) {
					Log.write(logTag, ">JS: doc loaded? " + result);
				}
				return result;
			}
			else {
				if (FeatureFlags.isEnabled(6)) {
					Log.write(logTag, ">JS: orginaldoc is null");					
				}
			}
		}
		return traceEnabled;
	}
	
	/**
	 *  JavaScript javadoc
	 *  Sets the image description string.
	 */
	public void setDescription(String description)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setDescription(" + description + ")");
		}
		if (isReady5() && description != null) {
			document.setStatusText(description);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the image description string.
	 *  @return A string, or null if none is available.
	 */
	public String getDescription()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getDescription()");
		}
		String result = null;
		if (isReady5()) {
			try {
				if (document != null) {
					result = document.getTitle2();
				}
			}
			catch (Exception ex) {}
		}
		return result;
	}

	/**
	 *  JavaScript javadoc
	 *  Save document.
	 */
	public void save(String redactionOptionKey)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: save(" + redactionOptionKey + ")");
			}
			if (isReady5()) {
				document.reloadWithKey(redactionOptionKey);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Save page.
	 */
	public void savePage(String redactionOptionKey)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: savePage(" + redactionOptionKey + ")");
			}
			if (isReady5()) {
				document.reloadAllWithKey(redactionOptionKey);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Save selected.
	 */
	public void saveSelected(String selectedRows)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: saveSelected(" + selectedRows + ")");
			}
			if (isReady5()) {
				document.continueSave(selectedRows);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if saving is complete, or if the applet is not ready.
	 */
	public boolean isSaveComplete()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isSaveComplete()");
		}	
		if (isReady5()) {
			return document.isStopped();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the default file name for saving.
	 */
	public void setDefaultSaveFilename(String prefix)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: setDefaultSaveFilename(" + prefix + ")");
			}
			if (isReady5()) {
				document.setPageLabel(prefix);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if the document is a multipage TIFF, or if the applet is not ready.
	 */
	public boolean isMultipageTif()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isMultipageTif()");
		}
		if (isReady5()) {
			// The pages of the document's own file, not of a page list
			app.image.DecodeParams info = document.getViewParams();
			return info != null && "TIFF".equals(info.imageType) && info.pageCount > 1;
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if the image supports pages and is in a single file,
	 *  or if the applet is not ready.
	 */
	public boolean isMultipageSingleFile()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isMultipageSingleFile()");
		}
		if (isReady5()) {
			return document.canNavigatePages();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Opens the directory at the given path.
	 */
	public void openDirectory(String path)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: openDirectory(" + path + ")");
		}
		if (isReady5()) {
			if (document != null) {
				Object value = AppUtil.resolveLocation(getCodeBase(), path, logTag);
				if (value != null) {
					if (value instanceof String) {
						document.openDirectoryPath((String) value, 1);
					}
					else {
						if (FeatureFlags.isEnabled(6)) {
							Log.write(logTag, (traceEnabled) + ">JS: invalid path specified");
						}
					}
				}
				else {
					if (FeatureFlags.isEnabled(6)) {
						Log.write(logTag, (traceEnabled) + ">JS: invalid path specified");
					}
				}
			}
			else {
				if (FeatureFlags.isEnabled(6)) {
					Log.write(logTag, (traceEnabled) + ">JS: image not ready");
				}
			}
		}
		else {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: not ready");
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets whether redactions are drawn semi-transparent.
	 */
	public void setRedactionIsSemiTransparent(boolean onoff)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setRedactionIsSemiTransparent(" + onoff + ")");
		}
		if (isReady5()) {
			if (AppUtil.isRedactionAllowed()) {
				document.setPreviewMode(onoff);
			}
			else {
				reportJsPrivilegeError("setRedactionIsSemiTransparent");
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Copies image page to clipboard.
	 */
	public void copyPageToClipboard()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: copyPageToClipboard()");
		}
		if (isReady5()) {
			if (AppUtil.isCopyAllowed()) {
				document.handleCommandKey();
			}
			else {
				reportJsPrivilegeError("copyPageToClipboard");
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Show and hide background image.
	 * @param	onoff	Flag specifying whether background image is active.
	 */
	public void setBackgroundImageEnabled(boolean onoff)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImageEnabled(" +
				onoff + ")");
		}
		if (isReady5()) {
			document.setDirtyFlag(onoff);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if background image is active, or if the applet is not ready.
	 */
	public boolean isBackgroundImageEnabled()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isBackgroundImageEnabled()");
		}
		if (isReady5()) {
			return document.isReadOnly();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the background image mode.
	 */
	public void setBackgroundImageMode(int mode)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImage(" + mode + ")");
		}
		if (isReady5()) {
			document.setDelay(mode);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the background image from a path or URL.
	 */
	public void setBackgroundImage(String imgsrc, int alpha)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImage(" + imgsrc + ", " + alpha + ")");
		}
		if (isReady5()) {
			Object value = AppUtil.resolveLocation(getCodeBase(), imgsrc, logTag);
			if (value != null) {
				if (value instanceof String) {
					document.setBackgroundImage((Object) imgsrc, alpha);
				}
				else {
					document.setBackgroundImage((Object) (URL) value, alpha);
				}
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Initializes element array of background images.
	 * After filling it, call <code>useBackgroundImageArray</code>.
	 * @param filesize Size of array.
	 */
	public void initializeBackgroundImageArray(int filesize)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: initializeBackgroundImageArray(" + filesize + ")");
		}
		try {
			if (isReady5()) {
				backUrls = new String[filesize];
				agentName = null;
			}
		}
		catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Fills background image array element.
	 * Call <code>initializeBackgroundImageArray</code> first.
	 * @param filename	Path or URL of the image.
	 * @param element	Array index.
	 */
	public void setBackgroundImageArrayItem(String filename, int element)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImageArrayItem(" + filename + ", " + element + ")");
		}
		try {
			if (isReady5()) {
				backUrls[element] = filename;
			}
		}
		catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Applies the background images filled in by
	 * <code>initializeBackgroundImageArray</code> and <code>setBackgroundImageArrayItem</code>.
	 */
	public void useBackgroundImageArray(int alphaIncrement)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: useBackgroundImageArray(" + alphaIncrement + ")");
		}
		try {
			if (isReady5() && backUrls != null) {
				Object[] imageObjects = new Object[backUrls.length];
				try {
					for (int i = 0; i < backUrls.length; ++i) {
						imageObjects[i] = AppUtil.resolveLocation(getFileBase(), backUrls[i], logTag);
					}
				}
				catch (Exception ex) {}
				document.setBackgroundImages(imageObjects, alphaIncrement);
			}
		}
		catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the override foreground color of the image.
	 */
	public void setOverrideImageForeColor(String agentName)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setOverrideImageForeColor(" + agentName + ")");
		}
		if (isReady5()) {
			document.setBackgroundColor(AppUtil.parseColor(agentName));
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Initializes element array of override foreground colors.
	 * @param filesize Size of array.
	 */
	public void initializeOverrideForeColorArray(int filesize)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: initializeOverrideForeColorArray(" + filesize + ")");
		}
		try {
			if (isReady5()) {
				foregroundColors = new String[filesize];
				foregroundColor = null;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Fills override foreground color array element.
	 * Call <code>initializeOverrideForeColorArray</code> first.
	 * @param color	A color name.
	 * @param i	Array index.
	 */
	public void setOverrideForeColorArrayItem(String color, int i)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setOverrideForeColorArrayItem(" + color + ", " + i + ")");
		}
		try {
			if (isReady5()) {
				foregroundColors[i] = color;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 *  JavaScript javadoc.
	 *  Applies the override foreground color array.
	 */
	public void useOverrideForeColorArray()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: useOverrideForeColorArray()");
		}
		try {
			if (isReady5() && foregroundColors != null) {
				Color[] colorObjects = new Color[foregroundColors.length];
				try {
					for (int i = 0; i < foregroundColors.length; ++i) {
						colorObjects[i] = AppUtil.parseColor(foregroundColors[i]);
					}
				}
				catch (Exception ex) {}
				document.setGradientColors(colorObjects);
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 *  JavaScript javadoc
	 *  Displays the image back color dialog.
	 */
	public final void showImageBackColorDialog() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: showImageBackColorDialog()");
		}
		if (isReady5()) {
			document.startBackgroundColorJob();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Displays the image fore color dialog.
	 */
	public final void showImageForeColorDialog() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: showImageForeColorDialog()");
		}
		if (isReady5()) {
			document.startForegroundColorJob();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets whether annotations are sticky.
	 */
	public void setStickyAnnotations(boolean toggle)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setStickyAnnotations(" + toggle + ")");
		}	
		if (isReady5()) {
			document.setVisibleFlag(toggle);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Opens a file from a path or URL.
	 */
	public void openFile(String opencommand, int filter)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: openFileName(" + opencommand + ", " + filter + ")");
		}
		if (isReady5()) {
			Object value = AppUtil.resolveLocation(getCodeBase(), opencommand, logTag);
			if (value != null) {
				if (document.isNavEnabled()) {
					document.setNavEnabled(false);
				}
				try {
					if (value instanceof String) {
						document.openDocument((String) value, filter);
					}
					else {
						document.openUrl((URL) value, filter);
					}
				}
				catch (Exception ex) {ex.printStackTrace();}
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Opens a document from a byte array.
	 */
	public void openByteArray(byte[] data, int filter)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: openByteStream(<data>, " + filter + ")");
		}
		if (isReady5()) {
			if (data != null) {
				document.openFromBytes(data, filter);
			}
		}
	}

  private String pageCountText = null;
  private String currentPageText = null;

  /**
   * Opens a document list resolved against the code base.
   * 
   * @param userDoc
   *            url to user defined document list file
   * @param resourceIndex
   *            index in list of document to open
   */
  public void openList(String userDoc, int resourceIndex) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: openList(" + userDoc + ", "
          + resourceIndex + ")");
    // Like most entry points here, this does nothing until isReady5() returns true.
    if (isReady5()) {
      Object document = AppUtil.resolveResource(getCodeBase(), userDoc, logTag);
      if (document != null) {
        // resolveResource yields either a name String or a URL. Null means nothing resolved, so
        // nothing is opened. The local variable shadows the field, hence this.document.
        if (document instanceof String) {
          this.document.openListByName((String) document, resourceIndex);
        } else
          this.document.openListByUrl((URL) document, resourceIndex);
      }
    }
  }

  /**
   * Reloads the current list
   */
  public void reloadList() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: reloadList()");
    if (isReady5())
      document.reloadList();
  }

  /**
   * Initializes the file array with the given number of entries (use before
   * openDocumentArray).
   */
  public void initializeDocumentArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializeDocumentArray(" + noEntries
          + ")");
    if (isReady5()) {
      closeDocumentWithMode(false);
      // A negative noEntries throws NegativeArraySizeException here, after the current document
      // has already been closed.
      docArrayCopy = new String[noEntries];
      document.setDocumentList(null);
      // clear global state
      Environment.documentList = null;
      Environment.documentArray = null;
    }
  }

  /**
   * Sets an element of the filename array used in openDocumentArray.
   * 
   * @param value
   *            element value
   * @param index
   *            element index into table
   */
  public void setDocumentArray(String value, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setDocumentArray(" + value + ", "
          + index + ")");
    if (isReady5()) {
      try {
        // An index outside the array, or a call before initializeDocumentArray, drops the value
        // silently.
        docArrayCopy[index] = value;
      } catch (Exception exception) {
        // can occur if setDocumentArray called before initializeDocumentArray()
      }
    }
  }

  /**
   * Opens the filename table, previously defined by initializeDocumentArray and
   * setDocumentArray, at given start offset (1 based).
   */
  public void openDocumentArray(int indexToOpen) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: openDocumentArray(" + indexToOpen
          + ")");
    if (isReady5()) {
      // This is published globally before the checks below. Even a failed open leaves
      // Environment.documentArray pointing at this array, or at null if none was initialized.
      Environment.documentArray = docArrayCopy;
      try {
        if (docArrayCopy != null) { // sanity check filename 0 exists
          // Entry 0 must be non-blank. Otherwise nothing is opened and only an error is logged.
          if (!AppUtil.isBlank(docArrayCopy[0])) {

            // Reset before openDoc is called, so the previous value never carries into the new
            // array.
            currentDocIndex = -1;
            if (FeatureFlags.isEnabled(115)) {
              // Thumbnail names, when set, replace the file names. The flag tells the panel which
              // kind it was given.
              if (docThumbs!=null)
              	document.setDocumentNames(docThumbs,true);
            	else
              	document.setDocumentNames(docArrayCopy,false);
            }

            // The index is 1 based and clamped into the array. With 5 entries, 0 or less opens
            // entry 0, 3 opens entry 2, and 9 opens entry 4.
            openDoc(Math.max(Math.min(indexToOpen - 1, docArrayCopy.length - 1),
                0));
          } else {
            Log.debug(logTag,
                traceEnabled
                    + ">JS: Error - openDocumentArray(), document 0 not defined.");
          }
        } else {
          Log.debug(logTag, traceEnabled
              + ">JS: Error - openDocumentArray(), documents not defined.");
        }
      } catch (Exception exception) {
        // can occur if setDocumentArray called before initializeDocumentArray()
      }
    }
  }

  /**
   * Initializes page table.
   * 
   * @param noEntries
   *            no of entries required in page array
   */
  public void initializePageArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializePageArray(" + noEntries
          + ")");
    if (isReady5()) {
      document.prepareForPageArray();
      closeDocumentWithMode(false);
      pageObjects = new Object[noEntries];
      // With the thumbnail array dropped, openPageArray calls openPages instead of
      // openPagesAndThumbs.
      pageObjectsCache = null;

    }
  }

  /**
   * Create arrays used for prefetch pages and thumbnails.
   * 
   * @param noEntries
   *            Number of entries to create.
   */
  public void initializePageAndThumbsArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializePageAndThumbsArray("
          + noEntries + ")");
    if (isReady5()) {
      closeDocumentWithMode(false);
      pageObjects = new Object[noEntries];
      // Both arrays get the same length, so any valid page index is also valid for its thumbnail.
      pageObjectsCache = new Object[noEntries];
    }
  }

  /**
   * Initializes tables used to hold label strings and colors.
   * 
   * @param noEntries
   *            no of entries required in label arrays.
   */
  public void initializeLabels(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializeLabels(" + noEntries + ")");
    if (isReady5()) {
      appletArgs = new String[noEntries];
      altLabelTexts = new String[noEntries];
      labelColors = new Color[noEntries];
      altLabelColors = new Color[noEntries];
    }
  }

  /**
   * Creates the separator array.
   * 
   * @param noEntries
   *            Number of entries to create.
   */
  public void initializeSeparatorArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializeSeparatorArray(" + noEntries
          + ")");
    if (isReady5()) {
      // The separator array is not reset by the page or document initializers.
      separatorUrls = new URL[noEntries];
    }
  }

  /**
   * Sets the URL to be used when saving an image.
   * 
   * @param value
   *            URL string.
   */
	public final void setImageSaveURL(String value, int attachmentLen, boolean addRctSettings) {
	    if (FeatureFlags.isEnabled(6))
	    	Log.debug(logTag, traceEnabled + ">JS: setImageSaveURL(" + value +"," + attachmentLen + "," + addRctSettings +")");
		// Besides readiness, this one also checks document for null.
		if (isReady5() && document!= null){
			document.setImageSaveUrl(value,attachmentLen,addRctSettings);
		}
	}  

  /**
   * Clear all label strings and colors.
   */
  public void clearLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: clearLabels()");
    try {
      appletArgs = null;
      altLabelTexts = null;
      // Color entries are nulled before the arrays are dropped. This runs whether or not the
      // viewer is ready.
      if (labelColors != null)
        for (int iIndex = 0; iIndex < labelColors.length; iIndex++)
          labelColors[iIndex] = null;
      if (altLabelColors != null)
        for (int iIndex = 0; iIndex < altLabelColors.length; iIndex++)
          altLabelColors[iIndex] = null;
      labelColors = null;
      altLabelColors = null;
    } catch (Exception exception) {
    }
    // This sits in its own try so the panel is still cleared if dropping the local tables fails.
    try {
      if (document != null) {
        document.setLabels((String[]) null, (Color[]) null, (String[]) null,
            (Color[]) null);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Sets the normal and alternate label text and color at an index.
   * 
   * @param value
   *            normal string value. Empty or null leaves it unchanged.
   * @param colorString
   *            normal color. May be null for no color.
   * @param altValue
   *            alternate string value. Empty or null leaves it unchanged.
   * @param altColorString
   *            alternate color. May be null for no color.
   * @param index
   *            index; value must be between 0 and no labels available-1.
   */
  public void setLabel(String value, String colorString, String altValue,
      String altColorString, int index) {
	    if (FeatureFlags.isEnabled(6))
	      Log.debug(logTag, traceEnabled + ">JS: setLabel(" + value + ", " + colorString + ", " + altValue + ", " + altColorString + ", " + index + ")");

    // Label setters are not gated by isReady5. The arrays are null until initializeLabels and
    // after clearLabels. An out-of-range index or a null array throws, the exception is swallowed,
    // and any remaining assignments in this call are skipped.
    try {
      // Blank text keeps the previous entry, but a null color clears it. setLabel("", null, "",
      // null, 2) leaves both texts at index 2 and removes both colors.
      if (value != null && !AppUtil.isBlank(value)) {
        appletArgs[index] = value;
      }
      if (altValue != null && !AppUtil.isBlank(altValue)) {
        altLabelTexts[index] = altValue;
      }
      if (colorString != null) {
        labelColors[index] = AppUtil.parseColor(colorString);
      } else {
        labelColors[index] = null;
      }
      if (altColorString != null) {
        altLabelColors[index] = AppUtil.parseColor(altColorString);
      } else {
        altLabelColors[index] = null;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Refresh with current labels. A label set is only passed on if it has at
   * least one non-empty entry.
   */
  public void useLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: useLabels()");

    try {
      boolean isNormalLabel = false, isPleasantLabel = false;
      if (appletArgs != null)
        for (int iIndex = 0; iIndex < appletArgs.length; iIndex++)
          if (!AppUtil.isBlank(appletArgs[iIndex])) {
            isNormalLabel = true;
            break;
          }
      if (altLabelTexts != null)
        for (int iIndex = 0; iIndex < altLabelTexts.length; iIndex++)
          if (!AppUtil.isBlank(altLabelTexts[iIndex])) {
            isPleasantLabel = true;
            break;
          }
      String[] textToUse = null;
      String[] altTextToUse = null;
      Color[] colorsToUse = null;
      Color[] altColorsToUse = null;
      // A set whose texts are all blank is passed as null together with its colors, so colors
      // alone never reach the panel.
      if (isNormalLabel) {
        textToUse = appletArgs;
        colorsToUse = labelColors;
      }
      if (isPleasantLabel) {
        altTextToUse = altLabelTexts;
        altColorsToUse = altLabelColors;
      }
      // If document is null, the exception is swallowed and nothing is refreshed.
      document.setLabels(textToUse, colorsToUse, altTextToUse, altColorsToUse);
    } catch (Exception exception) {
    }
  }

  /**
   * Clears all doclabels.
   */
  public void clearDocLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: clearDocLabels()");
    try {
      docLabelTexts = null;
      if (docLabelColors != null)
        for (int iIndex = 0; iIndex < docLabelColors.length; iIndex++)
          docLabelColors[iIndex] = null;
      docLabelColors = null;
    } catch (Exception exception) {
    }
    try {
      if (document != null) {
        document.setDocLabels((String[]) null, (Color[]) null);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Initializes tables used to hold doclabel strings and colors.
   * 
   * @param noEntries
   *            no of entries required in doclabel arrays.
   */
  public void initializeDocLabels(int noEntries) {
    try {
      if (FeatureFlags.isEnabled(6))
        Log.debug(logTag, traceEnabled + ">JS: initializeDocLabels(" + noEntries
            + ")");
      if (isReady5()) {
        docLabelTexts = new String[noEntries];
        docLabelColors = new Color[noEntries];
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Sets doclabel index to string value.
   * 
   * @param value
   *            normal string value. Empty or null leaves it unchanged.
   * @param colorString
   *            normal color. May be null for no color.
   * @param index
   *            index; value must be between 0 and no labels available-1.
   */
  public void setDocLabel(String value, String colorString, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setDocLabel(" + value + ", "
          + colorString + ", " + index + ")");
    try {
      if (value != null && !AppUtil.isBlank(value)) {
        docLabelTexts[index] = value;
      }
      // As with setLabel, a null color clears the entry while blank text keeps the old one.
      if (colorString != null) {
        docLabelColors[index] = AppUtil.parseColor(colorString);
      } else {
        docLabelColors[index] = null;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Refresh with current doclabels.
   */
  public void useDocLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: useDocLabels()");
    try {
      boolean isNormalLabel = false;
      if (docLabelTexts != null)
        for (int iIndex = 0; iIndex < docLabelTexts.length; iIndex++)
          if (!AppUtil.isBlank(docLabelTexts[iIndex])) {
            isNormalLabel = true;
            break;
          }
      String[] textToUse = null;
      Color[] colorsToUse = null;
      // Same rule as useLabels: all-blank texts pass null for both texts and colors.
      if (isNormalLabel) {
        textToUse = docLabelTexts;
        colorsToUse = docLabelColors;
      }
      document.setDocLabels(textToUse, colorsToUse);
    } catch (Exception exception) {
    }
  }

  /**
   * Sets an entry of the prefetch page array.
   * 
   * @param name
   *            url/file to read.
   * @param index
   *            entry within page array to define.
   */
  public void setPageArray(String name, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPageArray(" + name + ", " + index + ")");
    if (isReady5()) {
      try {
        Object page = AppUtil
            .resolveResource(getCodeBase(), name, logTag);
        // An unresolved name leaves whatever the entry held before. A bad index or a call before
        // initialization is ignored.
        if (page != null) {
          pageObjects[index] = page;
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Sets an entry of the separator array; only URLs are stored.
   * 
   * @param name
   *            url/file to read.
   * @param index
   *            entry within separator array to define.
   */
  public void setSeparatorArray(String name, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setSeparatorArray(" + name + ", "
          + index + ")");
    if (isReady5()) {
      try {
        Object page = AppUtil
            .resolveResource(getCodeBase(), name, logTag);
        // Only URL results are kept. A resolved name String is dropped and the entry stays
        // unchanged.
        if (page != null)
          if (page instanceof URL) {
            separatorUrls[index] = (URL) page;
          }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Sets an entry of the prefetch thumbnail array.
   * 
   * @param name
   *            url/file to read.
   * @param index
   *            entry within thumbnail array to define.
   */
  public void setThumbsArray(String name, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setThumbsArray(" + name + ", "
          + index + ")");
    if (isReady5()) {
      try {
        Object page = AppUtil
            .resolveResource(getCodeBase(), name, logTag);
        if (page != null) {
          pageObjectsCache[index] = page;
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Opens the page array, together with the thumbnail array if one was
   * initialized.
   * 
   * @param numPages
   *            no of pages to load.
   */
  public void openPageArray(int numPages) {
    try {
      if (FeatureFlags.isEnabled(6))
        Log.debug(logTag, traceEnabled + ">JS: openPageArray(" + numPages + ")");
      if (isReady5()) {
        if (document.hasOpenDocument())
          document.closeDocument();
          
        // Thumbnails are used only when initializePageAndThumbsArray created both arrays. With no
        // page array, only finishPageArray runs.
        if (pageObjects!=null && pageObjectsCache != null)
        	document.openPagesAndThumbs(pageObjects,pageObjectsCache,numPages);                                         	     
        else if (pageObjects != null)
          document.openPages(pageObjects, numPages);

        document.finishPageArray();
      }
    } catch (Exception exception) {
      // Unlike the other entry points, a failure here is printed rather than silently ignored.
      exception.printStackTrace();
    }
  }
  
  /**
   * Opens the separator array.
   */
  public void openSeparatorArray() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: openSeparatorArray()");
    // Requires initializeSeparatorArray first. Entries never set are passed on as null.
    if (isReady5() && separatorUrls!=null) {
      document.openSeparators(separatorUrls);
    }
  }

  /**
   * Makes the thumbnail defined by page number visible.
   * 
   * @param pageNo
   *            page number to make visible.
   */
  public final void makeThumbnailVisible(int pageNo) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: makeThumbnailVisible(" + pageNo + ")");
    if (isReady5()) {
      try {
			document.makeThumbnailVisible(pageNo);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Selects the page defined by page number.
   * 
   * @param pageNo
   *            page number to select.
   */
  public void selectPage(int pageNo) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: selectPage(" + pageNo + ")");
    if (isReady5())
      try {
      document.selectPage(pageNo, true);
      } catch (Exception exception) {
      }
  }

  /**
   * Returns the prefetch pages setting.
   * 
   * @return prefetch pages value, 0 if not ready.
   */
  public final int getPrefetchPages() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPrefetchPages()");
    int prefetchPages = 0;
    if (isReady5()) {
      try {
        prefetchPages = document.getPrefetchPages();
      } catch (Exception exception) {
      }
    }
    // The result is also 0 if the panel throws.
    return prefetchPages;
  }

  /**
   * Sets the prefetch pages setting.
   */
  public void setPrefetchPages(int noThreads) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPrefetchPages(" + noThreads + ")");
    if (isReady5()) {
      try {
      document.setPrefetchPages(noThreads);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Returns the prefetch thumbnails setting.
   * 
   * @return prefetch thumbnails value, 0 if not ready.
   */
  public final int getPrefetchThumbs() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPrefetchThumbs()");
    int prefetchThumbs = 0;
    if (isReady5()) {
      try {
        prefetchThumbs = document.getPrefetchThumbs();
      } catch (Exception exception) {
      }
    }
    // The result is also 0 if the panel throws.
    return prefetchThumbs;
  }

  /**
   * Sets the prefetch thumbnails setting.
   */
  public void setPrefetchThumbs(int noThreads) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPrefetchThumbs(" + noThreads + ")");
    if (isReady5()) {
      try {
      document.setPrefetchThumbs(noThreads);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Changes page to specified page.
   * 
   * @param pageNo
   *            one of pages loaded.
   */
  public void setPage(int pageNo) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPage(" + pageNo + ")");
    if (isReady5()) {
      try {
        // restart the page timing
        AppUtil.pageStatistics.startTime = System.currentTimeMillis();
        AppUtil.pageStatistics.elapsed = 0;
        
        AppUtil.pageStatistics.pageStartTime = System.currentTimeMillis();
        AppUtil.pageStatistics.pageElapsed = 0;
        
        document.setPage(pageNo);
		
      } catch (Exception exception) {
      }
    }
    // This is logged even when the viewer is not ready and no page was set.
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPage(" + pageNo + ") finished");
  }

  /**
   * Changes page to next page from current page.
   */
  public void nextPage() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: nextPage()");
    if (isReady5()) {
      try {
       AppUtil.pageStatistics.startTime = System.currentTimeMillis();
       AppUtil.pageStatistics.elapsed = 0;
        
       AppUtil.pageStatistics.pageStartTime = System.currentTimeMillis();
       AppUtil.pageStatistics.pageElapsed = 0;
        
	  // There is no bounds check here. On the last page this requests one page past it, and
	  // previousPage on page 1 requests page 0.
	  document.setPage(document.getCurrentPage()+1);
        
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Changes page to the previous page from current page.
   */
  public void previousPage() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: previousPage()");
    if (isReady5()) {
      try {
       AppUtil.pageStatistics.startTime = System.currentTimeMillis();
       AppUtil.pageStatistics.elapsed = 0;
        
       AppUtil.pageStatistics.pageStartTime = System.currentTimeMillis();
       AppUtil.pageStatistics.pageElapsed = 0;
        
	  document.setPage(document.getCurrentPage()-1);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Fetches the current page no. Page no starts from 1.
   * 
   * @return returns current page.
   */
  public int getPage() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPage()");
    int page = 0;
    if (isReady5()) {
      int availablePages = document.getPageCount();
      int activePage = document.getCurrentPage();
      if (FeatureFlags.isEnabled(6))
        Log.debug(logTag, traceEnabled + ">JS: p=" + availablePages + ", a=" + activePage);    
      // A current page of 0 or below is reported as 1, so a ready viewer never returns 0.
      page = Math.max(activePage, 1);
    } else { // page 1 if content loaded.
      // When the viewer is not ready, 0 means no content and 1 means content is loaded.
      if (document.getContent() != null)
        page = 1;
    }
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPage() result " + page);    
    return page;
  }

  /**
   * Returns the current page object as a string.
   * 
   * @return page object text, null if none, "unknown" if not ready.
   */
  public final String getPageObject() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPageObject()");
    String pageName = null;
    if (isReady5()) {
      Object pageData = document.getPageObject();
      pageName = (pageData==null ? null : pageData.toString());
    } else {
      pageName = "unknown";
    }

    return pageName;
  }

  /**
   * Returns the currently loaded page objects, or null if not available.
   * 
   * @return Returns an array of page objects.
   */
  public final String[] getPageObjects() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPageObjects()");
    if (traceEnabled)
      if (!destroying2) {
        if (AppUtil.isPageListReady()) {
          String[] pageArrayCopy = document.getPageObjects();
          return pageArrayCopy;
        }
      }
    return null;
  }

  /**
   * Sets the hyperlink for the current doc.
   * 
   * @param pageHyperlink
   *            The URL to navigate to, resolved against the code base.
   * @param updateLink
   *            flag passed on to the document panel.
   */
  public  void setHyperlink(String pageHyperlink, boolean updateLink) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setHyperlink(" + pageHyperlink
          + ", " + updateLink + ")");
    if (isReady5()) {
      Object httpHyperlink = AppUtil
            .resolveResource(getCodeBase(), pageHyperlink, logTag);
      if (httpHyperlink != null)
			document.setHyperlink((URL) httpHyperlink, getAppletContext(), updateLink);
    }
  }

  /**
   * Gets page selection. Returns "" (empty) or list of ',' separated page nos.
   */
  public String getSelection() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getSelection()");
    // This stays empty when nothing is selected, when the viewer is not ready, or when the panel
    // throws.
    String selection = "";
    try {
      if (isReady5()) {
        boolean[] selectionList = document.getSelection();
        if (selectionList != null) {
          for (int index = 0; index < selectionList.length; index++) {
            if (selectionList[index]) { // page is selected
              if (selection.length() > 0)
                selection += ",";
              // Selection flags are 0 based but the reported page numbers are 1 based. Flags
              // false,true,true,false,true give "2,3,5".
              selection += index + 1; // converts from zero based array to 1 ..
										// no pages.
            }
          }
        }
      }
    } catch (Exception exception) {
    }
    return selection;
  }

  /**
   * Clears any hyperlink set by setHyperlink method.
   */
  public void clearHyperlink() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: clearHyperlink()");
    if (isReady5()) {
	document.setHyperlink((URL) null, getAppletContext(), false);
    }
  }

  /**
   * Toggles the invert flag.
   */
  public  void invert() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: invert()");
    if (isReady5()) {
      // Toggles by reading the current flag and writing back its negation.
      document.setInverted(!document.isInverted());
    }
  }

  /**
   * Sets the invert flag.
   * 
   * @param inverted
   *            new invert flag.
   */
  public void setInverted(boolean inverted) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setInverted()");
    if (isReady5()) {
      document.setInverted(inverted);
    }
  }

  /**
   * Returns the invert flag.
   * 
   * @return true if inverted, false if not or not ready.
   */
  public boolean isInverted() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: isInverted()");
    if (isReady5()) {
      return document.isInverted();
    }
    return false;
  }

  /**
   * Toggles the adjust tool.
   */
  public void toggleAdjustTool() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: toggleAdjustTool()");
    if (isReady5()) {
      document.toggleAdjustTool(new Point(0, 0));
    }
  }

  /**
   * Returns if adjust tool is visible.
   * 
   * @return Returns true if adjust tool, false if not visible.
   */
  public boolean isAdjustToolVisible() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: isAdjustTool()");
    if (isReady5()) {
      return document.isAdjustToolVisible();
    } else
      return (false);
  }

  /**
   * Sets the visibility of the adjust tool.
   * 
   * @param visible
   *            If true shows the adjust tool.
   */
  public void setAdjustToolVisible(boolean visible) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setAdjustToolVisible(" + visible + ")");
    if (isReady5())
      document.setAdjustToolVisible(visible, new Point(0, 0));
  }

  /**
   * Turns enhance on/off.
   * 
   * @param value
   *            new enhance flag.
   */
  public  void setEnhance(boolean value) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setEnhance("+value+")");
    if (isReady5()) {
      document.setEnhance(value);
    }
  }

  /**
   * Return current enhance status.
   * 
   * @return Returns false if turned off or not ready, true if enabled.
   */
  public boolean isEnhance() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: isEnhance()");
    if (isReady5())
      return document.isEnhance();
    return false;
  }

	/**
	* set enhance mode of image
	* mode= 0;  //-1= enhancement;  0=none;  1=colourise;  2=levels;  3=levels+colourise;
	*/
	public void setEnhanceMode(int mode)
	{

		// The guard keeps the string concatenation from being built unless tracing flag 6 is set.
		// The prefix records traceEnabled, not whether tracing is active.
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setEnhance("+mode+")");

		if(isReady5())
		{
			// check for scanner mode with no auto enhance
			boolean bScannerMode = false;
			if(Flags.isSet(227))
			{
				if(mode==-1) bScannerMode=true;
			}

			// Out-of-range modes are clamped, not rejected. For example, 7 becomes 3
			// (levels+colourise) and -5 becomes 0.
			if(mode<0) mode = 0;
			if(mode>3) mode = 3;

			// Flag 227 lets -1 mean "enhancement on with mode 0", which survives the clamp below
			// as bScannerMode. Without flag 227, -1 clamps to 0 and switches enhancement off.
			if(bScannerMode==false && mode==0)
				document.setEnhancement(false, 0);
			else
				document.setEnhancement(true, mode);
		}


		if(Flags.isSet(227))
		{
			// refresh the display
			document.updateDisplay();

			if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setEnhance("+mode+") finished");
		}
	}


	/**
	* get enhance mode of image
	*/
	public int getEnhanceMode()
	{
		int retVal = 0;

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getEnhanceMode()");

		if(isReady5())
		{
			if(document.isEnhancementEnabled()==true)
			{
				retVal = document.getEnhancementMode();

				//check for scanner mode with no auto enhance
				if(Flags.isSet(227))
				{
					// This is the reverse of the scanner-mode case in setEnhanceMode. With flag
					// 227, setEnhanceMode(-1) stores (true, 0), and this reports it back as -1.
					if(retVal==0) retVal=-1;
				}
			}
			else retVal = 0;
		}
		else retVal = 1;

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getEnhanceMode() returning "+retVal);

		return(retVal);
	}


	public void setFlip(int flip)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setFlip("+flip+")");
		if(isReady5())
		{
			document.setFlip(flip);
		}
	}

	public int getFlip()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getFlip()");
		int r = 0;
		if(isReady5())
		{
			r = document.getFlip();
		}

		return(r);
	}


	public void setDocumentId(String r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setDocumentId("+r+")");
		if(isReady5()) document.setDocumentId(r);
	}

	public String getDocumentId()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getDocumentId()");
		if(isReady5())
		{
			// Returns an empty string, never null, while the document is not ready.
			return(document.getDocumentId());
		}
		else return("");
	}



	public void setAllowTextRubberband(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAllowTextRubberband("+r+")");
		if(isReady5()) document.setAllowTextRubberband(r);
	}


	public void setRotationAll(int degs)
	{

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setRotation("+degs+")");
		if(isReady5())
		{
			document.setRotationAll(degs);
		}
	}



	public void setRotation(int degs)
	{

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setRotation("+degs+")");
		if(isReady5())
		{
			document.setRotationAngle(degs);
		}
	}

	/**
	Set whether to show or hide the annotations in the viewer.
	@param r Show the annotations, yes or no.
	*/
	public final void setShowAnnotations(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setShowAnnotations("+r+")");
		if(isReady5()) document.setShowAnnotations(r);

	}

	/**
	Determine whether the annotations are visible or not.
	@return Whether the annotations are visible or not.
	*/
	public final boolean isShowAnnotations()
	{
		// Defaults to true, so callers see annotations as shown before the document is ready.
		boolean r = true;
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isShowAnnotations()");
		if(isReady5()) r = document.isShowAnnotations();
		return(r);
	}
	
	public void initializeRotationArray(int pages){
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: initializeRotationArray("+pages+")");
		if(isReady5()){
			try{
				// Allocation replaces any earlier array, so rotations staged before are lost; new
				// entries start at 0. A negative page count throws, the catch swallows it, and the
				// previous array stays.
				rotationArray = new int[pages];
			}catch(Exception ex){}
		}
	}
	
	public boolean setRotationArray(int degs, int index){
		
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setRotation("+degs+","+index+")");
		
		boolean success = false;
		
		if(isReady5()){
			try{
				// Only the upper bound is checked here. A negative index throws inside the try and
				// the method returns false.
				if(rotationArray != null && rotationArray.length > index){
					rotationArray[index] = degs;
					success = true;
				}
			}catch(Exception ex){}
		}		
		
		return success;
	}
	
	public void applyRotationArray(){
		try{
			// This method does not check isReady5(), only that the document exists. A null or
			// empty array is skipped without calling the document.
			if(rotationArray != null && rotationArray.length > 0 && document != null){
				document.applyRotations(rotationArray);
			}
		}catch(Exception ex){}
	}

	public int getRotation()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getRotation()");
		return(isReady5()?document.getRotation():0);
	}


	/**
	Get the rotation transformation to use with the document object.
	*/
	public final int getRotationTransformation(int pageIndex)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getRotationTransformation()");
		return(isReady5()?document.getRotationTransformation(pageIndex):0);
	}


	public final void rotateClockwise()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotateClockwise()");

		// The sum is passed on unwrapped, e.g. 270 becomes 360. Any normalising is left to the
		// document.
		if(isReady5()) document.setRotationAngle(document.getRotation()+90);
	}


	public final void rotateAnticlockwise()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotateAnticlockwise()");
		if(isReady5()) document.setRotationAngle(document.getRotation()-90);
	}


	public final void rotateCounterclockwise()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotateCounterclockwise()");
		// Delegates, so two trace lines are logged for one call.
		rotateAnticlockwise();
	}

	public final void rotate180()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotate180()");
		if(isReady5()) document.rotate180();
	}

	public void setScale(int s)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setScale("+s+")");

		if(isReady5())
		{
			// Public scale codes differ from document scale modes: 1 maps to 1 (fill screen), 2
			// maps to 0 (width) and any other value maps to 2 (percent). getScale reverses this,
			// so only 0, 1 and 2 round-trip; setScale(5) reads back as 0.
			switch(s)
			{
				case 1:
					document.setScaleMode(1);
					break;
				case 2:
					document.setScaleMode(0);
					break;
				default:
					document.setScaleMode(2);
					break;
			}

			// With flag 227 the display is refreshed after each scale change; without it no
			// explicit refresh is requested here.
			if(Flags.isSet(227))
			{
				// refresh the display
				document.updateDisplay();

				if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setScale("+s+") finished");
			}
		}
	}

	public int getScale()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getScale()");

		if(isReady5())
		{
			int scaleMode = document.getScaleMode();

			if(scaleMode==1) return(1);	// fill screen
			else if(scaleMode==0) return(2); //width of screen
			else return(0); //percent (0%)
		}
		else return(0);
	}


	public void setView(int s)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setView("+s+")");
		if(isReady5())
		{
			// Public view codes map to document scroll types as 0→0, 1→6, 2→5, 3→1, 4→3, 5→2, 6→4.
			// Codes outside 0..6 leave the scroll type unchanged. getView holds the inverse table,
			// so both switches must be edited together.
			switch(s)
			{
				case 0:						/**<  Default horizontal scrolling  */
					document.setScrollType(0);
					break;

				case 1:						/**<  Continuous scrolling  */
					document.setScrollType(6);
					break;

				case 2:						/**<  Continuous scrolling, page aligned  */
					document.setScrollType(5);
					break;

				case 3:						/**<  Horizontal scrolling  */
					document.setScrollType(1);
					break;

				case 4:						/**<  Horizontal scrolling, page aligned  */
					document.setScrollType(3);
					break;

				case 5:						/**<  Vertical scrolling  */
					document.setScrollType(2);
					break;

				case 6:	
					document.setScrollType(4);
					break;			/**<  Vertical scrolling, page aligned  */
			}

		}
	}

	public int getView()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getView()");
		int r = 0;
		if(isReady5())
		{
			// Scroll type 0 and any unlisted type fall through to view 0.
			switch(document.getScrollType())
			{
				case 1:r = 3;break;
				case 2:r = 5;break;
				case 6:r = 1;break;
				case 3:r = 4;break;
				case 4:r = 6;break;
				case 5:r = 2;break;
			}
		}

		return(r);
	}

	public void setScrollbars(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setScrollbars("+r+")");
		if(isReady5()) document.setScrollbars(r);
	}

	public boolean isScrollbars()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isScrollbars()");
		if(isReady5()) return(document.isScrollbars());
		else return false;
	}

	public void setDraggingEnabled(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setDraggingEnabled("+r+")");
		if(isReady5()) document.setDraggingEnabled(r);
	}


	public boolean isDraggingEnabled()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isDraggingEnabled()");
		if(isReady5()) return(document.isDraggingEnabled());
		else return false;
	}


	public void setAreaZoomEnabled(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAreaZoomEnabled("+r+")");
		if(isReady5()) document.setAreaZoomEnabled(r);
	}

	public boolean isAreaZoomEnabled()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isAreaZoomEnabled()");
		if(isReady5()) return(document.isAreaZoomEnabled());
		else return false;
	}


	public void setAreaZoom(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAreaZoom("+r+")");
		if(isReady5()) document.setAreaZoom(r);
	}

	public final void toggleAreaZoom()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: toggleAreaZoom()");
		if(isReady5()) document.toggleAreaZoom();
	}

	public boolean isAreaZoom()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isAreaZoom()");
		if(isReady5()) return(document.isAreaZoom());
		else return false;
	}


	public String getStates()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getStates()");
		if(isReady5()) return(document.getStates());
		else return("");
	}

	public void setStates(String s)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStates("+s+")");
		
		if(isReady5())
		{
			document.setStates(s);
			if(Flags.isSet(227))
			{
				// refresh the display
				document.updateDisplay();
				if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStates("+s+") finished");
			}
		}
		
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStates("+s+") finished");
	}

	public void setStatusBar(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStatusBar("+r+")");
		if(isReady5()) document.setStatusBar(r);
	}

	public boolean isStatusBar()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isStatusBar()");
		if(isReady5()) return(document.isStatusBar());
		else return false;
	}



	public void setPrinter(String name)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPrinter("+name+")");

		if(isReady5()) document.setPrinter(name);


	}

	public void setPrintDialog(boolean p)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPrintDialog("+p+")");
		if(isReady5()) document.setPrintDialog(p);
	}


	public boolean isPrintDialog()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isPrintDialog()");
		// Reports true before the document is ready, unlike the other boolean getters here, which
		// report false.
		if(isReady5()) return(document.isPrintDialog());
		else return true;
	}

	public void toggleMagnifier()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: toggleMagnifier()");
		if(isReady5())
		{
			boolean onOrOff = document.isMagnifier();
			onOrOff=!onOrOff; //toggle it
			// This flips the current state without touching the external flag, unlike setMagnifier
			// and setMagnifierInternal.
			document.showMagnifier(onOrOff);
		}
	}

	public void setMagnifier(boolean onOrOff)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagnifier("+onOrOff+")");

		if(isReady5())
		{
			// The external flag is recorded before the magnifier state changes, and the second
			// argument of setMagnifier matches it. setMagnifierInternal keeps the same order with
			// false.
			document.setMagnifierExternal(true);
			document.setMagnifier(onOrOff, true);
		}

	}

	public boolean isMagnifier()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isMagnifier()");
		if(isReady5()) return(document.isMagnifier());
		else return(false);
	}

	public void setMagnifierInternal(boolean onOrOff)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagnifierInternal("+onOrOff+")");
		if(isReady5())
		{
			document.setMagnifierExternal(false);
			document.setMagnifier(onOrOff, false);
		}
	}

	public void setMagFactor(int f)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagFactor("+f+")");
		if(isReady5()) document.setMagFactor(f);
	}

	public int getMagFactor()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getMagFactor()");
		if(isReady5()) return(document.getMagFactor());
		else return 0;
	}



	public void setMagBounds(int x, int y, int w, int h)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagBounds("+x+", "+y+", "+w+", "+h+")");
		if(isReady5()) document.setMagBounds(new Rectangle(x, y, w, h));
	}

	public void setPDFPixelDepth(int r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPDFPixelDepth("+r+")");
		if(isReady5()) document.setPdfPixelDepth(r);
	}

	public int getPDFPixelDepth()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getPDFPixelDepth()");
		// Before the document is ready, the configured default from Settings is returned rather
		// than 0.
		if(isReady5()) return(document.getPdfPixelDepth());
		else return(Settings.defaultPdfPixelDepth);
	}

	public void setPDFResolution(int r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPDFResolution("+r+")");
		if(isReady5()) document.setPdfResolution(r);
	}

	public int getPDFResolution()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getPDFResolution()");
		if(isReady5()) return(document.getPdfResolution());
		else return(Settings.defaultPdfResolution);
	}


	/**
	Enable or disable automatic limitation of the PDF resolution. */
	public void setAutoLimitPDFResolution(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAutoLimitPDFResolution("+r+")");
		if(isReady5()) document.setAutoLimitPdfResolution(r);
	}

	/**
	Is automatic limitation of the PDF resolution enabled or not?
	*/
	public final boolean isAutoLimitPDFResolution()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isAutoLimitPDFResolution()");
		if(isReady5()) return(document.isAutoLimitPdfResolution());
		else return(Settings.defaultAutoLimitPdfResolution);
	}


	/**
	Set the memory value used when automatically limiting the PDF resolution.
	*/
	public final void setAutoLimitPDFMemoryValue(int r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAutoLimitPDFMemoryValue("+r+")");
		if(isReady5()) document.setAutoLimitPdfMemoryValue(r);
	}


	/**
	See the comments under setAutoLimitPDFMemoryValue()
	*/
	public final int getAutoLimitPDFMemoryValue()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getAutoLimitPDFMemoryValue()");
		if(isReady5()) return(document.getAutoLimitPdfMemoryValue());
		else return(Settings.defaultAutoLimitPdfMemoryValue);
	}



	/**
	Set whether the file buttons should be made visible or not in this viewer. Requires privileges.*/
	public void setFileButtons(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setFileButtons("+r+")");
		if(isReady5())
		{
			// Button visibility changes only with privileges. Without them the call is reported
			// and the document is left unchanged; the matching getters are not gated.
			if(Settings.hasPrivileges() ) document.setFileButtons(r);
			else reportJsPrivilegeError("setFileButtons");
		}
	}

	/**
	Get whether the file buttons are being shown or not in this viewer.*/
	public boolean isFileButtons()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isFileButtons()");
		if(isReady5()) return(document.isFileButtons());
		else return(false);
	}



	/**
	Set whether the print buttons should be made visible or not in this viewer.
	Requires privileges.*/
	public void setPrintButtons(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPrintButtons("+r+")");
		if(isReady5())
		{
			if(Settings.hasPrivileges() ) document.setPrintButtons(r);
			else reportJsPrivilegeError("setPrintButtons");
		}
	}


	/**
	Get whether the print buttons are being shown or not in this viewer.*/
	public boolean isPrintButtons()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isPrintButtons()");
		if(isReady5()) return(document.isPrintButtons());
		else return(false);
	}

	/**
	Set whether the image buttons should be made visible or not in this viewer. Requires privileges.*/
	public void setImageButtons(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setImageButtons("+r+")");
		if(isReady5())
		{
			if(Settings.hasPrivileges() ) document.setImageButtons(r);
			else reportJsPrivilegeError("setImageButtons");
		}
	}

	/**
	Get whether the image buttons are being shown or not in this viewer.*/
	public boolean isImageButtons()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isImageButtons()");
		if(isReady5()) return(document.isImageButtons());
		else return(false);
	}
	private int state = 0;
	private String pendingValue = null;
	private String savedValue = null;

	/**
	 * Every accessor pair below follows this shape. When flag 6 is on, each call is traced with
	 * traceEnabled as a prefix. The document is touched only after isReady5 passes, and the
	 * getters answer false until then.
	 */
	public void setTopButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setTopButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setMenuEnabled(enabled);
	}

	public boolean isTopButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isTopButtons()");
		}
		if (this.isReady5())
			return this.document.isMenuEnabled();

		return false;
	}


	public void setViewAndTopButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewAndTopButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setStatusEnabled(enabled);
	}

	public boolean isViewAndTopButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewAndTopButtons()");
		}
		if (this.isReady5())
			return this.document.isStatusEnabled();

		return false;
	}



	/**
	 * Unlike the view setters, this does not wait for the document; only the script-access check
	 * guards it.
	 */
	public void setEventHandler(String method)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setEventHandler("+method+")");
		}
		if (AppUtil.isScriptAccessAllowed())
			this.eventHandler = method;
		else
			reportJsPrivilegeError("setEventHandler");
	}

	/**
	 * Records interest in one event, keyed by its decimal string, so event 7 is stored under "7".
	 * The map is built on first use. Registering the same number again changes nothing and writes
	 * no trace line. Any exception is swallowed, so the caller never learns of a failure.
	 */
	public void registerEventInterest(int event)
	{
		// The map is null both before the first registration and after a clear.
		try {
			if (this.eventInterests == null)
				this.eventInterests = new ji.awt.ItemMap("jiApplet-jsEventList");
			if (this.eventInterests.get(""+event) == null)
			{
				this.eventInterests.put(""+event, ""+event);
				if (FeatureFlags.isEnabled(6)) {
					Log.debug(logTag, traceEnabled+">JS: registerEventInterest("+event+")");
				}
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Takes a comma-separated list of event numbers and registers each in turn. StringTokenizer
	 * skips empty tokens, so "3,,5" registers 3 and 5. The catch sits outside the loop, so a null
	 * list or the first token that fails to parse silently ends the call; numbers registered
	 * before it stay registered.
	 */
	public void registerEventsInterest(String paramStr)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: registerEventsInterest("+paramStr+")");
		}
		try {
			java.util.StringTokenizer tokens = new java.util.StringTokenizer(paramStr, ",");
			while (tokens.hasMoreTokens())
				registerEventInterest(parseIntParam(tokens.nextToken()));
		} catch (Exception ignored) { }
	}

	/**
	 * Removing a number that was never registered, or removing after a clear, leaves everything as
	 * it was.
	 */
	public void unregisterEventInterest(int event)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: unregisterEventInterest("+event+")");
		}
		try {
			if (this.eventInterests != null)
			if (this.eventInterests.get(""+event) != null)
				this.eventInterests.remove(""+event);
		} catch (Exception ignored) { }
	}

	/**
	 * Drops every registered event and releases the map; the next registration builds a fresh one.
	 * The trace line appears only when something was registered, and with nothing registered the
	 * call does nothing.
	 */
	public void clearEventInterest()
	{
		try {
			if (this.eventInterests != null)
			{
				if (this.eventInterests.size() > 0 && FeatureFlags.isEnabled(6)) {
					Log.debug(logTag, traceEnabled+">JS: clearEventInterest()");
				}
				this.eventInterests.clear();
				this.eventInterests = null;
			}
		} catch (Exception ignored) { }
	}
	/**
	 * Stored at once, with neither the readiness check nor the script-access check.
	 */
	public void setServerEventHandler(String method)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setServerEventHandler("+method+")");
		}
		this.serverEventHandler = method;
	}


	public void setNewWindowVisible(boolean visible)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setNewWindowVisible("+visible+")");
		}
		if (this.isReady5())
			this.document.setNewWindowVisible(visible, -1);
	}

	public boolean isNewWindowVisible()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isNewWindowVisible()");
		}
		if (this.isReady5())
			return this.document.isNewWindowVisible();

		return false;
	}

	public void setNewWindowButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setNewWindowButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setNewWindowButtonsEnabled(enabled);
	}

	public boolean isNewWindowButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isNewWindowButtons()");
		}
		if (this.isReady5())
			return this.document.isNewWindowButtonsEnabled();

		return false;
	}







	public void setViewButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageLayoutEnabled(enabled);
	}

	public boolean isViewButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewButtons()");
		}
		if (this.isReady5())
			return this.document.isPageLayoutEnabled();
		
		return false;
	}

	/**
	 * This and the other bulk setters act only when script access is allowed, and otherwise report
	 * the refusal under their own name. The access check lies inside the readiness check, so
	 * before the document is ready nothing happens and no refusal is reported.
	 */
	public void setAllButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAllButtons("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setByEnabled(enabled);
			else
				reportJsPrivilegeError("setAllButtons");
		}
	}

	public boolean isAllButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAllButtons()");
		}
		if (this.isReady5())
			return this.document.areAllButtonsEnabled();
		
		return false;
	}

	public void setPageButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPageButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setThumbnailsEnabled(enabled);
	}

	public boolean isPageButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPageButtons()");
		}
		if (this.isReady5())
			return this.document.isThumbnailsEnabled();
		
		return false;
	}

	public void setFileKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setFileKeys("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setFileKeysEnabled(enabled);
			else
				reportJsPrivilegeError("setFileKeys");
		}
	}

	public boolean isFileKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isFileKeys()");
		}
		if (this.isReady5())
			return this.document.isFileKeysEnabled();
		
		return false;
	}

	public void setPrintKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPrintKeys("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setPrintEnabled(enabled);
			else
				reportJsPrivilegeError("setPrintKeys");
		}
	}

	public boolean isPrintKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPrintKeys()");
		}
		if (this.isReady5())
			return this.document.isPrintPageEnabled();
		
		return false;
	}

	public void setImageKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setImageKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setImageKeysEnabled(enabled);
	}

	public boolean isImageKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isImageKeys()");
		}
		if (this.isReady5())
			return this.document.isImageKeysEnabled();
		
		return false;
	}

	public void setPageKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPageKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageNavEnabled(enabled);
	}

	public boolean isPageKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPageKeys()");
		}
		if (this.isReady5())
			return this.document.isPageNavEnabled();
		
		return false;
	}

	public void setSelectKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setSelectKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageSelectEnabled(enabled);
	}

	public boolean isSelectKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isSelectKeys()");
		}
		if (this.isReady5())
			return this.document.isPageSelectEnabled();
		
		return false;
	}

	public void setViewKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setViewEnabled(enabled);
	}

	public boolean isViewKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewKeys()");
		}
		if (this.isReady5())
			return this.document.isViewEnabled();
		
		return false;
	}

	public void setAllKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAllKeys("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setAllPanelsEnabled(enabled);
			else
				reportJsPrivilegeError("setAllKeys");
		}
	}

	public boolean isAllKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAllKeys()");
		}
		if (this.isReady5())
			return this.document.areAllPanelsEnabled();
		
		return false;
	}

	public void setFileMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setFileMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setMenuGroupsEnabled(enabled);
			else
				reportJsPrivilegeError("setFileMenus");
		}
	}

	public boolean isFileMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isFileMenus()");
		}
		if (this.isReady5())
			return this.document.areMenuGroupsEnabled();
		
		return false;
	}

	public void setPreferenceMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPreferenceMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPreferenceMenusEnabled(enabled);
	}

	public boolean isPreferenceMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPreferenceMenus()");
		}
		if (this.isReady5())
			return this.document.isPreferenceMenusEnabled();
		
		return false;
	}

	public void setPrintMonoAllowed(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPrintMonoAllowed("+enabled+")");
		}
		if (this.isReady5())
			this.document.setMonochrome(enabled);
	}

	public boolean isPrintMonoAllowed()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPrintMonoAllowed()");
		}
		if (this.isReady5())
			return this.document.isMonochrome();
		
		return false;
	}

	public void setPrintMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPrintMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setPrintMenusEnabled(enabled);
			else
				reportJsPrivilegeError("setPrintMenus");
		}
	}

	public boolean isPrintMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPrintMenus()");
		}
		if (this.isReady5())
			return this.document.isPrintMenusEnabled();
		
		return false;
	}

	public void setCacheMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setCacheMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setCacheMenusEnabled(enabled);
			else
				reportJsPrivilegeError("setCacheMenus");
		}
	}

	public boolean isCacheMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isCacheMenus()");
		}
		if (this.isReady5())
			return this.document.isCacheMenusEnabled();
		
		return false;
	}

	public void setImageMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setImageMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setImageMenuEnabled(enabled);
	}

	public boolean isImageMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isImageMenus()");
		}
		if (this.isReady5())
			return this.document.isEditable();
		
		return false;
	}

	public void setViewMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setViewMenusEnabled(enabled);
	}

	public boolean isViewMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewMenus()");
		}
		if (this.isReady5())
			return this.document.isViewMenusEnabled();
		
		return false;
	}

	public void setPageMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPageMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageMenusEnabled(enabled);
	}

	public boolean isPageMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPageMenus()");
		}
		if (this.isReady5())
			return this.document.isPageMenusEnabled();
		
		return false;
	}

	public void setSelectMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setSelectMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setSelectMenusEnabled(enabled);
	}

	public boolean isSelectMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isSelectMenus()");
		}
		if (this.isReady5())
			return this.document.isSelectMenusEnabled();
		
		return false;
	}

	public void setAllMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAllMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setAllToolsEnabled(enabled);
			else
				reportJsPrivilegeError("setAllMenus");
		}
	}

	public boolean isAllMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAllMenus()");
		}
		if (this.isReady5())
			return this.document.areAllToolsEnabled();
		
		return false;
	}





	/**
	 * Returns the document's title text. Like the three getters below, it gives an empty string
	 * until the document is ready, never null from this method.
	 */
	public final
	String getVersion()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getVersion()");
		}
		if (this.isReady5())
			return this.document.getTitle(true);
		else
			return "";
	}

	/**
	 * The value comes from the document's license key.
	 */
	public final
	String getCompany()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getCompany()");
		}
		if (this.isReady5())
			return this.document.getLicenseKey(true);
		else
			return "";
	}

	/**
	 * The value comes from the document's version text.
	 */
	public final
	String getCopyright()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getCopyright()");
		}
		if (this.isReady5())
			return this.document.getVersionText(true);
		else
			return "";
	}

	/**
	 * The value comes from the document's account name.
	 */
	public final
	String getCacheFile()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getCacheFile()");
		}
		if (this.isReady5())
			return this.document.getAccountName();
		else
			return "";
	}

	public void setAppletBorder(boolean border)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAppletBorder("+border+")");
		}
		if (this.isReady5())
			this.document.setBorderVisible4(border);
	}

	public boolean isAppletBorder()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAppletBorder()");
		}
		if (this.isReady5())
			return this.document.isBorderVisible();
		
		return false;
	}

	/**
	 * There is no isReady5 guard here, so this must not be called before the document exists, or
	 * it fails on the null document. The same holds for getYScroll.
	 */
	public int getXScroll()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getXScroll()");
		}
		return this.document.getXScroll();
	}

	public
	int getYScroll()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getYScroll()");
		}
		return this.document.getYScroll();
	}

	/**
	 * Keeps the current zoom and moves only the position. The second argument fills the same slot
	 * that setZoomAndXYScroll fills with its percent, whatever its name here suggests.
	 */
	public void setXYScroll(int pagenum, int zoomrate)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setXYScroll("+pagenum+", "+zoomrate+")");
		}
		if (this.isReady5())
		{
			// The field is null unless set, and then header tags are allowed. Otherwise its string
			// decides. This local shadows the field for the rest of the block.
			boolean allowHeaderTags = true;
			if (this.allowHeaderTags != null)
				allowHeaderTags = parseBoolean(this.allowHeaderTags);
			this.document.applyViewPosition(this.document.createViewPosition(
				this.document.getCurrentZoom(), pagenum, zoomrate, false), allowHeaderTags);
		}
	}

	/**
	 * Same as setXYScroll, but with an explicit zoom in place of the document's current one.
	 */
	public
	void setZoomAndXYScroll(double zoomrate, int pagenum, int percent)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setZoomAndXYScroll("+zoomrate+", "+pagenum+", "+percent+")");
		}
		if (this.isReady5())
		{
			boolean allowHeaderTags = true;
			if (this.allowHeaderTags != null)
				allowHeaderTags = parseBoolean(this.allowHeaderTags);
			this.document.applyViewPosition(this.document.createViewPosition(
				zoomrate, pagenum, percent, false), allowHeaderTags);
		}
	}

	public final
	void setZoomRate(double zoomFactor)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setZoomRate("+zoomFactor+")");
		}
		if (this.isReady5())
			this.document.setZoomRate(zoomFactor);
	}

	/**
	 * Before the document is ready this returns a fixed 25.0, not a value read from the document.
	 */
	public final
	double getZoomRate()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getZoomRate()");
		}
		if (this.isReady5())
			return this.document.getZoomRate();
		else
			return 25.0;
	}

    /**
     * Sets the scanned image zoom factor.
     *
     * @param factor The zoom factor.
     */
    public final void setZoom(final double factor) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setZoom(" + factor + ")");
        }
        if (this.isReady5()) {
            this.document.setZoomLevel(factor);
        }
    }

    /**
     * Gets the scanned image zoom factor.
     *
     * @return zoom factor
     */
    public final double getZoom() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getZoom()");
        }

        return isReady5() ? this.document.getScale() : 0.0;
    }

    /**
     * Zooms in on the scanned image.
     */
    public final void zoomIn() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoomIn()");
        }
        if (this.isReady5()) {
            this.document.zoomIn();
        }
    }

    /**
     * Focuses on a rectangular area with an optional zoom magnification
     * factor.
     *
     * @param x1 Left edge x-coordinate in image coordinates
     * @param y1 Top edge y-coordinate in image coordinates
     * @param x2 Right edge x-coordinate in image coordinates
     * @param y2 bottom edge y-coordinate in image coordinates
     * @param force Magnifies the area even if it's smaller than the page
     * @param steps The number of zoom-in steps to perform
     */
    public final void zoomArea(final int x1, final int y1, final int x2,
            final int y2, final boolean force, final int steps) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag,
                    String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoomArea(" + x1 + ", " + y1 + ", " + x2
                    + ", " + y2 + ", " + force + ", " + steps + ")");
        }
        if (this.isReady5()) {
            this.document.zoomArea(x1, y1, x2, y2, force, Math.max(steps, 0));
        }
    }

    /**
     * Zooms out on the scanned image.
     */
    public final void zoomOut() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoomOut()");
        }
        if (this.isReady5()) {
            this.document.zoomOut();
        }
    }

    /**
     * Sets the zoom magnification factor to full size.
     */
    public final void zoom100() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoom100()");
        }
        if (this.isReady5()) {
            this.document.zoom100();
        }
    }

    /**
     * Prints the entire document.
     */
    public final void printDocument() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printDocument()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.undoEdit();
        } else {
            this.reportJsPrivilegeError("printDocument");
        }
    }

    /**
     * Prints using the current image transformations.
     */
    public final void printTransformed() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printTransformed()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.fitPage();
        } else {
            this.reportJsPrivilegeError("printTransformed");
        }
    }

    /**
     * Prints the current page.
     */
    public final void printPage() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printPage()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.showSetting();
        } else {
            this.reportJsPrivilegeError("printPage");
        }
    }

    /**
     * Sets number of print copies.
     *
     * @param copies Number of copies to use when printing
     */
    public final void setPrintCopies(final int copies) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setPrintCopies(" + copies + ")");
        }
        AppUtil.setPrintCopies(copies);
    }

    /**
     * Clears all page selections.
     */
    public final void clearSelections() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: clearSelections()");
        }
        if (this.isReady5()) {
            this.document.deselectAll();
        }
    }

    /**
     * Prints currently selected pages.
     */
    public final void printSelected() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printSelected()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.printSelection();
        } else {
            this.reportJsPrivilegeError("printSelected");
        }
    }

    /**
     * Prints a range of pages.
     */
    public final void printRange() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printRange()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.showPreferences();
        } else {
            this.reportJsPrivilegeError("printRange");
        }
    }

    /**
     * Prints the visible region of the currently displayed page.
     */
    public final void printVisible() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printVisible()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.copySelection();
        } else {
            this.reportJsPrivilegeError("printVisible");
        }
    }

    /**
     * Sets print header text.
     *
     * @param text The printed header text
     */
    public final void setPrintHeader(final String text) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setPrintHeader(" + text + ")");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.setFindText(text);
        } else {
            reportJsPrivilegeError("setPrintHeader");
        }
    }

    /**
     * Sets the header text printed when the image is too large.
     *
     * @param text The image-too-large header text
     */
    public final void setImageTooLargePrintHeader(final String text) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setIMageTooLargePrintHeader(" + text + ")");
        }
        if (this.isReady5()) {
            this.document.setTooLargeHeader(text);
        }
    }

    /**
     * Gets the scanned image transformation.
     *
     * @return Transformation text, or an empty string if no document is ready
     */
    public final String getTransformation() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getTransformation()");
        }
        return isReady5() ? this.document.getTransformation() : "";
    }

    /**
     * Sets the image brightness (0=min to 100=max).
     *
     * @param percent brightness percent
     */
    public final void setBrightness(final int percent) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setBrightness(" + percent + ")");
        }
        if (this.isReady5()) {
            this.document.setPage2(percent * AppUtil.brightnessRange / 100);
        }
    }

    /**
     * Resets the image brightness.
     */
    public final void resetBrightness() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: resetBrightness()");
        }

        if (this.isReady5()) {
            this.document.firstPage();
        }
    }

    /**
     * Gets the image brightness.
     *
     * @return brightness percent
     */
    public final int getBrightness() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getBrightness()");
        }
        if (this.isReady5()) {
            return 100 * this.document.getViewX() / AppUtil.brightnessRange;
        }
        return 100 * AppUtil.defaultBrightness / AppUtil.brightnessRange;
    }

    /**
     * Sets the image contrast (0=min to 100=max).
     *
     * @param percent contrast percent
     */
    public final void setContrast(final int percent) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setContrast(" + percent + ")");
        }
        if (this.isReady5()) {
            this.document.setPageIndex(percent * AppUtil.contrastRange / 100);
        }
    }

    /**
     * Resets the image contrast to its default value.
     */
    public final void resetContrast() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: resetContrast()");
        }
        if (this.isReady5()) {
            this.document.lastPage();
        }
    }

    /**
     * Gets the image contrast.
     *
     * @return contrast percent
     */
    public final int getContrast() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getContrast()");
        }
        if (this.isReady5()) {
            return 100 * this.document.getViewY() / AppUtil.contrastRange;
        }
        return 100 * AppUtil.defaultContrast / AppUtil.contrastRange;
    }

    /**
     * Sets the image luminance.
     *
     * @param percent luminance percent
     */
    public final void setLuminance(final int percent) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setLuminance(" + percent + ")");
        }
        if (this.isReady5()) {
            this.document.setViewZ(percent * AppUtil.luminanceRange / 100);
        }
    }

    /**
     * Resets the image luminance to its default value.
     */
    public final void resetLuminance() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: resetLuminance()");
        }
        if (this.isReady5()) {
            this.document.resetViewZ();
        }
    }

    /**
     * Wakes up the document view.
     */
    public final void wakeUp() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: wakeUp()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            if (this.document != null) {
                this.document.rebuildMenus();
            }
        } else {
            this.reportJsPrivilegeError("wakeUp");
        }
    }

    /**
     * Returns true when timeout is complete.
     *
     * @return true if idle timed out
     */
    public final boolean isTimedOut() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isTimedOut()");
        }
        if (this.isReady5()) {
            return this.document.isRunning();
        }
        return false;
    }

    /**
     * Sets the idle timeout.
     *
     * @param seconds timeout value
     */
    public final void setTimeout(final int seconds) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setTimeout(" + seconds + ")");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            if (this.document != null) {
                this.document.setIdleTimeout(seconds);
            }
        } else {
            this.reportJsPrivilegeError("setTimeout");
        }
    }

    /**
     * Gets the idle timeout.
     *
     * @return Timeout value, or 0 if no document is loaded
     */
    public final int getTimeout() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getTimeout()");
        }
        if (this.document != null) {
            return this.document.getIdleTimeout();
        }
        return 0;
    }

    /**
     * Stops a running timeout.
     */
    public final void stopTimeout() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: stopTimeout()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            if (this.document != null) {
                this.document.stopIdleTimer();
            }
        } else {
            this.reportJsPrivilegeError("stopTimeout");
        }
    }

    /**
     * Gets time remaining before the timeout.
     *
     * @return time left, or -1 if no document is ready
     */
    public final int getTimeLeft() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getTimeLeft()");
        }
        if (this.isReady5()) {
            return this.document.getRemainingTime();
        }
        return -1;
    }

    /**
     * Gets the image luminance.
     *
     * @return luminance percent
     */
    public final int getLuminance() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getLuminance()");
        }
        if (this.isReady5()) {
            return 100 * this.document.getViewZ() / AppUtil.luminanceRange;
        }
        return 100 * AppUtil.defaultLuminance / AppUtil.luminanceRange;
    }

    /**
     * Sets visibility of magnify options.
     *
     * @param show true to enable magnify options
     */
    public final void setMagOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setMagOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setMagnifyState(show);
        }
    }

    /**
     * Tests visibility of magnify options.
     *
     * @return true if magnify options are enabled
     */
    public boolean isMagOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isMagOptions()");
        }
        if (this.isReady5()) {
            return this.document.isMagnifyEnabled();
        }
        return false;
    }

    /**
     * Sets visibility of 1:1 zoom options.
     *
     * @param show true to enable 1:1 zoom options
     */
    public final void setZoom100Options(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setZoom100Options(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setZoom100State(show);
        }
    }

    /**
     * Tests visibility of 1:1 zoom options.
     *
     * @return true if 1:1 zoom options are visible
     */
    public boolean isZoom100Options() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isZoom100Options()");
        }
        if (this.isReady5()) {
            return this.document.isZoom100Enabled();
        }
        return false;
    }

    /**
     * Sets visibility of flip options.
     *
     * @param show true to enable flip options
     */
    public final void setFlipOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setFlipOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setFlipState(show);
        }
    }

    /**
     * Tests visibility of flip options.
     *
     * @return true if flip options are visible
     */
    public boolean isFlipOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isFlipOptions()");
        }
        if (this.isReady5()) {
            return this.document.isFlipped();
        }
        return false;
    }

    /**
     * Sets visibility of info options.
     *
     * @param show true to enable info options
     */
    public final void setInfoOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInfoOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setAntialias(show);
        }
    }

    /**
     * Tests visibility of info options.
     *
     * @return true if info options are enabled
     */
    public boolean isInfoOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInfoOptions()");
        }
        if (this.isReady5()) {
            return this.document.isAntialias();
        }
        return false;
    }

    /**
     * Sets visibility of clipboard options.
     *
     * @param show true to enable clipboard options
     */
    public final void setClipOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setClipOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setClipboardState(show);
        }
    }

    /**
     * Tests visibility of clipboard options.
     *
     * @return true if clipboard options are visible
     */
    public boolean isClipOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isClipOptions()");
        }
        if (this.isReady5()) {
            return this.document.isClipboardEnabled();
        }
        return false;
    }

    /**
     * Sets visibility of adjust options.
     *
     * @param show true to enable adjust options
     */
    public final void setAdjustOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAdjustOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setAdjustState(show);
        }
    }

    /**
     * Tests visibility of adjust options.
     *
     * @return true if adjust options are enabled
     */
    public boolean isAdjustOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isAdjustOptions()");
        }
        if (this.isReady5()) {
            return this.document.isAdjustEnabled();
        }
        return false;
    }

    /**
     * Sets visibility of invert buttons.
     *
     * @param show true to enable invert buttons
     */
    public final void setInvertButtons(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInvertButtons(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setInvertEnabled(show);
        }
    }

    /**
     * Sets visibility of invert menu items.
     *
     * @param show true to enable invert menu items
     */
    public final void setInvertMenus(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInvertMenus(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setKeepSelection(show);
        }
    }

    /**
     * Enables or disables the invert keys.
     *
     * @param show true to enable invert keys
     */
    public final void setInvertKeys(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInvertKeys(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setInvertKeysState(show);
        }
    }

    /**
     * Returns true when invert buttons are enabled.
     *
     * @return true if invert buttons are enabled
     */
    public boolean isInvertButtons() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInvertButtons()");
        }
        if (this.isReady5()) {
            return this.document.isInvertEnabled();
        }
        return false;
    }

    /**
     * Returns true when invert keys are enabled.
     *
     * @return true if invert keys are enabled
     */
    public boolean isInvertKeys() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInvertKeys()");
        }
        if (this.isReady5()) {
            return this.document.isInvertKeysEnabled();
        }
        return false;
    }

    /**
     * Returns true when invert menu items are enabled.
     *
     * @return true if invert menu items are enabled
     */
    public boolean isInvertMenus() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInvertMenus()");
        }
        if (this.isReady5()) {
            return this.document.isInvertMenus();
        }
        return false;
    }

    /**
     * Waits for the image to finish loading and reports whether it is usable.
     *
     * @return true if the image is loaded and usable
     */
    public boolean isImageOK() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isImageOK()");
        }
        if (this.isReady5()) {
            if (this.document.getContent() != null) {
                try {
                    while (!this.document.isLoaded3()) {
                        Thread.sleep(100L);
                    }
                } catch (final Exception ex) {
                }
                return this.document.canShowPages();
            }
            return false;
        }
        return false;
    }

    /**
     * Request focus within the web page.
     */
    public void requestFocus() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: requestFocus()");
        }
        try {
            if (!this.disposed) {
                if (this.isReady5()) {
                    this.document.requestFocus();
                } else {
                    super.requestFocus();
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * True if access to cache folder failed.
     *
     * @return Failed access flag
     */
    public boolean isCacheAccessFailed() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isCacheAccessFailed()");
        }
        return FeatureFlags.isSet(52);
    }

    /**
     * Sets the default image foreground color.
     *
     * @param color color text
     */
    public void setImageForeColor(final String color) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setImageForeColor(" + color + ")");
        }
        if (this.isReady5()) {
            if (!AppUtil.isEmpty(color)) {
                    this.document.setForegroundColor(AppUtil.parseColor(color));
            }
        }
    }

    /**
     * Sets the default image background color.
     *
     * @param color color text
     */
    public void setImageBackColor(final String color) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setImageBackColor(" + color + ")");
        }
        if (this.isReady5()) {
            if (!AppUtil.isEmpty(color)) {
                this.document.setBackgroundColor2(AppUtil.parseColor(color));
            }
        }
    }

    /**
     * Adds an index item to the current documents list.
     *
     * @param path Item path
     * @param page Page number
     */
    public void addDocumentIndexItem(final String path, final int page) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: addDocumentIndexItem(" + path + ", " + page + ")");
        }
        if (this.isReady5()) {
            try {
                this.document.sendStringInt(path, page);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes an index item from the current documents list.
     *
     * @param path Item path
     */
    public void removeDocumentIndexItem(final String path) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: removeDocumentIndexItem(" + path + ")");
        }
        if (this.isReady5()) {
            try {
                this.document.sendPath(path);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the index list to the specified index file.
     *
     * @param path Path to index file (relative to the code base)
     */
    public void setIndexListFile(final String path) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setIndexListFile(" + path + ")");
        }
        if (this.isReady5()) {
            if (path != null) {
                try {
                    final Object file = AppUtil.resolveLocation(this.getCodeBase(), path, this.logTag);
                    if (file != null) {
                        this.document.sendObject(file);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the current documents list to the specified index file.
     *
     * @param path Path to index file (relative to the code base)
     */
    public void setDocumentIndexListFile(final String path) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setDocumentIndexListFile(" + path + ")");
        }
        if (this.isReady5()) {
            if (path != null) {
                try {
                    final Object file = AppUtil.resolveLocation(this.getCodeBase(), path, this.logTag);
                    if (file != null) {
                        this.document.sendData(file);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the annotation burn server url.
     *
     * @param url Url of annotation burn server
     */
    public void setAnnotationBurnURL(final String url) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAnnotationBurnURL(" + url + ")");
        }
        if (this.isReady5()) {
            final Object location = AppUtil.resolveLocation(this.getCodeBase(), url, this.logTag);
            this.document.loadAnnotationUrl(location.toString(), true);
        }
    }

    /**
     * Sets annotations document file.
     *
     * @param file Path to annotation file (relative to the code base)
     */
    public void setAnnotationFile(final String file) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAnnotationFile(" + file + ")");
        }
        FeatureFlags.set(50, true);
        if (this.isReady5()) {
            if (AppUtil.isAnnotationAccessAllowed()) {
                if (file != null) {
                    if (file.length() == 0) {
                        this.document.loadSource((Object) null);
                    } else {
                        final Object data = AppUtil.resolveLocation(this.getCodeBase(), file, this.logTag);
                        if (data != null) {
                            if (data instanceof String) {
                                this.document.loadSource((Object) (String) data);
                            } else {
                                this.document.loadSourceUrl((URL) data);
                            }
                        }
                    }
                }
            } else {
                this.reportJsPrivilegeError("setAnnotationFile");
            }
        }
    }

    /**
     * Sets annotations template file.
     *
     * @param file Path to annotation template file (relative to the code base)
     */
    public void setAnnotationTemplate(final String file) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAnnotationTemplate(" + file + ")");
        }
        if (this.isReady5() && file != null) {
            final Object data = AppUtil.resolveLocation(this.getCodeBase(), file, this.logTag);
            if (data != null) {
                if (data instanceof String) {
                    this.document.setTemplate((Object) (String) data);
                } else {
                    this.document.setTemplateUrl((URL) data);
                }
            }
        }
    }

    /**
     * Reloads current annotations.
     */
    public void reloadAnnotations() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: reloadAnnotations()");
        }
        if (this.isReady5()) {
            if (AppUtil.isAnnotationAccessAllowed()) {
                this.document.requestSave();
            } else {
                this.reportJsPrivilegeError("reloadAnnotations");
            }
        }
    }

    /**
     * Save current annotations.
     */
    public void saveAnnotations() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: saveAnnotations()");
        }
        if (this.isReady5()) {
            // as the toolbar's save annotations button does
            this.document.handleCommand("annsave", 0, null, null);
        }
    }

    /**
     * Turns annotation burning on or off.
     *
     * @param on True to enable burning of annotations into the image.
     */
    public final void burnAnnotations(final boolean on) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: burnAnnotations(" + on + ")");
        }
        if (this.isReady5()) {
            this.document.setAnnotationBurn(on);
        }
    }

    /**
     * Tests if the annotation data has changed since it was last saved.
     *
     * @return True if the annotation data has updated
     */
    public final boolean isAnnotationsUpdated() {
        boolean result = false;
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isAnnotationsUpdated()");
        }
        if (this.isReady5()) {
            result = this.document.canSave2();
        }
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isAnnotationsUpdated() returning " + result);
        }
        return result;
    }

	private String savedText = null;
	private String savedName = null;
	private String savedPath = null;
	private String savedLabel = null;
	private String savedProperties = null;
	private String savedStyleText = null;

	// Sets the annotation save location, resolved against the code base.
	// @param String path to annotation
	public void setAnnotationSave(String strSaveName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationSave(" + strSaveName + ")");

		if (isReady5())
			document.openAnnotation(AppUtil.resolveUrl(getCodeBase(), strSaveName, logTag).toString());
	}


	// Sets the annotation save location for servlet saving, resolved against the code base.
	// @param String path to annotation
	public void setAnnotationSaveServlet(String strSaveName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationSaveServlet(" + strSaveName + ")");

		if (isReady5())
			document.openAnnotationFrom(AppUtil.resolveUrl(getCodeBase(), strSaveName, logTag).toString(), "servlet");
	}


	// Sets the annotation save location for post saving, resolved against the code base.
	// @param String path to annotation
	public void setAnnotationSavePost(String strSaveName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationSavePost(" + strSaveName + ")");

		if (isReady5())
			document.openAnnotationFrom(AppUtil.resolveUrl(getCodeBase(), strSaveName, logTag).toString(), "post");
	}


	// Sets the prefix used when posting annotations.
	public void setAnnotationPostPrefix(String strPrefix) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationPostPrefix(" + strPrefix + ")");

		if (isReady5())
			document.setAnnotationPath(strPrefix);
	}


	// APPLET ANNOTATION METHODS
	// Turns the document in and out of Annotation editing mode.
	// @param boolean True to turn on Annotation, False to turn off
	public void setAnnotateEdit(boolean isEnabled) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotateEdit(" + isEnabled + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				document.setAnnotationEditing(isEnabled, true);
		}
		else
			reportJsPrivilegeError("setAnnotateEdit");
	}

	// Returns true if Annotation editing mode is on.
	public boolean isAnnotateEdit() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: isAnnotateEdit()");

		if (isReady5())
			return document.isAnnotationEditing();

		return false;
	}


	// Toggles visibility of Annotation toolbar
	// @param boolean True to turn on Annotation, False to turn off
	public void showAnnotationToolbar(boolean isVisible) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: showAnnotationToolbar(" + isVisible + ")");

		// Any exception from the panel is swallowed, so the script gets no sign that the toggle
		// failed.
		try {
			if (isReady5()) {
				document.setAnnotationsVisible3(isVisible);
			}
		}
		catch (Exception e) {
		}
	}


	// Returns Visibility of Annotation toolbar
	public boolean isAnnotationToolbar() {
		if (FeatureFlags.isEnabled(6))
			Log.debug(logTag, traceEnabled + ">JS: isAnnotationToolbar()");

		if (isReady5()) {
			return document.isAnnotationToolbarVisible();
		}

		return false;
	}

	// Returns the number of annotations of the specified type on a certain page.
	// @param String Annotation type (e.g. rectangle).
	// @param int Page Number
	public int getNumAnnotations(String strType, int page) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getNumAnnotations(" + strType + ", " + page + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				return document.getAnnotationCount(strType, page);
		}
		else {
			reportJsPrivilegeError("getNumAnnotations");
		}

		return 0;
	}


	// Returns the annotation labels for the specified page.
	// @param String LABEL
	public String getAnnotationLabels(String strLABEL, int iPage, int maxLength) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotationLabels(" + strLABEL + ", " + iPage + ", "+ maxLength + ")");

		if (AppUtil.isScriptingAllowed())
			return (isReady5()) ? document.getAnnotationLabels(strLABEL, iPage, maxLength) : null;
		else
			reportJsPrivilegeError("getAnnotationLabels");

		return null;
	}


	// Returns the annotation properties for the given label, or "NONE".
	public String getAnnotation(String strLabel) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotation(" + strLabel + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// "NONE" is returned both for an unknown label and for a panel that is not ready,
				// so callers cannot tell the two apart. "OPTION DISABLED" means scripting is
				// disallowed.
				String strAnnotation = document.getAnnotation(strLabel);
				if (strAnnotation != null)
					return strAnnotation;
				else
					return "NONE";
			}
			else
				return "NONE";
		}
		else {
			reportJsPrivilegeError("getAnnotation");
			return "OPTION DISABLED";
		}
	}


	// Returns true if Javascript is ready to accept commands.
	private boolean isReady5() {
		// With traceEnabled set, only destroying2 is checked and document may still be null;
		// otherwise readiness needs a non-null document and destroying2 unset.
		if (traceEnabled)
			return (traceEnabled && !destroying2);
		else
			return (document != null && !destroying2);
	}

	// Returns annotation properties of the specified type on the specified page,
	// or "NONE" if no annotation is located.
	//
	// @param String Annotation type (e.g. rectangle).
	// @param int Page Number
	public String getAnnotationOnPage(String strType, int pageNumber) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotationOnPage(" + strType + ", " + pageNumber + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// Same return contract as getAnnotation: "NONE" for not found or not ready,
				// "OPTION DISABLED" when scripting is disallowed.
				String strAnnotation = document.getAnnotationOnPage(strType, pageNumber);
				if (strAnnotation != null)
					return strAnnotation;
				else
					return "NONE";
			}
			else
				return "NONE";
		}
		else {
			reportJsPrivilegeError("getAnnotationOnPage");
			return "OPTION DISABLED";
		}
	}


	// Sends the render signal to the document panel.
	public void signalRender() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: signalRender()");

		if (isReady5()) {
			// Only reachable with a null document when traceEnabled made isReady5 pass.
			if (document!=null)
				document.saveDocument3();
			else {
				if (FeatureFlags.isEnabled(6))
					Log.debug(logTag, traceEnabled + ">JS: signalRender(): Could not send signal to render.");
			}
		}
		else {
			if (FeatureFlags.isEnabled(6))
					Log.debug(logTag, traceEnabled + ">JS: signalRender(): JavaScript is not ready");
		}
	}

	// Add new annotation file.
	// @param String documentPath String to annotation file
	public boolean addAnnotation(String strDocumentPath) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: addAnnotation(" + strDocumentPath + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				return document.setDocumentPath(strDocumentPath);
			else
				return false;
		}
		else
			reportJsPrivilegeError("addAnnotation");

		return false;
	}


	// Notifies the panel that the scripter is starting a batch of annotation changes.
	// Must be paired with a call to endModifyAnnotations so the changes are applied once.
	public void startModifyAnnotations() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: startModifyAnnotation()");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				modifyingAnnotations = true;
		}
		else
			reportJsPrivilegeError("startModifyAnnotation");

		// Cleared even when scripting is disallowed or the panel is not ready. In that case
		// modifyingAnnotations stays false and later edits apply immediately.
		annotationsChanged = false;
	}

	// Notifies the panel that the scripter is done changing annotations.
	public void endModifyAnnotations() {
		if(FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: endModifyAnnotation()");

		if (AppUtil.isScriptingAllowed()) {
			// Only a batch that had at least one successful modifyAnnotation triggers
			// requestPrint. An empty or failed batch does nothing.
			if ((isReady5()) && (modifyingAnnotations) && (annotationsChanged))
				document.requestPrint();
		}
		else
			reportJsPrivilegeError("startModifyAnnotation");

		// Cleared unconditionally, so the next modifyAnnotation applies immediately even if the
		// batch never printed.
		modifyingAnnotations = false;
	}

	// Replaces an annotation, given by its old properties string, with new properties.
	// Inside a startModifyAnnotations batch the change is not applied immediately.
	public boolean modifyAnnotation(String strOld, String strNew) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: modifyAnnotation(" + strOld + ", " + strNew + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// false defers the change inside a batch. true applies it at once.
				if (modifyingAnnotations)
					ok = document.addFileAnnotation(strOld, strNew, false);
				else
					ok = document.addFileAnnotation(strOld, strNew, true);
			}
		}
		else
			reportJsPrivilegeError("modifyAnnotation");

		// annotationsChanged only records successful edits inside a batch, so endModifyAnnotations
		// skips the print when every edit failed.
		if (ok) {
			if (modifyingAnnotations)
				annotationsChanged = true;
		}

		return ok;
	}


	// Same as modifyAnnotation, but the change is never applied immediately.
	public boolean modifyMultipleAnnotation(String strOld, String strNew) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: modifyAnnotation(" + strOld + ", " + strNew + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// Always deferred, and annotationsChanged is never set here. Its changes are only
				// applied by endModifyAnnotations when some modifyAnnotation in the same batch
				// also succeeded.
				ok = document.addFileAnnotation(strOld, strNew, false);
			}
		}
		else
			reportJsPrivilegeError("modifyAnnotation");

		return ok;
	}

	// Delete a single annotation.
	// @param String Properties String to that needs to be deleted.
	public boolean deleteAnnotation(String strDel) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: deleteAnnotation(" + strDel + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				ok = document.hasAnnotation(strDel);
		}
		else
			reportJsPrivilegeError("deleteAnnotation");

		return ok;
	}


	// Delete all annotations of a specified type on a page.
	public boolean deleteAllAnnotations(String strLabel, int page) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: deleteAllAnnotations(" + strLabel + ", " + page + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				ok = document.addAnnotationOfType(strLabel, page);
		}
		else
			reportJsPrivilegeError("deleteAllAnnotations");

		return ok;
	}


	// Initiate addition of a single annotation on a document, identified
	// by an annotation type string (see getNumAnnotations).
	// A call to endAnnotation completes the annotation.
	// String Annotation type (e.g. rectangle).
	public void startAnnotation(String strType) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: startAnnotation(" + strType + ")");

		// Queued as a command rather than acting on document directly; endAnnotation triggers the
		// redraw that completes it.
		addCommand(new Command(89, strType, null));
	}


	// Same as startAnnotation, with an annotation properties string.
	// String Annotation type (e.g. rectangle).
	// Combination of annotation properties to be encoded.
	public void startAnnotationWithProperties(String type, String props) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: startAnnotation(" + type + ")");

		addCommand(new Command(89, type, props));
	}


	// Completes a single annotation after a call to startAnnotation.
	public void endAnnotation() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: endAnnotation()");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				document.requestRedraw();
		}
		else
			reportJsPrivilegeError("endAnnotation");
	}


	// Adds a stamp to the stamp menu and starts a stamp annotation with it.
	public void addAnnotationStamp(String strType, String strName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: addAnnotationStamp(" + strType + "," + strName + ")");

		if (AppUtil.isScriptingAllowed()) {
			// The menu index returned by addStampMenuItem becomes the STAMPMENU suffix parsed back
			// in addAnnotationOfType.
			startAnnotation("STAMPMENU" + Integer.toString(document.addStampMenuItem(strType, strName, null)));
		}
		else
			reportJsPrivilegeError("addAnnotationStamp");
	}


	// Set stamp text and style
	// String Stamp text to import
	// int Stamp text style
	public boolean setAnnotationStampText(String strText, int style) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationStampText(" + strText + "," + style + ")");

		return document.setStampText(strText, style);
	}


	// Clear out pre-defined stamps.
	public void clearAnnotationStamps() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: clearAnnotationStamps");

		document.clearStamps();
	}


	// Inserts a pre-defined stamp with the given width and style.
	public boolean insertAnnotationStamp(String strPathWithoutExtension, int widthPointsNotScale, String strStyle) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: insertAnnotationStamp(" + strPathWithoutExtension + "," + widthPointsNotScale + ")");

		AnnotationStyle style = null;

		// Starts from a reset style with the default font. Any exception while parsing leaves
		// style null, and insertStamp receives null.
		try {
			AnnotationStyle style2 = new AnnotationStyle();
			style2.reset();
			style2.index = FontFactory.defaultFontIndex;
			// null tokens here, unlike the angle-bracket and equals tokens used by the other
			// parseTagProps calls.
			style = parseTagProps(strPathWithoutExtension, style2, strStyle, null, null, null);
		}
		catch (Exception x) {
			// Using default style
		}

		return document.insertStamp(strPathWithoutExtension, widthPointsNotScale, style);
	}


	// Remove the specified stamp.
	public boolean removeAnnotationStamp(int scaleFactor) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: insertAnnotationStamp(" + scaleFactor + ")");

		return document.removeStamp(scaleFactor);
	}


	// Adds a stamp with properties to the stamp menu and starts a stamp annotation with it.
	// Combination of annotation properties to be encoded.
	public void addAnnotationStampWithProperties(String strType, String strName, String strProps) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: addAnnotationStamp(" + strType + "," + strName + ")");

		if (AppUtil.isScriptingAllowed()) {
			AnnotationStyle style = null;
			// Without props the stamp menu item gets a null style, and the raw props string is
			// still passed on to startAnnotationWithProperties.
			if(strProps!=null)
				style = parseTagProps(strName, null, strProps, lessThanSymbol, greaterThanSymbol, eqToken);

			startAnnotationWithProperties("STAMPMENU" + Integer.toString(document.addStampMenuItem(
						strType, strName, style)), strProps);
		}
		else {
			reportJsPrivilegeError("addAnnotationStamp");
		}
	}


	// Starts an annotation of the given type on the active document.
	// Ruler is a special case of LINE and Angle is a special case of OPENPOLY
	// Combination of annotation properties to be encoded.
	private void addAnnotationOfType(String strType, String strProps) {
		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// Props are parsed before the type checks, so they are parsed even when the type
				// turns out empty or invalid.
				AnnotationStyle style = null;
				if (strProps != null)
					style = parseTagProps(null, null, strProps, lessThanSymbol, greaterThanSymbol, eqToken);

				if (AppUtil.isEmpty(strType))
					return;

				// The type is validated before the alias mapping below, so isValidType must accept
				// the alias names (RULER, ANGLE, SQUARE, ...) or they never reach it.
				if (Annotation.isValidType(strType) == false) {
					Log.error(logTag, strType + " is an invalid annotation type.");
					return;
				}

				// map alias types onto their underlying types
				if (strType.toUpperCase().equals("RULER")) {
					strType = "LINE";
					if (style == null)
						style = new AnnotationStyle();
					style.bold = true;
				}

				if (strType.toUpperCase().equals("ANGLE")) {
					strType = "OPENPOLY";
					if (style == null)
						style = new AnnotationStyle();
					style.italic = true;
				}

				if (strType.toUpperCase().equals("ANGLEREVERSED")) {
					strType = "OPENPOLY";
					if (style == null)
						style = new AnnotationStyle();
					style.italic = true;
					style.underline = true;
				}

				if (strType.toUpperCase().equals("SQUARE")) {
					strType = "RECTANGLE";
					if (style == null)
						style = new AnnotationStyle();
					style.note = "1:1";
				}

				if (strType.toUpperCase().equals("CIRCLE")) {
					strType = "OVAL";
					if (style == null)
						style = new AnnotationStyle();
					style.note = "1:1";
				}

				if (strType.toUpperCase().equals("HYPERLINK")) {
					document.startHyperlinkAnnotation("annhyperlink", null, 0, style);
				}
				else if (strType.toUpperCase().equals("TEXTSOLID")) {
					document.startSolidTextAnnotation("anntext2", null, 0, style);
				}
				else if (strType.toUpperCase().startsWith("STAMPMENU")) {
					// 9 is the length of "STAMPMENU". The suffix is one-based, so "STAMPMENU3"
					// starts stamp menu entry 2.
					int stampID = AppUtil.parseInt(strType.substring(9), 1);
					document.startStampMenuAnnotation(stampID - 1, style);
				}
				else {
					// Types with no case here, including unknown ids, fall through and start
					// nothing, without any error.
					switch (Annotation.getTypeId(strType)) {
					case 1:
						document.startRectangleAnnotation("annrectangle", null, 0, style);
						break;
					case 2:
						document.startOvalAnnotation("annoval", null, 0, style);
						break;
					case 3:
						document.startPolygonAnnotation("annpoly", null, 0, style);
						break;
					case 4:
						document.startLineAnnotation("annline", null, 0, style);
						break;
					case 5:
						document.startArrowAnnotation("annarrow", null, 0, style);
						break;
					case 6:
						document.startOpenPolygonAnnotation("annpolyopen", null, 0, style);
						break;
					case 7:
						document.startTextAnnotation("anntext", null, 0, style);
						break;
					case 8:
						document.startNoteAnnotation("annnote", null, 0, style);
						break;
					case 9:
						document.startStampAnnotation("annstamp", null, 0, style);
						break;
					case 10:
						document.startFreehandAnnotation("annfreehand", null, 0, style);
						break;
					case 11:
						document.startRedactAnnotation("annredact", null, 0, style);
						break;
					case 12:
						document.startPolygonRedactAnnotation("annredactpoly", null, 0, style);
						break;
					case 13:
						document.startHighlightAnnotation("annhighlight", null, 0, style);
						break;
					case 14:
						document.startPolygonHighlightAnnotation("annhighlightpoly", null, 0, style);
						break;
					default:
						break;
					}
				}
			}
		}
		else {
			reportJsPrivilegeError("startAnnotationAction");
		}
	}


	// Get last annotation error message
	public final String getAnnotationError() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotationError()");

		if (AppUtil.isScriptingAllowed())
			return document.getDescription2();
		else {
			reportJsPrivilegeError("getAnnotationError");
			return "OPTION DISABLED";
		}
	}


	// Return current annotation selections.
	public final String getSelectedAnnotations() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getSelectedAnnotations()");

		if (AppUtil.isScriptingAllowed()) {
			// Returns "" rather than null for both not ready and disallowed.
			if (isReady5())
				return document.getAnnotationPath();
			else
				return "";
		}
		else {
			reportJsPrivilegeError("getSelectedAnnotations");
			return "";
		}
	}


	// Select the specified annotation using string which uniquely defines item
	public boolean selectAnnotation(String strPath) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: selectAnnotation(" + strPath + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				return document.addDocumentItem(strPath);
		}
		else
			reportJsPrivilegeError("selectAnnotation");

		return false;
	}


	// Sets the default selection flag for annotations.
	public void setDefaultSelectAnnotation(boolean isSelected) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setDefaultSelectAnnotation(" + isSelected + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				document.setRenderFlags(isSelected);
		}
		else
			reportJsPrivilegeError("setDefaultSelectAnnotation");
	}

	// Parse the given item and property and return the output.
	public final String parseProperty(String strItem, String strProperty) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: parseProperty(" + strItem + ", " + strProperty + ")");

		return AppUtil.parseProperty(strItem, strProperty);
	}

	// sets the delimiter character sequence
	public final void setDelimiter(String del) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setDelimiter(" + del + ")");

		AppUtil.setDelimiter(del);
	}

	// returns current delimiter character sequence.
	public final String getDelimiter() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getDelimiter()");

		return AppUtil.getDelimiter();
	}

	// returns current number of pages in the document
	public final int getNumPages() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getNumPages()");

		if (isReady5())
			return document.getPageCountFor(true);

		return 0;
	}

	//Set ruler Scale
	public final void setRulerScale(double dpScale) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setRulerScale(" + dpScale + ")");

		// The scale is also kept as text, e.g. 1.5 becomes "1.5" and 2 becomes "2.0".
		rulerScale = Double.toString(dpScale);
		AppUtil.setRulerScale(dpScale);
	}

	//set the units ruler displays units in
	public final void setRulerUnits(String displayUnit) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setRulerUnits(" + displayUnit + ")");

		applyRulerUnits(displayUnit);
	}

	private final void applyRulerUnits(String displayUnit) {
		rulerUnits = displayUnit;
		// Prefix match, so "cm2" counts as cm. "inchesandcm" starts with neither "cm" nor "mm", so
		// the branch order is safe. A null argument throws NullPointerException here, after
		// rulerUnits is already assigned.
		if(rulerUnits.startsWith("cm")) {
			AppUtil.setRulerUnits(1);
		}
		else if(rulerUnits.startsWith("mm")) {
			AppUtil.setRulerUnits(2);
		}
		else if(rulerUnits.startsWith("inchesandcm")) {
			AppUtil.setRulerUnits(3);
		}
		else {
			// Any unrecognised unit string falls back to 0.
			AppUtil.setRulerUnits(0);
		}
	}

	private String[] extraValues;

	/**
	 * Returns the browser cookies, taken from the HTML parameter if set, else from the parent browser window.
	 * Only returned when a cookie domain list is set.
	 */
	public Hashtable getCookies() {
		Hashtable hashtable = null;
		if (cookieAllowedDomains != null && cookieAllowedDomains.size() > 0) {
			try {
				String cookies = null;
				// A cookie string given as an HTML parameter takes precedence over the browser's
				// cookies.
				if (!AppUtil.isEmpty(cookieString)) {
					if (AppUtil.isDebug()) Log.d(logTag, "Obtaining cookies via HTML parameter");
					cookies = cookieString;
				} else {
					try {
						if (AppUtil.isDebug()) Log.d(logTag, "Obtaining cookies via JS");
						Object browserWindow = getBrowserWindow();
						if (browserWindow instanceof JSObject) {
							// Reads window.document.cookie through the browser JavaScript bridge.
							// Any other kind of window object leaves cookies null.
							cookies = (String) ((JSObject) ((JSObject) browserWindow).getMember("document")).getMember("cookie");
						} else if (AppUtil.isDebug()) {
							Log.d(logTag, "JS window is: " + browserWindow);
						}
					} catch (Exception ex) {
						if (AppUtil.isDebug()) Log.d(logTag, "cookieDomainList is set, but a failure was detected when trying to obtain them from the parent browser window: " + ex.getMessage());
						if (AppUtil.isDebug()) ex.printStackTrace();
					} catch (NoClassDefFoundError err) {
						Log.d(logTag, "getCookies failed: " + err.getMessage());
						if (AppUtil.isDebug()) err.printStackTrace();
					}
				}
				// Only the length of the cookie string is logged, and further down only the cookie
				// names; values never reach the log.
				if (AppUtil.isDebug()) Log.d(logTag, "Cookie string: " + (cookies == null ? "null" : "[" + cookies.length() + " characters]"));
				if (!AppUtil.isEmpty(cookies)) {
					hashtable = CookieParser.parse(cookies, null);
					if (AppUtil.isDebug()) {
						for (int i = 0; cookieAllowedDomains != null && i < cookieAllowedDomains.size(); i++) {
							Log.d(logTag, "Cookie allowed domain: " + cookieAllowedDomains.elementAt(i));
						}
						if (hashtable != null) {
							Enumeration enumeration = hashtable.keys();
							while (enumeration.hasMoreElements()) {
								Object name = enumeration.nextElement();
								Log.d(logTag, "Cookie name: " + name + ", value: [hidden]");
							}
						} else {
							Log.d(logTag, "No cookies found.");
						}
					}
				} else if (AppUtil.isDebug()) {
					Log.d(logTag, "No cookies found");
				}
			} catch (Exception ex) {
				if (AppUtil.isDebug()) Log.d(logTag, "cookieDomainList is set, but a failure was detected when trying to obtain them from the parent browser window: " + ex.getMessage());
				if (AppUtil.isDebug()) ex.printStackTrace();
			}
		} else if (AppUtil.isDebug()) {
			Log.d(logTag, "cookieDomainList is not set or empty, not returning cookies");
		}
		// Null when no domain list is set, when no cookie string is found, or when reading fails.
		return hashtable;
	}

	public Vector getCookieAllowedDomainList() {
		return cookieAllowedDomains;
	}

	/**
	 * Static accessors let the nested runnables reach private members. Each setter returns the
	 * value it stored.
	 */
	static boolean isRunning(jiApplet applet) {
		return applet.commandsOpen;
	}

	static Vector getCommandQueue(jiApplet applet) {
		return applet.commandQueue2;
	}

	static void refreshState(jiApplet applet, boolean duplicated) {
		applet.destroyApplet2(duplicated);
	}

	static void runQueued(jiApplet applet) {
		applet.reopenDocument();
	}

	static void loadDocument(jiApplet applet, String name) {
		applet.loadDocument(name);
	}

	static void openUrl(jiApplet applet, URL url, DocumentPanel doc) {
		applet.configureDocument(url, doc);
	}

	static void handleSettingPair(jiApplet applet, String name, String value) {
		applet.addAnnotationOfType(name, value);
	}

	static void loadFromPath(jiApplet applet, String path) throws Exception {
		applet.readParameters(path);
	}

	static DocLoadTask setStartupTask(jiApplet applet, DocLoadTask task) {
		applet.docLoadTaskRef = task;
		return task;
	}

	static boolean setDestroyed3(jiApplet applet, boolean value) {
		applet.destroyed3 = value;
		return value;
	}

	static boolean isTraceEnabled() {
		return synchronizing;
	}

	static void runOpenDocument(jiApplet applet, boolean synchronous) {
		applet.openDocQuietly(synchronous);
	}

	static boolean setCommandPending(jiApplet applet, boolean value) {
		applet.commandPending = value;
		return value;
	}

	static boolean setBusy(jiApplet applet, boolean value) {
		applet.busy = value;
		return value;
	}

	static NamedThread setCommandThread(jiApplet applet, NamedThread thread) {
		applet.commandThread = thread;
		return thread;
	}

	static Object getLoaderObject(jiApplet applet) {
		return applet.selectLock();
	}

	static Object getSyncLock(jiApplet applet) {
		return applet.syncLock;
	}

	static void runCreate(jiApplet applet) {
		Environment.prepare();
		applet.initParams();
	}

	static void runStart(jiApplet applet) {
		applet.runStartup();
	}

	static void shutdownApplet(jiApplet applet) {
		Environment.prepareStop();
		applet.shutdownApplet();
	}

	class DocOpener implements Runnable {
		boolean synchronous = true;
		
		public DocOpener(boolean duplicated) {
			synchronous = duplicated;
		}
		
		public void run() {
			try {
				if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc synchronizing...");
				// With synchronizing set, opening a document waits for the sync lock, so it never
				// overlaps a command that CommandProcessor is processing.
				if (jiApplet.isTraceEnabled()){
					synchronized (jiApplet.getSyncLock(jiApplet.this)) {
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc synchronized");
						jiApplet.runOpenDocument(jiApplet.this, synchronous);
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc complete..");
					}
				} else {
					if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "OpenDoc pre-start..");
					jiApplet.runOpenDocument(jiApplet.this, synchronous);
					if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc complete..");
				}
			} catch (Exception ex) {
				AppUtil.handleException(ex);
			} finally {
				if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "OpenDoc finally complete..");
			}
		}}

	/**
	 * Process incoming commands from the command queue
	 */
	private class CommandProcessor implements Runnable {

		/**
		 * We can signal the thread to stop
		 */
		private boolean stopRequested = false;
		Object monitor = new Object();
		jiApplet owner = null;

		public CommandProcessor(jiApplet owner) {
			this.owner = owner;
		}

		/**
		 * Wakes the processing thread if it is waiting
		 */
		public void wake() {
			// notify wakes at most one thread waiting on monitor. The run loop also wakes on its
			// own after 5 seconds.
			if (monitor != null) {
				synchronized (monitor) {
					monitor.notify();
				}
			}
		}

		/**
		 * Thread startup point - continually monitor the incoming commands queue and execute each item when available
		 */
		public void run() {
			Command eventJITemp = null;
			try {
				// stopRequested is not part of this condition. A stop request only makes
				// processCommand skip commands other than a destroy; the loop ends when
				// commandsOpen is false or AppUtil.shuttingDown is set.
				while (jiApplet.isRunning(jiApplet.this) && !AppUtil.shuttingDown) {
					while (jiApplet.getCommandQueue(jiApplet.this).size() > 0) {
						try {
							//Pick the first pending command and process it
							jiApplet.setCommandPending(jiApplet.this, true);
							// The head of the queue is read here but not removed. A new Command
							// built from it is processed, and the head stays queued until the
							// removal below, so the queue never looks empty while a command runs.
							eventJITemp = new Command((Command) jiApplet.getCommandQueue(jiApplet.this).elementAt(0));
							processCommand(eventJITemp);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							jiApplet.setCommandPending(jiApplet.this, false);
						}
						try {
							// Removal runs after processing no matter how processing ended, so a
							// command that fails is dropped rather than picked up again.
							jiApplet.getCommandQueue(jiApplet.this).removeElementAt(0);
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
						try {
							if (eventJITemp != null) {
								// Only the Command built from the queue head is destroyed here.
								// Errors are ignored so the loop always moves on to the next item.
								eventJITemp.destroy();
							}
						} catch (Exception ex4) {
						}
					} //The command queue is empty - wait for more
					if (jiApplet.isRunning(jiApplet.this) && monitor != null) {
						synchronized (monitor) {
							try {
								// The 5 second timeout bounds the wait when a wake came before
								// this thread was waiting. It also lets the loop re-check
								// isRunning and AppUtil.shuttingDown without any notify.
								monitor.wait(5000L);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			} catch (Exception ex) {
				AppUtil.handleException(ex);
			} catch (Error err) {
				AppUtil.handleException(err);
			} finally {
				// Runs whether the loop ended normally, by an Exception or by an Error. It drops
				// owner, releases every thread waiting on monitor, then clears busy and the
				// command thread reference.
				owner = null;
				synchronized (monitor) {
					if (FeatureFlags.isEnabled(131)) Log.d(logTag, "notifyAll monitor");
					monitor.notifyAll();
				}
				jiApplet.setBusy(jiApplet.this, false);
				// AppUtil.shuttingDown is a shared static flag, and it is reset here once this
				// processor's loop has ended.
				AppUtil.shuttingDown = false;
				jiApplet.setCommandThread(jiApplet.this, null);
			}
		} //run

		/**
		 * Sets the stop flag and wakes one waiter under the monitor. Exceptions are ignored so
		 * super.finalize always runs.
		 */
		protected void finalize() throws Throwable {
			try {
				if (monitor != null) {
					synchronized (monitor) {
						stopRequested = true;
						monitor.notify();
					}
				}
			} catch (Exception tex) {
			} finally {
				super.finalize();
			}
		}

		/**
		 * Executes a command while holding the applet's loader and sync locks
		 * @param cmd Command
		 */
		private final void processCommand(Command cmd) {
			try {
				if (cmd != null) {
					if (AppUtil.isCommandLogging() || AppUtil.traceCommands || AppUtil.traceAll || AppUtil.isEventLogging()) Log.d(logTag, "Applet processing command: "+cmd);

					if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" synchronizing...");
					// The loader lock is always taken before the sync lock. Any other code holding
					// both must keep this order, or the two threads can deadlock.
					synchronized (jiApplet.getLoaderObject(jiApplet.this)) {
					synchronized (jiApplet.getSyncLock(jiApplet.this)) {
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command = "+cmd+" synchronized");
					//Runs while no stop was requested; a destroy (47) runs after a stop as well
					boolean continueProcess = true;
					if (!stopRequested || cmd.type == 47) {
						continueProcess = true;
					} else {
						continueProcess = false;
					}

					if (DocumentPanel.verbose) { //In verbose mode, run unless a stop was requested and the command is not a destroy
						continueProcess = (!(stopRequested && cmd.type != 47));
					}
					if (!continueProcess) {
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" not executed because stop already called");
					} else {
						if (cmd.type == 47) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletDestroy start "+Thread.currentThread().getName()+" "+logTag);
						}	else if (cmd.type == 46) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletStop start "+Thread.currentThread().getName()+" "+logTag);
						}
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" starting..");
						dispatchCommand(cmd);
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" complete..");
						if (cmd.type == 47) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletDestroy end "+Thread.currentThread().getName()+" "+logTag);
						}	else if (cmd.type == 46) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletStop end "+Thread.currentThread().getName()+" "+logTag);
						}
					}
				}//synchronized
					}//synchronized
					
					if (AppUtil.isCommandLogging() || AppUtil.traceCommands || AppUtil.traceAll || AppUtil.isEventLogging()) Log.d(logTag, "Applet processed command: "+cmd);
				} //command not null
			} catch (Exception ex) {
				ex.printStackTrace();
			}//catch
		}

		/**
		 * Set the stop flag to notify the instance to stop processing
		 */
		public void requestStop() {
			if (AppUtil.isDebug() || FeatureFlags.isEnabled(131)) Log.d(logTag, "Applet command processor stop request");
			stopRequested = true;
			wake();
		}

		private final void dispatchCommand(Command ecmd) {
			try {
				switch (ecmd.type) {
					case 44:
						// owner is cleared in the finally block of run. Cases 44 to 47 and 93 go
						// through owner, while 88 and 89 use the enclosing applet directly.
						jiApplet.runCreate(owner);
					break;
					case 45:
						jiApplet.runStart(owner);
					break;
					case 46:
						//Stops executing the command queue
						stopRequested = true;
						jiApplet.shutdownApplet(owner);
					break;
					case 47:
						jiApplet.refreshState(owner, false);
					break;
					case 88:
						//Load the specified document
						jiApplet.loadDocument(jiApplet.this, (String) ecmd.data);
						// The document prepared by loadDocument is opened against the code base,
						// then its linked document, if any, the same way.
						jiApplet.openUrl(jiApplet.this, getCodeBase(), document);
						if (document.getLinkedDocument() != null) {
							jiApplet.openUrl(jiApplet.this, getCodeBase(), document.getLinkedDocument());
						}
					break;
					case 89:
						jiApplet.handleSettingPair(jiApplet.this, ecmd.name, ecmd.value);
					break;
					case 93:
						jiApplet.runQueued(owner);
					break;
					default:
					break;
				} //switch
			} finally {
				if (AppUtil.isDebug() || AppUtil.traceCommands || AppUtil.traceAll || AppUtil.isEventLogging()) Log.d(logTag, "Processed: "+ecmd);
			}
		}}


	/**
	 * Hides the annotation toolbar of this applet's panel (parameter hideAnnotationButtonsInHtmlOnly):
	 * windows the panel opens keep theirs.
	 */
	private final void hideAnnotationButtons() {
		if (document != null)
			document.setAnnotationsVisible3(false);
	}
}
