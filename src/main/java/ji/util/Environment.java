package ji.util;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import ji.io.Log;
import ji.res.LicenseInfo;
import ji.res.Resources;

/**
 * The environment the viewer runs in, shared by all its instances in the VM: the host (applet,
 * code and document base, browser services), what the platform and the licence allow, the
 * shared look (colours, component placement, focus), status and busy state, and a few shared
 * values the panels hand each other.
 */
public class Environment
{
	// ---- host ----

	/** The applet of the first top-level viewer, or null in the standalone program. */
	public static Applet applet = null;
	/** The doc1..n and docRef1..n parameters, and the index of the document shown. */
	public static String[] docs = null;
	public static String[] docRefs = null;
	public static int currentDocIndex = 0;
	public static String[] documentArray = null;
	public static Object documentList = null;
	/** The panel that last started opening a document. */
	public static Object activePanel = null;
	public static Object sharedState = null;
	public static Object sharedContext = null;
	/** Receives the replies of annotation posts, when set. */
	public static Object responseHandler = null;

	private static URL codeBase = null;
	private static URL documentBase = null;
	private static String documentBaseFallback = null;
	private static String resourcePath = null;
	/** Resource file loaded on resume; nothing in this program sets one. */
	private static URL startupUrl = null;
	private static String[] startupFiles = null;
	private static final Hashtable panels = new Hashtable();
	private static final Hashtable actionHandlers = new Hashtable();
	private static final ThreadLocal threadTag = new ThreadLocal();

	// ---- shared values ----

	public static String sourceName = null;
	public static String targetName = null;
	public static String headerText = null;
	public static String footerText = null;
	public static String footerTextAlt = null;
	/** Whether user events are taken (off while a save dialog runs). */
	public static boolean eventsEnabled = true;

	private static URL sourceUrl = null;
	private static URL targetUrl = null;
	private static String workingDir = null;
	private static String encoding = null;
	private static String logName = null;
	private static String name = null;
	private static int mode = 0;
	private static int level = 0;
	private static boolean debug = false;
	private static boolean flag = false;
	private static boolean globalFlag = false;
	private static boolean disabled = false;
	private static double zoom = 1.0;
	private static double zoomFactor = 1.0;
	private static boolean caching = false;
	private static boolean rememberPosition = false;
	private static boolean swing = false;
	private static boolean smoothing = false;
	private static boolean reusePrintView = false;
	private static boolean started = false;
	private static boolean rendering = false;
	private static boolean checkEnabled = false;
	private static Object checkTarget = null;
	private static Object currentDocument = null;
	private static Object pendingData = null;
	private static boolean state = false;
	private static Object stateOwner = null;
	private static Object owner = null;
	private static boolean registered = false;
	private static Object registeredObject = null;

	// ---- look ----

	/** Colours of bevels and dividers; null means the system colours. */
	public static Color highlightColor = null;
	public static Color shadowColor = null;
	/** Size (pixels) below which a drawn or resized annotation does not count. */
	public static final int MIN_SIZE = 3;
	public static int minSize = MIN_SIZE;
	/** Drag size (pixels) a drawn annotation must exceed to be added. */
	public static int maxSize = MIN_SIZE;
	/** Insets the view adds around the page. */
	public static int insetWidth = 0;
	public static int insetHeight = 0;

	private static Color defaultBackground = null;
	private static Color defaultHighlight = null;
	private static Color defaultShadow = null;
	private static Color backgroundColor = null;
	private static Color searchHighlight = null;
	private static Color searchHighlightBack = null;
	private static final Hashtable raised = new Hashtable();

	// ---- tooltips (milliseconds) ----

	public static int tipShowDelay = 750;
	public static int tipDelay = 750;
	public static int tipRepeatInterval = 500;

	// ---- status ----

