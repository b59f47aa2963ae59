package ji.document;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.net.URL;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import app.annotate.Annotation;
import app.annotate.AppFrame;
import ji.awt.AwtHelper;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import app.graphic.DocumentListener;
import app.graphic.ColorSelectionListener;
import app.graphic.PageDecoder;
import app.graphic.StatusDisplay;
import ji.io.Log;
import ji.net.jiFeedbackServletCommunication;
import ji.net.FeedbackServletConnection;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.DocumentCommand;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.PageListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;
import ji.v1event.FeedbackListener;
import ji.v1event.FeedbackEvent;

/**
 * Viewer panel that answers many event interfaces. Its nested Runnable tasks reach its state
 * through static accessors that take the panel.
 */
public class DocumentPanel extends jiPanel
implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {
    public static boolean initialized = false;
    private boolean active = true;
    private DocumentModel controller = null;
    public static String pageCountQuery = "&transient=getpagecount::true";
    private MenuFactory toolbarPanel = null;
    protected DocumentPanel2 engine = null;
    private boolean documentLoaded = false;
    private String documentPath = null;
    private String documentTitle = null;
    private String documentUrlText = null;
    private boolean loaded = false;
    private URL documentUrl = null;
    private boolean annotBurning = false;
    private boolean working = false;
    private boolean burnActive = false;
    private boolean closeRequested = false;
    private ColorSelectionListener annotationRenderer = null;
    private NamedThread scroller = null;
    private boolean compactMode = false;
    private boolean showToolbar = true;
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private boolean rotateEnabled = true;
    private boolean printEnabled = true;
    private boolean saveEnabled = true;
    private boolean annotateEnabled = true;
    private long lastClickTime = 0L;
    private long lastMoveTime = 0L;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean repaintPending = false;
    private boolean closing = false;
    private boolean autoSave = true;
    private boolean statusVisible = true;
    private boolean scrollbarsVisible = true;
    private boolean annotationMode = true;
    private boolean drawGrid = true;
    private boolean autoHide = true;
    private boolean allowCopy = true;
    private boolean allowCut = true;
    private boolean antialias = true;
    private String pendingTarget = null;
    private boolean allowZoom = true;
    private boolean allowPan = true;
    private Object pendingResult = null;
    private boolean awaitingReply = false;
    private boolean aboutShown = true;
    private boolean menuEnabled = true;
    private PageDecoder searchMenu = null;
    private boolean annotMenuAdded = false;
    private DocPopupMenu popupMenu = null;
    private DocPopupMenu currentMenu = null;
    private boolean annotationsDirty = false;
    private boolean pageDirty = false;
    private Frame parentFrame = null;
    private boolean stopRequested = false;
    private boolean restartRequested = false;
    private boolean reloadRequested = false;
    private int loadMode = 0;
    private boolean layoutPending = false;
    private int fontStyle = 0;
    private static boolean traceEnabled = false;
    private boolean firstLoad = true;
    private String lastStatus = null;
    private String lastError = null;
    private static String defaultTarget = null;
    /**
     * Must stay lower case, because feedbackReceived compares it with the lower-cased status. Its
     * length, 11, is what is cut off before decoding.
     */
    static String displayUrlPrefix = "displayurl:";

