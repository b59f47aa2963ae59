package app.applet;

import java.applet.Applet;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.document.MenuFactory;
import ji.document.Command;
import ji.io.Log;
import ji.secure.EncryptedParameters;
import ji.util.InstallManager;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.PageEvent;
import ji.v1event.ActionHandler;

public class jiApplet extends jiAppletContainer implements ActionHandler
{
    private int appState = 0;
    private int annotationCount = 0;
    private Window hostWindow = null;
    DocumentPanel document = null;
    private Applet applet = null;
    private String buttonResource1 = null;
    private String appletName = null;
    private String buttonResource3 = null;
    private String appletVersion = null;
    private String archiveList2 = null;
    private String altDocumentPath = null;
    private String appLabel = null;
    private String[] archiveList = null;
    private String[] docArrayCopy = null;
    private String[] docArrayCopy2 = null;
    private String docThumbsEnabled = null;
    private String docThumbsImageEnabled = null;
    private String docThumbsTextEnabled = null;
    private String thumbsImageEnabled = null;
    private String thumbsTextEnabled = null;
    private String[] customResourceList = null;
    private int currentDocIndex = 0;
    private String charset = null;
    private String errorText = null;
    private String documentBaseFallback = null;
    private String mayScript = null;
    private String appName = null;
    private String docKey = null;
    private String cabBase = null;
    private String archiveName2 = null;
    private Hashtable paramStore = new Hashtable();
    private boolean linkEnabled = false;
    private boolean traceEnabled = false;
    private boolean destroyed = false;
    private int initCount = 0;
    private boolean busy = false;
    private boolean destroying = false;
    private boolean skipOpenAlt = false;
    private String statusText = null;
    private String cachedValue = null;
    private String intSpecI = null;
    private String intSpecJ = null;
    private String intArrayI[];
    private NamedThread commandThread = null;
    private CommandProcessor commandProcessor = null;
    private boolean startPending = true;
    private boolean autoNext = false;
    private boolean commandsEnabled = true;
    private boolean destroyed2 = false;
    private Vector commandQueue2 = null;
    private ItemMap paramCache = null;
    private ItemMap htmlParams = new ItemMap("htmlParamsList");
    private boolean quick = false;
    private static boolean destroying2 = false;
    private static boolean traceParams = false;
    private static ItemMap appletLog = new ItemMap("jiApplet1");
    private DocLoadTask docLoadTaskRef = null;
    private EncryptedParameters encParams;
    private boolean encryptedMode = false;
    String logTag = null;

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
                InstallManager.removeLocalInstall(applet.getCodeBase(), applet, logTag);
                Log.debug(logTag, "Removed...");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    class AppletLoader implements Runnable
    {
        Applet applet = null;

        public AppletLoader(Applet applet)
        {
            this.applet = applet;
        }
        public void run()
        {
            jiApplet.setSessionBean(jiApplet.this, InstallManager.findLocalInstall(getCodeBase(), applet, logTag));
        }
    }
    class DocLoadTask implements Runnable
    {
        String docName = null;

        public DocLoadTask(String docName)
        {
            this.docName = docName;
        }
        public void run()
        {
            try
            {
                jiApplet.loadFromPath(jiApplet.this, docName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                jiApplet.setStartupTask(jiApplet.this, null);
            }
        }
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
                        document.zoomIn(e.getValue());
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
                documentBaseFallback = getParameterWithDefault("resourcePath",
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

}
