package ji.document;

import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentDialog;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.jiImageButton;
import app.image.ImageFormat;
import app.image.ImageOptions;
import app.image.IntHolder;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.UrlLoader;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * Public setters that have a private apply method check isBusy6() first. While it is true they
 * queue a Command instead of changing the engine, and the same command code is used when
 * applyPage, applyPageIndex and applyViewZ retry.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, StateListener, ModeListener {
   public static boolean verbose = false;
   private boolean ready = true;
   private DocumentModel host = null;
   private MenuFactory toolbar2 = null;
   protected DocumentPanel2 engine = null;
   private String baseUrl4 = null;
   private boolean alwaysSaveAnnotations = false;
   private boolean showToolbar = true;
   private boolean zoomEnabled = true;
   private boolean zoomEnabled2 = true;
   private boolean flagAh = true;
   private boolean flagAi = true;
   private boolean flagAj = true;
   private boolean flagAk = true;
   private long lastClickTime = 0L;
   private long lastMoveTime = 0L;
   private NamedThread overlay = null;
   private boolean busy = false;
   private boolean flagAp = false;
   private boolean closing = false;
   private boolean allowSave = true;
   private boolean allowShortcuts = true;
   private boolean flagBi = true;
   private boolean gridEnabled = true;
   private boolean flagBo = false;
   private boolean displayName = false;
   private boolean flagBw = false;
   private boolean inDrag = false;
   private boolean antialias4 = true;
   private boolean isDebugFlag = true;
   private PrefReader prefs = null;
   private boolean busyB = false;
   private boolean flagCl = true;
   private boolean closing4 = false;
   private DocumentModel altState = null;
   private DocumentPanel parentDocument = null;
   private boolean active = true;
   private boolean childMode = false;
   private boolean exporting = false;
   private boolean documentKey = false;
   private boolean hasPendingLoad = false;
   private boolean clipboardReady = true;
   private boolean hasMenuBar = false;
   private boolean permissionsChecked = false;
   private boolean hasPermission = true;
   private boolean drawingLine = false;
   private boolean depthPx = false;
   private int displayMode = 0;
   private CheckItem[] colorSepItems = null;
   private boolean annotationsHidden = false;
   private boolean flagD9 = true;
   private boolean autoLimit = true;
   private boolean closing5 = false;
   private boolean finalizing = false;
   private boolean cacheValid = false;
   private boolean initialized = false;
   private boolean hidden = false;
   private boolean exitAllowed = true;
   private boolean darkTheme = false;
   private int selectedIndex = -1;
   private boolean flagE1 = false;
   private boolean caseSensitive2 = false;
   private boolean focused = false;
   private boolean frozen = false;
   private String extraLabel = null;
   private int caretPage = 0;
   private boolean closed = false;
   private boolean autoSave3 = true;
   private boolean cursorHidden = false;
   private boolean actionsEnabled = false;
   private int historyIndex = 0;
   private IntHolder[] frameList = null;
   private boolean clipped = false;
   private NamedThread dialog = null;
   private boolean canPaste = false;
   private static boolean sharedFlag = false;
   private NamedThread openTask = null;
   private Thread openThread = null;
   private boolean allowLoad = true;
   private boolean animating = true;
   private boolean enabledTools = true;
   private boolean fitToWindow = true;
   private ImageOptions currentState = null;
   private boolean zoomLocked = false;
   private boolean dirtyTracking = false;
   private boolean closing7 = false;
   private boolean allowAnnots = true;
   private String extraValue = null;
   private boolean flagL7 = true;
   private AnnotationPlacer annotationPlacer = null;
   private String contextId = null;
   private boolean animating2 = false;
   private boolean autoOpen = true;
   private int forcedWidth = -1;
   private int forcedHeight = -1;
   private int forcedDepth = -1;
   EventHandler eventHandler = null;
   private boolean closing8 = false;
   static final Object classLock = new Object();
   final Object contrastLock = new Object();
   final Object lock = new Object();
   final Object lock2 = new Object();
   private int[] columnWidths;
   private AdjustmentDialog adjustmentDialog = null;
   private boolean optionEnabled = false;
   private boolean optionActive = false;
   private boolean highlight = false;
   private DocumentCommand eventDispatcher = null;
   private String extraName = null;
   private int activeChannel = -1;
   private ButtonConfig[] annotationBarsA = null;
   private ButtonConfig[] adjustItems = null;
   private ButtonConfig[] buttonsGroupD = null;
   private ImageCache displayCanvas = null;
   private ImageCache bottomToolbar = null;
   public int currentIndex = -1;

   private final void loadSeparatorUrl(URL url) {
      UrlLoader loader = null;
      if(AppUtil.isTracing()) {
         Log.debug(this.contextId, String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.displayName)))).append(": Loading separator list(URL) :  <").append(url).append(">"))));
      }

      if(url != null) {
         try {
            Environment.clearSource(false, null);
            Environment.clearName(null);
            AppUtil.noteSource(url.toString(), this.contextId);
            loader = new UrlLoader(this, this.contextId);
            loader.addLoadListener(this);
            String localFile = loader.download(url, true, this.busyB, this.getDescription(), this, this, this);
            // A null result means no file was produced, and the user gets a message instead of an
            // error.
            if(localFile != null) {
               this.loadSeparatorFile(localFile);
               // The local copy is discarded only after loadSeparatorFile returns. That method
               // catches its own exceptions, so a parse failure still reaches this discard.
               loader.discard(localFile);
            } else {
               AppUtil.showMessage(Resources.getAppTitle(), String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localFile)))).append("\n ----- ").append(this.getLocalString(260)).append(" -----"))), this, 60, null, this, this.contextId);
            }
         } catch (Exception ex) {
            // Errors are shown in a dialog only while the panel is open, not exporting and has an
            // engine. In every other case they are only logged.
            boolean shown = false;
            if(!this.closed && !this.exporting && this.engine != null) {
               AppUtil.showError(ex, Resources.getAppTitle(), this, this, this.contextId);
               shown = true;
            }

            if(!shown) {
               AppUtil.logError(ex);
            }
         } finally {
            // The loader is closed on every path, including download failures and a null local
            // file.
            if(loader != null) {
               loader.close();
            }

         }

      }
   }

   /**
    * Reads one entry per line. A null list produces a message instead of an exception.
    */
   private final void loadSeparatorFile(String path) {
      Object unusedValue = null;
      if(AppUtil.isTracing()) {
         Log.debug(this.contextId, String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.displayName)))).append(": Loading separator list(FILE) :  <").append(path).append(">"))));
      }

      if(path != null) {
         try {
            String[] lines = AppUtil.readList(path, this, AppUtil.listSettings(this.contextId), this.contextId, false, true);
            if(lines == null) {
               AppUtil.showMessage(Resources.getAppTitle(), String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(path)))).append("\n ----- ").append(this.getLocalString(260)).append(" -----"))), this, 60, null, this, this.contextId);
            } else {
               URL base = null;
               // Lines are resolved against the list base only while a modal is shown. Otherwise
               // the base passed is null.
               if(this.isModalShown()) {
                  base = Environment.getListBase();
               }

               // The array always has one slot per line. A line that resolves to null leaves a
               // null at its own index, so positions still match the lines.
               Object[] entries = new Object[lines.length];

               for(int index = 0; index < lines.length; ++index) {
                  Object entry = AppUtil.resolveItem(base, lines[index].toString(), this.contextId);
                  if(entry != null) {
                     entries[index] = entry;
                  }
               }

               this.setObjects(entries);
            }
         } catch (Exception ex) {
            boolean shown = false;
            if(!this.closed && !this.exporting && this.engine != null) {
               AppUtil.showError(ex, Resources.getAppTitle(), this, this, this.contextId);
               shown = true;
            }

            if(!shown) {
               AppUtil.logError(ex);
            }
         }

      }
   }

   /**
    * Every exception from the engine is ignored, including the NullPointerException thrown when
    * there is no engine.
    */
   public final void setObjects(Object[] objects) {
      try {
         this.engine.setObjects(objects);
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * The stored height excludes caretPage. For example, a height of 600 with caretPage 40 is
    * stored as 560. Nothing is stored while flagBw is set, and any exception, including one from a
    * null prefs, is dropped.
    */
   private final void updateBounds() {
      try {
         if(this.altState != null) {
            Rectangle bounds = this.altState.getBounds();
            bounds.height -= this.caretPage;
            if(!this.flagBw) {
               this.prefs.storeBounds(bounds, this);
            }
         }
      } catch (Exception ex) {
         ;
      }

   }

   public final boolean isMagnified() {
      return this.childMode;
   }

   /**
    * The parent is reported only in child mode. Otherwise this returns null even if parentDocument
    * is set.
    */
   public final DocumentPanel getParentPanel() {
      return this.childMode?this.parentDocument:null;
   }

   /**
    * frameList is replaced before the engine check, so it holds the colors even when no engine
    * exists. A null array is passed to reportError instead of being thrown.
    */
   public final void setPageColors(int[] colors) {
      try {
         int length = colors.length;
         this.frameList = new IntHolder[length];

         for(int index = 0; index < length; ++index) {
            this.frameList[index] = new IntHolder(colors[index]);
         }

         if(this.engine != null) {
            this.engine.setPageColors(this.frameList);
         }
      } catch (Exception ex) {
         AppUtil.reportError(ex, "setPageColors", this, 30, this, this.contextId);
      }

   }

   public final void clearPageColors(int[] colors) {
      try {
         this.frameList = null;
         if(this.engine != null) {
            this.engine.setPageColors(this.frameList);
         }
      } catch (Exception ex) {
         ;
      }

   }

   protected final void applyPageColors(IntHolder[] frames) {
      this.frameList = frames;
      if(this.engine != null) {
         this.engine.setPageColors(frames);
      }

   }

   /**
    * Values come from currentState first, then from the engine, then from AppUtil's saved
    * defaults. The same order is used for Y and Z.
    */
   public final int getViewX() {
      return this.currentState != null?this.currentState.viewX:(this.engine != null?this.engine.getViewX():AppUtil.defaultViewX);
   }

   public final int getViewY() {
      return this.currentState != null?this.currentState.viewY:(this.engine != null?this.engine.getViewY():AppUtil.defaultViewY);
   }

   public final int getViewZ() {
      return this.currentState != null?this.currentState.viewZ:(this.engine != null?this.engine.getViewZ():AppUtil.defaultViewZ);
   }

   public final void setPage2(int newX) {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(36, newX));
      } else {
         this.applyPage(newX);
      }

   }

   private final void applyPage(int value) {
      // Clamped to 0..AppUtil.maxViewX. With a maximum of 100, -5 becomes 0 and 130 becomes 100.
      int i = Math.min(Math.max(value, 0), AppUtil.maxViewX);
      boolean done = true;
      if(this.engine != null) {
         this.zoomLocked = true;
         this.engine.setViewX(i);
         // The preference is stored only when feature 221 is on, prefs exist and actionsEnabled is
         // true.
         if(FeatureFlags.isEnabled(221) && this.prefs != null && this.actionsEnabled) {
            this.prefs.storeViewX(i, this);
         }

         // The engine did not accept the value yet; retry later through the command queue
         if(i != this.getViewX()) {
            // Skipping the save below keeps AppUtil's shared defaults from recording a value the
            // engine has not taken. The requeued command goes back through the busy check, so it
            // is queued again or applied, depending on the state at that time.
            done = false;
            this.forcedHeight = i;
            AppUtil.pause(500, 150, this.contextId);
            this.dispatchCommand(new Command(36, i));
         }
      }

      if(done) {
         this.saveViewSettings();
         this.pushSizeToPopup();
      }

   }

   public final void pageForward() {
      // Steps by a tenth of the maximum. With maxViewX 100 a step is 10, and a step past the end
      // is clamped in applyPage.
      this.setPage2(this.getViewX() + AppUtil.maxViewX / 10);
   }

   public final void firstPage() {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(37));
      } else {
         this.goToFirstPage();
      }

   }

   private final void goToFirstPage() {
      this.forcedWidth = -1;
      this.applyPage(AppUtil.initialViewX);
   }

   public final void setPageIndex(int value) {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(38, value));
      } else {
         this.applyPageIndex(value);
      }

   }

   /**
    * Same contract as applyPage for Y, using command 38 and the limit AppUtil.maxViewY.
    */
   private final void applyPageIndex(int value) {
      value = Math.min(Math.max(value, 0), AppUtil.maxViewY);
      boolean done = true;
      if(this.engine != null) {
         this.dirtyTracking = true;
         this.engine.setViewY(value);
         if(FeatureFlags.isEnabled(221) && this.prefs != null && this.actionsEnabled) {
            this.prefs.storeViewY(value, this);
         }

         if(value != this.getViewY()) {
            done = false;
            this.forcedHeight = value;
            AppUtil.pause(500, 150, this.contextId);
            this.dispatchCommand(new Command(38, value));
         }
      }

      if(done) {
         this.saveViewSettings();
         this.pushSizeToPopup();
      }

   }

   public final void pageIndexForward() {
      this.setPageIndex(this.getViewY() + AppUtil.maxViewY / 10);
   }

   public final void pageIndexBack() {
      this.setPageIndex(this.getViewY() - AppUtil.maxViewY / 10);
   }

   public final void pageBack() {
      this.setPage2(this.getViewX() - AppUtil.maxViewX / 10);
   }

   public final void lastPage() {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(39));
      } else {
         this.goToLastPage();
      }

   }

   private final void goToLastPage() {
      this.forcedHeight = -1;
      this.applyPageIndex(AppUtil.initialViewY);
   }

   public final void setViewZ(int value) {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(40, value));
      } else {
         this.applyViewZ(value);
      }

   }

   /**
    * Same contract as applyPage for Z, using command 40 and forcedDepth.
    */
   private final void applyViewZ(int value) {
      value = Math.min(Math.max(value, 0), AppUtil.maxViewZ);
      boolean done = true;
      if(this.engine != null) {
         this.closing7 = true;
         this.engine.setViewZ(value);
         if(FeatureFlags.isEnabled(221) && this.prefs != null && this.actionsEnabled) {
            this.prefs.storeViewZ(value, this);
         }

         if(value != this.getViewZ()) {
            done = false;
            this.forcedDepth = value;
            AppUtil.pause(500, 150, this.contextId);
            this.dispatchCommand(new Command(40, value));
         }
      }

      if(done) {
         this.saveViewSettings();
         this.pushSizeToPopup();
      }

   }

   private final void applyAutoFit(boolean newValue) {
      if(this.engine != null) {
         this.engine.setAutoFit(newValue);
      }

   }

   private final void setAutoOpen(boolean enabled) {
      this.autoOpen = enabled;
   }

   // Remembers the current view values as the defaults for later documents
   private final void saveViewSettings() {
      // Defaults are saved when no document is open or autoSave3 is set, and only while autoOpen
      // is true. They are static fields, so every panel reads the values written here.
      if((!this.isDocumentOpen() || this.autoSave3) && this.autoOpen) {
         AppUtil.defaultViewX = this.getViewX();
         AppUtil.defaultViewY = this.getViewY();
         AppUtil.defaultViewZ = this.getViewZ();
         AppUtil.savedInverted = this.isInverted();
         AppUtil.savedPageIndex = this.getPageIndex();
         AppUtil.savedViewState = this.getViewState();
      }
   }

   public final void viewZForward() {
      this.setViewZ(this.getViewZ() + AppUtil.maxViewZ / 10);
   }

   public final void viewZBack() {
      this.setViewZ(this.getViewZ() - AppUtil.maxViewZ / 10);
   }

   public final void resetViewZ() {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(41));
      } else {
         this.goToDefaultViewZ();
      }

   }

   private final void goToDefaultViewZ() {
      this.forcedDepth = -1;
      this.applyViewZ(AppUtil.initialViewZ);
   }

   public final boolean setViewPosition(int x, int y, int z) {
      return this.setViewPositionRepaint(x, y, z, true);
   }

   /**
    * Returns true whenever an engine exists, even if the values were clamped. When repaint is
    * true, pushSizeToPopup runs even without an engine.
    */
   private final boolean setViewPositionRepaint(int x, int y, int z, boolean repaint) {
      boolean applied = false;
      if(this.engine != null) {
         applied = true;
         if(FeatureFlags.isEnabled(221)) {
            this.prefs.storeViewY(y, this);
            this.prefs.storeViewX(x, this);
            this.prefs.storeViewZ(z, this);
         }

         // Each axis is clamped on its own to 0..its AppUtil maximum.
         this.engine.setViewPosition(Math.min(Math.max(x, 0), AppUtil.maxViewX), Math.min(Math.max(y, 0), AppUtil.maxViewY), Math.min(Math.max(z, 0), AppUtil.maxViewZ));
      }

      if(repaint) {
         this.pushSizeToPopup();
      }

      return applied;
   }

   public final void setImages(ImageFormat[] images, int count) {
      if(this.engine != null) {
         this.engine.setImages(images, count);
      }

   }

   private void flushImages() {
      if(this.engine != null) {
         this.engine.flushImages();
      }

   }

   public final ImageFormat[] getImages() {
      return this.engine != null?this.engine.getImages():null;
   }

   public final void setSourceName(String name) {
      Environment.sourceName = name;
   }

   public final void setTargetName(String name) {
      Environment.targetName = name;
   }

   public final void loadUrlSource(URL url) {
      try {
         Environment.setSourceUrl(url);
      } catch (Exception ex) {
         ;
      }

   }

   public final void loadUrlTarget(URL url) {
      try {
         Environment.setTargetUrl(url);
      } catch (Exception ex) {
         ;
      }

   }

   public final void setHeaderText(String text) {
      Environment.headerText = text;
   }

   public final void setFooterText(String text) {
      Environment.footerText = text;
   }

   public final void setFooterTextAlt(String text) {
      Environment.footerTextAlt = text;
   }

   public final void setZoomLevel2(int value) {
      if(this.isBusy6()) {
         this.dispatchCommand(new Command(1, value));
      } else {
         this.setRotation(value);
      }

   }

   public final void setPendingPage(int index) {
      this.selectedIndex = index;
   }

   /**
    * Does nothing when the mode is already current. Otherwise it queues command 70 while busy.
    */
   public final void setDisplayMode2(int mode) {
      if(mode != this.getDisplayMode2()) {
         if(this.isBusy6()) {
            this.dispatchCommand(new Command(70, mode));
         } else {
            this.applyDisplayMode(mode, true);
         }
      }

   }

   private final void applyDisplayMode(int mode, boolean reset) {
      try {
         // The mode is checked again here, not only in setDisplayMode2, because a queued command
         // 70 can run after the mode has already changed. Applying an equal mode is then a no-op.
         if((this.hasCacheCapability() || AppUtil.isStandalone()) && !AppUtil.isLocked() && this.hasFlag(22) && mode != this.getDisplayMode2()) {
            if(this.engine != null) {
               this.engine.setDisplayMode(mode, reset, false);
            }

            // Mode 4 is never written to preferences, so the stored preference keeps the last
            // other mode that was stored.
            if(this.prefs != null && !this.flagBw && mode != 4) {
               this.prefs.storeDisplayMode(mode, this);
            }

            this.applyDisplayModeToButtons(mode);
            if(this.isFeatureEnabled()) {
               ;
            }
         }
      } catch (Exception ex) {
         ;
      }

   }

   // Picks the thumbnail button images and label keys that fit the display mode
   private final void applyDisplayModeToButtons(int mode) {
      try {
         if((this.hasCacheCapability() || AppUtil.isStandalone()) && !AppUtil.isLocked() && this.hasFlag(22)) {
            try {
               int tab;
               int format;
               int option;
               int type;
               int end;
               String result;
               String toolbar;
               String type2;
               String comments;
               String title;
               // Modes 0 and 2 share one image set. Mode 4 and every other mode share images 46 to
               // 51 and differ only in their label keys. The twopage button can be on only in mode
               // 0, and only when flagAj and flagL7 are both set.
               switch(mode) {
               case 0:
               case 2:
                  tab = 19;
                  format = 21;
                  option = 22;
                  type = 23;
                  end = 24;
                  result = "131";
                  toolbar = "132";
                  type2 = "133";
                  comments = "134";
                  title = "135";
                  if(mode == 0) {
                     this.setButtonState("twopage", this.flagAj && this.flagL7, this.adjustItems);
                     this.setItemEnabled("twopage", true, this.buttonsGroupD);
                  } else {
                     this.setButtonState("twopage", false, this.adjustItems);
                     this.setItemEnabled("twopage", false, this.buttonsGroupD);
                  }

                  this.setItemLabel("thumbsswitch", "626", this.buttonsGroupD);
                  this.displayCanvas.setChecked(false);
                  this.displayCanvas.setHighlighted(false);
                  break;
               case 4:
                  tab = 46;
                  format = 48;
                  option = 49;
                  type = 50;
                  end = 51;
                  result = "1299";
                  toolbar = "1300";
                  type2 = "1301";
                  comments = "1302";
                  title = "1303";
                  this.setButtonState("twopage", false, this.adjustItems);
                  this.setItemEnabled("twopage", false, this.buttonsGroupD);
                  this.setItemLabel("thumbsswitch", "627", this.buttonsGroupD);
                  this.displayCanvas.setChecked(false);
                  this.displayCanvas.setHighlighted(false);
                  break;
               default:
                  tab = 46;
                  format = 48;
                  option = 49;
                  type = 50;
                  end = 51;
                  result = "619";
                  toolbar = "620";
                  type2 = "621";
                  comments = "622";
                  title = "623";
                  this.setButtonState("twopage", false, this.adjustItems);
                  this.setItemEnabled("twopage", false, this.buttonsGroupD);
                  this.setItemLabel("thumbsswitch", "627", this.buttonsGroupD);
                  this.displayCanvas.setChecked(false);
                  this.displayCanvas.setHighlighted(false);
               }

               // These lookups are not null-checked. A missing button throws, and the exception is
               // logged below, so the buttons after it keep their old images and labels.
               jiImageButton thumbs = this.findButton("thumbs", this.adjustItems);
               jiImageButton thumbsleft = this.findButton("thumbsleft", this.adjustItems);
               jiImageButton thumbsbottom = this.findButton("thumbsbottom", this.adjustItems);
               jiImageButton thumbsright = this.findButton("thumbsright", this.adjustItems);
               jiImageButton thumbstop = this.findButton("thumbstop", this.adjustItems);
               // Images are reloaded only when the number differs, so a repeated call with the
               // same mode does not touch unchanged buttons.
               if(thumbs.getImageFile() != tab) {
                  thumbs.setImageFile(tab, tab);
                  thumbs.setImageFileDisabled(tab);
                  thumbs.setImageFileNow();
                  thumbs.setImageFileDisabledNow();
               }

               this.setHelpText("thumbs", result, this.adjustItems, null);
               if(this.buttonsGroupD != null) {
                  this.setItemLabel("thumbs", result, this.buttonsGroupD);
               }

               if(thumbsleft.getImageFile() != format) {
                  thumbsleft.setImageFile(format, format);
                  thumbsleft.setImageFileDisabled(format);
                  thumbsleft.setImageFileNow();
                  thumbsleft.setImageFileDisabledNow();
               }

               this.setHelpText("thumbsleft", toolbar, this.adjustItems, null);
               if(this.buttonsGroupD != null) {
                  this.setItemLabel("thumbsleft", toolbar, this.buttonsGroupD);
               }

               if(thumbsbottom.getImageFile() != option) {
                  thumbsbottom.setImageFile(option, option);
                  thumbsbottom.setImageFileDisabled(option);
                  thumbsbottom.setImageFileNow();
                  thumbsbottom.setImageFileDisabledNow();
               }

               this.setHelpText("thumbsbottom", type2, this.adjustItems, null);
               if(this.buttonsGroupD != null) {
                  this.setItemLabel("thumbsbottom", type2, this.buttonsGroupD);
               }

               if(thumbsright.getImageFile() != type) {
                  thumbsright.setImageFile(type, type);
                  thumbsright.setImageFileDisabled(type);
                  thumbsright.setImageFileNow();
                  thumbsright.setImageFileDisabledNow();
               }

               this.setHelpText("thumbsright", comments, this.adjustItems, null);
               if(this.buttonsGroupD != null) {
                  this.setItemLabel("thumbsright", comments, this.buttonsGroupD);
               }

               if(thumbstop.getImageFile() != end) {
                  thumbstop.setImageFile(end, end);
                  thumbstop.setImageFileDisabled(end);
                  thumbstop.setImageFileNow();
                  thumbstop.setImageFileDisabledNow();
               }

               this.setHelpText("thumbstop", title, this.adjustItems, null);
               if(this.buttonsGroupD != null) {
                  this.setItemLabel("thumbstop", title, this.buttonsGroupD);
               }
            } catch (Exception ex) {
               AppUtil.logError(ex);
            }
         }
      } catch (Exception ex) {
         AppUtil.logError(ex);
      }

   }

   /**
    * With no engine, or when the engine throws, the document type is used as the display mode.
    */
   public final int getDisplayMode2() {
      try {
         if(this.engine != null) {
            return this.engine.getDisplayMode();
         }
      } catch (Exception ex) {
         ;
      }

      return this.getDocumentType();
   }

   public final void setRotation(int mode) {
      // Usage counters per mode
      if((this.getPageDisplayMode() != mode || this.animating2) && this.cursorHidden) {
         switch(mode) {
         case 0:
            ++AppUtil.modeZeroCount;
            break;
         case 1:
            ++AppUtil.modeOneCount;
            break;
         case 2:
            ++AppUtil.modeTwoCount;
            break;
         case 3:
            ++AppUtil.modeThreeCount;
            break;
         case 4:
            ++AppUtil.modeFourCount;
            break;
         case 5:
            ++AppUtil.modeFiveCount;
            break;
         case 6:
            ++AppUtil.modeSixCount;
         }
      }

      this.setLayer(mode);
   }

   /**
    * The engine must be non-null here, because nothing catches the NullPointerException. When flag
    * 6, MenuFactory.menuFlag and highlight all hold, the requested mode is kept in currentIndex
    * and the engine gets mode 0.
    */
   private final void applyRotation2(int mode) {
      this.clearPendingResize();
      if(this.hasFlag(6) && this.hasFlag(MenuFactory.menuFlag) && this.highlight) {
         this.currentIndex = mode;
         mode = 0;
      }

      this.engine.setRotation(mode);
      this.updateMenuStates();
   }

   private void setVisibleFlag2(boolean visible) {
      this.updateVisibility(visible, false);
   }

   private void updateVisibility(boolean editing, boolean force) {
      if(!AppUtil.isLocked()) {
         try {
            if(editing != this.engine.isEditing() || force) {
               // In annotation-only mode clipped is always true, whatever editing requests.
               if(AppUtil.isAnnotationOnly()) {
                  this.clipped = true;
               } else {
                  this.clipped = editing;
               }

               // This local hasPermission shadows the field and holds isDocumentOpen(). The engine
               // is hidden and stops painting only while a document is open. The inner catch makes
               // sure both are switched back on even if the mode change throws.
               boolean hasPermission = this.isDocumentOpen();
               if(hasPermission) {
                  this.engine.setVisible(false);
                  this.engine.setPaintEnabled(false);
               }

               try {
                  // Evaluated as (clipped && !isEditing()) || force, so force always takes the
                  // enabling branch and also turns on feature 223.
                  if(this.clipped && !this.engine.isEditing() || force) {
                     if(force) {
                        FeatureFlags.setEnabled(223, true);
                     }

                     this.setViewModeFlags(true, force);
                     this.updateAnnotationActions(true);
                  } else {
                     this.annotationPlacer.stopDrawing();
                     this.setViewing(false);
                     this.hideAnnotations();
                  }
               } catch (Exception ex) {
                  ;
               }

               if(hasPermission) {
                  this.engine.setPaintEnabled(true);
                  this.engine.setVisible(true);
               }
            }

            // The editing preference is stored only when displayName is false, documentKey is set
            // and the panel is ready. In annotation-only mode it also needs a bottomToolbar, and
            // it stores false while that toolbar is detached.
            if(!this.displayName && this.documentKey && this.isReady()) {
               if(AppUtil.isAnnotationOnly()) {
                  if(this.bottomToolbar != null && !this.flagBw) {
                     this.prefs.storeEditing(this.clipped && !this.bottomToolbar.isDetached(), this);
                  }
               } else if(!this.flagBw) {
                  this.prefs.storeEditing(this.clipped, this);
               }
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Does nothing without annotationBarsA. The edit button needs edit rights, readiness,
    * enabledTools, feature 0 and annotation permission.
    */
   private final void applyAnnotEditItems() {
      try {
         if(this.annotationBarsA != null) {
            this.setButtonState("annedit", this.isEditAllowed() && this.isReady() && this.enabledTools && FeatureFlags.isEnabled(0) && AppUtil.canAnnotate(this.contextId), this.annotationBarsA);
            this.setAnnotEditEnabled("annedit", this.isReady());
            this.refreshAnnotationState();
         }
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * State 1 requires clipped and darkTheme, and in annotation-only mode also an attached
    * bottomToolbar. Annotation-only mode with no bottomToolbar falls to the second test.
    */
   public final void refreshAnnotationState() {
      if(AppUtil.isAnnotationOnly() && this.bottomToolbar != null) {
         if(this.clipped && this.darkTheme && !this.bottomToolbar.isDetached()) {
            this.handlePageCommand("annedit", 1);
         } else {
            this.handlePageCommand("annedit", 2);
         }
      } else if(this.clipped && this.darkTheme) {
         this.handlePageCommand("annedit", 1);
      } else {
         this.handlePageCommand("annedit", 2);
      }

   }

   private final void hideAnnotations() {
      this.updateAnnotationActions(false);
   }
}