	private static String status = null;
	private static boolean busy = false;
	private static Object busyOwner = null;
	private static boolean loading = false;
	private static boolean waiting = false;
	private static boolean pageEnded = false;
	private static boolean pendingSave = false;
	private static Component focused = null;

	/** Association label modes (list numbering styles). */
	private static final String[] MODES = { "1", "a", "A", "i", "I" };

	// ================================================================= lifecycle

	/** Starts the environment for an applet's init. */
	public static void initialize()
	{
		eventsEnabled = true;
		disabled = false;
	}

	/** Readies the environment before the parameters are read. */
	public static void prepare()
	{
		started = false;
		pageEnded = false;
	}

	/** Before an applet stops: nothing may stay busy or waiting. */
	public static void prepareStop()
	{
		busy = false;
		busyOwner = null;
		loading = false;
		waiting = false;
		started = false;
	}

	/** After a close: the shared document and status go. */
	public static void release()
	{
		currentDocument = null;
		pendingData = null;
		status = null;
	}

	public static void release(Object context)
	{
		if (context != null && context == sharedContext)
			sharedContext = null;
		release();
	}

	public static void setStarted(boolean on)
	{
		started = on;
	}

	public static void resetState(boolean all)
	{
		state = false;
		stateOwner = null;
		if (all)
		{
			pendingData = null;
			pendingSave = false;
		}
	}

	public static void resetShared(Object state, boolean keep)
	{
		sharedState = keep ? state : null;
		sharedContext = null;
	}

	/** Marks the current thread as working for the viewer instance tag. */
	public static void enterThread(String tag)
	{
		threadTag.set(tag);
	}

	// ================================================================= host, URLs

	public static void setCodeBase(URL url)
	{
		codeBase = url;
	}

	public static URL getCodeBase()
	{
		if (codeBase == null && applet != null)
		{
			try
			{
				return applet.getCodeBase();
			}
			catch (Exception e)
			{
			}
		}
		return codeBase;
	}

	/** The document base, given as text; an unusable URL leaves it unchanged. */
	public static void setDocumentBase(String url)
	{
		try
		{
			documentBase = new URL(url);
		}
		catch (Exception e)
		{
			Log.debug(logName, "Document base not usable: " + url);
		}
	}

