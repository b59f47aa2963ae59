package ji.document;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import app.annotate.BurnRequest;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel
   implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener,
   ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener,
   ClosingListener, MenuActions, ModeListener
{
   /**
    * Static, so it applies to every panel at once. It selects the message style and the rule for
    * the save warning.
    */
   public static boolean legacyMode = false;
   private boolean ready = true;
   private DocumentModel host = null;
   private MenuFactory toolbar2 = null;
   protected DocumentPanel2 engine = null;
   private String fileName = null;
   private String caption = null;
   private boolean loaded = false;
   private boolean burning2  = false;
   private NamedThread scroller = null;
   private boolean autoScroll2 = false;
   private boolean showToolbar = true;
   private boolean zoomEnabled = true;
   private boolean zoomEnabled2 = true;
   private boolean menuEnabled = true;
   private boolean keyboardEnabled = true;
   private boolean mouseEnabled = true; 
   private boolean statusEnabled = true;
   private long lastClickTime = 0;
   private long lastMoveTime= 0; 
   private NamedThread overlay = null;
   private boolean busy=false; 
   private boolean loadPending = false;
   private boolean closing = false;
   private boolean repaintEnabled = true;
   private boolean showToolbar2 = true;
   private boolean selectionEnabled = true;
   private boolean fullScreen = false;
   private boolean allowCut=true;
   private boolean dirty = false;
   private boolean displayName = false;
   private boolean modifiedSinceSave = false;
   private String pendingTarget = null;
   private boolean printReady = false;
   private Object pendingResult = null;
   private DocumentListener annotationCursor = null;
   private boolean active = true;
   private DocPopupMenu popupMenu = null;
   private boolean annotMenuAdded =false;
   private boolean editMenuAdded = false;
   private boolean dirtyFlag2 = false;
   private boolean compressed = false;
   private boolean rotated = false;
   private boolean thumbnailsVisible=false;
   private String colorProfile = null;
   private boolean hasErrorFile = false;
   private int loadMode = 0;
   private boolean closedByUser = false;
   private int retryCount = 0;
   private int caretPage = 0;
   private String docTitle = null;
   private int currentPage3 = 0;
   private boolean []pagesSelected = null;
   private int pageCount = 0;
   private int selectedCount = 0;
   private boolean itemsDirty=false;
   private static boolean sharedFlag = false;
   private NamedThread workerThread = null;
   private Thread backgroundThread = null;
   private boolean allowLoad=true;
   private boolean autoSaveOnClose = true;
   private boolean []pageFlags = null;
   private AnnotationSet annotDoc = null;
   private AnnotationSet savedAnnotations = null;
   private ItemMap itemMap = null;
   private URL sourceUrl = null;
   private URL aboutUrl = null;
   private Object annotationSource = null;
   private boolean allowAnnots = true;
   private boolean annotSnap=true;
   private String outputFormat = null;
   private String postData = null;
   private String viewerId = null;
   private boolean annotReady = false;
   private boolean burnOptionFlag=false;
   private boolean hasPosition=true;
   private String historyPath = null;
   Color accentColor = null;
   private boolean saveRequested=false;
   private boolean extendedMode=false;
   private boolean extendedOption=false;
   private DocumentCommand eventDispatcher = null;
   
   /**
    * These filters are added to the save URL's query: one URL for annotations, one for the image.
    */
   private String annotationFilter2 ="type=ANNOTATION";
   private String imageFilter ="type=IMAGE";

    public final void setDocumentTitle(String docTitle)
    {
    	this.docTitle = docTitle;
    }

    /**
     * Checks run in this order: burn availability, then edit rights, then burn capability, then a
     * burn URL. Only the first failure gets a message when edit is not allowed. In that case the
     * method returns with no message at all.
     */
    private final void burnAnnotations3(boolean showProgress, boolean confirm)
    {
        try
        {
            if (!Environment.isBurnAvailable())
            {
                String bt = getLocalString(1165) + "\n" + getLocalString(1166);
                AppUtil.showMessage(getLocalString(1057), bt, this, null, this, viewerId, false);
                return;
            }
            if (isEditAllowed())
            {
                if (canBurnAnnotations())
                {
                    if (aboutUrl != null)
                    {
                        finishAnnotation();
                        Object target = engine.getDocument();
                        String lcpath = "";
                        try
                        {
                        	// A null target, or one that is neither a String nor a URL, throws on
                        	// the cast. The exception is swallowed and lcpath stays "".
                        	if (target instanceof String)
                        	{
                        		lcpath = ((String) target).toLowerCase();
                        	}
                        	else
                        	{
                        		lcpath = ((URL)target).toString().toLowerCase();
                        	}                        	
                        }
                        catch (Exception ex)
                        {
                        }
                        BurnRequest ar = new BurnRequest(this, getCurrentAnnotationData());
                        if (ar.isValid())
                        {
                        	boolean mb = false;
                            // The extra warning is only decided here. It is shown after the
                            // confirmation, and only if the user went ahead.
                            if (ar.needsWarning() && !hasFlag(21))
                            {
                            	mb = true;
                            }
                            boolean doit = true;
                            if (confirm)
                            {
                                String bt = getLocalString(1058) + "\n" + getLocalString(1059);
                                doit = AppUtil.confirm(getLocalString(1057), bt, this, null,
                                        viewerId);
                            }
                            if (doit && mb)
                            {
                                String bt = getLocalString(1066) + "\n" + getLocalString(1067) + "\n"
                                        + getLocalString(1068);
                                AppUtil.showMessage(getLocalString(1057), bt, this, null, this, viewerId, false);
                            }
                            if (doit)
                            {
                                // The busy cursor is set up before the burn thread starts. If it
                                // cannot be created, the error is logged and the burn still runs.
                                if (AppUtil.usesBusyCursor(viewerId))
                                {
                                    try
                                    {
                                        annotationCursor = ColorSelectionListener.create(this, viewerId);
                                    }
                                    catch (Exception ex)
                                    {
                                        AppUtil.logException(ex);
                                    }
                                }
                                if (AppUtil.isDebugEnabled() || FeatureFlags.isSet(126))
                                {
                                    Log.d(viewerId, "Annotation burn: user elected to continue burn...");
                                }
                                // The burn runs on its own thread and this method returns without
                                // waiting. Progress is tracked only outside background mode and
                                // when requested.
                                BurnTask pt = new BurnTask(this, aboutUrl, ar, viewerId);
                                NamedThread nt = new NamedThread(viewerId, pt);
                                nt.start();
                                if (!Environment.isBackgroundMode() && showProgress)
                                {
                                    AppUtil.trackProgress(nt, viewerId);
                                }
                            }
                            else
                            {
                                // The cancel path undoes the burn setup: it restores the position
                                // flag, leaves printing, releases the request, and notifies the
                                // engine.
                                hasPosition = true;
                                setPrinting(false);
                                if (AppUtil.isDebugEnabled() || FeatureFlags.isSet(126))
                                {
                                    Log.d(viewerId, "Annotation burn: user cancelled burn");
                                }
                                ar.release();
                                Environment.setStatus(getLocalString(1065) + ".");
                                buildPageMessage(this, 51, "annotationburn: cancelled", -1, -1,
                                        0, 0);
                                engine.handleEvent(new DocumentCommand(this, 9, ""));
                            }
                        }
                        else
                        {
                            if (AppUtil.isDebugEnabled() || FeatureFlags.isSet(126))
                            {
                                Log.d(viewerId, "Annotation burn: " + getLocalString(1062));
                            }
                            // An invalid request is released before the notice is shown.
                            ar.release();
                            AppUtil.showNotice(getLocalString(1057), getLocalString(1062), this,
                                    60, null, this, viewerId);
                        }
                    }
                    else
                    {
                        if (AppUtil.isDebugEnabled() || FeatureFlags.isSet(126))
                        {
                            Log.d(viewerId, "Annotation burn: " + getLocalString(1064));
                        }
                        AppUtil.showNotice(getLocalString(1057), getLocalString(1064), this, 60, null,
                                this, viewerId);
                    }
                }
                else
                {
                    String bt = engine.getPageLabel() + ": " + getLocalString(1185);
                    if (AppUtil.isDebugEnabled() || FeatureFlags.isSet(126))
                    {
                        Log.d(viewerId, "Annotation burn: " + bt);
                    }
                    AppUtil.showNotice(getLocalString(1057), bt, this, 60, null,this, viewerId);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Burning is possible when the engine allows it, when flag 2 is set, or when flag 3 is set and
     * the engine is in tile mode.
     */
    private final boolean canBurnAnnotations()
    {
        return engine.canBurn() || hasFlag(2) || ((hasFlag(3) && engine
                .isTileMode()));
    }

    private final void saveAnnotations(boolean showProgress, boolean confirm, boolean closeAfterSave)
    {
        try
        {
            if (isEditAllowed() && canSaveAnnotations())
            {
                finishAnnotation();
                Object target = engine.getDocument();
                if (isDocumentLoaded())
                {
                    String lcpath = "";
                    try
                    {
                        if (target instanceof String)
                        {
                            lcpath = ((String) target).toLowerCase();
                        }
                        else
                        {
                            lcpath = ((URL) target).toString().toLowerCase();
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    // remote documents are saved through the save URL instead of locally
                    boolean remote = !(target instanceof String) && !lcpath.startsWith("file:");
                    // With flag 11 and a colour profile, this test replaces the one based on the
                    // target. Only the caption then decides: it is remote when it has text and
                    // does not start with "file:".
                    if (hasFlag(11) && colorProfile != null)
                    {
                        remote = AppUtil.hasText(caption) && !caption.startsWith("file:");
                    }
                    boolean hasContent = hasAnnotationContent();
                    // Checked last, so an error file with a source URL always makes the save
                    // remote, whatever the two tests above found.
                    if (hasErrorFile && sourceUrl != null)
                    {
                        remote = true;
                    }
                    // When printReady is set, nothing is saved and nothing is shown.
                    if (!printReady)
                    {
                        // Remote content with no save URL only gets a message. Remote with no
                        // content falls to the last branch and still writes, even when there is no
                        // save URL.
                        if (hasContent && remote && getSaveUrl() == null)
                        {
                            String bt = getLocalString(983) + "\n" + getLocalString(984);
                            if (legacyMode)
                            {
                                AppUtil.showMessage(getLocalString(479), bt, this, null, this, viewerId, false);
                            }
                            else
                            {
                                AppUtil.showAlert(getLocalString(479), bt, this, viewerId);
                            }
                        }
                        else if (!remote)
                        {
                            boolean doit = true;
                            // Silent and headless runs never ask. When saving is not possible, the
                            // else branch below only marks the annotations changed and refreshes
                            // them.
                            if (AppUtil.isSilent())
                            {
                                confirm = false;
                            }
                            if (AppUtil.isHeadless())
                            {
                                confirm = false;
                            }
                            if (!AppUtil.canSave())
                            {
                                doit = false;
                                confirm = false;
                            }
                            // An already prepared annotation set skips the question even when
                            // confirm is true.
                            if (confirm && !annotReady)
                            {
                                AppUtil.setModalActive(true);
                                doit = AppUtil.confirm(getLocalString(479), getLocalString(488), this, this, viewerId);
                            }
                            if (doit)
                            {
                                if (hasContent)
                                {
                                    // One history record per annotated page. The selection array
                                    // is rebuilt each time so only that page is true. For example,
                                    // with 3 pages where pages 0 and 2 are annotated, there are
                                    // two records, with {true,false,false} and then
                                    // {false,false,true}.
                                    if (engine.hasSeparatePages() && FeatureFlags.isSet(107))
                                    {
                                        for (int page = 0; page < getPageCount(); page++)
                                        {
                                            if (isPageAnnotated(page))
                                            {
                                                historyPath = engine.getPageSource(page);
                                                pageCount = getPageCount();
                                                pagesSelected = new boolean[pageCount];
                                                pagesSelected[page] = true;
                                                selectedCount = 1;
                                                saveRequested = true;
                                                recordHistory(false);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // lcpath is the lowercased form of the target. It is ""
                                        // when the target was null or was neither a String nor a
                                        // URL, because the cast or toString failure is swallowed.
                                        historyPath = lcpath;
                                        saveRequested = true;
                                        recordHistory(false);
                                    }
                                }
                                // If annotReady is false the warning is always shown. Legacy mode
                                // then skips it only if warnOnSave is false. Otherwise it is
                                // skipped for silent save, headless or auto save.
                                boolean warn;
                                if (legacyMode)
                                {
                                    warn = !(annotReady && !AppUtil.warnOnSave(viewerId));
                                }
                                else
                                {
                                    warn = !(annotReady && (AppUtil.isSilentSave(viewerId) || AppUtil.isHeadless()
                                            || AppUtil.isAutoSave(viewerId)));
                                }
                                if (warn)
                                {
                                    showBurnWarning(null, true);
                                }
                                // Burn mode 1 with the engine default flag burns and saves.
                                // Anything else writes the annotations to the local path.
                                if (isBurnAllowed(true))
                                {
                                    setBusy(false);
                                    burnAndSave();
                                }
                                else
                                {
                                    saveToFile(resolvePath(lcpath), null, false, showProgress);
                                }
                            }
                            else
                            {
                                try
                                {
                                    AnnotationSet doc = getCurrentAnnotationData();
                                    if (doc != null)
                                    {
                                        doc.setChanged(true);
                                        doc.refresh();
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        }
                        else
                        {
                            if (getSaveUrl() != null && hasContent)
                            {
                                if (engine.hasSeparatePages() && FeatureFlags.isSet(107))
                                {
                                    for (int page = 0; page < getPageCount(); page++)
                                    {
                                        if (isPageAnnotated(page))
                                        {
                                            // A null history path marks a record for a save
                                            // through the URL rather than to a file.
                                            historyPath = null;
                                            pageCount = getPageCount();
                                            pagesSelected = new boolean[pageCount];
                                            pagesSelected[page] = true;
                                            selectedCount = 1;
                                            saveRequested = true;
                                            recordHistory(false);
                                        }
                                    }
                                }
                                else
                                {
                                    historyPath = null;
                                    saveRequested = true;
                                    recordHistory(false);
                                }
                            }
                            boolean warn;
                            if (legacyMode)
                            {
                                warn = !(annotReady && !AppUtil.warnOnSave(viewerId));
                            }
                            else
                            {
                                warn = !(annotReady && (AppUtil.isSilentSave(viewerId) || AppUtil.isHeadless()
                                        || AppUtil.isAutoSave(viewerId)));
                            }
                            if (warn)
                            {
                                // Unlike the local branch, the warning here uses burnOptionFlag
                                // rather than always true.
                                showBurnWarning(null, burnOptionFlag);
                            }
                            if (getSaveUrl() != null)
                            {
                                String imageUrl;
                                // Adds the filter as the first parameter or appends it to existing
                                // ones. For example, "/save" becomes "/save?type=IMAGE", and
                                // "/save?id=7" becomes "/save?id=7&type=IMAGE".
                                if (getSaveUrl().indexOf("?") == -1)
                                {
                                    imageUrl = getSaveUrl() + "?" + imageFilter;
                                }
                                else
                                {
                                    imageUrl = getSaveUrl() + "&" + imageFilter;
                                }
                                String annotationUrl;
                                if (getSaveUrl().indexOf("?") == -1)
                                {
                                    annotationUrl = getSaveUrl() + "?" + annotationFilter2;
                                }
                                else
                                {
                                    annotationUrl = getSaveUrl() + "&" + annotationFilter2;
                                }
                                // A malformed save URL throws here. The outer catch prints it and
                                // nothing is uploaded.
                                URL url = new URL(annotationUrl);
                                String method = null;
                                // Method 2 maps to "servlet" and 1 to "post". Any other value
                                // leaves the method null.
                                if (getSaveMethod() == 2)
                                {
                                    method = "servlet";
                                }
                                else if (getSaveMethod() == 1)
                                {
                                    method = "post";
                                }
                                int count = getPageCount();
                                // Every page is selected for the upload. A page count of 0 gives
                                // an empty array.
                                boolean []allPages = new boolean[count];
                                for (int page = 0; page < count; page++)
                                {
                                    allPages[page] = true;
                                }
                                uploadAnnotations(getCurrentAnnotationData(), showProgress, true, url, method,
                                        resolvePath(imageUrl), postData, true, allPages);
                            }
                            else
                            {
                                writeAnnotations(false, true, closeAfterSave, null);
                            }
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

    public void setShowMarkup(boolean show)
    {
        itemsDirty = show;
    }

    private boolean isBurnAllowed(boolean action)
    {
        // Both are needed: burn mode 1 for this action and the engine default flag.
        return ((AppUtil.getBurnMode(action) == 1) && engine.getDefaultFlag());
    }

    /**
     * The message text depends on action, but whether anything is shown depends on feature flag 48
     * and on the burn mode for burnOptionFlag being 1 or 3.
     */
    public void showBurnWarning(boolean []pageMap, boolean action)
    {
        String rt = null;
        if (isBurnAllowed(action))
        {
            rt = getLocalString(995);
        }
        else
        {
            rt = getLocalString(996);
        }
        if (FeatureFlags.isSet(48) &&
                ((AppUtil.getBurnMode(burnOptionFlag) == 1) || (AppUtil.getBurnMode(burnOptionFlag) == 3)))
        {
            AnnotationSet doc = getCurrentAnnotationData();
            if (doc != null)
            {
                String et = selectedAnnotsText(doc, pageMap);
                // Nothing is shown when no annotations match, even if the mode test passed.
                if (et.length() > 0)
                {
                    String bt = rt + "\n" + et;
                    AppUtil.showMessage(getLocalString(225), bt, this, null, this, viewerId, false);
                }
            }
        }
    }

    public final void setLocked2(boolean locked)
    {
        burning2 = locked;
    }

    public boolean hasAnnotationContent()
    {
        AnnotationSet doc = getCurrentAnnotationData();
        return (engine.hasMatchingPage(doc, burnOptionFlag, null));
    }

    public boolean isPageAnnotated(int currentPage)
    {
        AnnotationSet doc = getCurrentAnnotationData();
        // Pages are counted from 0 here but passed on from 1. For example, page 0 is sent as {1}.
        return (engine.hasMatchingPage(doc, burnOptionFlag, new int[]{currentPage + 1}));
    }

    public final Object getSourceData()
    {
        return annotationSource;
    }

    /**
     * Closes the current annotation set before reloading from annotationSource for the current
     * page. The annotDoc field is returned even when the load failed or threw, after the user has
     * been told.
     */
    public final AnnotationSet getOutputAnnotations()
    {
        try
        {
            closeAnnotDoc();
            boolean ok = true;
            if (annotationSource != null)
            {
                ok = loadSource(
                        annotationSource, 1, getPageNumber());
                if (!ok)
                {
                    String bt = getLocalString(526) + "\n" + getDescription2() + "\n"
                            + annotationSource + "\n";
                    AppUtil.showNotice(getLocalString(479), bt, this, 60, null,
                            null, viewerId);
                }
            }
        }
        catch (Exception ex)
        {
            AppUtil.showError(ex, getLocalString(479), this, null, viewerId);
        }
        return (annotDoc);
    }

    /**
     * The value is stored even while there is no engine. Failures from the engine are ignored.
     */
    public final void setScrollEnabled(boolean scroll)
    {
        annotSnap = scroll;
        try
        {
            if (engine != null)
            {
                engine.setSnapEnabled(scroll);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Clears closedByUser while the open runs and puts it back only if the open fails or throws.
     * After a successful open it stays false. activePanel is set before the attempt and is not
     * reset on failure.
     */
    private boolean runGuarded(Object target, int type, Object [] urlList,
        Object importAnnotations, Object []importUrlList) throws Exception
    {
        boolean opened = false;
        Environment.activePanel = this;
        boolean cbu = false;
        if (closedByUser)
        {
            cbu = true;
            closedByUser = false;
        }
        try
        {
            opened = openDocument(
                    target, type, urlList, importAnnotations, importUrlList);
            if (!opened)
            {
                pendingResult = null;
                setPrinting(false);
                // Restores the user-closed state and refreshes the menus so they match it again
                // after a failed open.
                if (cbu)
                {
                    closedByUser = cbu;
                    updateMenuStates();
                }
            }
        }
        catch (Exception ex)
        {
            try
            {
                if (cbu)
                {
                    closedByUser = cbu;
                    updateMenuStates();
                }
            }
            catch (Exception ex2)
            {
            }
            // Rethrown after closedByUser is restored, so callers still see the original
            // exception.
            throw ex;
        }
        return (opened);
    }

    public void setAutoScroll(boolean autoScroll)
    {
        autoScroll2 = autoScroll;
    }

    public boolean isAutoScroll()
    {
        return autoScroll2;
    }

}
