package app.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import ji.applet.support.AppletSupport2;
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
  }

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
  private AppletSupport2 shutdownHook;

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

}
