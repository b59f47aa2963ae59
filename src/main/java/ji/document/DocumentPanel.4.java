package ji.document;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import ji.adjustment.Adjustable;
import app.annotate.Annotation;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener
{
    public static boolean verbose = false;

    private boolean ready = true;

    private DocumentModel host = null;

    private MenuFactory toolbar2 = null;

    protected DocumentPanel2 engine = null;

    private String baseUrl4 = null;

    private boolean loaded = false;

    private boolean visible = true;

    private boolean burning2 = false;

    private boolean closing11 = false;

    private boolean showToolbar = true;

    private boolean zoomEnabled = true;

    private boolean zoomEnabled2 = true;

    private boolean navigationShown = true;

    private boolean magnifierShown = true;

    private boolean clipboardActionsEnabled = true;

    private boolean undoEnabled = true;

    private long lastClickTime = 0L;

    private long lastMoveTime = 0L;

    private NamedThread overlay = null;

    private boolean busy = false;

    private boolean pageViewDirty = false;

    private boolean closing = false;

    private boolean swapTopButton = true;

    private boolean annotationMode = true;

    private boolean showToolbar2 = true;

    private boolean drawGrid = true;

    private boolean autoHide = true;

    private boolean displayName = false;

    private boolean antialias4 = true;

    private boolean isDebugFlag = true;

    private CacheBuffer textBuffer = new CacheBuffer();

    private boolean coupled = true;

    private DocumentListener annotationCursor = null;

    private String currentName = null;

    private int pageIndex = 0;

    private String cachedName;

    private boolean appletMode = false;

    private DocPopupMenu viewControls = null;

    private DocPopupMenu buttonGroupF = null;

    private boolean autoRefresh = false;

    private boolean clipboardReady = true;

    private boolean annotationsHidden = false;

    private boolean autoSelect = false;

    private Applet applet = null;

    private jiApplet applet2 = null;

    private boolean embedded = false;

    private boolean adjustmentsEnabled = false;

    private boolean standalone = false;

    private String documentUrl = null;

    private boolean errorShown = false;

    private static int liveCount = 0;

    private int depth = 0;

    private boolean actionsEnabled = false;

    private boolean dragging2 = false;

    private AppUtil pageSettings = null;

    private boolean modulesLoaded = false;

    private static boolean sharedInit = false;

    private NamedThread workerThread = null;

    private Thread renderThread = null;

    private boolean autoSaveOnClose = true;

    private boolean hasSelection = true;

    private boolean repaintEnabled = true;

    private Object cacheObj = null;

    private String pairSeparator = null;

    private String itemSeparator = null;

    private String keySeparator = null;

    private boolean resizing = false;

    private boolean annotDirty = false;

    private boolean annotEditing = false;

    private boolean gridHorizontal = false;

    private boolean gridLocked = true;

    private boolean gridHidden = false;

    private boolean gridRedraw = false;

    private boolean clipEnabled2 = true;

    private String documentId = null;

    /**
     * Both values stay -1 until setDimensions is called.
     */
    private int currentPage5 = -1;

    private int lastPage3 = -1;

    private boolean annotReady = false;

    private boolean autoFit2 = true;

    private boolean hasPosition = true;

    private boolean debugLog = false;

    EventHandler eventQueue = null;

    EventHandler eventHandler = null;

    private String annotationDefaults;

    private boolean closing8 = false;

    private AnnotationSet annotationContext = null;

    private DocumentCommand eventDispatcher = null;

    private String[][] printMenuItems =
            {
                    {"printPage", "0, -, 1, 0, 0, 1, 171, 171, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 0"},
                    {"printRange", "0, -, 1, 0, 0, 1, 174, 174, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 0"},
                    {"printSelected", "0, -, 1, 0, 0, 1, 175, 175, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printDocument", "0, -, 1, 0, 0, 1, 172, 172, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printVisible", "0, -, 1, 0, 0, 1, 173, 173, 1, 0", "0, 1"},
                    {"printTransformed", "0, -, 1, 0, 0, 1, 617, 617, 1, 0", "0, 1"}
            };

    private String[][] depthMenuItems =
            {
                    {"depth1", "0, -, 1, 1, 1, 0, 787, 787, 1, 0", "0, 1"},
                    {"depth8", "0, -, 1, 1, 1, 0, 788, 788, 1, 0", "0, 0"},
                    {"depth24", "0, -, 1, 1, 1, 0, 789, 789, 1, 0", "0, 0"}
            };

    private String[][] resolutionMenuItems =
            {
                    {"popres50", "0, -, 1, 1, 1, 0, 791, 791, 1, 0", "0, 1"},
                    {"popres100", "0, -, 1, 1, 1, 0, 792, 792, 1, 0", "0, 0"},
                    {"popres200", "0, -, 1, 1, 1, 0, 793, 793, 1, 0", "0, 0"},
                    {"popres300", "0, -, 1, 1, 1, 0, 794, 794, 1, 0", "0, 0"},
                    {"popres400", "0, -, 1, 1, 1, 0, 795, 795, 1, 0", "0, 0"},
                    {"popres500", "0, -, 1, 1, 1, 0, 796, 796, 1, 0", "0, 0"},
                    {"popres600", "0, -, 1, 1, 1, 0, 797, 797, 1, 0", "0, 0"},
                    {"popres700", "0, -, 1, 1, 1, 0, 798, 798, 1, 0", "0, 0"},
                    {"popres800", "0, -, 1, 1, 1, 0, 799, 799, 1, 0", "0, 0"},
                    {"popres900", "0, -, 1, 1, 1, 0, 800, 800, 1, 0", "0, 0"},
                    {"popres1000", "0, -, 1, 1, 1, 0, 801, 801, 1, 0", "0, 0"},
                    {"popres1100", "0, -, 1, 1, 1, 0, 802, 802, 1, 0", "0, 0"},
                    {"popres1200", "0, -, 1, 1, 1, 0, 803, 803, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"popresAutoLimit", "0, -, 1, 1, 1, 0, 814, 814, 0, 0", "0, 1"}
            };

    private String[][] enhanceMenuItems =
            {
                    {"enhance0", "0, -, 1, 1, 1, 0, 1205, 1205, 1, 0", "0, 1"},
                    {"enhanceauto", "0, -, 1, 1, 1, 0, 1211, 1211, 1, 0", "0, 1"},
                    {"enhanceautosharp", "0, -, 1, 1, 1, 0, 1209, 1209, 1, 0", "0, 0"},
                    {"enhanceautosharper", "0, -, 1, 1, 1, 0, 1210, 1210, 1, 0", "0, 0"},
                    {"enhance1", "0, -, 1, 1, 1, 0, 1206, 1206, 1, 0", "0, 0"},
                    {"enhance2", "0, -, 1, 1, 1, 0, 1207, 1207, 1, 0", "0, 0"},
                    {"enhance3", "0, -, 1, 1, 1, 0, 1208, 1208, 1, 0", "0, 0"}
            };

    /**
     * These are the rows of enhanceMenuItems without the two autosharp entries, with identical
     * spec strings.
     */
    private String[][] enhanceMenuShortItems =
            {
                    {"enhance0", "0, -, 1, 1, 1, 0, 1205, 1205, 1, 0", "0, 1"},
                    {"enhanceauto", "0, -, 1, 1, 1, 0, 1211, 1211, 1, 0", "0, 1"},
                    {"enhance1", "0, -, 1, 1, 1, 0, 1206, 1206, 1, 0", "0, 0"},
                    {"enhance2", "0, -, 1, 1, 1, 0, 1207, 1207, 1, 0", "0, 0"},
                    {"enhance3", "0, -, 1, 1, 1, 0, 1208, 1208, 1, 0", "0, 0"}
            };

    private String[][] linkMenuItems =
            {
                    {"linkPage", "0, -, 1, 1, 1, 0, 1247, 1247, 1, 0", "0, 1"},
                    {"linkViewMode", "0, -, 1, 1, 1, 0, 1252, 1252, 1, 0", "0, 1"},
                    {"linkZoom", "0, -, 1, 1, 1, 0, 1248, 1248, 1, 0", "0, 0"},
                    {"linkScroll", "0, -, 1, 1, 1, 0, 1253, 1253, 1, 0", "0, 0"},
                    {"linkMagnifier", "0, -, 1, 1, 1, 0, 1246, 1246, 1, 0", "0, 0"},
                    {"linkInvert", "0, -, 1, 1, 1, 0, 1249, 1249, 1, 0", "0, 0"},
                    {"linkFlip", "0, -, 1, 1, 1, 0, 1250, 1250, 1, 0", "0, 0"},
                    {"linkRotate", "0, -, 1, 1, 1, 0, 1251, 1251, 1, 0", "0, 0"},
                    {"linkShowAnnotations", "0, -, 1, 1, 1, 0, 1294, 1294, 1, 0", "0, 0"}
            };

    private String[][] searchMenuItems =
            {
                    {"casesensitive", "0, -, 1, 1, 1, 0, 1341, 1341, 1, 0", "0, 0"},
                    {"wholeword", "0, -, 1, 1, 1, 0, 1342, 1342, 1, 0", "0, 0"}
            };

    private DocumentMouseHandler mouseHandler3 = null;

    private ButtonConfig[] annotationBarsA = null;

    private ButtonConfig[] adjustItems = null;

    private ButtonConfig[] annotationBarsB = null;

    private ButtonConfig[] buttonsGroupD = null;

    private ButtonConfig[] annotationStyles = null;

    private ButtonConfig[] annotItems = null;

    private ButtonConfig[] editItems = null;

    private ButtonConfig[] mainItems = null;

    private ButtonConfig[] fallbackShortcuts = null;

    private ButtonConfig[] fileItems = null;

    private ButtonConfig[] searchItems = null;

    private Dimension bookmarkSize = new Dimension(0, 0);

    private Dimension bookmarkMinSize = new Dimension(0, 0);

    private Dimension annotationSize = new Dimension(0, 0);

    private Dimension annotationMinSize = new Dimension(0, 0);

    private Dimension searchSize = new Dimension(0, 0);

    private Dimension preferredSize = new Dimension(0, 0);

    private Dimension itemSize = new Dimension(0, 0);

    private Dimension itemMinSize = new Dimension(0, 0);

    private ImageCache groupAController = null;

    private ImageCache displayCanvas = null;

    private boolean printWarning = false;

    private boolean closeRequested2 = false;

    private ImageCache bottomToolbar = null;

    private boolean layoutDirty = false;

    private boolean paintPending = false;

    private boolean closing10 = false;

    private boolean multiPage2 = false;

    private Object backup = null;

    private Object cachedState = null;

    private static int instanceCount2 = 0;

    private DocumentPanel parentView = null;

    private int pageOffset = 0;

    private boolean menuBusy = false;

    private boolean menuVisible = false;

    private boolean cropVisible = false;

    public int currentIndex = -1;

    private String annotationFilter2 = "type=ANNOTATION";

    private String imageFilter = "type=IMAGE";

    private SlotHolder clipboard = new SlotHolder();

    private AnnotationLoader loader = null;

    private NamedThread loaderThread = null;

    /**
     * Drops the range popup, then rebuilds the option menus.
     */
    private final void resetLayout()
    {
        try
        {
            // The popup is removed at most once, since autoRefresh is cleared after removal. A
            // failure here does not stop the menu rebuild below.
            if (buttonsGroupD != null && autoRefresh)
            {
                remove(buttonGroupF);
                autoRefresh = false;
            }
        } catch (Exception err)
        {
        }

        rebuildPrintMenu();
        rebuildDepthMenu();
        rebuildResolutionMenu();
        rebuildEnhanceMenu();
        rebuildLinkMenu();
        rebuildSearchMenu();
    }

    /**
     * Construct a new DocumentPanel with default settings
     */
    public DocumentPanel()
    {
        // With no master and no module name, this panel gets a "-d" id and counts as top-level for
        // the shared settings.
        this(false, null, null, null, null, null, null, false);
    }

    /**
     * Construct a new DocumentPanel
     */
    public DocumentPanel(boolean appletMode, Applet jPanel2, jiApplet jApplet2, String url3, DocumentPanel master, String alias, String moduleName, boolean log)
    {
        super(moduleName);

        setDebugMode(log);

        boolean isChild = master != null;

        try
        {
            displayName = isChild;

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument1");

            // This count goes up for every panel, whichever id branch is taken below, so "-d" ids
            // can skip numbers.
            int offset = instanceCount2++;

            // The document id comes from the given module name first. Failing that, it comes from
            // the master's key, such as "viewer~0". Otherwise it is "-d" plus the construction
            // count taken above, so a panel built after three others gets "-d3".
            if (moduleName != null)
            {
                this.documentId = moduleName;
            } else if (master != null)
            {
                // This advances the master's own serial, so each child of one master gets a
                // distinct key.
                this.documentId = master.buildDocumentKey();
                moduleName = this.documentId;
            } else
            {
                this.documentId = "-d" + offset;
                moduleName = this.documentId;
            }

            toolbar2 = new MenuFactory(moduleName);

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument2");
            AppUtil.registerDocument(this, moduleName);

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument3");
            AppUtil.initDocument(moduleName);

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument4");
            if (AppUtil.isTimingEnabled()) Log.timing(moduleName, "jiDoc1");

            setReady(false);

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument5");
            // Only a top-level panel writes the shared Environment settings here and below; a
            // child leaves them as a top-level panel set them.
            if (!isChild) Environment.setSwing(isSwing());

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument6");
            this.appletMode = appletMode;
            this.applet = jPanel2;
            this.applet2 = jApplet2;

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument7");
            if (alias != null) AppUtil.registerAlias(alias, this, this.documentId);
            if (jPanel2 != null & !isChild) Environment.setCodeBase(jPanel2.getCodeBase());
            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument8");
            this.pageSettings = new AppUtil();

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument9");
            // The shared applet is filled only if none is set yet, so the first top-level panel
            // that passes an applet keeps it.
            if (Environment.applet == null && !isChild) Environment.applet = jPanel2;
            if (url3 != null && !isChild) Environment.setDocumentBase(url3);
            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument10");
            if (AppUtil.isAuditEnabled()) Log.register(this, moduleName);

            setReady(true);
            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument11");
            if (AppUtil.isTimingEnabled()) Log.timing(moduleName, "jiDoc2");

            // Both handlers deliver to this panel. They exist only when AppUtil.useEventQueues()
            // is true; otherwise both stay null.
            if (AppUtil.useEventQueues())
            {
                if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument12");
                eventQueue = new EventHandler("jiDocumentEvents", moduleName);
                eventQueue.addListener(this);
                eventHandler = new EventHandler("jiDocumentEventsDelayed", true, 200, moduleName);
                eventHandler.addListener(this);
            }

            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument13");
            annotationDefaults = loadAnnotationDefaults();
            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument15");
            initComponents();
            if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument16");
        } catch (Exception exc)
        {
            // A failure anywhere above leaves the panel partly set up, and the constructor still
            // returns normally.
            AppUtil.handleException(exc);
            if (AppUtil.isDebug() || AppUtil.traceEnabled) exc.printStackTrace();
        }

        if (AppUtil.traceEnabled) Log.trace(moduleName, displayName + ": jiDocument17");
        if (AppUtil.isTimingEnabled()) Log.timing(moduleName, "jiDoc3");
        // This runs even when setup above threw, so liveCount counts every construction.
        liveCount++;
    }

    private synchronized int nextSerial()
    {
        // Synchronized so concurrent key requests on one master get distinct serials. The counter
        // is per instance, so each master numbers its children from 0.
        return depth++;
    }

    /**
     * Module name and a per-instance serial, joined by "~".
     */
    final private String buildDocumentKey()
    {
        // Module "viewer" gives "viewer~0", then "viewer~1". A null module name becomes "null~0"
        // through String.valueOf.
        return new StringBuffer(String.valueOf(getModuleName())).append("~").append(nextSerial()).toString();
    }

    /**
     * Part of a document key before "~"; null for an empty key or one that starts with "~".
     */
    public final static String baseKey(String url)
    {
        if (!AppUtil.isEmpty(url))
        {
            // The key splits at the first "~": "viewer~2" gives "viewer", and "a~b~c" gives "a". A
            // key without "~" is returned whole.
            int offset = url.indexOf("~");

            if (offset == -1)
            {
                return url;
            } else
            {
                if (offset > 0)
                {
                    return url.substring(0, offset);
                } else
                {
                    return null;
                }
            }
        } else
        {
            return null;
        }
    }

    private void setReady(boolean ready2)
    {
        // This flag is the one hasChanges reports. The constructor clears it while shared setup
        // runs and sets it once setup is done. handleEvent acts on nothing while it is false.
        this.closing11 = ready2;
    }

    public boolean hasChanges()
    {
        return closing11;
    }

    private String loadAnnotationDefaults()
    {
        // A jiApplet passed as applet takes precedence over applet2. With neither, there are no
        // defaults.
        if (applet != null && applet instanceof jiApplet)
        {
            if (AppUtil.traceEnabled) Log.trace(documentId, displayName + ": jiDocument14");
            annotationDefaults = ((jiApplet) applet).getAnnotationDefaults();
            return annotationDefaults;
        } else if (applet2 != null)
        {
            if (AppUtil.traceEnabled) Log.trace(documentId, displayName + ": jiDocument14");
            annotationDefaults = applet2.getAnnotationDefaults();
            return annotationDefaults;
        } else
        {
            return null;
        }
    }

    public final void setAnnotationsHidden(boolean flag)
    {
        this.annotationsHidden = flag;
    }

    public final boolean isAnnotationsHidden()
    {
        return annotationsHidden;
    }

    public final Dimension getPageSize(int index)
    {
        try
        {
            // This returns null when no engine is set or the engine throws.
            if (engine != null)
            {
                return engine.getPageSize(index);
            }
        } catch (Exception err)
        {
        }

        return null;
    }

    final public boolean isChildDocument()
    {
        return displayName;
    }

    public final void setSourceName2(String path)
    {
        Environment.setSourceName(path);
    }

    public String getAnnotationDefaults2()
    {
        return annotationDefaults;
    }

    public final void setDimensions(int page, int numPage)
    {
        this.currentPage5 = page;
        this.lastPage3 = numPage;
        refreshView5();
        updateNavButtons(this.currentPage5, this.lastPage3);
    }

    public final void setAdjustmentsEnabled(boolean flag)
    {
        this.adjustmentsEnabled = flag;
    }

    public final void setCoupled(boolean flag)
    {
        this.coupled = flag;
    }

    public final void setNavigationAllowed(boolean flag)
    {
        this.autoFit2 = flag;
    }

    public final static void formatZoom(int zoomFactor)
    {
        AppUtil.setZoomFormat(zoomFactor);
    }

    final public String getStoreName()
    {
        return toolbar2.getName();
    }

    final public int findIndex(String annotationType, int page)
    {
        // While isBusy6() is true, the count is routed through executeCommand as command 124 and
        // read back from it; otherwise it is computed here.
        if (isBusy6())
        {
            Command command = new Command(124, annotationType, page);
            executeCommand(command);
            return command.getIntResult();
        } else
        {
            return lookupIntAnnotation(annotationType, page);
        }
    }

    private final int lookupIntAnnotation(String type, int page)
    {
        int annotationType = Annotation.typeOf(type);

        // Annotation.typeOf returns -2 for a name it does not know. That case is logged and
        // answered with 0, as are a missing engine and an engine failure.
        if (annotationType != -2)
        {
            try
            {
                if (engine != null)
                {
                    return engine.countAnnotations(annotationType, page);
                }
            } catch (Exception err)
            {
                AppUtil.handleException(err);
            }
        } else
        {
            Log.error(documentId, type + " is an invalid annotation type.");
        }

        return 0;
    }

    public final void addMenuTool(AnnotationSet annotationCursor2)
    {
        this.annotationContext = annotationCursor2;
    }

    public final String getAnnotationText(String annotationType, int format, int page)
    {
        // While isBusy6() is true, this goes through executeCommand as command 125 and returns its
        // string result.
        if (isBusy6())
        {
            Command command = new Command(125, annotationType, format, page);
            executeCommand(command);
            return command.getStringResult();
        } else
        {
            return formatText(annotationType, format, page);
        }
    }

    public final String formatText(String annotationType, int format, int page)
    {
        String[] results = null;

        int annotationType2 = Annotation.typeOf(annotationType);

        // The same -2 rule applies. An unknown type, no current annotation set, or any failure
        // while collecting ends in null.
        if (annotationType2 != -2)
        {
            results = collectAnnotationValues(annotationType2, format, page);
        } else
        {
            Log.error(documentId, annotationType + " is an invalid annotation type.");
        }

        if (results != null)
        {
            String parsedText = "";
            String newline = AppUtil.lineSeparator();

            // The separator goes in only once parsedText is non-empty, so {"a", "b"} yields "a",
            // the line separator, then "b". An empty array yields "" rather than null.
            for (int loop = 0; loop < results.length; loop++)
            {
                if (AppUtil.isEmpty(parsedText))
                {
                    parsedText = results[loop];
                } else
                {
                    parsedText = new StringBuffer(String.valueOf(parsedText)).append(newline).append(results[loop]).toString();
                }
            }

            return parsedText;
        } else
        {
            return null;
        }
    }

    private final String[] collectAnnotationValues(int type, int format, int page)
    {
        try
        {
            AnnotationSet annotationCursor2 = this.getCurrentAnnotationData();

            if (annotationCursor2 != null)
            {
                Annotation[] items = AnnotationDialog.collectItems(annotationCursor2, format, type, page);

                if (items != null)
                {
                    String[] parsedAnnotations = new String[items.length];

                    for (int loop1 = 0; loop1 < items.length; loop1++)
                    {
                        parsedAnnotations[loop1] = items[loop1].getText();
                    }

                    return parsedAnnotations;
                } else
                {
                    return null;
                }
            } else
            {
                return null;
            }
        } catch (Exception err)
        {
            // Any failure reads as no values, so formatText returns null instead of throwing.
            return null;
        }
    }

    public String getAnnotationValue(String name)
    {
        // Page 0 selects the current annotation set, as formatTooltip reads it.
        return formatLabel(name, 0);
    }

    public String formatLabel(String authorName, int page)
    {
        // While isBusy6() is true, this goes through executeCommand as command 135.
        if (isBusy6())
        {
            Command command = new Command(135, authorName, page);
            executeCommand(command);

            Object target = command.getResult();

            // On this path a result that is not a String gives null, while the direct path answers
            // "NONE".
            if (target instanceof String)
            {
                return (String) target;
            } else
            {
                return null;
            }
        } else
        {
            return formatTooltip(authorName, page);
        }
    }

    /**
     * Page 0 reads the current annotations, a positive page that page, and -1 the page shown.
     */
    public String formatTooltip(String displayName, int pageIndex)
    {
        try
        {
            AnnotationSet currentAnnotations = null;

            // A page below -1 leaves the set null and answers "NONE". Every failure also answers
            // "NONE", never null.
            if (pageIndex == 0)
            {
                currentAnnotations = getCurrentAnnotationData();
            } else if (pageIndex > 0)
            {
                currentAnnotations = getAnnotationAt(pageIndex);
            } else if (pageIndex == -1)
            {
                currentAnnotations = getAnnotationAt(getPageNumber());
            }

            if (currentAnnotations != null)
            {
                Annotation selectedAnnotation = AnnotationDialog.findItemByAuthor(currentAnnotations, displayName);
                if (selectedAnnotation != null)
                {
                    return selectedAnnotation.describe(this, this, debugLog);
                } else
                {
                    return "NONE";
                }
            } else
            {
                return "NONE";
            }
        } catch (Exception err)
        {
            return "NONE";
        }
    }

    private final void handleEvent(DocumentCommand event)
    {
        // This is checked before dragging2 is set, so a rejected event leaves that flag untouched.
        if (closing8) return;

        try
        {
            // The flag stays set for the whole handling and is cleared in finally, also when
            // handling throws.
            dragging2 = true;

            if (actionsEnabled)
            {
                // Events are ignored unless actions are enabled and the flag set at the end of
                // construction is on.
                if (hasChanges())
                {
                    // Id 14 is tested on its own; it matches none of the ids in the chain below.
                    if (event.getId() == 14)
                    {
                        if (!event.isForwarded())
                        {
                            handleSelectEvent(event);
                        } else
                        {
                            dispatchEvent(event);
                        }
                    }

                    if (event.getId() == 21)
                    {
                        hasSelection = false;
                    } else if (event.getId() == 22)
                    {
                        hasSelection = true;
                    } else if (event.getId() == 9)
                    {
                        // For ids 9 and 17, a forwarded event goes on through dispatchEvent. Only
                        // an event raised here runs the command locally, and 17 does so with its
                        // value as the page and the annotation flag set.
                        if (!event.isForwarded())
                        {
                            runCommand(documentId, false, 0, event);
                        } else
                        {
                            dispatchEvent(event);
                        }
                    } else if (event.getId() == 17)
                    {
                        if (!event.isForwarded())
                        {
                            runCommand(documentId, true, event.getValue(), event);
                        } else
                        {
                            dispatchEvent(event);
                        }
                    } else if (event.getId() == 10)
                    {
                        setPrinting(false);
                    } else if (event.getId() == 13)
                    {
                        setPrinting(true);
                    } else if (event.getId() == 18)
                    {
                        refreshButtons();
                    }
                }
            }
        } catch (Exception err)
        {
            // Any failure drops the event without a trace.
            return;
        } finally
        {
            dragging2 = false;
        }
    }

    final public void applyLocale(String type)
    {
        // This is sent as event id 9, so the command runs with the annotation flag off and page 0.
        dispatchCommand(documentId, new DocumentCommand(this, 9, type));
    }

    final public void dispatchCommand(String uid, DocumentCommand evt)
    {
        runCommand(uid, false, 0, evt);
    }

    final public void runCommand(String uid, boolean annotation, int port, DocumentCommand evt)
    {
        // A busy panel ignores the command, and eventDispatcher and currentName keep the previous
        // call's values.
        if (isBusy()) return;

        try
        {
            String commandName = null;

            // The event is kept even when the command turns out to be invalid.
            eventDispatcher = evt;

            if (evt != null)
            {
                commandName = evt.getCommand();
            }

            // A named command clears errorShown. Without one, the default command for uid is used
            // and errorShown stays as it was.
            if (!AppUtil.isEmpty(commandName))
            {
                errorShown = false;
            } else
            {
                commandName = Environment.getDefaultCommand(uid);
            }

            currentName = commandName;

            boolean isValid = false;

            // a command whose name reduces to "..." counts as no command
            if (!AppUtil.isEmpty(commandName))
            {
                try
                {
                    // A name that throws while being normalized also counts as invalid.
                    String buttonType = AppUtil.normalizeName(commandName);
                    if (!buttonType.equals("..."))
                    {
                        isValid = true;
                    }
                } catch (Exception err)
                {
                }
            }

            if (isValid)
            {
                // With a DocumentPanel listener, a forwarded event only posts the flag. A local
                // one also prepares the child and sets the status. It then shows page port if
                // annotation is set, else page 0 when hasPosition, and centres the panel.
                if (annotationCursor instanceof DocumentPanel)
                {
                    if (evt.isForwarded())
                    {
                        postMessageFlag(commandName, true);
                    } else
                    {
                        prepareChild();
                        postMessageFlag(commandName, true);
                        annotationCursor.setStatus(appendEllipsis(commandName));
                        if (annotation)
                        {
                            annotationCursor.showPage(port);
                        } else if (hasPosition)
                        {
                            annotationCursor.showPage(0);
                        }
                        centerPanel();
                    }
                } else
                {
                    // Any other listener gets the status and page port whatever the annotation
                    // flag says. With no listener, a local command does nothing.
                    if (!evt.isForwarded())
                    {
                        if (annotationCursor != null)
                        {
                            annotationCursor.setStatus(appendEllipsis(commandName));
                            annotationCursor.showPage(port);
                        }
                    } else
                    {
                        postMessageFlag(commandName, true);
                    }
                }
            } else
            {
                // An empty or "..." command clears the printing state instead of running.
                setPrinting(false);
            }
        } catch (Exception err)
        {
        }
    }
}
