package app.applet;

import java.awt.Window;
import java.util.StringTokenizer;
import java.util.Vector;
import ji.document.Document;
import ji.filter.pdf.PdfLibrary;
import ji.io.Log;
import ji.res.FrameProvider;
import ji.res.ResourceLoader;
import app.sec.OptimizedCache;
import ji.secure.EncryptedParameters;
import ji.util.FeatureFlags;
import ji.util.LoadInfo;
import ji.util.ResourceLocator;
import ji.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerListener;

/**
 * Viewer applet that reads its settings from applet parameters. Most parameter fields keep the raw
 * string as given. null means the parameter was absent or its read failed.
 */
public class jiApplet extends jiAppletContainer implements ViewerListener{

    private int appState = 0;
    private int annotationCount = 0;
    private Window hostWindow = null;
    /**
     * This field is package-private. readParameters attaches the parameter store to it only when
     * it is non-null.
     */
    Document document = null;
    private String language = null;
    private String description = null;
    private String filename = null;
    private String baseFilename = null;
    private String pageCount = null;
    private String buttonResource1 = null;
    private String buttonResource2 = null;
    private String buttonResource3 = null;
    private String buttonResource4 = null;
    private String fileList = null;
    private String fileDir = null;
    private String timeout = null;
    private String zoomRate = null;
    private String acmRedirect = null;
    private String acmReInstall = null;
    private String acmUpdate = null;
    private String acmRemove = null;
    private String acmEnabled = null;
    private String acmCanRemoveCachedVersion = null;
    private String acmDownloadPrompt = null;
    private String acmDownloadPromptTrigger = null;
    private String hyperlink = null;
    private String hyperlinkDblClick = null;
    private String pageNumber = null;
    private String[] hyperlinks = null;
    private String[] pages = null;
    private String[] thumbs = null;
    private String[] docThumbs = null;
    private String[] separators = null;
    private String[] annotationSubstitutions = null;
    private String annotationTemplateValuesFile = null;
    private String backgroundImagePageNumber = null;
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
    private String maxColorMemory = null;
    private String maxColorMemoryLimit = null;
    private String webAnnotationReadMode = null;
    private String wangTextBorder = null;
    private String localAnnotationReadMode = null;
    private String webAnnotationWriteMode = null;
    private String localAnnotationWriteMode = null;
    private String unsupportedWangError = null;
    private String saveAntAndWang = null;
    private String annotationSubstitutionDelimiter1 = ":";
    private String annotationSubstitutionDelimiter2 = ",";
    private String annotationSubstitutionDelimiter3 = "=";
    private String annotationEmptyDelimiter = null;
    private String separatorAnnotationFile = null;
    private String[] docs = null;
    private String[] docArrayCopy = null;
    private String[] docArrayCopy2 = null;
    private String thumbsRetrieveOnView = null;
    private String[] pageColors = null;
    private String[] pageLabels = null;
    private String pageLabelNullifier = null;
    private String[] indexes = null;
    private String[] documentIndexes = null;
    private String indexList = null;
    private String documentIndexList = null;
    private String separatorList = null;
    private String[] pageLabelColors = null;
    private String[] thumbLabels = null;
    private String[] docThumbLabels = null;
    private String[] thumbLabelColors = null;
    private String[] docThumbLabelColors = null;
    private String[] bar1Buttons = null;
    private String[] bar2Buttons = null;
    private String printLabels = null;
    private String printLabelBorder = null;
    private String printingFontSelectionEnabled = null;
    private String printingFontSize = null;
    private String printingFontName = null;
    private String printingFontBold = null;
    private String allowSelectAnnotation = null;
    private String allowAnnotationAutoScroll = null;
    private String allowAnnotationMove = null;
    private String abortPrintOnAppletClose = null;
    private String printingNotesFontName = null;
    private String printingNotesFontSize = null;
    private String printingNotesTitleFontSize = null;
    private String printingColorHeader = null;
    private String printingNotesText = null;
    private String printNoteAnnotation = null;
    private String printingNotesTextTitle = null;
    private String printingNotesTextPageTitle = null;
    private String printingNotesStandardFont = null;
    private String displayPageLabels = null;
    private String disablePrintCopies = null;
    private String printMargin = null;
    private String snapZoom = null;
    private String zoomWithMouseWheel = null;
    private String scale = null;
    private String enhance = null;
    private String enhanceMode = null;
    private String enhanceModeAutoSharp = null;
    private String enhanceMenu = null;
    private String autoEnhanceBlack = null;
    private String autoColdResolution = null;
    private String resolutionEqualization = null;
    private String resolutionPrintAdjustment = null;
    private String coldTextResolution = null;
    private String enhanceColor = null;
    private String fastAlias = null;
    private String border = null;
    private String invert = null;
    private String rotation = null;
    private String[] pageRotations = null;
    private String textScale = null;
    private String annotationTextScale = null;
    private String annotationTextBold = null;
    private String thumbsWidth = null;
    private String thumbsHeight = null;
    private String thumbsText = null;
    private String routeDocs = null;
    private String routeHtml = null;
    private String routeTarget = null;
    private String redirectTarget = null;
    private String flip = null;
    private String flickScrollEnabled = null;
    private String offscreenHighlightEnabled = null;
    private String areaZoomEnabled = null;
    private String areaZoom = null;
    private String areaCrop = null;
    private String fileBase = null;
    private String docBase = null;
    private String xScroll = null;
    private String yScroll = null;
    private String traceLoad = null;
    private String keepAlive = null;
    private String keepAliveTime = null;
    private String simulateNetDelayResource = null;
    private String simulateNetDelayImage = null;
    private String traceRepository = null;
    private String traceShutdown = null;
    private String renderSupport = null;
    private String useWindowsTempPath = null;
    private String traceFocus = null;
    private String traceClose = null;
    private String extraTrace = null;
    private String traceCache = null;
    private String traceFile = null;
    private String traceNet = null;
    private String tracePerformance = null;
    private String traceDecomp = null;
    private String tracePro = null;
    private String traceSecurity = null;
    private String traceSync = null;
    private String traceKeys = null;
    private String traceDir = null;
    private String traceJavascript = null;
    private String traceQuickStart = null;
    private String tracePrint = null;
    private String traceFilter = null;
    private String tracePdfDecoderCommands = null;
    private String traceBurn = null;
    private String tracePrefetch = null;
    private String tracePaint = null;
    private String traceTime = null;
    private String traceException = null;
    private String traceAnnotManagement = null;
    private String printFrame = null;
    private String java1NtBackgroundPrinting = null;
    private String prefOverrideAnnotationToolbar = null;
    private String simulateSlowConnection = null;
    private String annotationsSticky = null;
    private String emptyStickyNotesEnabled = null;
    private String allowMultipleStickyNotes = null;
    private String annotationsStickyAcrossPages = null;
    private String allowTextRubberband = null;
    private String areaZoomSticky = null;
    private String areaCropSticky = null;
    private String draggingEnabled = null;
    private String docButtonsInNw = null;
    private String enhanceButton = null;
    private String annotationEditButton = null;
    private String newWindowButtons = null;
    private String highlightColor = null;
    private String imageForeColor = null;
    private String imageBackColor = null;
    private String allButtons = null;
    private String progressBar = null;
    private String hideAnnotationToolbar = null;
    private String allMenus = null;
    private String allKeys = null;
    private String supportKeys = null;
    private String resizeButtonDelay = null;
    private String dbCompressMode = null;
    private String eventHandler = null;
    private String eventInterest = null;
    private String serverEventHandler = null;
    private String serverFileMonitor = null;
    private String logHandler = null;
    private String documentId = null;
    private String openOnClick = null;
    private String retrievalTextDelay = null;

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
            ResourceLocator.setResourcePath(resourcePath);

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
            encryptedConfig = true;
            // encConfig is fetched again here, after the presence test above.
            String encData = getParameter("encConfig");
            if(encData!=null&&encData.length()>0){
                try{
                    encryptedParameters = new EncryptedParameters(encData);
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
        ViewerUtil.encryptedConfig = encryptedConfig;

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
            traceQuickStart = getParameterWithDefault("traceQuickStart", null);
        }catch(Exception e){}

        // quickStartInstance is tested right after this call. Parameters read before this point
        // also apply in quick-start mode.
        readQuickstartParameters();

        // A quick-start instance stops here, so only what was read above applies to it: resource
        // and cache paths, cache limits, the settings set so far, encrypted or file-based
        // parameters, showtags, language and traceQuickStart. Everything below is skipped,
        // including the last applyBranding, setArchives, setSharedState and the hand-off of the
        // parameter store to the document.
        if(quickStartInstance){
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
            filename = getParameterWithDefault("filename", null);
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
            backgroundImage = getParameterWithDefault("backgroundImage", null);
        }catch(Exception e){}
        try{
            docIdMarker = getParameterWithDefault("DocIdMarker", null);
        }catch(Exception e){}
        try{
            pageIdMarker = getParameterWithDefault("PageIdMarker", null);
        }catch(Exception e){}
        try{
            coldTemplateResource = getParameterWithDefault("fileNetCOLDTemplateResource", null);
        }catch(Exception e){}
        try{
            coldSimpleValidation = getParameterWithDefault("fileNetCOLDSimpleValidation", null);
        }catch(Exception e){}
        try{
            coldUseTemplateResolution = getParameterWithDefault("fileNetCOLDUseTemplateResolution", null);
        }catch(Exception e){}
        try{
            coldUseDefaultFontHeight = getParameterWithDefault("fileNetCOLDUseDefaultFontHeight", null);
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
            keepAlive = getParameterWithDefault("keepAlive", null);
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
            hyperlink = getParameterWithDefault("hyperlink", null);
        }catch(Exception e){}
        try{
            timeout = getParameterWithDefault("timeout", null);
        }catch(Exception e){}
        try{
            pageNumber = getParameterWithDefault("pagenumber", null);
        }catch(Exception e){}
        try{
            zoomRate = getParameterWithDefault("zoomRate", null);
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
            viewMode = getParameterWithDefault("viewmode", null);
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
            annotationFile = getParameterWithDefault("annotationFile", null);
        }catch(Exception e){}
        try{
            annotationTemplate = getParameterWithDefault("annotationTemplate", null);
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
            annotationPropertyDelimiter1 = getParameterWithDefault("annotationPropertyDelimiter1", null);
        }catch(Exception e){}
        try{
            annotationPropertyDelimiter2 = getParameterWithDefault("annotationPropertyDelimiter2", null);
        }catch(Exception e){}
        try{
            annotationPropertyDelimiter3 = getParameterWithDefault("annotationPropertyDelimiter3", null);
        }catch(Exception e){}
        try{
            textEncoding = getParameterWithDefault("textEncoding", null);
        }catch(Exception e){}
        try{
            imageSaveAllToServer = getParameterWithDefault("imageSaveAllToServer", null);
        }catch(Exception e){}
        try{
            imageSave = getParameterWithDefault("imageSave", null);
        }catch(Exception e){}
        try{
            imageSaveServlet = getParameterWithDefault("imageSaveServlet", null);
        }catch(Exception e){}
        try{
            imageSavePost = getParameterWithDefault("imageSavePost", null);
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
            annotateEdit = getParameterWithDefault("annotateEdit", null);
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
            retrievalMode = getParameterWithDefault("retrievalMode", null);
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
            scale = getParameterWithDefault("scale", null);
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
            thumbsWidth = getParameterWithDefault("thumbsWidth", null);
        }catch(Exception e){}
        try{
            thumbsHeight = getParameterWithDefault("thumbsHeight", null);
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
            overlayAdjustmentUiAllowed = getParameterWithDefault("overlayAdjustmentUIAllowed", null);
        }catch(Exception e){}
        try{
            overlayAdjustmentUiEnabled = getParameterWithDefault("overlayAdjustmentUIEnabled", null);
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
            overlayBackgroundAsDefault = getParameterWithDefault("overlayBackgroundAsDefault", null);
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
        pages = getParameterList("page");
        separators = getParameterList("separator");
        pageColors = getParameterList("pagecolor");
        thumbs = getParameterList("thumb");
        docThumbs = getParameterList("docThumb");
        docs = getParameterList("doc");
        hyperlinks = getParameterList("hyperlink");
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
        backgroundImages = getParameterList("backgroundImage");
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
            documentIndexList = getParameterWithDefault("documentIndexList", null);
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
            hyperlinkDblClick = getParameterWithDefault("hyperlinkDblClick", null);
        }catch(Exception e){}
        try{
            annotationDblClick = getParameterWithDefault("annotationDblClick", null);
        }catch(Exception e){}
        try{
            userId = getParameterWithDefault("userId", null);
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
            rightMouseEmulator = getParameterWithDefault("rightMouseEmulator", null);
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
            traceNet = getParameterWithDefault("traceNet", null);
        }catch(Exception e){}
        try{
            traceException = getParameterWithDefault("traceException", null);
        }catch(Exception e){}
        try{
            traceDecomp = getParameterWithDefault("traceDecomp", null);
        }catch(Exception e){}
        try{
            tracePerformance = getParameterWithDefault("tracePerformance", null);
        }catch(Exception e){}
        try{
            traceAnnotManagement = getParameterWithDefault("traceAnnotManagement", null);
        }catch(Exception e){}
        try{
            useWindowsTempPath = getParameterWithDefault("useWindowsTempPath", null);
        }catch(Exception e){}
        try{
            traceCache = getParameterWithDefault("traceCache", null);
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
            traceSecurity = getParameterWithDefault("traceFNSecurity", null);
        }catch(Exception e){}
        try{
            traceSync = getParameterWithDefault("traceSync", null);
        }catch(Exception e){}
        try{
            traceKeys = getParameterWithDefault("traceKeys", null);
        }catch(Exception e){}
        try{
            traceJavascript = getParameterWithDefault("traceJavascript", null);
        }catch(Exception e){}
        try{
            tracePrint = getParameterWithDefault("tracePrint", null);
        }catch(Exception e){}
        try{
            traceDir = getParameterWithDefault("traceDir", null);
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
            tracePrefetch = getParameterWithDefault("tracePrefetch", null);
        }catch(Exception e){}
        try{
            traceTime = getParameterWithDefault("traceTime", null);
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
            enhanceButton = getParameterWithDefault("enhanceButton", null);
        }catch(Exception e){}
        try{
            docButtonsInNw = getParameterWithDefault("docButtonsInNW", null);
        }catch(Exception e){}
        try{
            annotationEditButton = getParameterWithDefault("annotationEditButton", null);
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
            annotationSave = getParameterWithDefault("annotationSave", null);
        }catch(Exception e){}
        try{
            annotationSaveServlet = getParameterWithDefault("annotationSaveServlet", null);
        }catch(Exception e){}
        try{
            annotationBurnUrl = getParameterWithDefault("annotationBurnURL", null);
        }catch(Exception e){}
        try{
            demoDisplayUrl = getParameterWithDefault("demoDisplayURL", null);
        }catch(Exception e){}
        try{
            annotationSavePost = getParameterWithDefault("annotationSavePost", null);
        }catch(Exception e){}
        try{
            annotationPostPrefix = getParameterWithDefault("annotationPostPrefix", null);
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
            serverFileMonitor = getParameterWithDefault("serverFileMonitor", null);
        }catch(Exception e){}
        try{
            documentId = getParameterWithDefault("documentId", null);
        }catch(Exception e){}
        try{
            logHandler = getParameterWithDefault("logHandler", null);
        }catch(Exception e){}
        try{
            openOnClick = getParameterWithDefault("openOnClick", null);
        }catch(Exception e){}
        try{
            openOnClickKey = getParameterWithDefault("openOnClickKey", null);
        }catch(Exception e){}
        try{
            openOnClickTarget = getParameterWithDefault("openOnClickTarget", null);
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
            autoScroll = getParameterWithDefault("autoScroll", null);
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
            pageButtons = getParameterWithDefault("pageButtons", null);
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
            scrollbars = getParameterWithDefault("scrollbars", null);
        }catch(Exception e){}
        try{
            statusBar = getParameterWithDefault("statusBar", null);
        }catch(Exception e){}
        try{
            initialFocus = getParameterWithDefault("initialfocus", null);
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
            document.setParameterStore(parameterStore);
    }
}