    /**
     * Sends the annotations to the burn servlet and reports its progress.
     */
    private class BurnTask
    implements Runnable, FeedbackListener {
        private AppFrame source;
        private DocumentPanel panel;
        private String instanceId;
        private URL servletUrl;

        public BurnTask(DocumentPanel panel, URL servletUrl, AppFrame source, String instanceId) {
            this.source = source;
            this.instanceId = instanceId;
            this.panel = panel;
            this.servletUrl = servletUrl;
        }

        public void run() {
            jiFeedbackServletCommunication communication = new FeedbackServletConnection(servletUrl, instanceId);
            try {
                DocumentPanel.setIdle(DocumentPanel.this, false);
                panel.setEnabled(false);
                // The listener is added before anything is sent, so progress from the first
                // attempt reaches feedbackReceived.
                communication.addFeedbackListener(this);
                InputStream inputstream = source.getStream();
                if (inputstream != null) {
                    while (true) {
                        boolean sendToServer = communication.sendToServer(inputstream, panel, source.getFileName(), "text/xml");
                        // A failed send asks for a retry unless flag 203 is set and the instance
                        // is embedded. In that case the loop ends with no log, no event and no
                        // prompt. On retry the display URL is cleared and the stream is read again
                        // from source. Declining falls through to break with nothing marked
                        // burned.
                        if (!sendToServer && (!FeatureFlags.isEnabled(203) || !AppUtil.isEmbedded(instanceId))) {
                            Log.d(
                                instanceId
                            , (new StringBuffer()).append(DocumentPanel.getResourceText(DocumentPanel.this, 1060)).append(":").append(communication.getLastError()).toString());
                            DocumentPanel.this.fireEvent(this, 52, "annotationburn: failed", 1, 1, 0, 0);
                            String message = (new StringBuffer()).append(DocumentPanel.getResourceText(DocumentPanel.this, 1060)).append("\n").append(AppUtil.wrapText(communication.getLastError(), 70)).append("\n").append(DocumentPanel.getResourceText(DocumentPanel.this, 489)).toString();
                            // the user may retry the upload
                            if (AppUtil.confirm(DocumentPanel.getResourceText(DocumentPanel.this, 1057), message, panel, null, instanceId)) {
                                DocumentPanel.setDisplayUrl(DocumentPanel.this, null);
                                inputstream = source.getStream();
                                continue;
                            }
                        }
                        // Annotations are marked burned only after a successful send, and only
                        // those Annotation.isBurnable accepts for burnAll. burnAll needs both the
                        // engine's burn setting and permission 3.
                        if (sendToServer) {
                            AnnotationSet annotationSet = panel.getAnnotations();
                            AwtHelper keys = annotationSet.elements();
                            boolean burnAll = DocumentPanel.this.getEngine().isBurnEnabled() && DocumentPanel.this.hasPermission(3);
                            while (keys.hasMoreElements()) {
                                Annotation annotation = annotationSet.get(keys.nextElement());
                                if (Annotation.isBurnable(annotation, burnAll, DocumentPanel.this)) {
                                    annotation.setBurned(true);
                                }
                            }
                            panel.setAnnotationsChanged(false);
                        }
                        break;
                    }
                } else {
                    AppUtil.showMessage(DocumentPanel.getResourceText(DocumentPanel.this, 1057), DocumentPanel.getResourceText(DocumentPanel.this, 1062), panel, 60, null, null, instanceId);
                }
            } catch (Exception e1) {
                AppUtil.handleError(e1);
            } catch (Error error) {
                AppUtil.handleError(error);
            } finally {
                // Whatever happened, the finally block clears the display URL, makes the panel
                // idle and not busy, removes the listener, releases the connection and closes
                // source. Failures while releasing are ignored, so the panel is still enabled
                // again. The fields are then dropped, so the task serves one run only.
                DocumentPanel.setDisplayUrl(DocumentPanel.this, null);
                DocumentPanel.setIdle(DocumentPanel.this, true);
                DocumentPanel.this.setBusy(false);
                try {
                    if (communication != null) {
                        communication.removeFeedbackListener(this);
                        communication.releaseResources();
                    }
                    communication = null;
                } catch (Exception e) {
                }
                try {
                    if (source != null) {
                        source.close();
                    }
                    source = null;
                } catch (Exception e) {
                }
                panel.setEnabled(true);
                instanceId = null;
                panel = null;
                servletUrl = null;
            }
        }

        public void feedbackReceived(FeedbackEvent f) {
            String statusMessage;
            if (FeatureFlags.isEnabled(126)) {
                Log.d(instanceId, (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(DocumentPanel.this)))).append(": ").append(AppUtil.getTimestamp()).append(": ViewONE Burner: " ).append("percent = ").append(f.getPercent()).append(", status = ").append(AppUtil.replace(f.getStatus(), "+", " ")).append("...").toString());
            }
            // '+' is replaced by a space before the prefix test. A status starting with
            // displayurl:, in any case, is not shown. The rest of it, passed through
            // AppUtil.decodeUrl, is kept as the display URL. For "DisplayURL:doc+1" that is the
            // decoded form of "doc 1".
            statusMessage = AppUtil.replace(f.getStatus(), "+", " ");
            if (statusMessage != null && statusMessage.toLowerCase().startsWith(DocumentPanel.displayUrlPrefix)) {
                DocumentPanel.setDisplayUrl(DocumentPanel.this, AppUtil.decodeUrl(statusMessage.substring(DocumentPanel.displayUrlPrefix.length())));
            } else {
                // The raw status is shown here, with '+' left as it is.
                Environment.showStatus(f.getStatus());
                if (!FeatureFlags.isEnabled(203) && AppUtil.isEmbedded(instanceId)) {
                    try {
                        StatusDisplay statusDisplay = ColorSelectionListener.a(panel, instanceId);
                        DocumentPanel.setStatusDisplay(DocumentPanel.this, statusDisplay);
                    } catch (Exception exception) {
                        AppUtil.handleError(exception);
                    }
                }
                // Without a StatusDisplay, the status text and percent go to the engine as command
                // 17.
                if (DocumentPanel.getStatusDisplay(DocumentPanel.this) == null || !(DocumentPanel.getStatusDisplay(DocumentPanel.this) instanceof StatusDisplay)) {
                    engine.handleEvent(new DocumentCommand(this, 17, f.getStatus(), f.getPercent()));
                } else {
                    DocumentPanel.getStatusDisplay(DocumentPanel.this).setStatusText(f.getStatus());
                    DocumentPanel.getStatusDisplay(DocumentPanel.this).setProgress(f.getPercent());
                }
                // State 0 ends the burn. The result is opened only when both the base and the
                // display URL are set. Event 48 carries "annotationburn: ok", plus the prefix and
                // URL when one was received, e.g. "annotationburn: ok, displayurl:doc1". Clearing
                // the URL afterwards keeps a later burn from reusing it.
                if (f.getState() == 0) {
                    if (!AppUtil.isEmpty(DocumentPanel.getDisplayUrlBase(DocumentPanel.this)) && !AppUtil.isEmpty(DocumentPanel.getDisplayUrl(DocumentPanel.this))) {
                        launchUrl((new StringBuffer()).append(DocumentPanel.getDisplayUrlBase(DocumentPanel.this)).append(DocumentPanel.getDisplayUrl(DocumentPanel.this)).toString());
                    }
                    String let = (new StringBuffer()).append("annotationburn: ok").append(AppUtil.isEmpty(DocumentPanel.getDisplayUrl(DocumentPanel.this)) ? "" : (new StringBuffer(", ")).append(DocumentPanel.displayUrlPrefix).append(DocumentPanel.getDisplayUrl(DocumentPanel.this)).toString()).toString();
                    DocumentPanel.this.fireEvent(this, 48, let, -1, -1, 0, 0);
                    DocumentPanel.setDisplayUrl(DocumentPanel.this, null);
                }
            }
        }

        /**
         * s is resolved against the base URL, and only a URL result is opened, in a new window
         * ("_blank"). Any other result, or null, is only logged when flag 126 is set. Exceptions
         * are printed and not passed on.
         */
        private void launchUrl(String s)
        {
            if(FeatureFlags.isEnabled(126)) {
                Log.d(instanceId, (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(DocumentPanel.this)))).append(": ").append(AppUtil.getTimestamp()).append(": ViewONE Burner: " ).append("display :").append(s).toString());
            }
            try {
                Object obj = AppUtil.resolveUrl(Environment.getBaseUrl(), s, instanceId);
                if(obj != null) {
                    if(obj instanceof URL) {
                        Environment.showDocument((URL)obj, "_blank", panel, panel, instanceId, "23");
                    } else if(FeatureFlags.isEnabled(126)) {
                        Log.d(instanceId, (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(DocumentPanel.this)))).append(": ").append(AppUtil.getTimestamp()).append(": ViewONE Burner: " ).append("unable to launch :").append(s).toString());
                    }
                } else if(FeatureFlags.isEnabled(126)) {
                    Log.d(instanceId, (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(DocumentPanel.this)))).append(": ").append(AppUtil.getTimestamp()).append(": ViewONE Burner: " ).append("unable to launch :").append(s).toString());
                }
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    class RefreshTask implements Runnable {
        boolean resetView = false;
        boolean redraw = true;

        public RefreshTask(boolean resetView, boolean redraw) {
            this.resetView = resetView;
            this.redraw = redraw;
        }

        /**
         * The refresh thread reference is cleared whether the refresh finished or threw.
         */
        public void run() {
            try {
                DocumentPanel.refresh(DocumentPanel.this, resetView, redraw);
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            } finally {
                DocumentPanel.setRefreshThread(DocumentPanel.this, null);
            }
        }
    }

    /**
     * Opens the pending document in the way chosen by the open mode.
     */
    class DispatchTask implements Runnable {

        DispatchTask() {
        }

        /**
         * Modes 0 to 5 open a document, file or stream, each first without and then with a name.
         * Any other mode opens nothing.
         */
        public void run() {
            try {
                switch (DocumentPanel.getOpenMode(DocumentPanel.this)) {
                  case 0:
                    DocumentPanel.openDocument(DocumentPanel.this, DocumentPanel.getPendingDocument(DocumentPanel.this), DocumentPanel.getPendingFlag(DocumentPanel.this));
                    break;

                  case 1:
                    DocumentPanel.openDocumentNamed(DocumentPanel.this, DocumentPanel.getPendingDocument(DocumentPanel.this), DocumentPanel.getPendingDocumentName(DocumentPanel.this), DocumentPanel.getPendingFlag(DocumentPanel.this));
                    break;

                  case 2:
                    DocumentPanel.openFile(DocumentPanel.this, DocumentPanel.getPendingFile(DocumentPanel.this), DocumentPanel.getPendingFlag(DocumentPanel.this));
                    break;

                  case 3:
                    DocumentPanel.openFileNamed(DocumentPanel.this, DocumentPanel.getPendingFile(DocumentPanel.this), DocumentPanel.getPendingFileName(DocumentPanel.this), DocumentPanel.getPendingFlag(DocumentPanel.this));
                    break;

                  case 4:
                    DocumentPanel.openStream(DocumentPanel.this, DocumentPanel.getPendingStream(DocumentPanel.this), DocumentPanel.getPendingFlag(DocumentPanel.this));
                    break;

                  case 5:
                    DocumentPanel.openStreamNamed(DocumentPanel.this, DocumentPanel.getPendingStream(DocumentPanel.this), DocumentPanel.getPendingStreamName(DocumentPanel.this), DocumentPanel.getPendingFlag(DocumentPanel.this));
                    break;

                  default:
                    break;
                }
                // The pending items are cleared only after a successful open. On an exception they
                // stay set and the load is marked failed, while the finally still clears the load
                // thread.
                DocumentPanel.setLoadThread(DocumentPanel.this, null);
                DocumentPanel.setRefreshThread(DocumentPanel.this, null);
                DocumentPanel.setPendingItem(DocumentPanel.this, null);
                DocumentPanel.setPendingItemName(DocumentPanel.this, null);
                DocumentPanel.setPendingItem(DocumentPanel.this, null);
                DocumentPanel.setPendingItemName(DocumentPanel.this, null);
            } catch (Exception e1) {
                AppUtil.reportError(e1);
                DocumentPanel.setLoadFailed(DocumentPanel.this, true);
                return;
            } finally {
                DocumentPanel.setLoadThread(DocumentPanel.this, null);
            }
        }
    }

    /**
     * Saves or discards the annotations, prompting the user where needed.
     */
    class AnnotationSaveTask implements Runnable {
        AnnotationSet annotations = null;
        Object source = null;
        ProgressListener listener = null;
        DocumentPanel panel = null;
        URL url = null;
        String name = null;
        String title = null;
        boolean saved = false;
        String label = null;
        boolean enabled = true;
        boolean promptUser = true;
        boolean forced = false;

        public AnnotationSaveTask(AnnotationSet annotationSet, Object source, ProgressListener listener, DocumentPanel panel, URL url, String name, String title, String label, boolean enabled, boolean promptUser,
                boolean forced) {
            // With a null set, annotations stays null and run() does nothing but its cleanup.
            if (annotationSet != null) {
                annotations = annotationSet.forPanel(panel);
            }
            this.forced = forced;
            this.source = source;
            this.listener = listener;
            this.panel = panel;
            this.url = url;
            this.name = name;
            this.title = title;
            this.label = label;
            this.enabled = enabled;
            this.promptUser = promptUser;
        }

        public void run() {
            DocumentPanel outer = DocumentPanel.this;
            try {
                // Acts only when there are annotations and either a String source or a URL.
                if (annotations != null && (source instanceof String || url != null)) {
                    boolean doSave = false;
                    if (AppUtil.isShuttingDown()) {
                        DocumentPanel.setShuttingDown(outer, true);
                    }
                    boolean withPrompt = true;
                    outer.commitEdits();
                    // When saving is not allowed, nothing is saved. With auto-save off and the
                    // applet running, or stopped with always-save set, the user is asked. Every
                    // other case sets doSave, but canSave below still blocks the save while the
                    // applet is stopped without always-save.
                    if (!AppUtil.canSaveAnnotations()) {
                        doSave = false;
                    } else if (!AppUtil.isAutoSaveEnabled() && (!DocumentPanel.isAppletStopped(outer) || DocumentPanel.isAlwaysSaveAnnotations(outer))) {
                        if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                            Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": With prompt: ").append(withPrompt).append(", promptUser: ").append(promptUser).toString());
                        }
                        // withPrompt is always true here, so promptUser alone decides. When it is
                        // false, doSave stays false and the set is discarded.
                        if (withPrompt && promptUser) {
                            AppUtil.setPromptShown(true);
                            boolean noPrompt = AppUtil.isEmbedded(DocumentPanel.getInstanceId(outer)) && !AppUtil.hasOwnWindow(DocumentPanel.getInstanceId(outer));
                            if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                                Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": Annot save prompt: ").append(!noPrompt).toString());
                            }
                            // Embedded without its own window, no dialog is shown. Only the Sun
                            // plugin takes the auto-save default; all others leave doSave false.
                            if (noPrompt) {
                                if (AppUtil.isSunPlugin(DocumentPanel.getInstanceId(outer))) {
                                    doSave = AppUtil.getAutoSaveDefault();
                                    if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                                        Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": Sun plugin, autosave: ").append(doSave).toString());
                                    }
                                }
                            } else {
                                doSave = AppUtil.confirm(DocumentPanel.getResourceText(outer, 479), DocumentPanel.getResourceText(outer, 488), outer, listener, DocumentPanel.getInstanceId(outer));
                                if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                                    Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": autosave: ").append(doSave).toString());
                                }
                            }
                            // A required save overrides a refusal unless the application is
                            // shutting down.
                            if (!doSave && DocumentPanel.isSaveRequired(outer) && !AppUtil.isShuttingDown()) {
                                doSave = true;
                            }
                            if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                                Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": autosave2: ").append(doSave).toString());
                            }
                            // A refusal while the applet is stopped is recorded as declined.
                            if (DocumentPanel.isAppletStopped(outer) && !doSave) {
                                DocumentPanel.setSaveDeclined(outer, true);
                            }
                        }
                    } else {
                        doSave = true;
                    }
                    boolean canSave = !DocumentPanel.isAppletStopped(outer) || DocumentPanel.isAlwaysSaveAnnotations(outer);
                    if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                        Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": cansave: ").append(canSave).append(", appletStopped: ").append(DocumentPanel.isAppletStopped(outer)).append(", alwaysSaveAnnotations: ").append(DocumentPanel.isAlwaysSaveAnnotations(outer)).toString());
                    }
                    if (AppUtil.isDebug()) {
                        Log.d(DocumentPanel.getInstanceId(outer), (new StringBuffer(String.valueOf(DocumentPanel.getLogPrefix(outer)))).append(": Annotation save status: cs ").append(canSave).append(" ds ").append(doSave).toString());
                    }
                    // The save runs only when doSave and canSave both hold. Otherwise the flags
                    // are cleared, the annotations discarded, and the set marked discarded and
                    // emptied. Errors while discarding are ignored.
                    if (doSave && canSave) {
                        if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                            Log.d(DocumentPanel.getInstanceId(outer), String.valueOf(DocumentPanel.getLogPrefix(outer)).concat(": Saving"));
                        }
                        DocumentPanel.saveAnnotations(outer, false, false, false);
                    } else {
                        if (AppUtil.isDebug() || FeatureFlags.isEnabled(124)) {
                            Log.d(DocumentPanel.getInstanceId(outer), String.valueOf(DocumentPanel.getLogPrefix(outer)).concat(": discarding"));
                        }
                        try {
                            DocumentPanel.setSaveNeeded(outer, false);
                            DocumentPanel.setPageChanged(outer, false);
                            DocumentPanel.discardAnnotations(outer);
                            if (annotations != null) {
                                annotations.setDiscarded(true);
                                annotations.clear();
                            }
                        } catch (Exception e3) {
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                try {
                    AppUtil.showMessage(DocumentPanel.getResourceText(outer, 479), (new StringBuffer(String.valueOf(DocumentPanel.getResourceText(outer, 486)))).append("\n").append(e2.toString()).toString(), panel, 60, null, null, DocumentPanel.getInstanceId(outer));
                } catch (Exception e3) {
                }
            } finally {
                // References are dropped first, so the task holds none of them during the wait
                // below. That wait polls every 10 ms with no limit, and the pending item is
                // cleared only after it ends.
                annotations = null;
                source = null;
                listener = null;
                panel = null;
                url = null;
                name = null;
                title = null;
                label = null;
                // wait for a save in progress to finish
                while (DocumentPanel.isSaving(outer)) {
                    AppUtil.sleep(10, 88, DocumentPanel.getInstanceId(outer));
                }
                DocumentPanel.setPendingItem(outer, null);
            }
        }
    }

    /**
     * Runs queued commands one after another on its own thread.
     */
    class CommandProcessor implements Runnable {
        DocumentPanel panel = null;
        private Object lock = new Object();
        private ItemMap queue = new ItemMap("jiDocument10", 1);
        private boolean stopped = false;
        private boolean finished = true;
        private BulkQueue bulkQueue = new BulkQueue();

        public CommandProcessor(DocumentPanel panel) {
            this.panel = panel;
        }

        public void run() {
            synchronized (lock) {
                finished = false;
                try {
                    // The loop ends only once stop() has been called and the queue is empty, so
                    // commands queued before stop() still run. Without flag 227, a Throwable from
                    // a command leaves this loop through the catch below and ends the processor.
                    while (!isFinished()) {
                        processQueue();
                        synchronized (queue) {
                            if (!isFinished()) {
                                queue.wait();
                            }
                        }
                    }
                } catch (Throwable e1) {
                    AppUtil.handleError(e1);
                } finally {
                    if (FeatureFlags.isEnabled(131)) {
                        Log.d(DocumentPanel.getInstanceId(DocumentPanel.this), "Command processor stopping");
                    }
                    if (AppUtil.isCommandDebug() || FeatureFlags.isEnabled(124)) {
                        Log.d(DocumentPanel.getInstanceId(DocumentPanel.this), String.valueOf(DocumentPanel.getLogPrefix(DocumentPanel.this)).concat(": Command processor stopping"));
                    }
                    panel = null;
                    finished = true;
                    lock.notifyAll();
                }
            }
        }

        // true once stopped and the queue is empty
        private final boolean isFinished() {
            synchronized (queue) {
                if (isStopped()) {
                    if (queue.size() > 0) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        }

        /**
         * Each command is taken off the head under the queue lock but executed outside it, so
         * addCommand can keep queueing during a long command. Draining stops at the first null
         * taken.
         */
        private final void processQueue() {
            Command command;
            do {
                command = null;
                synchronized (queue) {
                    if (queue.size() > 0) {
                        command = (Command) queue.get(0);
                        queue.remove(0);
                    }
                }
                if (FeatureFlags.isEnabled(227)) {
                    if (command != null) {
                        // With flag 227 the command runs under its own monitor. Completion or the
                        // error is recorded on it, and notifyAll wakes any thread waiting on that
                        // command. Errors then stay on the command instead of ending the
                        // processor.
                        synchronized (command) {
                            try {
                                executeCommand(command);
                                command.markComplete();
                            } catch (Throwable e1) {
                                command.setError(e1);
                            }
                            command.notifyAll();
                        }
                    }
                } else if (command != null) {
                    executeCommand(command);
                }
            } while (command != null);
        }

        private synchronized boolean isStopped() {
            return stopped;
        }

        /**
         * After stop() every command is cancelled instead of queued. A bulk command goes to the
         * bulk queue while it is collecting and is cancelled while it is executing. In both cases
         * it never reaches the main queue. Any Throwable here also cancels the command.
         */
        public void addCommand(Command command, boolean bulk) {
            try {
                if (isStopped()) {
                    if (command != null) {
                        command.cancel();
                    }
                    return;
                }
                boolean handled = false;
                if (bulk) {
                    synchronized (bulkQueue) {
                        if (BulkQueue.isCollecting(bulkQueue)) {
                            if (!BulkQueue.isExecuting(bulkQueue)) {
                                if (FeatureFlags.isEnabled(6)) {
                                    Log.d(DocumentPanel.getInstanceId(DocumentPanel.this), "Adding command to bulk queue ready for execution");
                                }
                                bulkQueue.addElement(command);
                            } else {
                                if (FeatureFlags.isEnabled(6)) {
                                    Log.d(DocumentPanel.getInstanceId(DocumentPanel.this), "Discarding JS call as bulk queue is executing");
                                }
                                if (command != null) {
                                    command.cancel();
                                }
                            }
                            handled = true;
                        }
                    }
                }
                if (!handled) {
                    synchronized (queue) {
                        queue.add(command);
                        queue.notify();
                    }
                }
            } catch (Throwable e1) {
                if (command != null) {
                    command.cancel();
                }
            }
        }

        public void stop() {
            // stopped is written under this monitor to match the synchronized isStopped(). The
            // notify then wakes run() from its wait so it sees the flag. One notify is enough
            // because in this class only run() waits on the queue.
            synchronized (this) {
                stopped = true;
            }
            synchronized (queue) {
                queue.notify();
            }
        }

        public void waitForCompletion() {
            if (FeatureFlags.isEnabled(131)) {
                Log.d(DocumentPanel.getInstanceId(DocumentPanel.this), "waiting for completion of command");
            }
            // run() holds lock for its whole life, so entering this block already waits until the
            // processor has ended. Outside run() finished is true, so before run() starts this
            // returns at once. The 120000 ms (two minute) timed wait is entered only while
            // finished is false.
            synchronized (lock) {
                if (!finished) {
                    try {
                        lock.wait(120000L);
                        if (FeatureFlags.isEnabled(131)) {
                            Log.d(DocumentPanel.getInstanceId(DocumentPanel.this), "finished waiting");
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
}