	/** The page's document base, or the resource path (resourcePath parameter) when there is none. */
	public static URL getDocumentBase()
	{
		if (documentBase != null)
			return documentBase;
		if (applet != null)
		{
			try
			{
				URL u = applet.getDocumentBase();
				if (u != null)
					return u;
			}
			catch (Exception e)
			{
			}
		}
		String fallback = documentBaseFallback != null ? documentBaseFallback : resourcePath;
		if (fallback != null)
		{
			try
			{
				return new URL(getCodeBase(), fallback);
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	public static void setDocumentBaseFallback(String path)
	{
		documentBaseFallback = path;
	}

	public static void setResourcePath(String path)
	{
		resourcePath = path;
	}

	/** Base for relative links and lists: the document base. */
	public static URL getBaseUrl()
	{
		return getDocumentBase();
	}

	public static URL getListBase()
	{
		return getDocumentBase();
	}

	/** Where the application comes from: its code base. */
	public static URL getApplicationUrl(String tag)
	{
		return getCodeBase();
	}

	/** The local module cache of this code base (see LocalInstall). */
	public static URL getCacheUrl()
	{
		try
		{
			return LocalInstall.directory(getCodeBase()).toURI().toURL();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void setWorkingDir(String dir)
	{
		workingDir = dir;
	}

	/** Base directory for local links: the working directory. */
	public static String getBaseDir()
	{
		return workingDir;
	}

	public static boolean hasStartupUrl()
	{
		return startupUrl != null;
	}

	public static URL getStartupUrl()
	{
		return startupUrl;
	}

	/** The resource files to load on resume. */
	public static void setFiles(String[] files)
	{
		startupFiles = files;
	}

	public static boolean hasStartupFiles()
	{
		return startupFiles != null && startupFiles.length > 0;
	}

	/** Loads each startup resource file into the panel. */
	public static void loadStartupFiles(Object panel, Object listener, String tag) throws Exception
	{
		String[] files = startupFiles;
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
			if (files[i] != null)
				AppUtil.loadResources(files[i], applet, panel, listener, tag);
	}

	/** Shows url in the browser window target, through the applet's context. */
	public static void openUrlInTarget(URL url, String target, Object owner, Object panel, String tag, String site)
	{
		if (url == null)
			return;
		if (FeatureFlags.isEnabled(6))
			Log.debug(tag, site + ": show " + url + " in " + target);
		AppletContext context = null;
		try
		{
			Applet a = owner instanceof Applet ? (Applet) owner : applet;
			if (a != null)
				context = a.getAppletContext();
		}
		catch (Exception e)
		{
		}
		if (context != null)
		{
			if (target == null)
				context.showDocument(url);
			else
				context.showDocument(url, target);
			return;
		}
		// Without a browser (the standalone program) the desktop's browser is asked.
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(url.toURI());
			else
				Log.debug(tag, site + ": no browser to show " + url);
		}
		catch (Exception e)
		{
			Log.debug(tag, site + ": " + url + " not shown: " + e);
		}
	}

	public static void openUrl(URL url, Object owner, Object panel, String tag, String site)
	{
		openUrlInTarget(url, null, owner, panel, tag, site);
	}

	public static void openLink(URL url, Object owner, Object panel, String tag, String site)
	{
		openUrlInTarget(url, null, owner, panel, tag, site);
	}

	public static void openLink(URL url, String target, Object owner, Object panel, String tag, String site)
	{
		openUrlInTarget(url, target, owner, panel, tag, site);
	}

	public static void showDocument(URL url, String target, Object owner, Object panel, String tag, String site)
	{
		openUrlInTarget(url, target, owner, panel, tag, site);
	}

	/** HTML documents are shown by the browser in a new window. */
	public static void showHtml(URL url, String htmlPath, Object context, Object panel, String tag, String site)
	{
		openUrlInTarget(url, "_blank", null, panel, tag, site);
	}

	public static void showStatus(String text)
	{
		status = text;
		try
		{
			if (applet != null)
				applet.showStatus(text == null ? "" : text);
		}
		catch (Exception e)
		{
		}
	}

	public static void setStatus(String text)
	{
		showStatus(text);
	}

	/** Whether an applet is the host (false in the standalone program). */
	public static boolean isAppletMode()
	{
		return applet != null;
	}

	/** Whether the tag belongs to an applet instance ("-a" and its number; "-ap" is the standalone program). */
	public static boolean isAppletInstance(String tag)
	{
		return tag != null && tag.length() > 2 && tag.startsWith("-a") && Character.isDigit(tag.charAt(2));
	}

	/** Whether the viewer sits inside another application (not a browser page or its own window). */
	public static boolean isEmbedded()
	{
		return false;
	}

	/** Whether the host is a browser plug-in. */
	public static boolean isPluginHost(String tag)
	{
		if (applet == null)
			return false;
		try
		{
			return applet.getAppletContext() != null && !isWebStart();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static boolean isWebStart()
	{
		return System.getProperty("javawebstart.version") != null || System.getProperty("jnlpx.home") != null;
	}

	/** Whether the host is an ActiveX control (Windows only; never here). */
	public static boolean isActiveXHost(String tag)
	{
		return false;
	}

	/** Whether the VM runs in a virtualised (terminal/application streaming) session. */
	public static boolean isVirtualized(String tag)
	{
		String session = getValue("SESSIONNAME");
		return session != null && session.startsWith("RDP");
	}

	/** Whether the VM runs under the product's test harness; it is not part of this program. */
	public static boolean isTestEnvironment(String tag)
	{
		return false;
	}

	/** Whether the host rewrites resource requests (a portal); no host here does. */
	public static boolean isRewriteSupported(String tag)
	{
		return false;
	}

	public static boolean isSwingAvailable()
	{
		try
		{
			Class.forName("javax.swing.UIManager");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	public static void setSwing(boolean on)
	{
		swing = on;
	}

	public static boolean isJava2()
	{
		return true;
	}

	/** Whether the VM has room for large images (more than 512 MB of heap). */
	public static boolean isLargeMemoryPlatform()
	{
		return Runtime.getRuntime().maxMemory() > 512L * 1024 * 1024;
	}

	/** An environment value (environment variable, or system property when there is none). */
	public static String getValue(String key)
	{
		if (key == null)
			return null;
		try
		{
			String v = System.getenv(key);
			return v != null ? v : System.getProperty(key);
		}
		catch (SecurityException e)
		{
			return null; // a sandboxed applet may read neither
		}
	}

	public static int getIndex()
	{
		return currentDocIndex;
	}

	/** The viewer's version text. */
	public static String getVersion()
	{
		Package p = Environment.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		return v == null ? "" : v;
	}

	/** Title for windows that have none of their own: the application's. */
	public static String getDefaultTitle()
	{
		return Resources.getAppTitle();
	}

	/** The command a button runs when its definition names none. */
	public static String getDefaultCommand(String id)
	{
		return id;
	}

	/** Rotation (degrees) applied to pages when the page names none. */
	public static double getDefaultRotation()
	{
		return 0;
	}

	/** Prefix of the file name a print-to-file job writes to. */
	public static String getPrintFilePrefix(String tag)
	{
		return "print";
	}

	/** Hands an annotation server's reply to the response handler. */
	public static void handleResponse(String data, Object document, String tag)
	{
		Object h = responseHandler;
		if (h == null)
			return;
		try
		{
			new Invoker(h).invoke("handleResponse", data, document, tag);
		}
		catch (Exception e)
		{
			Log.debug(tag, "Response handler: " + e);
		}
	}

	public static void addActionHandler(String tag, Object handler)
	{
		if (tag != null && handler != null)
			actionHandlers.put(tag, handler);
	}

	public static void removeActionHandler(String tag, Object handler)
	{
		if (tag != null && actionHandlers.get(tag) == handler)
			actionHandlers.remove(tag);
	}

	/** Registers a panel under its tag. */
	public static void register(String tag, Object panel)
	{
		if (tag != null && panel != null)
			panels.put(tag, panel);
	}

	public static void removeDocument(String tag, Object panel)
	{
		if (tag != null && panels.get(tag) == panel)
			panels.remove(tag);
	}

	public static void register(boolean on, Object o)
	{
		registered = on;
		registeredObject = on ? o : null;
	}

	public static void registerPanel(Object panel)
	{
		register(panel);
	}

	public static void setCurrentDocument(Object document)
	{
		currentDocument = document;
	}

	// ================================================================= errors

	/** An error page configured for missing documents; none is. */
	public static String notFoundPage()
	{
		return null;
	}

	/** An error page configured for failed loads; none is. */
	public static String errorPage()
	{
		return null;
	}

	/** The text shown in place of a document that failed to load. */
	public static String describeError(Exception ex, Object source, Object panel, String tag)
	{
		String what = ex == null ? "" : ex.toString();
		return source == null ? what : source + "\n\n" + what;
	}

	/**
	 * Writes the error as a text document and returns its file name, which the viewer then opens
	 * in place of the document that failed.
	 */
	public static String errorDocument(Exception ex, Object source, Object context, String tag) throws Exception
	{
		File f = File.createTempFile("jierr", ".txt");
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		try
		{
			out.write(describeError(ex, source, null, tag).getBytes());
		}
		finally
		{
			out.close();
		}
		return f.getPath();
	}

	public static String createErrorDocument(Exception ex, Object panel, Object context, String tag) throws Exception
	{
		return errorDocument(ex, null, context, tag);
	}

	// ================================================================= licence and permissions

	/** The licence type, or null when no licence is present. */
	private static String licenceType()
	{
		try
		{
			String t = LicenseInfo.getType(logName, false);
			return t == null || t.trim().length() == 0 ? null : t.toLowerCase();
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/** Whether the licence is for the Pro edition. */
	public static boolean isPro()
	{
		String t = licenceType();
		return t != null && t.indexOf("pro") >= 0;
	}

	public static boolean isProLicensed(String tag)
	{
		return isPro();
	}

	/** Whether the licence is for the full edition (no edition limits). */
	public static boolean isFullEdition()
	{
		String t = licenceType();
		return t != null && t.indexOf("full") >= 0;
	}

	/** Extra annotation security rights (administrator); none are given. */
	public static boolean hasSecurityRights()
	{
		return false;
	}

	public static boolean annotationsEnabled()
	{
		return true;
	}

	public static boolean isEditAllowed()
	{
		return true;
	}

	public static boolean isPrintAllowed()
	{
		return true;
	}

	public static void setDisabled(boolean on)
	{
		disabled = on;
	}

	public static boolean isRestricted()
	{
		return disabled;
	}

	public static boolean isStickyNotesAllowed()
	{
		return true;
	}

	public static boolean prefsAllowed()
	{
		return true;
	}

	public static boolean resolutionPrefsAllowed()
	{
		return true;
	}

	public static boolean oiResolutionPrefsAllowed()
	{
		return true;
	}

	/** Whether the clipboard may be used; under a security manager only with the clipboard permission. */
	public static boolean hasClipboardAccess(String tag)
	{
		@SuppressWarnings("removal")
		SecurityManager sm = System.getSecurityManager();
		if (sm == null)
			return true;
		try
		{
			sm.checkPermission(new java.awt.AWTPermission("accessClipboard"));
			return true;
		}
		catch (SecurityException e)
		{
			return false;
		}
	}

	public static boolean isNativePrintAllowed(String tag)
	{
		return true;
	}

	public static boolean isAdjustAvailable()
	{
		return true;
	}

	public static boolean isBurnAvailable()
	{
		return true;
	}

	// ================================================================= platform capabilities

	public static boolean isSupported()
	{
		return true;
	}

	public static boolean supportsAdjust()
	{
		return true;
	}

	public static boolean supportsCache()
	{
		return true;
	}

	public static boolean supportsThumbnails()
	{
		return true;
	}

	public static boolean supportsShading()
	{
		return true;
	}

	public static boolean supportsFontFiles()
	{
		return true;
	}

	public static boolean supportsPopupTitle()
	{
		return true;
	}

	public static boolean menuTitlesSupported()
	{
		return true;
	}

	public static boolean isFooterSupported()
	{
		return true;
	}

	public static boolean isGradientEnabled()
	{
		return true;
	}

	public static boolean isTextWarningEnabled()
	{
		return true;
	}

	/** Whether the print system itself moves drawing to the printable area. */
	public static boolean isPrintOffsetHandled()
	{
		return true;
	}

	/** Whether pages must print in order (the host's printing cannot reorder). */
	public static boolean isPageOrderLocked(String tag)
	{
		return false;
	}

	public static boolean isSingleThreaded(String tag)
	{
		return false;
	}

	public static boolean isSynchronous(String tag)
	{
		return false;
	}

	public static boolean isThreadingLimited()
	{
		return false;
	}

	public static boolean isSingleWindow()
	{
		return false;
	}

	public static boolean isSimplified()
	{
		return false;
	}

	public static boolean isBackgroundMode()
	{
		return false;
	}

	public static boolean isSuspended()
	{
		return false;
	}

	/** Whether the wheel emulation is switched off; the VM delivers wheel events itself. */
	public static boolean isWheelEmulationOff()
	{
		return false;
	}

	public static boolean canLayout(String tag)
	{
		return true;
	}

	/** Whether a new window needs an extra layout pass after it is shown. */
	public static boolean needsRefresh()
	{
		return true;
	}

	public static void refresh(Object o)
	{
		if (!(o instanceof Component))
			return;
		Component c = (Component) o;
		c.invalidate();
		c.validate();
		c.repaint();
	}

	public static boolean tooltipsEnabled(String tag)
	{
		return true;
	}

	// Decoder switches: a cancel request stops a decoder, and decoded runs start with the colour
	// the photometric interpretation makes white.

	public static boolean canCancel()
	{
		return true;
	}

	public static boolean isAbortAllowed()
	{
		return true;
	}

	public static boolean isCancelEnabled()
	{
		return true;
	}

	public static boolean padLeadingWhite()
	{
		return true;
	}

	public static boolean usesColorMode()
	{
		return true;
	}

	public static boolean isInvertEnabled()
	{
		return true;
	}

	// ================================================================= threading

	/** Runs r on the event thread. */
	public static void invokeLater(Runnable r, String tag)
	{
		EventQueue.invokeLater(r);
	}

	/** Runs r on a thread of its own named after the instance tag. */
	public static void execute(Runnable r, String tag)
	{
		Thread t = new Thread(r, tag == null ? "viewer" : tag);
		t.setDaemon(true);
		t.start();
	}

	/** Runs r on its own thread, or at once in the caller's thread. */
	public static void runTask(Runnable r, boolean separate, String tag)
	{
		if (separate)
			execute(r, tag);
		else
			r.run();
	}

	// ================================================================= status, busy, printing

	public static void setStatus(boolean on, Object owner)
	{
		if (!on)
			showStatus(null);
	}

	public static void setBusy(boolean on, String tag)
	{
		busy = on;
		busyOwner = on ? tag : null;
	}

	public static void setBusyState(boolean on, Object owner)
	{
		busy = on;
		busyOwner = on ? owner : null;
	}

	public static void setWaitState(boolean on, Object owner)
	{
		waiting = on;
	}

	public static void clearWaitState()
	{
		waiting = false;
		pendingSave = false;
	}

	public static void clearPendingSave()
	{
		pendingSave = false;
	}

	public static void setLoading(boolean on)
	{
		loading = on;
	}

	public static void setRendering(boolean on)
	{
		rendering = on;
	}

	public static void setState(boolean on, Object owner)
	{
		state = on;
		stateOwner = owner;
	}

	public static void setPendingData(Object data)
	{
		pendingData = data;
	}

	public static void setCheckEnabled(boolean on, Object target)
	{
		checkEnabled = on;
		checkTarget = target;
	}

	public static void setCheckTarget(Object target)
	{
		checkTarget = target;
	}

	public static void clearSource(boolean keep, Object source)
	{
		sourceUrl = null;
		sourceName = null;
	}

	public static void a(boolean keep, Object source)
	{
		clearSource(keep, source);
	}

	public static void clearName(Object name)
	{
		targetName = null;
	}

	public static void ag(Object name)
	{
		clearName(name);
	}

	public static void clearOwner(Object o)
	{
		owner = o;
	}

	public static void cleanUp(Object o)
	{
		pendingData = null;
		waiting = false;
	}

	public static void setSourceName(String s)
	{
		sourceName = s;
	}

	public static void setSourceUrl(URL url)
	{
		sourceUrl = url;
	}

	public static void setTargetUrl(URL url)
	{
		targetUrl = url;
	}

	/** Whether the printer page in progress has already been ended. */
	public static boolean isPageEnded()
	{
		return pageEnded;
	}

	public static void setPageEnded(boolean on)
	{
		pageEnded = on;
	}

	public static boolean r()
	{
		return isPageEnded();
	}

	public static void i(boolean on)
	{
		setPageEnded(on);
	}

	public static void setReusePrintView(boolean on)
	{
		reusePrintView = on;
	}

	// ================================================================= settings handed on by the panels

	public static void setCaching(boolean on)
	{
		caching = on;
	}

	/** Whether documents are kept in the local cache. */
	public static boolean isEnabled()
	{
		return caching;
	}

	/** Whether caching is on for one job; it is set for all jobs at once. */
	public static boolean isEnabledFor(String tag)
	{
		return false;
	}

	public static void setRememberPosition(boolean on)
	{
		rememberPosition = on;
	}

	public static void setDebug(boolean on)
	{
		debug = on;
	}

	public static void setLevel(int n)
	{
		level = n;
	}

	public static void setFlag(boolean on)
	{
		flag = on;
	}

	public static void setGlobalFlag(boolean on)
	{
		globalFlag = on;
	}

	public static void setZoom(double z)
	{
		zoom = z;
	}

	public static void setZoomFactor(double z)
	{
		zoomFactor = z;
	}

	public static void setName(String s)
	{
		name = s;
	}

	public static void setMode(int m)
	{
		mode = m;
	}

	public static void setEncoding(String s)
	{
		encoding = s;
	}

	public static void setLogging(boolean on)
	{
		Log.setEnabled(on);
	}

	public static void setLogFile(String file)
	{
		Log.setLogFile(file);
	}

	public static void setLogName(String s)
	{
		logName = s;
	}

	public static String getLogName()
	{
		return logName;
	}

	public static void setSmoothingEnabled(boolean on)
	{
		smoothing = on;
	}

	/** The association label modes. */
	public static String[] aj(String tag)
	{
		return MODES.clone();
	}

	public static String[] ak(String tag)
	{
		return aj(tag);
	}

	/** Index of a mode among the association label modes (0 when unknown). */
	public static int d(String mode, String tag)
	{
		for (int i = 0; i < MODES.length; i++)
			if (MODES[i].equals(mode))
				return i;
		return 0;
	}

	// ================================================================= look

	public static Color getPanelBackground()
	{
		return SystemColor.control;
	}

	public static Color getDialogBackground()
	{
		return SystemColor.control;
	}

	public static Color getButtonColor()
	{
		return SystemColor.control;
	}

	public static Color getControlColor()
	{
		return SystemColor.control;
	}

	public static Color getSelectionColor()
	{
		return SystemColor.textHighlight;
	}

	/** End colour of the selection gradient. */
	public static Color getSelectionEndColor()
	{
		return lighten(getSelectionColor());
	}

	/** Background of the search summary. */
	public static Color getSummaryStyle()
	{
		return getPanelBackground();
	}

	/** c halfway to white. */
	public static Color lighten(Color c)
	{
		return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2);
	}

	/** The viewer's background, or null when none has been set. */
	public static Color getDefaultBackground()
	{
		return defaultBackground;
	}

	public static void setDefaultBackground(Color c)
	{
		defaultBackground = c;
	}

	public static void setBackgroundColor(Color c)
	{
		backgroundColor = c;
	}

	public static void setDefaultLightShade(Color c)
	{
		defaultHighlight = c;
		highlightColor = c;
	}

	public static void setDefaultShadow(Color c)
	{
		defaultShadow = c;
		shadowColor = c;
	}

	/** Back to the default shadow colour after a panel used its own. */
	public static void resetShadowColor()
	{
		shadowColor = defaultShadow;
	}

	public static void resetHighlightColor()
	{
		highlightColor = defaultHighlight;
	}

	/** Colours of search hits in the page text. */
	public static void setHighlightColor(Color c)
	{
		searchHighlight = c;
	}

	public static void setHighlightBackColor(Color c)
	{
		searchHighlightBack = c;
	}

	/**
	 * Gives a component the viewer's look: its background, once one has been set. Text
	 * components and windows keep their own.
	 */
	public static void applyStyle(Object o)
	{
		Color bg = defaultBackground;
		if (bg == null || !(o instanceof Component))
			return;
		if (o instanceof Button || o instanceof Checkbox || o instanceof Label || o instanceof Panel)
			((Component) o).setBackground(bg);
	}

	public static void register(Object o)
	{
		applyStyle(o);
	}

	public static void a(Button b)
	{
		applyStyle(b);
	}

	public static void push(Object parent)
	{
		applyStyle(parent);
	}

	public static void prepareDialog(Object dialog)
	{
		applyStyle(dialog);
	}

	/** Passes a panel's new background on to its children (text fields keep theirs). */
	public static void applyBackground(Object panel, Color c)
	{
		if (!(panel instanceof Container) || c == null)
			return;
		Component[] children = ((Container) panel).getComponents();
		for (int i = 0; i < children.length; i++)
			if (!(children[i] instanceof TextComponent))
				children[i].setBackground(c);
	}

	/** Passes a panel's light shade on to the children that have one. */
	public static void applyLightShade(Object panel, Color c)
	{
		if (!(panel instanceof Container) || c == null)
			return;
		Component[] children = ((Container) panel).getComponents();
		for (int i = 0; i < children.length; i++)
		{
			try
			{
				new Invoker(children[i]).invoke("setLightShade", c);
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void setRaised(Object panel, boolean on)
	{
		if (panel == null)
			return;
		if (on)
			raised.put(panel, Boolean.TRUE);
		else
			raised.remove(panel);
	}

	// ================================================================= placement

	/**
	 * Moves and sizes a component.
	 *
	 * @return whether its bounds changed
	 */
	public static boolean setComponentBounds(Object o, int x, int y, int w, int h)
	{
		if (!(o instanceof Component))
			return false;
		Component c = (Component) o;
		Rectangle r = c.getBounds();
		if (r.x == x && r.y == y && r.width == w && r.height == h)
			return false;
		c.setBounds(x, y, w, h);
		return true;
	}

	public static boolean setComponentBounds(Object c, Rectangle r)
	{
		return setComponentBounds(c, r.x, r.y, r.width, r.height);
	}

	public static void setBounds(Object c, int x, int y, int w, int h)
	{
		setComponentBounds(c, x, y, w, h);
	}

	public static void placeComponent(Object c, int x, int y, int w, int h)
	{
		setComponentBounds(c, x, y, w, h);
	}

	public static void a(Object c, int x, int y, int w, int h)
	{
		setComponentBounds(c, x, y, w, h);
	}

	public static boolean contains(Rectangle r, Point p)
	{
		return r != null && p != null && r.contains(p);
	}

	/** Null-safe test that two texts differ. */
	public static boolean differ(String a, String b)
	{
		return a == null ? b != null : !a.equals(b);
	}

	public static boolean differs(String a, String b)
	{
		return differ(a, b);
	}

	// ================================================================= focus

	public static boolean isFocusSupported()
	{
		return true;
	}

	/** Whether dialogs put the focus on their field themselves. */
	public static boolean isFocusForced()
	{
		return true;
	}

	public static boolean shouldFocusFirstField()
	{
		return true;
	}

	public static boolean canRequestFocus()
	{
		return true;
	}

	/** Asks for the focus for a component and remembers it for restoreFocus. */
	public static void focus(Object o)
	{
		if (!(o instanceof Component))
			return;
		Component c = (Component) o;
		focused = c;
		c.requestFocus();
	}

	public static void forceFocus(Object c)
	{
		focus(c);
	}

	public static void focusComponent(Object c)
	{
		focus(c);
	}

	public static void requestFocus(Object c)
	{
		focus(c);
	}

	public static void setFocus(Object c)
	{
		focus(c);
	}

	/** Gives the focus back to the component that last asked for it. */
	public static void restoreFocus()
	{
		Component c = focused;
		if (c != null && c.isShowing())
			c.requestFocus();
	}
}
