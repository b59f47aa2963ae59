package app.applet;
import java.net.URL;
import ji.document.DocumentPanel;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

/**
 * Top level applet class exposed to JavaScript within a web page.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {
    private int annotationCount = 0;
    DocumentPanel document = null;
    private String archiveList2 = null;
    private String acmRemove = null;
    private String annotationProperties = null;
    private String errorText = null;
    private boolean disposed = false;
    private boolean traceEnabled = false;
    String logTag = null;

    /**
     * Sets the scanned image zoom factor.
     *
     * @param factor The zoom factor.
     */
    public final void setZoom(final double factor) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setZoom(" + factor + ")");
        }
        if (this.isReady5()) {
            this.document.applyZoom(factor);
        }
    }

    /**
     * Gets the scanned image zoom factor.
     *
     * @return zoom factor
     */
    public final double getZoom() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getZoom()");
        }

        return isReady5() ? this.document.getZoom() : 0.0;
    }

    /**
     * Zooms in on the scanned image.
     */
    public final void zoomIn() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoomIn()");
        }
        if (this.isReady5()) {
            this.document.zoomIn();
        }
    }

    /**
     * Focuses on a rectangular area with an optional zoom magnification
     * factor.
     *
     * @param x1 Left edge x-coordinate in image coordinates
     * @param y1 Top edge y-coordinate in image coordinates
     * @param x2 Right edge x-coordinate in image coordinates
     * @param y2 bottom edge y-coordinate in image coordinates
     * @param force Magnifies the area even if it's smaller than the page
     * @param steps The number of zoom-in steps to perform
     */
    public final void zoomArea(final int x1, final int y1, final int x2,
            final int y2, final boolean force, final int steps) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag,
                    String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoomArea(" + x1 + ", " + y1 + ", " + x2
                    + ", " + y2 + ", " + force + ", " + steps + ")");
        }
        if (this.isReady5()) {
            this.document.zoomArea(x1, y1, x2, y2, force, Math.max(steps, 0));
        }
    }

    /**
     * Zooms out on the scanned image.
     */
    public final void zoomOut() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoomOut()");
        }
        if (this.isReady5()) {
            this.document.zoomOut();
        }
    }

    /**
     * Sets the zoom magnification factor to full size.
     */
    public final void zoom100() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: zoom100()");
        }
        if (this.isReady5()) {
            this.document.zoom100();
        }
    }

    /**
     * Prints the entire document.
     */
    public final void printDocument() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printDocument()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.undoEdit();
        } else {
            this.reportJsPrivilegeError("printDocument");
        }
    }

    /**
     * Prints using the current image transformations.
     */
    public final void printTransformed() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printTransformed()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.copySelection();
        } else {
            this.reportJsPrivilegeError("printTransformed");
        }
    }

    /**
     * Prints the current page.
     */
    public final void printPage() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printPage()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.showSetting();
        } else {
            this.reportJsPrivilegeError("printPage");
        }
    }

    /**
     * Sets number of print copies.
     *
     * @param copies Number of copies to use when printing
     */
    public final void setPrintCopies(final int copies) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setPrintCopies(" + copies + ")");
        }
        AppUtil.setPrintCopies(copies);
    }

    /**
     * Clears all page selections.
     */
    public final void clearSelections() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: clearSelections()");
        }
        if (this.isReady5()) {
            this.document.selectAll();
        }
    }

    /**
     * Prints currently selected pages.
     */
    public final void printSelected() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printSelected()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.printSelection();
        } else {
            this.reportJsPrivilegeError("printSelected");
        }
    }

    /**
     * Prints a range of pages.
     */
    public final void printRange() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printRange()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.showPreferences();
        } else {
            this.reportJsPrivilegeError("printRange");
        }
    }

    /**
     * Prints the visible region of the currently displayed page.
     */
    public final void printVisible() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: printVisible()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.fitPage();
        } else {
            this.reportJsPrivilegeError("printVisible");
        }
    }

    /**
     * Sets print header text.
     *
     * @param text The printed header text
     */
    public final void setPrintHeader(final String text) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setPrintHeader(" + text + ")");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            this.document.setPrintHeader(text);
        } else {
            reportJsPrivilegeError("setPrintHeader");
        }
    }

    /**
     * Sets the header text printed when the image is too large.
     *
     * @param text The image-too-large header text
     */
    public final void setImageTooLargePrintHeader(final String text) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setIMageTooLargePrintHeader(" + text + ")");
        }
        if (this.isReady5()) {
            this.document.setTooLargeHeader(text);
        }
    }

    /**
     * Gets the scanned image transformation.
     *
     * @return Transformation text, or an empty string if no document is ready
     */
    public final String getTransformation() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getTransformation()");
        }
        return isReady5() ? this.document.getTransformation() : "";
    }

    /**
     * Sets the image brightness (0=min to 100=max).
     *
     * @param percent brightness percent
     */
    public final void setBrightness(final int percent) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setBrightness(" + percent + ")");
        }
        if (this.isReady5()) {
            this.document.setPage2(percent * AppUtil.brightnessRange / 100);
        }
    }

    /**
     * Resets the image brightness.
     */
    public final void resetBrightness() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: resetBrightness()");
        }

        if (this.isReady5()) {
            this.document.firstPage();
        }
    }

    /**
     * Gets the image brightness.
     *
     * @return brightness percent
     */
    public final int getBrightness() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getBrightness()");
        }
        if (this.isReady5()) {
            return 100 * this.document.getViewX() / AppUtil.brightnessRange;
        }
        return 100 * AppUtil.defaultBrightness / AppUtil.brightnessRange;
    }

    /**
     * Sets the image contrast (0=min to 100=max).
     *
     * @param percent contrast percent
     */
    public final void setContrast(final int percent) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setContrast(" + percent + ")");
        }
        if (this.isReady5()) {
            this.document.setPageIndex(percent * AppUtil.contrastRange / 100);
        }
    }

    /**
     * Resets the image contrast to its default value.
     */
    public final void resetContrast() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: resetContrast()");
        }
        if (this.isReady5()) {
            this.document.lastPage();
        }
    }

    /**
     * Gets the image contrast.
     *
     * @return contrast percent
     */
    public final int getContrast() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getContrast()");
        }
        if (this.isReady5()) {
            return 100 * this.document.getViewY() / AppUtil.contrastRange;
        }
        return 100 * AppUtil.defaultContrast / AppUtil.contrastRange;
    }

    /**
     * Sets the image luminance.
     *
     * @param percent luminance percent
     */
    public final void setLuminance(final int percent) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setLuminance(" + percent + ")");
        }
        if (this.isReady5()) {
            this.document.setViewZ(percent * AppUtil.luminanceRange / 100);
        }
    }

    /**
     * Resets the image luminance to its default value.
     */
    public final void resetLuminance() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: resetLuminance()");
        }
        if (this.isReady5()) {
            this.document.resetViewZ();
        }
    }

    /**
     * Wakes up the document view.
     */
    public final void wakeUp() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: wakeUp()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            if (this.document != null) {
                this.document.rebuildMenus();
            }
        } else {
            this.reportJsPrivilegeError("wakeUp");
        }
    }

    /**
     * Returns true when timeout is complete.
     *
     * @return true if idle timed out
     */
    public final boolean isTimedOut() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isTimedOut()");
        }
        if (this.isReady5()) {
            return this.document.isRunning();
        }
        return false;
    }

    /**
     * Sets the idle timeout.
     *
     * @param seconds timeout value
     */
    public final void setTimeout(final int seconds) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setTimeout(" + seconds + ")");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            if (this.document != null) {
                this.document.setIdleTimeout(seconds);
            }
        } else {
            this.reportJsPrivilegeError("setTimeout");
        }
    }

    /**
     * Gets the idle timeout.
     *
     * @return Timeout value, or 0 if no document is loaded
     */
    public final int getTimeout() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getTimeout()");
        }
        if (this.document != null) {
            return this.document.getIdleTimeout();
        }
        return 0;
    }

    /**
     * Stops a running timeout.
     */
    public final void stopTimeout() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: stopTimeout()");
        }
        if (AppUtil.isScriptAccessAllowed()) {
            if (this.document != null) {
                this.document.stopIdleTimer();
            }
        } else {
            this.reportJsPrivilegeError("stopTimeout");
        }
    }

    /**
     * Gets time remaining before the timeout.
     *
     * @return time left, or -1 if no document is ready
     */
    public final int getTimeLeft() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getTimeLeft()");
        }
        if (this.isReady5()) {
            return this.document.getRemainingTime();
        }
        return -1;
    }

    /**
     * Gets the image luminance.
     *
     * @return luminance percent
     */
    public final int getLuminance() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: getLuminance()");
        }
        if (this.isReady5()) {
            return 100 * this.document.getViewZ() / AppUtil.luminanceRange;
        }
        return 100 * AppUtil.defaultLuminance / AppUtil.luminanceRange;
    }

    /**
     * Sets visibility of magnify options.
     *
     * @param show true to enable magnify options
     */
    public final void setMagOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setMagOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setMagnifyState(show);
        }
    }

    /**
     * Tests visibility of magnify options.
     *
     * @return true if magnify options are enabled
     */
    public boolean isMagOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isMagOptions()");
        }
        if (this.isReady5()) {
            return this.document.isMagnifyEnabled();
        }
        return false;
    }

    /**
     * Sets visibility of 1:1 zoom options.
     *
     * @param show true to enable 1:1 zoom options
     */
    public final void setZoom100Options(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setZoom100Options(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setZoom100State(show);
        }
    }

    /**
     * Tests visibility of 1:1 zoom options.
     *
     * @return true if 1:1 zoom options are visible
     */
    public boolean isZoom100Options() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isZoom100Options()");
        }
        if (this.isReady5()) {
            return this.document.isZoom100Enabled();
        }
        return false;
    }

    /**
     * Sets visibility of flip options.
     *
     * @param show true to enable flip options
     */
    public final void setFlipOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setFlipOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setFlipState(show);
        }
    }

    /**
     * Tests visibility of flip options.
     *
     * @return true if flip options are visible
     */
    public boolean isFlipOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isFlipOptions()");
        }
        if (this.isReady5()) {
            return this.document.isFlipped();
        }
        return false;
    }

    /**
     * Sets visibility of info options.
     *
     * @param show true to enable info options
     */
    public final void setInfoOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInfoOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setAntialias(show);
        }
    }

    /**
     * Tests visibility of info options.
     *
     * @return true if info options are enabled
     */
    public boolean isInfoOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInfoOptions()");
        }
        if (this.isReady5()) {
            return this.document.isAntialias();
        }
        return false;
    }

    /**
     * Sets visibility of clipboard options.
     *
     * @param show true to enable clipboard options
     */
    public final void setClipOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setClipOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setClipboardState(show);
        }
    }

    /**
     * Tests visibility of clipboard options.
     *
     * @return true if clipboard options are visible
     */
    public boolean isClipOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isClipOptions()");
        }
        if (this.isReady5()) {
            return this.document.isClipboardEnabled();
        }
        return false;
    }

    /**
     * Sets visibility of adjust options.
     *
     * @param show true to enable adjust options
     */
    public final void setAdjustOptions(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAdjustOptions(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setAdjustState(show);
        }
    }

    /**
     * Tests visibility of adjust options.
     *
     * @return true if adjust options are enabled
     */
    public boolean isAdjustOptions() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isAdjustOptions()");
        }
        if (this.isReady5()) {
            return this.document.isAdjustEnabled();
        }
        return false;
    }

    /**
     * Sets visibility of invert buttons.
     *
     * @param show true to enable invert buttons
     */
    public final void setInvertButtons(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInvertButtons(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setInvertEnabled(show);
        }
    }

    /**
     * Sets visibility of invert menu items.
     *
     * @param show true to enable invert menu items
     */
    public final void setInvertMenus(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInvertMenus(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setKeepSelection(show);
        }
    }

    /**
     * Enables or disables the invert keys.
     *
     * @param show true to enable invert keys
     */
    public final void setInvertKeys(final boolean show) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setInvertKeys(" + show + ")");
        }
        if (this.isReady5()) {
            this.document.setInvertKeysState(show);
        }
    }

    /**
     * Returns true when invert buttons are enabled.
     *
     * @return true if invert buttons are enabled
     */
    public boolean isInvertButtons() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInvertButtons()");
        }
        if (this.isReady5()) {
            return this.document.isInvertEnabled();
        }
        return false;
    }

    /**
     * Returns true when invert keys are enabled.
     *
     * @return true if invert keys are enabled
     */
    public boolean isInvertKeys() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInvertKeys()");
        }
        if (this.isReady5()) {
            return this.document.isInvertKeysEnabled();
        }
        return false;
    }

    /**
     * Returns true when invert menu items are enabled.
     *
     * @return true if invert menu items are enabled
     */
    public boolean isInvertMenus() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isInvertMenus()");
        }
        if (this.isReady5()) {
            return this.document.isInvertMenus();
        }
        return false;
    }

    /**
     * Waits for the image to finish loading and reports whether it is usable.
     *
     * @return true if the image is loaded and usable
     */
    public boolean isImageOK() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isImageOK()");
        }
        if (this.isReady5()) {
            if (this.document.getContent() != null) {
                try {
                    while (!this.document.isLoaded3()) {
                        Thread.sleep(100L);
                    }
                } catch (final Exception ex) {
                }
                return this.document.canShowPages();
            }
            return false;
        }
        return false;
    }

    /**
     * Request focus within the web page.
     */
    public void requestFocus() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: requestFocus()");
        }
        try {
            if (!this.disposed) {
                if (this.isReady5()) {
                    this.document.requestFocus();
                } else {
                    super.requestFocus();
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * True if access to cache folder failed.
     *
     * @return Failed access flag
     */
    public boolean isCacheAccessFailed() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isCacheAccessFailed()");
        }
        return FeatureFlags.isSet(52);
    }

    /**
     * Sets the default image foreground color.
     *
     * @param color color text
     */
    public void setImageForeColor(final String color) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setImageForeColor(" + color + ")");
        }
        if (this.isReady5()) {
            if (!AppUtil.isEmpty(color)) {
                    this.document.setForegroundColor(AppUtil.parseColor(color));
            }
        }
    }

    /**
     * Sets the default image background color.
     *
     * @param color color text
     */
    public void setImageBackColor(final String color) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setImageBackColor(" + color + ")");
        }
        if (this.isReady5()) {
            if (!AppUtil.isEmpty(color)) {
                this.document.setBackgroundColor2(AppUtil.parseColor(color));
            }
        }
    }

    /**
     * Adds an index item to the current documents list.
     *
     * @param path Item path
     * @param page Page number
     */
    public void addDocumentIndexItem(final String path, final int page) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: addDocumentIndexItem(" + path + ", " + page + ")");
        }
        if (this.isReady5()) {
            try {
                this.document.sendStringInt(path, page);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes an index item from the current documents list.
     *
     * @param path Item path
     */
    public void removeDocumentIndexItem(final String path) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: removeDocumentIndexItem(" + path + ")");
        }
        if (this.isReady5()) {
            try {
                this.document.sendPath(path);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the index list to the specified index file.
     *
     * @param path Path to index file (relative to the code base)
     */
    public void setIndexListFile(final String path) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setIndexListFile(" + path + ")");
        }
        if (this.isReady5()) {
            if (path != null) {
                try {
                    final Object file = AppUtil.resolveLocation(this.getCodeBase(), path, this.logTag);
                    if (file != null) {
                        this.document.sendObject(file);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the current documents list to the specified index file.
     *
     * @param path Path to index file (relative to the code base)
     */
    public void setDocumentIndexListFile(final String path) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setDocumentIndexListFile(" + path + ")");
        }
        if (this.isReady5()) {
            if (path != null) {
                try {
                    final Object file = AppUtil.resolveLocation(this.getCodeBase(), path, this.logTag);
                    if (file != null) {
                        this.document.sendData(file);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the annotation burn server url.
     *
     * @param url Url of annotation burn server
     */
    public void setAnnotationBurnURL(final String url) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAnnotationBurnURL(" + url + ")");
        }
        if (this.isReady5()) {
            final Object location = AppUtil.resolveLocation(this.getCodeBase(), url, this.logTag);
            this.document.loadAnnotationUrl(location.toString(), true);
        }
    }

    /**
     * Sets annotations document file.
     *
     * @param file Path to annotation file (relative to the code base)
     */
    public void setAnnotationFile(final String file) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAnnotationFile(" + file + ")");
        }
        FeatureFlags.set(50, true);
        if (this.isReady5()) {
            if (AppUtil.isAnnotationAccessAllowed()) {
                if (file != null) {
                    if (file.length() == 0) {
                        this.document.loadSource((Object) null);
                    } else {
                        final Object data = AppUtil.resolveLocation(this.getCodeBase(), file, this.logTag);
                        if (data != null) {
                            if (data instanceof String) {
                                this.document.loadSource((Object) (String) data);
                            } else {
                                this.document.loadSourceUrl((URL) data);
                            }
                        }
                    }
                }
            } else {
                this.reportJsPrivilegeError("setAnnotationFile");
            }
        }
    }

    /**
     * Sets annotations template file.
     *
     * @param file Path to annotation template file (relative to the code base)
     */
    public void setAnnotationTemplate(final String file) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: setAnnotationTemplate(" + file + ")");
        }
        if (this.isReady5() && file != null) {
            final Object data = AppUtil.resolveLocation(this.getCodeBase(), file, this.logTag);
            if (data != null) {
                if (data instanceof String) {
                    this.document.setTemplate((Object) (String) data);
                } else {
                    this.document.setTemplateUrl((URL) data);
                }
            }
        }
    }

    /**
     * Reloads current annotations.
     */
    public void reloadAnnotations() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: reloadAnnotations()");
        }
        if (this.isReady5()) {
            if (AppUtil.isAnnotationAccessAllowed()) {
                this.document.requestSave();
            } else {
                this.reportJsPrivilegeError("reloadAnnotations");
            }
        }
    }

    /**
     * Save current annotations.
     */
    public void saveAnnotations() {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: saveAnnotations()");
        }
        if (this.isReady5()) {
            this.document.closeDocument();
        }
    }

    /**
     * Turns annotation burning on or off.
     *
     * @param on True to enable burning of annotations into the image.
     */
    public final void burnAnnotations(final boolean on) {
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: burnAnnotations(" + on + ")");
        }
        if (this.isReady5()) {
            this.document.setAnnotationBurn(on);
        }
    }

    /**
     * Tests if the annotation data has changed since it was last saved.
     *
     * @return True if the annotation data has updated
     */
    public final boolean isAnnotationsUpdated() {
        boolean result = false;
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isAnnotationsUpdated()");
        }
        if (this.isReady5()) {
            result = this.document.canSave2();
        }
        if (FeatureFlags.isSet(6)) {
            Log.debug(this.logTag, String.valueOf(String.valueOf(this.traceEnabled))
                    + ">JS: isAnnotationsUpdated() returning " + result);
        }
        return result;
    }
}
