package ji.document;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentParams;
import ji.adjustment.AdjustmentSet;
import ji.adjustment.AdjustmentEvent;
import ji.adjustment.AdjustmentDialog;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.awt.NamedThread;
import ji.font.FontSettings;
import app.graphic.DocumentListener;
import app.graphic.ColorSelectionListener;
import app.graphic.ButtonConfig;
import ji.io.Log;
import ji.io.PrefReader;
import ji.util.CacheBuffer;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.EventHandler;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;

public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, ji.v1event.PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {
    public static boolean verbose = false;

    private boolean ready = true;
    private DocumentModel host = null;
    private MenuFactory toolbar2 = null;
    protected DocumentPanel2 engine = null;

    private String fileName = null;
    private String baseUrl4 = null;
    private String documentName = null;
    private String caption = null;

    private boolean loaded = false;
    private boolean visible = true;
    private URL documentUrl = null;
    private boolean annotBurning = false;
    private boolean busy6 = false;
    private boolean burning2 = false;
    private boolean closing11 = false;

    private ColorSelectionListener annotationRenderer = null;
    private boolean showToolbar = true;

    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean flagAh = true;
    private boolean flagAi = true;
    private boolean flagAj = true;
    private boolean flagAk = true;
    private long lastClickTime = 0;
    private long lastMoveTime = 0;
    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean flagAp = false;
    private boolean closing = false;
    private boolean showToolbar2 = true;
    private boolean cacheEnabled = false;
    private boolean autoHide = true;
    private boolean allowEdit = true;
    private boolean[] toolFlags = new boolean[11];
    private boolean allowResize = true;
    private boolean displayName = false;
    private boolean flagBw = false;
    private String pendingTarget = null;
    private Thread workerThread = null;
    private boolean busy2 = false;
    private CacheBuffer textBuffer = new CacheBuffer();
    private boolean allowZoom2 = true;
    private boolean allowPan = true;
    protected FontSettings colorMode = null;
    protected int colorDepth = 0;
    private int zoomPercent = 100;
    /**
     * Takes the value of zoomPercent, 100, because that field is initialised first.
     */
    private int cachedMode = this.zoomPercent;
    private boolean cropping = false;
    private Object pendingResult = null;
    private boolean awaitingReply = false;
    private PrefReader viewState = null;
    private boolean flagCl = true;
    private boolean hasPages = false;
    private boolean active = true;
    private boolean compressed = false;
    private boolean hasPermission = true;
    private boolean flagE1 = false;
    private boolean flagE2 = false;
    private boolean embedded = false;
    private boolean hasErrorFile = false;
    private String cachePath;
    private int caretPage = 0;
    private int zoomLevel2 = 1;
    private NamedThread dialog = null;
    private static boolean pageRight = false;
    private NamedThread openTask = null;
    private boolean autoSave4 = true;

    private boolean compressed3 = false;
    private boolean autoSaveOnClose = true;

    private boolean[] pageFlags = null;
    private boolean formReady = false;
    private boolean autoCreate = true;
    protected AnnotationSet annotationLayer2 = null;
    private boolean layoutDone = false;
    private String pendingText = null;
    private boolean gridHorizontal = false;
    private AnnotationPlacer stampPlacer = null;
    static String displayUrlPrefix = "displayurl:";
    private URL homeUrl = null;
    private String debugTag = null;
    private boolean menuOpen = false;
    private boolean hasLoadedOnce = false;
    private boolean flaggedFlag = false;

    EventHandler eventHandler = null;
    private AdjustmentDialog adjustmentDialog = null;
    private boolean adjustmentShown = false;
    private boolean highlight = false;
    private boolean paused = false;
    private boolean exitMessage = false;
    private int selectionCount = 0;

    AdjustmentSet annotSet = null;
    AdjustmentSet adjustments = null;
    private ButtonConfig[] pageItems = null;
    private ButtonConfig[] twoPageItems = null;
    private ButtonConfig[] thumbItems = null;
    private ButtonConfig[] fileItems = null;

    public boolean isAdjustmentOpen() {
        return this.adjustmentShown;
    }


    private class WindowCloseHandler extends WindowAdapter {
        private final DocumentPanel owner;

        private WindowCloseHandler() {
            this.owner = DocumentPanel.this;
        }

        /**
         * If a dialog exists and refuses to close, focus goes back to it and the adjustment stays
         * shown. With no dialog, canClose stays true and the adjustment is hidden anyway. Failures
         * are printed only in debug mode.
         */
        public void windowClosing(WindowEvent event) {
            try {
                boolean canClose = true;
                if (DocumentPanel.dialogOf(this.owner) != null) {
                    canClose = DocumentPanel.dialogOf(this.owner).canClose();
                    if (canClose) {
                        DocumentPanel.dialogOf(this.owner).close(true);
                    } else
                        DocumentPanel.dialogOf(this.owner).requestFocus();
                }
                if (canClose)
                    this.owner.setAdjustmentShown(false);
            } catch (Exception e) {
                if (AppUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Turns to the next page after a delay while the watcher is still running.
    class AdvanceTask implements Runnable {
        private final DocumentPanel owner;

        AdvanceTask() {
            this.owner = DocumentPanel.this;
        }

        /**
         * The page is turned only if isBusy() still holds after the pause, so a stopWatcher() call
         * during the wait cancels the turn. Each run advances by exactly one page from the page
         * current at that moment.
         */
        public void run() {
            try {
                AppUtil.pause(DocumentPanel.watchTarget(this.owner), 2873, DocumentPanel.watchTag(this.owner));
                if (this.owner.isBusy()) {
                    FeatureFlags.update(196);
                    DocumentPanel.advanceWatch(this.owner);
                    this.owner.setPage(this.owner.getPageNumber() + 1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the current state of feature 196 so that stopWatcher() can restore it once the watcher
     * ends.
     */
    public final void startWatcher() {
        this.highlight = true;
        this.exitMessage = FeatureFlags.isEnabled(196);
        new NamedThread(this.debugTag, new AdvanceTask()).start();
    }

    public final boolean isBusy() {
        return this.highlight || this.paused;
    }

    /**
     * While paused the watcher keeps running and feature 196 is not restored; isBusy() stays true
     * until the pause is lifted and this is called again.
     */
    public final void stopWatcher() {
        if (!this.paused) {
            this.highlight = false;
            FeatureFlags.setEnabled(196, this.exitMessage);
        }

    }

    /**
     * Reports false whenever the dialog is not shown, whatever its own state.
     */
    public boolean isAdjustmentEnabled() {
        if (this.adjustmentShown && this.adjustmentDialog != null)
            return this.adjustmentDialog.isEnabled();
        else
            return false;
    }

    public void setAdjustmentEnabled(boolean enabled) {
        try {
            if (this.adjustmentShown && this.adjustmentDialog != null)
                this.adjustmentDialog.setEnabled(enabled);
        } catch (Exception e) {
        }

    }

    /**
     * Reports false when the dialog is not shown; otherwise reports whether it is tracking.
     */
    public boolean isAdjustmentVisible() {
        if (this.adjustmentShown && this.adjustmentDialog != null)
            return this.adjustmentDialog.isTracking();
        else
            return false;
    }

    public void setAdjustmentPosition(Point point) {
        if (this.adjustmentShown && this.adjustmentDialog != null)
            if (this.adjustmentDialog.isTracking()) {
                // The dialog measures y from the bottom of the page, so it is flipped against the
                // page height before tracking: with a page height of 1000, a point at y 200 is
                // sent as y 800. The caller's Point is changed in place.
                point.y = this.getPageHeight() - point.y;
                this.adjustmentDialog.track(point);
            }

    }

    /**
     * Hiding saves the background choice before dismissing, and only when a dialog exists. Showing
     * needs a Frame ancestor; in any other window nothing is created and the shown flag is left as
     * it was.
     */
    public void setAdjustmentShown(boolean shown) {
        if (!shown) {
            if (this.adjustmentDialog != null) {
                this.viewState.putBoolean("adjustmentDefaultBackground", this.adjustmentDialog.isDefaultBackground(), this);
                this.adjustmentDialog.dismiss();
                this.adjustmentShown = shown;
                // The image-adjust flag is always the inverse of whether the dialog is shown.
                this.setAdjustImageFlag(!this.adjustmentShown);
            }
        } else {
            Window window = AppUtil.getWindow(this);
            if (window instanceof Frame) {
                boolean defaultBackground = this.viewState.getBoolean("adjustmentDefaultBackground", FeatureFlags.isEnabled(62), this);
                this.adjustmentDialog = new AdjustmentDialog(defaultBackground, this.debugTag, (Frame) window, this, this.engine.getAdjustmentTarget());
                // Set before the listener is added and the dialog shown, so callbacks raised
                // during show() already see the adjustment as open.
                this.adjustmentShown = true;
                this.adjustmentDialog.addWindowListener(new WindowCloseHandler());
                this.adjustmentDialog.show();
                this.adjustmentShown = shown;
                this.setAdjustImageFlag(!this.adjustmentShown);
            }
        }

    }

    /**
     * Types 0 and 1 switch the dialog state on and off, type 2 passes the event value, and any
     * other type is ignored. Nothing happens unless the dialog is shown.
     */
    public void handleAdjustmentEvent(AdjustmentEvent event) {
        if (this.adjustmentDialog != null && this.adjustmentShown)
            switch (event.getType()) {
                case 0:
                    this.adjustmentDialog.setState(true);
                    break;
                case 1:
                    this.adjustmentDialog.setState(false);
                    break;
                case 2:
                    this.adjustmentDialog.update(event.getValue());
            }

    }

    public void resetCache() {
        AdjustmentParams.reset();
    }

    /**
     * Returns null when no page is showing or the start fails, so callers must check before
     * waiting on the thread.
     */
    public NamedThread startPreload() {
        NamedThread thread = null;

        try {
            if (this.engine != null && this.engine.isShowingPage()) {
                CommandTask task = new CommandTask(4);
                thread = new NamedThread(this.debugTag, task);
                thread.start();
            }
        } catch (Exception e) {
        }

        return thread;
    }

    public NamedThread startPostload() {
        NamedThread thread = null;

        try {
            if (this.engine != null && this.engine.isShowingPage()) {
                CommandTask task = new CommandTask(5);
                thread = new NamedThread(this.debugTag, task);
                thread.start();
            }
        } catch (Exception e) {
        }

        return thread;
    }

    /**
     * Runs only when a page is showing and going forward is allowed; the dialog, if shown, is told
     * the direction is forward. Failures are swallowed.
     */
    public void startNavigateA(int value) {
        try {
            if (this.engine != null && this.engine.isShowingPage() && AppUtil.canGoForward()) {
                if (this.adjustmentDialog != null && this.adjustmentShown)
                    this.adjustmentDialog.setDirection(true);
                CommandTask task = new CommandTask(0, value);
                NamedThread thread = new NamedThread(this.debugTag, task);
                thread.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds a new foreground set that replaces any earlier one. Arrays shorter than forms fall
     * back to defaults per index: level, brightness and units 0, scale 0.0, angle 1.0, step 5,
     * rotation units 2, centred false. For angle, origin, step, units, rotation units and
     * centring, the given value is only the default; a stored view-state value wins. Because each
     * key is shared by every index, a stored value applies to all entries alike. With forms 0 the
     * set is empty.
     */
    public void applyForegroundAdjustments(int forms, int[] levels, int[] brightness,
                                           double[] scale, Point[] origins, double[] angles,
                                           int[] steps, int[] units, int[] rotationUnits, boolean[] originCentres) {
        double spareScale = 0.0;
        Object spareEntry = null;
        int spareLevel = 0;
        int spareBrightness = 0;
        int spareStep = 0;
        int spareUnit = 0;
        int spareRotationUnit = 0;
        int spareIndex = 0;
        double spareAngle = 0.0;
        {
            this.annotSet = new AdjustmentSet(true, this.debugTag, this);

            for (int index = 0; index < forms; ++index) {
                int level;
                if (index < levels.length)
                    level = levels[index];
                else
                    level = 0;

                int bright;
                if (index < brightness.length)
                    bright = brightness[index];
                else
                    bright = 0;

                double value;
                if (index < scale.length)
                    value = scale[index];
                else
                    value = 0.0;

                double angle;
                if (index < angles.length)
                    angle = this.viewState.getDouble("foregroundRotationAngle", angles[index], this);
                else
                    angle = this.viewState.getDouble("foregroundRotationAngle", 1.0, this);

                Point origin;
                if (index < origins.length)
                    origin = this.viewState.getPoint("foregroundRotationOrigin", origins[index], this);
                else
                    origin = this.viewState.getPoint("foregroundRotationOrigin", AdjustmentParams.defaultOrigin, this);

                int step;
                if (index < steps.length)
                    step = this.viewState.getInt("foregroundAdjustmentStep", steps[index], this);
                else
                    step = this.viewState.getInt("foregroundAdjustmentStep", 5, this);

                int unit;
                if (index < units.length)
                    unit = this.viewState.getInt("foregroundAdjustmentUnits", units[index], this);
                else
                    unit = this.viewState.getInt("foregroundAdjustmentUnits", 0, this);

                int rotationUnit;
                if (index < rotationUnits.length)
                    rotationUnit = this.viewState.getInt("foregroundRotationUnits", rotationUnits[index], this);
                else
                    rotationUnit = this.viewState.getInt("foregroundRotationUnits", 2, this);

                boolean centred;
                if (index < originCentres.length)
                    centred = this.viewState.getBoolean("foregroundRotationOriginCentre", originCentres[index], this);
                else
                    centred = this.viewState.getBoolean("foregroundRotationOriginCentre", false, this);

                this.annotSet.setEntry(index, level, bright, value, angle, step, unit, rotationUnit, origin, centred);
            }

            // The set is registered with the engine only when there is an engine and at least one
            // entry.
            if (this.engine != null && forms > 0)
                this.engine.addPageListener(this.annotSet);
        }
    }

    /**
     * Same per-index defaults and view-state precedence as the foreground variant, using the
     * background keys and replacing the background set.
     */
    public void applyBackgroundAdjustments(int forms, int[] levels, int[] brightness,
                                           double[] scale, Point[] origins, double[] angles,
                                           int[] steps, int[] units, int[] rotationUnits, boolean[] originCentres) {
        double spareScale = 0.0;
        Object spareEntry = null;
        int spareLevel = 0;
        int spareBrightness = 0;
        int spareStep = 0;
        int spareUnit = 0;
        int spareRotationUnit = 0;
        int spareIndex = 0;
        double spareAngle = 0.0;
        {
            this.adjustments = new AdjustmentSet(false, this.debugTag, this);

            for (int index = 0; index < forms; ++index) {
                int level;
                if (index < levels.length)
                    level = levels[index];
                else
                    level = 0;

                int bright;
                if (index < brightness.length)
                    bright = brightness[index];
                else
                    bright = 0;

                double value;
                if (index < scale.length)
                    value = scale[index];
                else
                    value = 0.0;

                double angle;
                if (index < angles.length)
                    angle = this.viewState.getDouble("backgroundRotationAngle", angles[index], this);
                else
                    angle = this.viewState.getDouble("backgroundRotationAngle", 1.0, this);

                Point origin;
                if (index < origins.length)
                    origin = this.viewState.getPoint("backgroundRotationOrigin", origins[index], this);
                else
                    origin = this.viewState.getPoint("backgroundRotationOrigin", AdjustmentParams.defaultOrigin, this);

                int step;
                if (index < steps.length)
                    step = this.viewState.getInt("backgroundAdjustmentStep", steps[index], this);
                else
                    step = this.viewState.getInt("backgroundAdjustmentStep", 5, this);

                int unit;
                if (index < units.length)
                    unit = this.viewState.getInt("backgroundAdjustmentUnits", units[index], this);
                else
                    unit = this.viewState.getInt("backgroundAdjustmentUnits", 0, this);

                int rotationUnit;
                if (index < rotationUnits.length)
                    rotationUnit = this.viewState.getInt("backgroundRotationUnits", rotationUnits[index], this);
                else
                    rotationUnit = this.viewState.getInt("backgroundRotationUnits", 2, this);

                boolean centred;
                if (index < originCentres.length)
                    centred = this.viewState.getBoolean("backgroundRotationOriginCentre", originCentres[index], this);
                else
                    centred = this.viewState.getBoolean("backgroundRotationOriginCentre", false, this);

                this.adjustments.setEntry(index, level, bright, value, angle, step, unit, rotationUnit, origin, centred);
            }

            if (this.engine != null && forms > 0)
                this.engine.removePageListener(this.adjustments);
        }
    }

    /**
     * Each of the following setters pushes the value to the engine first, if there is one, then
     * stores it in the view state unless flagBw is set. That stored value becomes the default read
     * back by the apply...Adjustments methods.
     */
    public void setBackgroundStep(int step) {
        if (this.engine != null)
            this.engine.setZoomMode(step);
        if (!this.flagBw)
            this.viewState.putInt("backgroundAdjustmentStep", step, this);
    }

    public void setForegroundStep(int step) {
        if (this.engine != null)
            this.engine.setColumns(step);
        if (!this.flagBw)
            this.viewState.putInt("foregroundAdjustmentStep", step, this);
    }

    public void setBackgroundUnits(int units) {
        if (this.engine != null)
            this.engine.setScaleMode(units);
        if (!this.flagBw)
            this.viewState.putInt("backgroundAdjustmentUnits", units, this);
    }

    public void setForegroundUnits(int units) {
        if (this.engine != null)
            this.engine.setFitMode(units);
        if (!this.flagBw)
            this.viewState.putInt("foregroundAdjustmentUnits", units, this);
    }

    public void setBackgroundOrigin(Point origin, boolean centred) {
        if (this.engine != null)
            this.engine.scrollTo(origin, centred);
        if (!this.flagBw) {
            this.viewState.putPoint("backgroundRotationOrigin", origin, this);
            this.viewState.putBoolean("backgroundRotationOriginCentre", centred, this);
        }

    }

    public void setForegroundOrigin(Point origin, boolean centred) {
        if (this.engine != null)
            this.engine.scrollToView(origin, centred);
        if (!this.flagBw) {
            this.viewState.putPoint("foregroundRotationOrigin", origin, this);
            this.viewState.putBoolean("foregroundRotationOriginCentre", centred, this);
        }

    }

    public void setBackgroundRotationUnits(int units) {
        if (this.engine != null)
            this.engine.setPageStep(units);
        if (!this.flagBw)
            this.viewState.putInt("backgroundRotationUnits", units, this);
    }

    public void setForegroundRotationUnits(int units) {
        if (this.engine != null)
            this.engine.setDpi(units);
        if (!this.flagBw)
            this.viewState.putInt("foregroundRotationUnits", units, this);
    }

    public void setBackgroundAngle(double angle) {
        if (this.engine != null)
            this.engine.setZoomFactor(angle);
        if (!this.flagBw)
            this.viewState.putDouble("backgroundRotationAngle", angle, this);
    }

    public void setForegroundAngle(double angle) {
        if (this.engine != null)
            this.engine.setZoom(angle);
        if (!this.flagBw)
            this.viewState.putDouble("foregroundRotationAngle", angle, this);
    }

    /**
     * Runs only when going back is allowed, and marks the direction as backward in the dialog.
     */
    public void startActionOne(int value) {
        try {
            if (this.engine != null && this.engine.isShowingPage() && AppUtil.canGoBack()) {
                if (this.adjustmentDialog != null && this.adjustmentShown)
                    this.adjustmentDialog.setDirection(false);
                CommandTask task = new CommandTask(1, value);
                NamedThread thread = new NamedThread(this.debugTag, task);
                thread.start();
            }
        } catch (Exception e) {
        }

    }

    public void startActionThree(int value) {
        try {
            if (this.engine != null && this.engine.isShowingPage() && AppUtil.canGoBack()) {
                if (this.adjustmentDialog != null && this.adjustmentShown)
                    this.adjustmentDialog.setDirection(false);
                CommandTask task = new CommandTask(3, value);
                NamedThread thread = new NamedThread(this.debugTag, task);
                thread.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Forward counterpart of startActionOne; it also sets the dialog direction to forward.
     */
    public void startActionTwo(int value) {
        try {
            if (this.engine != null && this.engine.isShowingPage() && AppUtil.canGoForward()) {
                if (this.adjustmentDialog != null && this.adjustmentShown)
                    this.adjustmentDialog.setDirection(true);
                CommandTask task = new CommandTask(2, value);
                NamedThread thread = new NamedThread(this.debugTag, task);
                thread.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Hides the popup when layoutDone is set and shows it at the point otherwise.
     */
    public final void toggleTool(Point point) {
        if (this.layoutDone)
            this.hidePopup();
        else if (!this.layoutDone)
            this.showPopupAt(point);

    }

    public final boolean isToolActive() {
        return this.layoutDone;
    }

    public final void setToolActive(boolean show, Point point) {
        if (show)
            this.showPopupAt(point);
        else
            this.hidePopup();

    }

    public final void placeStampType5(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(5, null, location, value, null, null, null, style);
    }

    public final void placeStampType4(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(4, null, location, value, null, null, null, style);
    }

    public final void placeStampType2(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(2, null, location, value, null, null, null, style);
    }

    /**
     * Both type 7 stamps select the tool index first. Index 0 places the stamp with no data, index
     * 1 with the default data.
     */
    public final void placeStampTypeZero(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.setToolIndex(0);
        this.stampPlacer.addAnnotation(7, null, location, value, null, null, null, style);
    }

    public final void placeStampTypeOne(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.setToolIndex(1);
        this.stampPlacer.addAnnotation(7, AppUtil.defaultData(), location, value, null, null, null, style);
    }

    /**
     * A null style is replaced by a new one; a style passed in is changed in place and set as the
     * current annotation settings before placing.
     */
    public final void placeStampAsNote(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        if (style == null)
            style = new AnnotationStyle();
        style.bold = true;
        this.setAnnotationSettings(style);
        this.stampPlacer.addAnnotation(4, AppUtil.defaultData(), location, value, null, null, null, style);
    }

    public final void placeStampAsTag(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        if (style == null)
            style = new AnnotationStyle();
        style.italic = true;
        this.setAnnotationSettings(style);
        this.stampPlacer.addAnnotation(6, AppUtil.defaultData(), location, value, null, null, null, style);
    }

    /**
     * Sets the note to "1:1" on the style, changing the caller's style in place, before placing a
     * type 2 stamp.
     */
    public final void placeStampFit(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        if (style == null)
            style = new AnnotationStyle();
        style.note = "1:1";
        this.setAnnotationSettings(style);
        this.stampPlacer.addAnnotation(2, AppUtil.defaultData(), location, value, null, null, null, style);
    }

    /**
     * Same as placeStampFit but places a type 1 stamp.
     */
    public final void placeStampFitAlt(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        if (style == null)
            style = new AnnotationStyle();
        style.note = "1:1";
        this.setAnnotationSettings(style);
        this.stampPlacer.addAnnotation(1, AppUtil.defaultData(), location, value, null, null, null, style);
    }

    public final void placeStampType6(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(6, null, location, value, null, null, null, style);
    }

    public final void placeStampType10(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(10, null, location, value, null, null, null, style);
    }

    public final void placeStampType9(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(9, null, location, value, null, null, null, style);
    }

    public final void placeStampType3(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(3, null, location, value, null, null, null, style);
    }

    public final void placeStampType1(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(1, null, location, value, null, null, null, style);
    }

    public final void placeStampType12(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(12, AppUtil.imageData(), location, value, null, null, null, style);
    }

    public final void placeStampType11(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(11, AppUtil.imageData(), location, value, null, null, null, style);
    }

    public final void placeStampType8(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.stampPlacer.addAnnotation(8, AppUtil.textData(), location, value, null, null, null, style);
    }

    /**
     * The current annotation index is set before the line stamp is added: 0 here and for
     * placeStampType13, 1 for placeStampType13Alt.
     */
    public final void placeStampType14(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.setCurrentAnnotationIndex(0);
        this.stampPlacer.addAnnotation(14, AppUtil.lineData(), location, value, null, null, null, style);
    }

    public final void placeStampType13Alt(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.setCurrentAnnotationIndex(1);
        this.stampPlacer.addAnnotation(13, AppUtil.lineData(), location, value, null, null, null, style);
    }

    public final void placeStampType13(String name, Point point, int value, AnnotationStyle style) {
        Point location = this.stampPlacer.lookupPoint(name, point);
        this.setCurrentAnnotationIndex(0);
        this.stampPlacer.addAnnotation(13, AppUtil.lineData(), location, value, null, null, null, style);
    }

    /**
     * The index is clamped to the menu: with 4 items, 7 becomes 3 and -2 becomes 0. Any failure is
     * printed and the stamp is not drawn.
     */
    public final void applyStampMenu(int index, AnnotationStyle style) {
        try {
            this.buildStampMenu();
            if (this.fileItems == null) {
                Log.debug(this.debugTag, this.displayName + ": Annotation Stamp Menus have not been defined");
                return;
            }

            if (index < 0)
                index = 0;

            if (index >= this.fileItems.length)
                index = this.fileItems.length - 1;

            Color foreground = this.fileItems[index].foreground;
            Color background = this.fileItems[index].background;
            String helpText = this.fileItems[index].helpText;
            // Colours are remapped only while colour mapping is active; null colours stay null.
            if (foreground != null && AppUtil.isColorMapped())
                foreground = AppUtil.mapColor(foreground);

            if (background != null && AppUtil.isColorMapped())
                background = AppUtil.mapColor(background);

            // Without stamp fonts, an item that is not enabled falls back to the loaded font
            // settings; otherwise the item's own font and left margin are used.
            if (!AppUtil.useStampFonts() && !this.fileItems[index].enabled) {
                this.loadFontSettings();
            } else {
                this.colorMode = this.fileItems[index].font;
                this.colorDepth = this.fileItems[index].leftMargin;
            }

            // The undo state is saved only when auto-create is on and no annotation layer exists
            // yet.
            if (this.autoCreate && this.annotationLayer2 == null)
                this.saveUndoState();

            this.engine.drawText(9, foreground, background, helpText, this.colorMode, this.colorDepth, this.fileItems[index].textStyle, this.fileItems[index].frameStyle, this.fileItems[index].fillStyle, this.fileItems[index].lineStyle, this.fileItems[index].placement);
            this.rebuildPrintMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Searches the page items, then the two-page items, then the thumbnail items; the first match
     * wins. Returns null if no button has that name.
     */
    protected final Point findStampLocation(String name) {
        Point location = null;
        Component button = this.findButton(name, this.pageItems);
        if (button == null)
            button = this.findButton(name, this.twoPageItems);

        if (button == null)
            button = this.findButton(name, this.thumbItems);

        if (button != null)
            location = button.getLocation();

        return location;
    }

    /**
     * Acts as a toggle. If any page other than the current one has a hidden layer, all pages are
     * selected; otherwise the layers are cleared. The loop is zero-based while page numbers and
     * layers are one-based: with 3 pages and page 2 current, layers 1 and 3 are checked.
     */
    private final void refreshLayers() {
        try {
            boolean allVisible = true;

            for (int page = 0; page < this.getPageCount(); ++page) {
                if (page != this.getPageNumber() - 1 && !this.engine.isLayerVisible(page + 1))
                    allVisible = false;
            }

            if (allVisible == false)
                this.engine.selectAllPages();
            else
                this.engine.clearLayers();

            this.updateColorSepState();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * While busy6 is set the key becomes command 96; otherwise it ends the annotation edit.
     */
    public final void handleCommandKey() {
        if (this.isBusy6())
            this.dispatchCommand(new Command(96));
        else
            this.finishAnnotationEdit();
    }

    /**
     * Releasing the document is skipped in view modes 5 and 6 and when the clipboard is off. The
     * print job is ended in every case, even if the release throws.
     */
    private final void finishAnnotationEdit() {
        try {
            try {
                if (AppUtil.isClipboardEnabled()) {
                    int mode = this.getViewMode();
                    if (mode != 5 && mode != 6 && this.isDocumentOpen() && this.canClipboard())
                        this.engine.releaseDocument(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                this.engine.endPrintJob();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Null or empty text is not copied.
     */
    public final void recordAction(String text) {
        if (AppUtil.isClipboardEnabled() && !AppUtil.isEmpty(text))
            this.engine.copyToClipboard(this, text);
    }

    /**
     * Returns an empty string when the clipboard is off or the paste fails. endPaste always runs
     * with whatever text was read, so every beginPaste is paired with it.
     */
    public final String captureState() {
        String text = "";

        try {
            AppUtil.beginPaste();
            if (AppUtil.isClipboardEnabled())
                text = this.engine.pasteFromClipboard(this);
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        } finally {
            AppUtil.endPaste(text);
        }

        return text;
    }

    /**
     * Uses the same gating as finishAnnotationEdit: clipboard on, view mode not 5 or 6, a document
     * open, and clipboard use allowed.
     */
    public final void commitToolChange() {
        if (AppUtil.isClipboardEnabled()) {
            int mode = this.getViewMode();
            if (mode != 5 && mode != 6 && this.isDocumentOpen() && this.canClipboard()) {
                this.engine.setInvert(true);
                this.applyZoom(true);
            }
        }
    }

    public final void setVisibleFlag(boolean open) {
        this.menuOpen = open;
    }
}
