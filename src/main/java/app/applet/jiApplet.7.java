package app.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.net.URL;
import ji.document.DocumentPanel;
import ji.document.PanelOptions;
import ji.ext.jiQuickStart;
import ji.font.FontFactory;
import ji.io.Log;
import ji.res.ResourceConfig;
import ji.res.ResourceTable;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;
import ji.v1event.MessageListener;

/**
 * Applet that reads its parameters into fields and, in initializeImage, applies them to global
 * settings and to one DocumentPanel. A null field is treated as "not given": the step is skipped
 * or a default is used.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {

    private int appState = 0;

    private int startState = 0;

    private Window hostWindow = null;

    /**
     * null until initializeImage creates it. A non-null value on entry means a repeat call, which
     * only reapplies the open mode before the gate on the full pass.
     */
    DocumentPanel document = null;

    private String language = null;

    private String buttonResource1 = null;

    private String appletName = null;

    private String buttonResource3 = null;

    private String appletVersion = null;

    private String titleParam = null;

    private String statusParam = null;

    private String thumbBarSizeParam = null;

    private String panLengthParam = null;

    private String targetParam = null;

    private String sessionParam = null;

    private String versionParam = null;

    private String formatParam = null;

    private String modeParam = null;

    private String documentUrlParam = null;

    private String clickFlag = null;

    private String[] cachedPageUrls = null;

    private String[] extraFiles = null;

    private String[] docThumbs = null;

    private String[] annotationSubstitutions = null;

    private String annotationTemplateValuesFile = null;

    private String layoutParam = null;

    private String[] extraOptions = null;

    private String webAnnotationReadMode = null;

    private String wangTextBorder = null;

    private String localAnnotationReadMode = null;

    private String webAnnotationWriteMode = null;

    private String appLabel = null;

    private String unsupportedWangError = null;

    private String saveAntAndWang = null;

    /**
     * The three substitution delimiters default to ":", "," and "=", and are reset to these if
     * found empty before annotations load.
     */
    private String annotationSubstitutionDelimiter1 = ":";

    private String annotationSubstitutionDelimiter2 = ",";

    private String annotationSubstitutionDelimiter3 = "=";

    private String annotationEmptyDelimiter = null;

    private String[] docArrayCopy = null;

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

    private String printingNotesTextTitle = null;

    private String printingNotesTextPageTitle = null;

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

    private String[] pageRotations = null;

    private String interactionScaleParam = null;

    private String scaleFactorParam = null;

    private String systemFontsParam = null;

    private String defaultWidthParam = null;

    private String defaultHeightParam = null;

    private String toolbarRelativeParam = null;

    private String multiDocumentParam = null;

    private String docThumbsEnabled = null;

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

    private String traceLoad = null;

    private String dirPath = null;

    private String dashSpec = null;

    private String defaultTimeOutParam = null;

    private String defaultTimeOutRetryParam = null;

    private String deviceName = null;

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

    private String eventHandler = null;

    private String eventInterest = null;

    private String serverFileMonitorParam = null;

    private String logHandlerParam = null;

    private String navigationPageParam = null;

    private String documentBaseFallback = null;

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

    private String cachePath = null;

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

    private String defaultLineWidth = null;

    private String textFileFont = null;

    private String fontScaleParam = null;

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

                if (quick != null) {
                    FeatureFlags.set(103, parseBoolean(quick));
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
                    } catch (Exception qq) {
                    }

                } else if (this.backgroundParam == null && !this.disposed && AppUtil.isDefaultBackground(this.logTag) && AppUtil.isDesktop()) {
                    // defaulting background param
                    this.backgroundParam = "192,192,192";
                }

                // pdf highlighting colors

                if (highlightColor != null) {
                    try {
                        Environment.setHighlightColor(AppUtil.parseColor(highlightColor));
                    } catch (Exception qq) {
                    }

                } else if (imageForeColor != null) {
                    try {
                        Environment.setHighlightColor(AppUtil.parseColor(imageForeColor));
                    } catch (Exception qq) {
                    }

                }

                if (this.imageBackColor != null) {
                    try {
                        Environment.setHighlightBackColor(AppUtil.parseColor(imageBackColor));
                    } catch (Exception qq) {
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
                }

                // Once the panel exists, later failures no longer count as startup errors for the
                // message in finally.
                stage = 0;

                // When the quick parameter is given it alone decides whether quick start is
                // started. Without it, quick start is started only if one was active before and
                // flag 103 is set. On a non-disposed start, flag 103 was set false above for a
                // missing quick parameter.
                if (quick != null) {
                    if (FeatureFlags.isSet(105)) {
                        Log.write(this.logTag, "QuickStart Applet: quickStartAllowed = " + parseBoolean(quick));
                    }
                    if (parseBoolean(quick))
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


                    // bolt records whether any function list was given. applyFunctions runs even
                    // for an empty list, but not when both lists are absent.
                    boolean bolt = false;

                    // javascript functions valid for this context

                    if (this.publicFunctions != null) {
                        for (int aa = 0; aa < this.publicFunctions.length; aa++) {
                            // Public functions are registered at level 1 and private ones at level
                            // 2.
                            this.document.registerFunction(this.publicFunctions[aa], 1);
                        }
                        bolt = true;
                    }

                    if (this.privateFunctions != null) {
                        for (int aa = 0; aa < this.privateFunctions.length; aa++) {
                            this.document.registerFunction(this.privateFunctions[aa], 2);

                        }
                        bolt = true;
                    }

                    if (bolt) {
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
                if (this.document.isOptionSet(6) && this.document.isOptionSet(PanelOptions.ROTATION_OPTION)) {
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
                    int junk = this.parseIntParam(this.zoomStepParam);
                    if (junk > 0) {
                        FeatureFlags.setLimit(7, junk);
                    }
                }

                if (this.maxZoomParam != null) {
                    int junk = this.parseIntParam(this.maxZoomParam);
                    if (junk > 0) {
                        FeatureFlags.setLimit(8, junk);
                    }
                }

                if (this.maxHeightParam != null) {
                    int junk = this.parseIntParam(this.maxHeightParam);
                    if (junk > 0) {
                        FeatureFlags.setLimit(0, junk);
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
                    this.document.setButtonsEnabled(this.parseBoolean(this.enableButtonsParam));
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
                        this.document.setButtonsEnabled(false);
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

                    DocumentPanel.setBorderColor(AppUtil.parseColor(borderColorParam));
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

                    this.addTaggedEntries(this.document, this.markTextParam, this.markTitleParam, this.highlightTextParam, this.highlightTitleParam, this.highlightStyleParam);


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

                            AppUtil.showError("ViewONE Startup problem", "The logHandler parameter is an incorrect URL (" + this.logHandlerParam + ")", (MessageListener) null, this.logTag);
                        }

                    }

                    if (this.serverFileMonitorParam != null) {

                        Object o = AppUtil.resolveUrl(baseURL, this.serverFileMonitorParam, this.logTag);

                        if (o != null && !(o instanceof String)) {

                            this.document.setServerFileMonitor((URL) o);
                        } else {

                            AppUtil.showError("ViewONE Startup problem", "The serverFileMonitor parameter is an incorrect URL (" + this.serverFileMonitorParam + ")", (MessageListener) null, this.logTag);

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
                        this.document.openLink((URL) o, getAppletContext(), this.parseBoolean(this.clickFlag));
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
                } catch (Exception fug) {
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

                    } catch (Exception wtf) {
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
                    if (!stopRequested && !destroyRequested && !AppUtil.isStopped(this.logTag)) {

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
                if (!quickStartPending && !stopRequested && !destroyRequested) {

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

                        this.document.setReady(true);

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

                    if (!stopRequested && !destroyRequested && this.cachedPageUrls != null) {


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
            if (!stopRequested && !destroyRequested && !this.disposed) {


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

                } catch (Exception xmen) {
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

                } catch (Exception mom) {
                    mom.printStackTrace();
                }


            }

        }

        if (AppUtil.isDebug() || AppUtil.debugAll || AppUtil.debugStartup || AppUtil.isTiming()) {
            Log.write(this.logTag, "jiStartInit15");
        }


    }

}
