package app.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.Window;
import java.net.URL;
import ji.applet.support.AppletSupport;
import ji.applet.support.ShutdownFix;
import ji.applet.support.ShutdownMonitor;
import ji.document.Command;
import ji.document.DocumentPanel;
import ji.ext.EventQueuePatch;
import ji.ext.jiQuickStart;
import ji.io.Log;
import ji.io.PrefReader;
import ji.res.ResourceKey;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.Invoker;
import ji.util.Rights;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

/**
 * viewONE applet: reads its parameters, installs the shutdown fixes for its
 * container and starts the viewer.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {
    /**
     * Holds the container type from AppletSupport.getContainerType, set during init.
     */
    private int appState = 0;
    /**
     * Holds the container version from AppletSupport.getContainerVersion, set during init.
     */
    private int annotationCount = 0;
    private Window hostWindow = null;
    DocumentPanel document = null;
    private Applet applet = null;
    private String trace = null;
    private String configValue = null;
    private String optionValue = null;
    private String settingValue = null;
    private String propertyValue = null;
    private String argumentValue = null;
    private String appletName = null;
    /**
     * Static, so it is shared by every instance in the same class loader.
     */
    private static int initDepth = 0;
    private boolean commandsOpen = true;
    private boolean notApplet = false;
    private String primaryValue = null;
    private String secondaryValue = null;
    private boolean commandsEnabled = true;
    private boolean destroyed2 = false;
    private boolean quick = false;
    private static boolean initRunning = false;
    private static boolean destroying2 = false;
    private static boolean startRequested = false;
    private jiQuickStart quickStart = null;
    private ShutdownMonitor shutdownHook;
    public EventQueuePatch java_1_3_hangEventQueuePatch;
    String logTag = null;
    private final Object syncLock = new Object();
    /**
     * Static switch selecting the locked init path, which is shared by all instances.
     */
    private static boolean synchronizing = true;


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

    /* init parameters start */
    private String buttonResource3 = null;
    private String archiveList2 = null;
    private String altDocumentPath = null;
    private String byteStreamName = null;
    private String charset = null;
    private String traceNet = null;
    private String traceExtendedCache = null;
    private String tracePerformance = null;
    private String traceDecomp = null;
    private String traceAppletLifecycle = null;
    private String traceException = null;
    private String traceAnnotManagement = null;
    private String winCloseShutdownFix = null;
    private String errorText = null;
    private String docButtonsInNw = null;
    private String enhanceButton = null;
    private String delayRepaint = null;
    private boolean disableShutdownDialogs = false;
    private boolean disableShutdownFix = false;
    /**
     * True only for the main quickstart window, as set by readQuickstartParameters.
     */
    private boolean disposed = false;
    private int quickstartLaunchHandle = 0;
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
                    AppletSupport.installHangFix(this.logTag, appState, hostWindow, this);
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
}
