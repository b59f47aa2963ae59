package app.applet;

import java.applet.Applet;
import java.awt.Window;
import java.util.Vector;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.CodeBaseResolver;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;
import ji.v1event.EventHandler;

/**
 * Applet front end that owns a DocumentPanel, a command queue and processor thread, and parameter
 * maps, and tears them down in a fixed order on destroy.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {

    private int annotationCount = 0;
    private Window hostWindow = null;
    DocumentPanel document = null;

    private String args = null;
    private String startupScript = null;
    private String normalStartupScript = null;
    private String viewLinkURL = null;
    private String viewLinkTarget = null;
    private boolean disposed = false;
    private String extraInfo = null;
    private String cacheDir2 = null;
    private String cookieDomain = null;

    private CacheBuffer commandLock = null;
    private boolean traceEnabled = false;

    private boolean destroyed = false;
    private CacheBuffer commandQueue = null;
    private boolean commandsOpen = true;
    private boolean boundsCaptured = false;
    private boolean imageFailed = false;
    private boolean imageBusy = false;
    private boolean destroying = false;
    private boolean destroyRunning = false;
    private NamedThread commandThread = null;
    private CommandProcessor commandProcessor = null;
    private boolean commandPending = false;
    private Vector commandQueue2 = null;
    private ItemMap paramCache = null;
    private ItemMap htmlParams = new ItemMap("htmlParamsList");

    private static boolean initRunning = false;
    private static boolean destroying2 = false;

    private static ItemMap appletLog = new ItemMap("jiApplet1");
    String logTag = null;

    /**
     * Runnable that loads the applet from the path resolved against the code base; it calls back
     * into the enclosing instance, so it needs that instance.
     */
    class AppletLoader implements Runnable {
        Applet applet = null;

        public AppletLoader(Applet applet) {
            this.applet = applet;
        }

        public void run() {
            jiApplet.loadFromPath(jiApplet.this, CodeBaseResolver.resolve(jiApplet.this.getCodeBase(), applet, logTag));
        }
    }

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
                        doAppletStopped();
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

}
