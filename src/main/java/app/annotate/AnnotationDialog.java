package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.util.Locale;

import ji.awt.ColorTheme;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.graphic.BevelBorder;
import app.graphic.FontDialog;
import app.graphic.GraphicItem;
import app.image.Image2;
import app.image.ImageBuffer;
import ji.io.DocumentReader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.BaseDialog;
import ji.v1base.ComponentBase;
import ji.v1base.InputField;
import ji.v1base.jiPanel;
import ji.v1event.AppEvent;
import ji.v1event.ProgressListener;

public class AnnotationDialog {

   /**
    * Rebuilds the dialog whenever a checkbox or choice changes. The annotation text is reset to
    * initialText, so edits in the dialog are dropped.
    */
   class ChoiceListener implements ItemListener {

      public void itemStateChanged(ItemEvent e) {
         try {

            // Each cleanup step has its own try, so a failure clearing one control does not skip
            // the rebuild below.
            try {
               if (commentField != null) {
                  commentField.setText("");
               }
            } catch (Exception ex) {
            }

            try {
               if (modeChoice != null) {
                  // Switching between these type checkboxes, or toggling enabledCheckbox, empties
                  // modeChoice. showDialog can then refill it for the new selection.
                  if (e.getSource().equals(nilCheckbox) || e.getSource().equals(optionCheckbox) || e.getSource().equals(listTextCheckbox) || e.getSource().equals(noneCheckbox)) {
                     modeChoice.removeAll();
                  }
                  if (enabledCheckbox != null && e.getSource().equals(enabledCheckbox)) {
                     modeChoice.removeAll();
                  }
               }
            } catch (Exception ex) {
            }

            clearDialog();

            annotation.setText(initialText);

            showDialog(annotation, document);

         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   // Waits before showing a tip and shows it only if the pointer still rests on a marker.
   class RequestTask implements Runnable {

      int x = 0;
      int y = 0;
      boolean canc = true;

      public RequestTask(int x, int y, boolean canc) {
         this.x = x;
         this.y = y;
         this.canc = canc;
      }

      public final void run() {

         try {
            // The tip fires only if, after the delay, the pointer still rests on a marker. Leaving
            // the marker clears hovering, which cancels the tip without stopping this thread.
            AppUtil.waitFor(Environment.tipDelay, 37, logName);
            if (hovering && selectedIndex >= 0) {
               // Once a tip has been shown, later tips are fired at once by showTip until
               // clearSelection resets this flag.
               closed = true;
               lastTime = System.currentTimeMillis();

               // Reads the tip text at fire time, so it shows the marker hovered last, not the one
               // that started this task.
               fireEvent(new AppEvent(canvas, 1, x, y, canvas.getTipText(), canc));

            }
         } catch (Exception ex) {
            // An interrupted or failed wait shows no tip.
            return;
         } finally {
            // Clearing the reference lets showTip start a new delayed task.
            tipTask = null;
         }

      }
   }

   class EditTask implements Runnable {

      public void run() {
         try {
            canvas.editText(canvas.getSelectedAnnotation(), false, AppUtil.textEditMode);
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Static, so one lock object is shared by every dialog instance.
    */
   private static Object lock = new Object();
   private AnnotationContext host;
   private boolean started = false;
   private boolean editable = false;
   private String title2 = null;
   private double scale;
   private int originX;
   private int originY;
   private Rect pageBounds;
   private Rect viewBounds;
   private Rect selectionBounds;
   private Rect dragBounds;
   private int dragMode;
   private boolean dragging = false;
   private boolean resizing;
   private boolean moving = false;
   private boolean rotating = false;
   private boolean modified = false;
   static int instanceCount = 0;
   private ColorTheme annotationTheme = null;
   private ImageBuffer offscreenImage = null;
   private static int focusState = 1;
   private static int handleSize = 10;
   private int activeHandle = -1;
   // time the last annotation tip was shown
   private long lastTime = -1L;
   private int handleIndex = -1;
   private Image2 canvas = null;
   private DocumentPanel document = null;
   private static int dashBase = 3;
   private static int borderStyle = 2;
   private Rect cursorArea = null;
   private int minWidth = 40;
   private int minHeight = 40;
   private int tipOffset = 20;
   private int editorHeight = 60;
   private int borderWidth = 4;
   private double savedScale = 0.0;
   private int anchorX = 0;
   private int anchorY = 0;
   private int startX = 0;
   private int startY = 0;
   private int currentX = 0;
   private int currentY = 0;
   private int dragCount = 0;
   private long lastAccess = 0L;
   private long lastUpdate = 0L;
   private static boolean showHandles = true;
   private static boolean showOutline = true;
   private boolean mouseDown = false;
   private boolean mouseDragged = false;
   private int lastKey = -1;
   private boolean autoScroll = true;
   private int scrollX = 0;
   private int scrollY = 0;
   private int scrollStep = 0;
   private boolean clipped = false;
   private boolean editMode = false;
   private boolean proportional = true;
   private static int sleepInterval = 100;
   /**
    * Copied from the static interval when the instance is created; later changes to sleepInterval
    * do not affect it.
    */
   private int delay = sleepInterval;
   private boolean autoScale = false;
   // annotation markers
   private ItemMap cells = null;
   private static int defaultOffsetX = 0;
   private static int defaultOffsetY = 0;
   private int itemCount = 0;
   private int markerWidth = 0;
   private int markerHeight = 0;
   private int markerSpacing = 0;
   private int moveTolerance = 2;
   private BevelBorder hoverOverlay = null;
   private ComponentBase cellBorder = null;
   private int selectedIndex = -1;
   private boolean hovering = false;
   // true: a tip is already shown, so the next one appears without delay
   private boolean closed = false;
   private NamedThread tipTask = null;
   private NamedThread saveTask = null;
   private long lastPaint = 0L;
   private boolean save = false;
   private boolean cancel = false;
   private boolean closeStore = false;
   private boolean localeChanged = false;
   private int moveCount = 0;
   private int clickCount = 0;
   private static int clickThreshold = 2;
   private int caretPos = -1;
   private int lastY = -1;
   private int dragOffsetX = 0;
   private int dragOffsetY = 0;
   private long pressTime = 0L;
   private long releaseTime = 0L;
   private double zoom = 1.0;
   private int rotation = 0;
   private int pageNumber = 0;
   private GraphicItem graphicItem = null;
   private ItemMap dialogs = new ItemMap("jiAnnotateDialogs");
   private boolean drawBorders = true;
   private boolean showing = false;
   private boolean waiting = false;
   private boolean refreshing = false;
   private boolean editing = false;
   private boolean paintEnabled = true;
   private double angle = 0.0;
   private Rect clipArea = null;
   private String fileName = null;
   private ItemMap annotations = new ItemMap("jiAnnotate1");
   private DocumentReader reader = null;
   private AnnotationEncoder encoder = null;
   private String statusText = null;
   private boolean selectable = true;
   private boolean drawing = false;
   private boolean hasCursor = false;
   private Rect cursorBounds = null;
   private Rect pendingRect = null;
   private Thread loaderThread = null;
   private String label = null;
   private BaseDialog dialog = null;
   private jiPanel panel = null;
   private InputField inputField = null;
   private InputField secondaryInput = null;
   private Thread workerThread = null;
   private KeyAdapter keyListener = null;
   private FocusAdapter focusListener = null;
   private ActionListener actionListener = null;
   private MouseListener mouseListener = null;
   private WindowAdapter windowListener = null;
   private ChoiceListener itemListener = null;
   private Component activeComponent = null;
   private Button okButton = null;
   private Button cancelButton = null;
   private Checkbox nilCheckbox = null;
   private Checkbox optionCheckbox = null;
   private Checkbox listTextCheckbox = null;
   private Checkbox noneCheckbox = null;
   private Checkbox colorCheckbox = null;
   private CheckboxGroup checkGroup = null;
   private Button deleteButton = null;
   private Button infoButton = null;
   private jiPanel choicePanel = null;
   private Annotation annotation = null;
   private Label statusLabel = null;
   private Label dateLabel = null;
   private Label hintLabel = null;
   private Label titleLabel = null;
   private Choice colorChoice = null;
   private Choice modeChoice = null;
   private Checkbox enabledCheckbox = null;
   private InputField commentField = null;
   private boolean autoSelect = true;
   private boolean doFlag = false;
   private String errorMessage = null;
   private String resultText = null;
   private int creationX = -1;
   private int creationY = -1;
   private String lockOwner = null;
   private String currentLock = null;
   private AnnotationEntry[] entries = null;
   private int logicalX = 0;
   private int logicalY = 0;
   private int logicalWidth = 0;
   private int logicalHeight = 0;
   private int pageWidth = 0;
   private int pageHeight = 0;
   private boolean creating = false;
   private boolean annotationsVisible = false;
   private AnnotationMarker startHandle = null;
   private AnnotationMarker endHandle = null;
   private AnnotationMarker clipboard = null;
   private AnnotationMarker addTool = null;
   private AnnotationMarker deleteTool = null;
   private static String annotationId = null;
   private String userName = null;
   private String logText = null;
   private boolean loading = false;
   private String logName = null;
   private String initialText = null;
   private ItemMap categories = null;
   private int fontSize = 0;
   private int fontStyle = 0;
   private int choiceWidth = 0;
   private boolean disposing = false;
   private boolean dirty4 = false;
   private boolean focused = false;
   private boolean enabled = false;
   private double opacity = 1.0;
   private LockTimer lockTimer = null;
   protected AnnotationCaret caret = null;
   private int editMode2 = 0;
   private int previousState = -1;
   private ItemMap pending = null;
   private Object owner = null;
   private boolean debugMode = AppUtil.debug;
   private boolean releasing = false;
   private int scrollPos = 0;
   private int lineWidth = 0;
   private boolean filled = false;
   /**
    * Evaluated once at class load from the default locale's country, so a later locale change is
    * not seen.
    */
   private static final boolean turkishLocale = Locale.getDefault().getCountry().toLowerCase().startsWith("tr");
   private boolean inPaint = false;
   private boolean sendFailed = false;
   private ItemMap history = null;
   boolean annotationState = false;
   private Object paintLock = new Object();
   private String errorText = null;
   private int errorCount = 0;
   private String annotationPrefix = "";
   AnnotationWorker worker = null;


   public final void setPending(ItemMap p) {
      pending = p;
   }


   private String localize(int id) {
      return AppUtil.getString(id, logName);
   }


   public final boolean hasNoSelection() {
      return selectedIndex < 0;
   }


   public void onMousePressed(int x, int y, Graphics g, DocumentPanel dp, ProgressListener pl) {

      try {
         if (selectedIndex >= 0) {
            // selectedIndex indexes cells in the order initTools added the markers.
            AnnotationMarker marker = (AnnotationMarker) cells.elementAt(selectedIndex);
            if (hasStyle(marker.getName())) {
               // Priority 1 draws the pressed look; release sets it back to 2 (hovered) and
               // leaving the marker to 0.
               marker.setPriority(1);
               paintCell(marker, g, dp, pl, true, canvas.getSelectedAnnotation());
               caretPos = -1;
               lastY = -1;
            }
         }
      } catch (Exception ex) {
      }
   }


   public void onMouseReleased(Component cp, int x, int y, Graphics g, DocumentPanel dp, ProgressListener pl) {

      try {
         if (selectedIndex >= 0) {

            // Suppresses the hover tip until the pointer leaves this marker, so no tip appears
            // right after a click.
            clipped = true;

            AnnotationMarker marker = (AnnotationMarker) cells.elementAt(selectedIndex);
            marker.setPriority(2);

            Annotation a = canvas.getSelectedAnnotation();
            paintCell(marker, g, dp, pl, true, a);
            String name = marker.getName();
            if (name != null && canvas != null) {

               AppUtil.resetStatus();

               // The tip is closed before the action runs, so a dialog opened by the action is not
               // covered by it.
               close();

               name = name.toLowerCase();

               isSending();

               // The two chains below test different names, so at most one action runs per
               // release.
               if (hasStyle(name)) {
                  if (name.equals("annfix")) {
                     refreshCanvas();
                  } else if (name.equals("annback")) {
                     canvas.sendToBack();
                  } else if (name.equals("anndelete")) {
                     canvas.deleteSelected();
                  } else if (name.equals("annheadmore")) {
                     canvas.increaseArrowHead();
                  } else if (name.equals("annheadless")) {
                     canvas.decreaseArrowHead();
                  } else if (name.equals("annrotatel")) {
                     canvas.rotateLeft();
                  } else if (name.equals("annrotater")) {
                     canvas.rotateRight();
                  } else if (name.equals("annlinewidthmore")) {
                     canvas.increaseLineWidth();
                  } else if (name.equals("annlinewidthmore2")) {
                     canvas.increaseLineWidth();
                  } else if (name.equals("annlinewidthless")) {
                     canvas.decreaseLineWidth();
                  } else if (name.equals("annlinewidthless2")) {
                     canvas.decreaseLineWidth();
                  } else if (name.equals("annlinecolor")) {
                     canvas.chooseLineColor();
                     try {
                        canvas.setChanged(true);
                     } catch (Exception ex) {
                     }
                  } else if (name.equals("anntxcolor")) {
                     canvas.chooseTextColor();
                  } else if (name.equals("annstrikethrough")) {
                     canvas.toggleStrikethrough();
                     try {
                        canvas.setChanged(true);
                     } catch (Exception ex) {
                     }
                  } else if (name.equals("annfillcolor")) {
                     canvas.chooseFillColor();
                     try {
                        canvas.setChanged(true);
                     } catch (Exception ex) {
                     }
                  } else if (name.equals("anntransparent")) {
                     canvas.toggleTransparent();
                  }
                  if (name.equals("annalignment")) {
                     Annotation aligned = canvas.getSelectedAnnotation();
                     if (aligned != null) {
                        aligned.toggleAlignment();
                        canvas.refreshSelected();
                     }
                  } else if (name.equals("annedittext")) {
                     // Runs on its own thread so this mouse handler returns before the text editor
                     // blocks.
                     NamedThread nt = new NamedThread(logName, new EditTask());
                     nt.start();
                  } else if (name.equals("anneditsecurity")) {

                     canvas.editSecurity();

                  } else if (name.equals("annhyperlink")) {
                     canvas.editHyperlink();
                     try {
                        canvas.setChanged(true);
                     } catch (Exception ex) {
                     }
                  } else if (name.equals("annangleflip")) {
                     canvas.flipAngle();

                  } else if (name.equals("annfont") && FeatureFlags.isEnabled(247)) {
                     FontDialog fd = new FontDialog();
                     Point location = canvas.getLocationOnScreen();
                     Dimension size = canvas.getSize();
                     Rectangle rect = new Rectangle(location.x, location.y, size.width, size.height);
                     canvas.setInteractive(false);
                     try {
                        // The finally block reactivates the dialog even if the font dialog throws.
                        setActive(false);
                        Font font = fd.showDialog(canvas, logName, canvas.getFontNames(), canvas.getDefaultFont(), a.getFont(), rect, a.getFontStyle());
                        if (font != null) {
                           canvas.applyFont(font, fd.getSelectedSize(), fd.getSelectedStyle(), fd.getSelectedColor(), !fd.isDefault());
                        }
                        fd = null;
                     } finally {
                        setActive(true);
                     }
                  }

               }

            }

         }
      } catch (Exception ex) {

      }

      // Runs after the try, so the caret state is reset even when an action failed.
      caretPos = -1;
      lastY = -1;
   }


   public void onMouseMoved(int x, int y, Graphics g, DocumentPanel dp, ProgressListener pl) {

      try {
         if (isBusy()) {
            return;
         }
         // Cleared on every move; it stays -1 unless the pointer is over an enabled marker, and
         // always stays -1 while cursorArea is null.
         selectedIndex = -1;
         if (cursorArea != null) {

            Annotation a = canvas.getSelectedAnnotation();

            if (cursorArea.contains(x, y)) {

               boolean found = false;

               hovering = true;

               AnnotationMarker marker;
               Rect rect;

               for (int i = 0; i < itemCount; i++) {
                  marker = (AnnotationMarker) cells.elementAt(i);
                  rect = marker.getBounds4();

                  if (rect.contains(x, y)) {
                     if (hasStyle(marker.getName())) {

                        // Repaints only when the priority changes, so moving within one marker
                        // does not redraw it.
                        if (marker.getPriority() != 2) {
                           marker.setPriority(2);
                           paintCell(marker, g, dp, pl, true, a);
                        }
                        found = true;
                        selectedIndex = i;

                        String key = marker.getKey();
                        appendText(key);
                        if (!clipped && filled) {

                           // the tip appears above the marker
                           int tx = (int) rect.x;
                           // Places the tip two and a half marker heights above the marker's top.
                           // A 15-high marker at y=100 puts the tip near y=62.
                           int ty = (int) (rect.y - ((rect.height * 5) / 2));

                           showTip(key, tx, ty, false);

                        }
                     } else {
                        if (marker.getPriority() != 0) {
                           clipped = false;
                           marker.setPriority(0);
                           paintCell(marker, g, dp, pl, false, a);
                        }
                     }
                  } else {
                     if (marker.getPriority() != 0) {
                        clipped = false;
                        marker.setPriority(0);
                        paintCell(marker, g, dp, pl, false, a);
                     }
                  }
               }

               if (!found) {
                  hovering = false;
                  appendText("");
                  clearSelection();
                  clipped = false;
               }
            } else {
               // Outside the tool area every lit marker is reset. Each reset also clears the
               // status and the selection.
               AnnotationMarker marker;
               for (int i = 0; i < itemCount; i++) {
                  marker = (AnnotationMarker) cells.elementAt(i);
                  if (marker.getPriority() != 0) {
                     marker.setPriority(0);
                     paintCell(marker, g, dp, pl, false, a);
                     appendText("");
                     clearSelection();
                  }
               }
               clipped = false;
               hovering = false;
            }
         }
      } catch (Exception ex) {

      }

   }


   private final void appendText(String text) {
      try {
         if (canvas != null) {
            // Always appends "...", so clearing with an empty string leaves "..." as the status
            // text.
            canvas.setStatusText(text + "...");
         }
      } catch (Exception ex) {
      }
   }


   private final Dimension getAnnotationSize() {
      try {
         if (canvas != null) {
            return canvas.getImageSize();
         }
         // Null means no canvas, or the size could not be read.
         return null;
      } catch (Exception ex) {
         return null;
      }
   }


   private final int getDisplayMode() {
      try {
         if (canvas != null) {
            return canvas.getDisplayMode();
         }
         // 1 is the fallback when there is no canvas or the call fails.
         return 1;
      } catch (Exception ex) {
         return 1;
      }
   }


   private final void clearSelection() {
      // Resetting closed makes the next tip wait out the delay again. Dropping tipTask does not
      // stop a running task; that task finds hovering false and shows nothing.
      closed = false;
      tipTask = null;
      hovering = false;

      // Event type 2 hides the tip; type 1 shows it.
      fireEvent(new AppEvent(canvas, 2, 0, 0));
   }


   public final void setHidden(boolean h) {
      annotationsVisible = h;
   }


   public final void setLocked(boolean dl, boolean se) {
      drawing = dl;
      enabled = se;
   }


   public final void setReadOnly(boolean f) {
      editMode = f;
   }


   private final void showTip(String tip, int x, int y, boolean canc) {

      if (canvas != null) {
         if (isBusy()) {
            return;
         }
         canvas.setTipText(tip);

         if (!closed) {

            // At most one delayed task is pending; further moves only update the tip text set
            // above.
            if (tipTask == null) {
               tipTask = new NamedThread(logName, new RequestTask(x, y, canc));
               tipTask.start();
            }
         } else {
            // A tip is already visible, so this one replaces it immediately without a delay.
            fireEvent(new AppEvent(canvas, 1, x, y, tip, canc));
         }
      }

   }


   private final void fireEvent(AppEvent ae) {
      try {
         if (canvas != null) {
            // Failures while delivering the event are swallowed, so tip handling never breaks
            // mouse handling.
            canvas.fireTipEvent(ae);
         }
      } catch (Exception ex) {
      }
   }


   private final void releaseResources() {
      try {
         if (cellBorder != null) {
            cellBorder.releaseResources();
            // Nulling cellBorder makes the next initTools call rebuild the markers.
            cellBorder = null;
         }
         if (cells != null) {
            cells.clear();
         }
      } catch (Exception ex) {
      }
   }


   private final void initTools(Component cp) {

      try {

         // Builds the markers only once, unless releaseResources or a failure left one of the
         // three missing.
         if (cells == null || hoverOverlay == null || cellBorder == null) {

            if (cells != null) {
               cells.clear();
            }

            hoverOverlay = new BevelBorder();
            cellBorder = new ComponentBase(logName);

            hoverOverlay.setStyle(0);

            // Bevel colours come from the component's background: shadow two steps darker,
            // highlight one step brighter.
            hoverOverlay.setShadow(cp.getBackground().darker().darker());
            hoverOverlay.setHighlight(cp.getBackground().brighter());

            cells = new ItemMap("jiAnnotate2");

            // The order of addElement calls is the hover and click index order. Flags 247 and 150
            // and the rotation setting change which markers exist, so an index does not always
            // name the same marker.
            cells.addElement(new AnnotationMarker("annfix", 15, 15, 450, 0, "save"));

            cells.addElement(new AnnotationMarker("anneditsecurity", 15, 15, 466, 16, "security"));
            cells.addElement(new AnnotationMarker("annedittext", 15, 15, 458, 5, "text"));
            if (FeatureFlags.isEnabled(247)) {
               deleteTool = new AnnotationMarker("annfont", 15, 15, 1267, 23, "changeFont");
               cells.addElement(deleteTool);
            }

            cells.addElement(new AnnotationMarker("annlinewidthmore", 15, 15, 454, 4, "increaseline"));
            cells.addElement(new AnnotationMarker("annlinewidthmore2", 15, 15, 456, 4, "increasefont"));
            cells.addElement(new AnnotationMarker("annlinewidthless", 15, 15, 455, 7, "decreaseline"));
            cells.addElement(new AnnotationMarker("annlinewidthless2", 15, 15, 457, 7, "decreasefont"));
            cells.addElement(new AnnotationMarker("annlinecolor", 15, 15, 453, 3, "linecolor"));
            cells.addElement(new AnnotationMarker("annfillcolor", 15, 15, 452, 2, "fillcolor"));
            cells.addElement(new AnnotationMarker("anntxcolor", 15, 15, 646, 2, "txcolor"));
            if (!FeatureFlags.isEnabled(247)) {
               addTool = new AnnotationMarker("annstrikethrough", 15, 15, 1089, 19, 20, "strikethrough");
               cells.addElement(addTool);
            }

            startHandle = new AnnotationMarker("anntransparent", 15, 15, 491, 10, 11, "transparent");
            cells.addElement(startHandle);
            if (FeatureFlags.isEnabled(150)) {
               endHandle = new AnnotationMarker("annalignment", 15, 15, 1167, 21, 22, "alignment");
               cells.addElement(endHandle);
            }

            cells.addElement(new AnnotationMarker("annhyperlink", 15, 15, 460, 6, "hyperlink"));
            cells.addElement(new AnnotationMarker("annback", 15, 15, 463, 9, "behind"));
            cells.addElement(new AnnotationMarker("annheadmore", 15, 15, 464, 12, "increasearrowhead"));
            cells.addElement(new AnnotationMarker("annheadless", 15, 15, 465, 13, "decreasearrowhead"));

            clipboard = new AnnotationMarker("annangleflip", 15, 15, 784, 17, 18, "angleflip");

            cells.addElement(clipboard);

            if (AppUtil.isRotationEnabled()) {
               cells.addElement(new AnnotationMarker("annrotater", 15, 15, 122, 15, "rotater"));
               cells.addElement(new AnnotationMarker("annrotatel", 15, 15, 123, 14, "rotatel"));
            }

            cells.addElement(new AnnotationMarker("anndelete", 15, 15, 451, 1, "delete"));

         }
      } catch (Exception ex) {

      }

   }


   /**
    * Every value set here except logName is overwritten by init.
    */
   public AnnotationDialog(String applicationNumber, int dialogMode, boolean isServerDocument2, String host) {
      this.logName = applicationNumber;
      this.editMode2 = dialogMode;
      this.editable = isServerDocument2;
      this.title2 = host;
   }


   public void init(Image2 canvas, int editMode, boolean isServerDocument, String mode, Object owner, boolean isApplet) {
      this.canvas = canvas;
      this.editMode2 = editMode;
      this.editable = isServerDocument;
      this.title2 = mode;
      this.owner = owner;
      // A new context is created on each call, replacing any earlier one.
      host = new AnnotationContext(logName, mode, isServerDocument, canvas, isApplet);
   }


   public void setDebugMode(boolean b) {
      debugMode = b;
   }


   public void setCursorState(boolean show, Rect area, boolean allow) {
      hasCursor = show;
      dirty4 = allow;
      if (area != null) {
         // Stores a copy of the area; a null area keeps the previous bounds.
         cursorBounds = new Rect(area);
      }
   }

}
