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
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.graphic.BevelBorder;
import app.graphic.FontDialog;

import app.image.Image2;
import app.image.ImageBuffer;
import ji.io.DocumentReader;
import app.graphic.ButtonConfig;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.BaseDialog;
import ji.v1base.ComponentBase;
import ji.v1base.InputField;
import ji.v1base.jiPanel;
import ji.v1event.AppEvent;
import ji.v1event.ProgressListener;
import ji.awt.AwtHelper;
import ji.awt.DisplayTheme;
import app.image.DecodeParams;
import ji.net.UrlLoader;
import ji.render.ViewOffset;

import java.awt.Polygon;
import ji.awt.PointList;
import ji.awt.PathPoint;
import ji.awt.XAllIterator;
import ji.document.DocumentPanel2;
import ji.v1event.EventFlag;
import java.awt.Color;
import app.graphic.DrawUtil;
import java.awt.Image;
import java.awt.SystemColor;
import ji.awt.Extent;
import ji.font.FontSettings;
import ji.font.FontFactory;
import ji.io.Log;
import ji.secure.SecurityInfo;
import ji.secure.SecurityEntry;
import java.util.StringTokenizer;
import ji.secure.SecurityOptions;
import ji.util.MathUtil;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import ji.awt.Position;
import app.graphic.ColorSelectionListener;
import ji.res.ResourceLoader;
import ji.res.ResourceStrings;
import ji.secure.SecuritySet;
import ji.secure.SecurityXml;
import ji.v1base.DocumentModel;
import java.awt.event.KeyEvent;

import ji.v1event.ClipboardEvent;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import ji.v1event.DocumentCommand;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import ji.awt.Tokenizer;
import ji.io.ByteSink;
import ji.net.ConnectionErrors;
import ji.secure.AccessRights;

import ji.util.HttpUpload;
import ji.zip.Gzip;
import ji.secure.PermissionEntry;
import ji.secure.Permission;
import ji.secure.PermissionSet;
import ji.wang.WangAnnotationTypes;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowEvent;
import ji.util.KeyList;

import ji.secure.SecuritySettings;
import ji.awt.ToolButton;
import app.graphic.InputDialog;
import app.graphic.DialogCallback;
import ji.res.ResourceTable;
import ji.res.Resources;


public class AnnotationDialog {

   /**
    * Registered on the dialog's option checkboxes: a change re-reads the options into label and
    * refreshes the dialog from it.
    */
   class ChoiceListener implements ItemListener {

      public void itemStateChanged( ItemEvent ie )
		{	try
			{	try
				{	if( commentField != null )
						commentField.setText( "" );
				}
				catch( Exception ex ){}
				try
				{	if( colorChoice != null )
					{	if( ie.getSource().equals( highlightBox ) || ie.getSource().equals( optionCheckbox3 ) || ie.getSource().equals( listTextCheckbox ) || ie.getSource().equals( noneCheckbox ) )
							colorChoice.removeAll();
						// nilCheckbox may be absent, so it is null-checked apart from the other
						// boxes.
						if( ( nilCheckbox != null ) && ie.getSource().equals( nilCheckbox ) )
							colorChoice.removeAll();
					}
				}
				catch( Exception ex ){}

				// Any option change re-reads the fields and updates the label at once. Failures
				// here are printed, while the clearing steps above fail silently.
				collectResult();
				annotation.setLabel( label );
				refreshFields( annotation, document );
			}
			catch( Exception e )
			{	e.printStackTrace();
			}
		}}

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

    EditTask()
    {
    }}

   /**
    * Static, so one lock object is shared by every dialog instance.
    */
   private static Object lock = new Object();
   private AnnotationContext host;
   private boolean started = false;
   private boolean editable = false;
   private String title2 = null;
   // mapPoint's page to view factor: the canvas hands the engine page pixels, so 1.
   private double scale = 1.0;
   private long originX;
   private long originY;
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
   private DisplayTheme annotationTheme = null;
   private ImageBuffer offscreenImage = null;
   private static int focusState = 1;
   private int handleSize = 20;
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
   private AnnotationEncoder encoder = new AnnotationEncoder();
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
   private AssociationEntry[] entries = null;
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
   protected SecurityLibrary caret = null;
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
      this.imageCanvas = canvas;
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

  private boolean dirty2 = false;

  private Rect bounds;

  private Rect hoverStyle;

  private Rect bounds2;

  private Rect clipBounds;

  private int mode;

  private boolean dirty5;

  private boolean cached = false;

  private boolean busy3 = false;

  private DecodeParams context2 = null;

  private int arrowLength = 40;

  private double scaleFactor = 0.0d;

  private int pendingCount = 0;

  private long offsetX = 0L;

  private int caretOffset = 0;

  private boolean painting = false;

  private int highlightIndex = 0;

  private boolean busy = false;

  private boolean dirty = false;

  private int offsetX2 = 0;

  private int offsetY2 = 0;

  private Thread paintThread = null;
  private Checkbox highlightBox = null;
  private CheckboxGroup group = null;
  private Button actionButton = null;

  private int lastRow = 0;

  private int anchor = 0;

  private boolean pendingUpdate = false;

  private boolean previewMode = false;

  private boolean hasFocus = false;

  private boolean dirty3 = false;

  private ItemMap bindings = null;

  private String title = null;


  public static final Annotation[] getSortedAnnotations(AnnotationSet set, int page, int kind, int sortMode) {
    ItemMap matches = new ItemMap("jiAnnotate3");
    if (set != null && set.count() > 0) {
      AwtHelper keys = set.keys();
      // A negative kind or page means that filter is off. An annotation counts as on a page when
      // isVisibleAt returns that same page number.
      if (kind >= 0) {
        if (page >= 0) {
          while (keys.hasNext()) {
            Annotation an = set.get(keys.next());
            if (an.isVisibleAt(page) == page && an.getKind() == kind) {
              matches.add(an);
            }
          }
        } else {
          while (keys.hasNext()) {
            Annotation an = set.get(keys.next());
            if (an.getKind() == kind) {
              matches.add(an);
            }
          }
        }
      } else if (page >= 0) {
        while (keys.hasNext()) {
          Annotation an = set.get(keys.next());
          if (an.isVisibleAt(page) == page) {
            matches.add(an);
          }
        }
      } else {
        while (keys.hasNext()) {
          matches.add(set.get(keys.next()));
        }
      }
    }
    java.util.TreeMap sorted = new java.util.TreeMap();
    for (int index = 0; index < matches.size(); index++) {
      Annotation an = (Annotation)matches.itemAt(index);
      if (sortMode == 1) {
        // Each number is left-padded to 10 characters so that string order of the keys matches
        // numeric order for non-negative ints. For example, serial 42 becomes "0000000042". Ten
        // digits hold any int.
        String pageText = "0000000000".concat(String.valueOf(String.valueOf(an.isVisibleAt(1))));
        String pageKey = pageText.substring(pageText.length() - 10, pageText.length());
        String xText = "0000000000".concat(String.valueOf(String.valueOf(an.getPosition().x)));
        String xKey = xText.substring(xText.length() - 10, xText.length());
        String yText = "0000000000".concat(String.valueOf(String.valueOf(an.getPosition().y)));
        String yKey = yText.substring(yText.length() - 10, yText.length());
        String serialText = "0000000000".concat(String.valueOf(String.valueOf(an.getSerial())));
        String serialKey = serialText.substring(serialText.length() - 10, serialText.length());
        // The trailing name and match index keep every key unique, so no match overwrites another
        // and result below is filled exactly.
        sorted.put(String.valueOf(String.valueOf(new StringBuffer("").append(pageKey).append(yKey).append(xKey)
            .append(serialKey).append(":").append(an.getName()).append(":").append(index))), an);
      } else {
        String serialText = "0000000000".concat(String.valueOf(String.valueOf(an.getSerial())));
        String serialKey = serialText.substring(serialText.length() - 10, serialText.length());
        sorted.put(String.valueOf(String.valueOf(new StringBuffer("").append(serialKey).append(":").append(an.getName())
            .append(":").append(index))), an);
      }
    }
    Annotation[] result = new Annotation[matches.size()];
    AwtHelper keys = new AwtHelper(new Vector(sorted.keySet()));
    int index = 0;
    while (keys.hasNext()) {
      result[index++] = (Annotation)sorted.get(keys.next());
    }
    return result;
  }

  public static Annotation findByName(AnnotationSet set, String name) {
    if (set != null && set.count() > 0) {
      ItemMap ordered = new ItemMap("newList");
      AwtHelper keys = set.keys();
      int maxSerial = 0;
      while (keys.hasNext()) {
        maxSerial = Math.max(maxSerial, set.get(keys.next()).getSerial());
      }
      AwtHelper keys2 = set.keys();
      int nextKey = -2;
      while (keys2.hasNext()) {
        Annotation an = set.get(keys2.next());
        // Annotations without a serial get keys -2, -3 and so on, so they do not collide with one
        // another.
        if (an.hasSerial()) {
          ordered.put("".concat(String.valueOf(String.valueOf(an.getSerial()))), an);
          continue;
        }
        ordered.put("".concat(String.valueOf(String.valueOf(nextKey--))), an);
      }
      AwtHelper keys3 = ordered.keys();
      // name must be non-null whenever the set is non-empty. The first case-insensitive match in
      // key order of ordered wins. Null is returned for an empty set or no match.
      String lowerName = name.toLowerCase();
      while (keys3.hasNext()) {
        Annotation an = (Annotation)ordered.get(keys3.next());
        if (an.getName().toLowerCase().equals(lowerName)) {
          return an;
        }
      }
    }
    return null;
  }

  public void layoutAll(Component target, ProgressListener progress, AnnotationSet set, DecodeParams context, int page, DocumentPanel document) {
    if (set != null && set.count() > 0) {
      AwtHelper keys = set.keys();
      while (keys.hasNext()) {
        Annotation an = set.get(keys.next());
        // Only annotations on the given page are laid out. The filter text passed is the title2
        // field, not a parameter.
        if (an.isVisibleAt(page) == page) {
          an.layout(target, progress, context, title2, document);
        }
      }
    }
  }

  public final void drawAnnotationSet(DecodeParams context, ViewOffset view, Graphics g, AnnotationSet list, double zoomLevel, int pageW, int pageH, boolean autoScaleFlag, Rect bounds, Rect hoverStyle, int mode, boolean isCached, Component target, DocumentPanel document, Rect clipBounds, DisplayTheme theme, Rect offscreenBounds, boolean drawPrimary, boolean drawSpecial, boolean drawOverlay, boolean drawHighlight, int offsetX, int offsetY, int currentPage, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex, boolean autoScale) throws Exception {
    Rectangle saved = null;
    try {
      painting = true;
      pendingUpdate = false;
      if (g != null) {
        saved = g.getClipBounds();
      }
      if (list != null) {
        // Only synchronous paints clear the item map. Async shadow updates keep what earlier
        // paints registered.
        if (!async) {
          clearItemMap();
        }
        if (list.count() > 0) {
          zoom = zoomLevel;
          this.autoScale = autoScale;
          this.context2 = context;
          this.pageWidth = pageW;
          this.pageHeight = pageH;
          this.dirty5 = autoScaleFlag && FeatureFlags.isEnabled(163);
          this.bounds = new Rect(bounds);
          this.hoverStyle = new Rect(hoverStyle);
          this.mode = mode;
          this.cached = isCached;
          this.clipBounds = clipBounds;
          this.annotationTheme = theme;
          this.bounds2 = offscreenBounds;
          offsetX2 = offsetX;
          offsetY2 = offsetY;
          // Page numbers below 1 are treated as page 1.
          int pageNumber = Math.max(currentPage, 1);
          ItemMap v = new ItemMap("newAnnotList");
          Graphics g1 = g;
          if (drawHighlight) {
            AwtHelper ev = list.keys();
            int minKey = list.count();
            int maxKey = 0;
            boolean firstPassEnabled = false;
            while (ev.hasNext()) {
              Annotation an = list.get(ev.next());
              if (an.isSpecial() || an.isOverlay() || an.isVisibleAt(pageNumber) != pageNumber || !firstPassEnabled) {
                continue;
              }
              String key = "".concat(String.valueOf(String.valueOf(an.getSerial())));
              // Keys are the bare serial, so two annotations with the same serial keep only the
              // last one seen in this pass.
              v.put(key, an);
              maxKey = Math.max(maxKey, an.getSerial());
              minKey = Math.min(minKey, an.getSerial());
            }
            if (v.size() > 0) {
              // drawRangeItems walks every integer from minKey to maxKey, so its cost follows the
              // span of serials, not the item count. minKey starts at list.count() and maxKey at
              // 0, so with count 3 and serials 10 and 11 the walk covers 3 to 11, and absent keys
              // are skipped.
              drawRangeItems(context, v, view, g1, target, document, minKey, maxKey, pageNumber, progress, name, async, forceRedraw, frameIndex);
            }
            ev = list.keys();
            v.clear();
            minKey = list.count();
            maxKey = 0;
            while (ev.hasNext()) {
              Annotation an = list.get(ev.next());
              if (an.isSpecial() || an.isOverlay() || an.isVisibleAt(pageNumber) != pageNumber) {
                continue;
              }
              String key = "".concat(String.valueOf(String.valueOf(an.getSerial())));
              v.put(key, an);
              maxKey = Math.max(maxKey, an.getSerial());
              minKey = Math.min(minKey, an.getSerial());
            }
            if (v.size() > 0) {
              drawRangeItems(context, v, view, g1, target, document, minKey, maxKey, pageNumber, progress, name, async, forceRedraw, frameIndex);
            }
          }
          // Later passes paint over earlier ones. This pass takes special, non-overlay items. The
          // next pass takes special overlay items, and drawPrimary takes every special item, so
          // overlays can be drawn twice when both flags are set.
          if (drawOverlay) {
            AwtHelper ev = list.keys();
            v.clear();
            int minKey = list.count();
            int maxKey = 0;
            while (ev.hasNext()) {
              Annotation an = list.get(ev.next());
              if (!an.isSpecial() || an.isOverlay() || an.isVisibleAt(pageNumber) != pageNumber) {
                continue;
              }
              // Kind 8 items in cached mode are drawn only while the document has a selection
              // range. document must be non-null here.
              if (an.getKind() == 8 && isCached) {
                if (document.hasSelectionRange()) {
                  String key = "".concat(String.valueOf(String.valueOf(an.getSerial())));
                  v.put(key, an);
                  maxKey = Math.max(maxKey, an.getSerial());
                  minKey = Math.min(minKey, an.getSerial());
                }
                continue;
              }
              String key = "".concat(String.valueOf(String.valueOf(an.getSerial())));
              v.put(key, an);
              maxKey = Math.max(maxKey, an.getSerial());
              minKey = Math.min(minKey, an.getSerial());
            }
            if (v.size() > 0) {
              drawRangeItems(context, v, view, g1, target, document, minKey, maxKey, pageNumber, progress, name, async, forceRedraw, frameIndex);
            }
          }
          if (drawSpecial) {
            AwtHelper ev = list.keys();
            v.clear();
            int minKey = list.count();
            int maxKey = 0;
            while (ev.hasNext()) {
              Annotation an = list.get(ev.next());
              if (!an.isSpecial() || !an.isOverlay() || an.isVisibleAt(pageNumber) != pageNumber) {
                continue;
              }
              String key = "".concat(String.valueOf(String.valueOf(an.getSerial())));
              v.put(key, an);
              maxKey = Math.max(maxKey, an.getSerial());
              minKey = Math.min(minKey, an.getSerial());
            }
            if (v.size() > 0) {
              drawRangeItems(context, v, view, g1, target, document, minKey, maxKey, pageNumber, progress, name, async, forceRedraw, frameIndex);
            }
          }
          if (drawPrimary) {
            AwtHelper ev = list.keys();
            v.clear();
            int minKey = list.count();
            int maxKey = 0;
            while (ev.hasNext()) {
              Annotation an = list.get(ev.next());
              if (!an.isSpecial() || an.isVisibleAt(pageNumber) != pageNumber) {
                continue;
              }
              String key = "".concat(String.valueOf(String.valueOf(an.getSerial())));
              v.put(key, an);
              maxKey = Math.max(maxKey, an.getSerial());
              minKey = Math.min(minKey, an.getSerial());
            }
            if (v.size() > 0) {
              drawRangeItems(context, v, view, g1, target, document, minKey, maxKey, pageNumber, progress, name, async, forceRedraw, frameIndex);
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Paint errors are swallowed and printed only in debug mode, so a failed pass leaves the
      // caller unaware.
      if (AppUtil.isDebug()) {
        e.printStackTrace();
      }
    }
    finally {
      // The clip is restored here because drawItem narrows it to clipBounds for each item.
      try {
        if (saved != null) {
          g.setClip(saved.x, saved.y, saved.width, saved.height);
        }
      }
      catch (Exception ex) {
        // ignore
      }
      painting = false;
    }
  }

  private final void drawRangeItems(DecodeParams context, ItemMap v, ViewOffset view, Graphics g, Component target, DocumentPanel document, int startKey, int endKey, int pageNumber, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex) throws Exception {
    if (FeatureFlags.isEnabled(257)) {
      // With flag 257 the highest serial is drawn first, reversing the stacking order of the
      // serial walk.
      for (int i = endKey; i >= startKey; i--) {
        String key = "".concat(String.valueOf(String.valueOf(i)));
        drawNamedItem(context, v, view, g, target, document, pageNumber, progress, name, async, forceRedraw, frameIndex, key);
      }
    } else {
      for (int i = startKey; i <= endKey; i++) {
        String key = "".concat(String.valueOf(String.valueOf(i)));
        drawNamedItem(context, v, view, g, target, document, pageNumber, progress, name, async, forceRedraw, frameIndex, key);
      }
    }
  }

  private void drawNamedItem(DecodeParams context, ItemMap v, ViewOffset view, Graphics g, Component target, DocumentPanel document, int pageNumber, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex, String key) {
    try {
      Annotation an = (Annotation)v.get(key);
      // Visibility is checked again because the serial walk reaches every key in the range. A
      // missing key yields null and is skipped.
      if (an != null && an.isVisibleAt(pageNumber) == pageNumber) {
        drawItem(context, view, g, an, target, document, pageNumber, progress, name, async, forceRedraw, frameIndex);
      }
    }
    catch (Exception e) {
      // Failures are logged per item, so one bad annotation does not stop the rest of the pass.
      AppUtil.logError(e);
    }
  }

  /**
   * bounds and hoverStyle get new Rect objects, but the clip keeps the caller's object.
   */
  public final void setLayoutRects(Rect newBounds, Rect newHover, Rect newClip) {
    bounds = new Rect(newBounds);
    hoverStyle = new Rect(newHover);
    clipBounds = newClip;
  }

  public final void renderItem(DecodeParams context, ViewOffset view, Graphics g, Annotation an, AnnotationSet set, double zoomLevel, int pageW, int pageH, boolean autoScaleFlag, Rect bound, Rect bound2, int pmode, boolean isCached, Component target, DocumentPanel document, Rect clipBounds, DisplayTheme theme, Rect offscreenBounds, boolean drawPrimary, boolean drawSpecial, boolean drawOverlay, boolean drawHighlight, int offsetX, int offsetY, int currentPage, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex, boolean autoScale) throws Exception {
    Rectangle r = null;
    try {
      if (g != null) {
        r = g.getClipBounds();
      }
      if (an != null) {
        zoom = zoomLevel;
        this.context2 = context;
        this.pageWidth = pageW;
        this.pageHeight = pageH;
        this.dirty5 = autoScaleFlag && FeatureFlags.isEnabled(163);
        this.bounds = new Rect(bound);
        this.hoverStyle = new Rect(bound2);
        mode = pmode;
        cached = isCached;
        bounds2 = offscreenBounds;
        this.clipBounds = clipBounds;
        annotationTheme = theme;
        offsetX2 = offsetX;
        offsetY2 = offsetY;
        this.autoScale = autoScale;
        int pageNumber = Math.max(currentPage, 1);
        boolean visibility = false;
        // Highlight requests draw nothing unless async. Special items need drawSpecial, other
        // items need drawOverlay, and async overrides both.
        boolean draw = !drawHighlight;
        if (!drawSpecial && an.isSpecial()) {
          draw = false;
        }
        if (!drawOverlay && !an.isSpecial()) {
          draw = false;
        }
        if (async) {
          draw = true;
        }
        if (draw) {
          drawItem(context, view, g, an, target, document, pageNumber, progress, name, async, forceRedraw, frameIndex);
        }
      }
    }
    catch (Exception e) {
      // Unlike drawAnnotationSet, the clip is put back only when drawing throws. On success it
      // stays narrowed to clipBounds.
      try {
        if (r != null) {
          g.setClip(r.x, r.y, r.width, r.height);
        }
      }
      catch (Exception ex) {
        // ignore
      }
      if (AppUtil.isDebug()) {
        e.printStackTrace();
      }
    }
  }

  public final boolean isDrawing() {
    return drawing;
  }

  public final boolean isSelected() {
    return annotationsVisible;
  }

  public final boolean isLayoutChanged() {
    return dragging;
  }

  public final void clearLayoutChanged() {
    dragging = false;
  }

  private final void drawItem(DecodeParams context, ViewOffset view, Graphics g, Annotation ann, Component target, DocumentPanel document, int pageNumber, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex) throws Exception {
    try {
      // Cached mode always hides protected items. Edit mode shows a protected item only when it
      // carries flag 1. Flagged items are then hidden unless the document has flag 35.
      if (cached) {
        if (ann.isProtected()) {
          return;
        }
      } else if (editMode) {
        boolean selected = ann.hasFlag(1);
        if (ann.isProtected() && !selected) {
          return;
        }
        if (document != null && (selected && !document.hasFlag(35))) {
          return;
        }
      }
      // When the canvas has a source, its printing state replaces the global suppression check.
      boolean isSuppressed = AppUtil.isSuppressed();
      if (canvas != null && canvas.getSource() != null) {
        isSuppressed = canvas.getSource().isPrinting();
      }
      if (isSuppressed) {
        return;
      }
      if (editMode) {
        boolean isHidden = false;
        if (document != null) {
          isHidden = document.isAnnotationsHidden();
        }
        // Failures while sizing from the document page are ignored. The hidden check below then
        // drops items that still have no size.
        try {
          if (ann.getCachedSize() == null) {
            ann.setScaleSize(document.getPageSize(pageNumber), document.getLeft(), document.getTop(), document.getViewParams().origin);
          }
        }
        catch (Exception ex) {
          // ignore
        }
        if (isHidden && ann.getCachedSize() == null) {
          return;
        }
      } else {
        ann.setScale(context.scaleX, context.scaleY, context.origin);
        Dimension size = ann.getStoredSize();
        // A default stored size is applied only when dimensions are not locked and the item has
        // none yet.
        if (!AppUtil.isDimensionLocked() && size == null && context != null && context.getDefaults() != null) {
          Dimension defaultSize = context.getDefaults().getDefaultSize();
          if (defaultSize != null) {
            ann.setStoredSize(defaultSize, pageNumber);
          }
        }
        Dimension drawnSize = ann.getCachedSize();
        Dimension currentSize = getAnnotationSize();
        // With no cached size yet, auto-sized items take the current size and are laid out. Other
        // items are scaled from the default size and laid out only when it differs from the
        // current one. dragging records that a layout size had to be set while drawing.
        if (drawnSize == null) {
          if (ann.isAutoSized()) {
            ann.setSizeAt(currentSize, context.scaleX, context.scaleY);
            layoutItem(target, progress, ann, context, document);
          } else {
            Dimension defaultSize = context.getDefaults().getDefaultSize();
            if (defaultSize.equals(currentSize) == false) {
              ann.setSizeLevel(defaultSize, pageNumber);
            }
            ann.setScaleSize(currentSize, context.scaleX, context.scaleY, context.origin);
            ann.setResized(true);
            if (defaultSize.equals(currentSize) == false) {
              layoutItem(target, progress, ann, context, document);
            }
          }
          dragging = true;
        } else if (drawnSize != null && currentSize != null && drawnSize.equals(currentSize) == false) {
          ann.setScaleSize(currentSize, context.scaleX, context.scaleY, context.origin);
          ann.setResized(true);
          layoutItem(target, progress, ann, context, document);
        }
      }
      Graphics g1 = g;
      if (g1 != null && clipBounds != null) {
        AppUtil.applyClip(g1, clipBounds.getShape());
      }
      if (ann != null) {
        int pageNumber2 = Math.max(pageNumber, 1);
        boolean drawShadow = false;
        // Active items whose document allows adjusting always take the shadow update path instead
        // of a full draw.
        if (ann.isActiveFlag() && (document.isAdjustEnabled())) {
          async = true;
        }
        // For items that cannot be drawn now, render types 16 and 17 are left as they are. Others
        // are hidden only while annotations are shown and edit mode is off.
        if (!ann.isActive() || !ann.isSelectedFlag() || ann.isVisibleAt(pageNumber2) != pageNumber2 || !ann.matchesFilter(cached, title2, editable)) {
          if (ann.getRenderType() == 16 || ann.getRenderType() == 17) {
          }
          else if (!annotationsVisible || editMode) {
          }
          else {
            ann.setVisibleFlag(false);
          }
        }
        else {
          ann.setEditMode(editMode);
          // Full draws reset highlight and focus. Async updates keep the state from the last full
          // draw.
          if (!async) {
            ann.setHighlighted(false);
            ann.setFocusable(false);
          }
          switch (ann.getRenderType()) {
            case 1: {
              if (async) {
                updateShadow(g1, ann, target, forceRedraw, progress, frameIndex);
              } else {
                drawSegment(context, view, g1, ann, target, document, progress);
              }
              break;
            }
            case 2: {
              if (async) {
                updateShadow(g1, ann, target, forceRedraw, progress, frameIndex);
              } else {
                paintAnnotation(context, view, g1, ann, target, document, progress, true);
              }
              break;
            }
            case 3:
            case 6: {
              if (ann.isToggleable()) {
                int state = 0;
                if (ann.isChecked()) {
                  state = 1;
                }
                // The marker state follows the item, and the label is repainted only when that
                // state changes and no other work is busy.
                if (clipboard != null && clipboard.getState() != state) {
                  clipboard.setState(state);
                  if (!busy) {
                    paintLabel(g1, target, progress, ann);
                  }
                }
              }
              // Kind 8 draws with mode 0. The finally restores the field even when drawing throws.
              int clearVisnTemp = mode;
              if (ann.getKind() == 8) {
                mode = 0;
              }
              try {
                if (async) {
                  updateShadow(g1, ann, target, forceRedraw, progress, frameIndex);
                } else {
                  drawBoxedEnds(context, view, g1, ann, document, progress);
                }
              }
              finally {
                if (ann.getKind() == 8) {
                  mode = clearVisnTemp;
                }
              }
              break;
            }
            case 4:
            case 5: {
              if (async) {
                updateShadow(g1, ann, target, forceRedraw, progress, frameIndex);
              } else {
                drawCurve(context, view, g1, ann, target, document, progress);
              }
              break;
            }
            case 7:
            case 9: {
              if (async) {
                updateShadow(g1, ann, target, forceRedraw, progress, frameIndex);
              } else {
                if (AppUtil.isInteractive()) {
                  // lock is static, so in interactive mode host rendering is serialized across all
                  // dialog instances.
                  synchronized(lock) {
                    if (host != null) {
                      host.renderItem(context, view, g1, ann, target, document, progress, name, pageNumber2, this, logName, clipBounds, drawBorders, cached, pageHeight, zoom, scaleFactor, activeHandle, lastTime, editMode2, editMode, annotationsVisible, drawing, enabled, dirty5, opacity, previewMode, pending, pageWidth);
                    }
                  }
                } else if (host != null) {
                  host.renderItem(context, view, g1, ann, target, document, progress, name, pageNumber2, this, logName, clipBounds, drawBorders, cached, pageHeight, zoom, scaleFactor, activeHandle, lastTime, editMode2, editMode, annotationsVisible, drawing, enabled, dirty5, opacity, previewMode, pending, pageWidth);
                }
              }
              break;
            }
          }
          if (ann.getRenderType() == 7 || ann.getRenderType() == 9) {
            if (startHandle != null) {
              if (ann.isOverlay()) {
                int state = 0;
                if (ann.isLocked()) {
                  state = 1;
                }
                if (startHandle.getState() != state) {
                  startHandle.setState(state);
                  if (!busy) {
                    paintLabel(g1, target, progress, ann);
                  }
                }
              }
            }
            if (endHandle != null) {
              if (ann.isOverlay()) {
                syncRotation(g1, ann, target, progress);
              }
            }
            if (addTool != null) {
              if (ann.isOverlay()) {
                int state = 0;
                if (ann.isCheckedState()) {
                  state = 1;
                }
                if (addTool.getState() != state) {
                  addTool.setState(state);
                  if (!busy) {
                    paintLabel(g1, target, progress, ann);
                  }
                }
              }
            }
          }
          if (AppUtil.moveEnabled) {
            if (ann.isExpired(pageWidth)) {
              ann.setRemoved(false);
            }
          }
        }
      }
      // Items are marked done only when drawing reaches this point. Early returns and exceptions
      // leave the done and pending flags as they were.
      ann.setDone(true);
      ann.setPending(false);
    }
    catch (Exception e) {
      AppUtil.logError(e);
    }
  }
  
  /**
   * Copies the annotation's marker state to endHandle, where states other than 0 and 1 map to 0.
   * It repaints the label only when the state actually changes and repaint is not suppressed.
   */
  private final void syncRotation(Graphics g, Annotation a, Component succ, ProgressListener pl)
  {
    int anchorState = 0;
    
    if (a.getMarkerState() == 0)
      anchorState = 0;
    if (a.getMarkerState() == 1)
      anchorState = 1;

    if (endHandle.getState() != anchorState)
    {
      endHandle.setState(anchorState);

      if (!busy)
        paintLabel(g, succ, pl, a);
    }
  }
  
  /**
   * Returns the node type of the first node containing (x, y), or -1 for no hit, for a null
   * annotation or when an exception is thrown. A negative node type, or type 2 on shapes 4 and 5,
   * is reported as 999 and sets busy3.
   */
  public final int hitTest(int x, int y, Annotation a)
  {
    int nodeNum = -1;
    // Cleared first so busy3 reflects only this call.
    busy3 = false;
    
    if (a != null)
    {
      try
      {
        for (int i = 0, j = a.getNodeCount(); i < j; i++)
        {
          if (a.getNode(i).contains(x, y))
          {
            int nodeType = a.getNodeType(i);
            if (nodeType < 0)
            {
              nodeType = 999;
              busy3 = true;
            }
            if ((a.getShape() == 4 || a.getShape() == 5) &&
                nodeType == 2)
            {
              nodeType = 999;
              busy3 = true;
            }
            // A 999 hit on a non-draggable annotation is reported as a miss and selects nothing.
            if (busy3 && !a.isDraggable())
            {
              busy3 = false;
              return -1;
            }
            a.setSelectedNode(i);
            return nodeType;
          }
        }
      }
      catch (Exception ex){}
    }

    return nodeNum;
  }
  
  /**
   * Caches a base polygon once per annotation, since it is only set while getBasePolygon() is
   * null. Later resizes scale from this base, so scale factors apply to the original geometry.
   * Exceptions leave the base unset.
   */
  private final void convertToPolygon(Annotation a, Graphics g, ViewOffset vo)
  {
    try
    {
      if (a != null)
      {
        switch (a.getShape())
        {
          case 4:
          case 5:
            if (a.getBasePolygon() == null)
            {
              PathPoint p1 = a.getStartPoint();
              PathPoint p2 = a.getEndPoint();

              PointList pl = new PointList();
              pl.append(p1);
              pl.append(p2);
              a.setBasePolygon(pl);
            }
            break;
          case 3:
          case 6:
            if (a.getBasePolygon() == null)
            {
              PointList pl = a.getPolygon();
              a.setBasePolygon(pl);
            }
            break;
          case 1:
            if (a.getBasePolygon() == null)
            {
              Rect r = a.getRect();
              PointList pl = new PointList();
              // resize reads indices 0, 1 and 3, so this top-left, top-right, bottom-right,
              // bottom-left order must hold.
              pl.addPoint((int) r.x, (int) r.y); // top left
              pl.addPoint((int) (r.x + r.width), (int) r.y); // top right
              pl.addPoint((int) (r.x + r.width), (int) (r.y + r.height)); // bottom right
              pl.addPoint((int) r.x, (int) (r.y + r.height)); // bottom left
              a.setBasePolygon(pl);
            }
            break;
          case 2:
            if (a.getBasePolygon() == null)
            {
              PointList pl = new PointList();
              PathPoint pathPoint = a.getStartPoint();
              long x = a.getExtentX();
              long y = a.getExtentY();

              pl.append(pathPoint);
              // The second entry stores the extents, not a second corner.
              pl.addPoint((int) x, (int) y);
              a.setBasePolygon(pl);
            }
            break;
          case 9:
            if (a.getBasePolygon() == null)
            {
              double zoom = a.getScale();
              Rect r = a.getRect();
              // The stored rectangle is unscaled, so the current scale is applied first.
              r = new Rect(r.x, r.y, (int) (r.width * zoom), (int) (r.height * zoom));
              
              if (!a.isPrepared())
                r = new Rect(itemBounds(a, g, vo, context2).getArea());

              PointList pl = new PointList();
              pl.addPoint((int) r.x, (int) r.y); // top left
              pl.addPoint((int) (r.x + r.width), (int) r.y); // top right
              pl.addPoint((int) (r.x + r.width), (int) (r.y + r.height)); // bottom right
              pl.addPoint((int) r.x, (int) (r.y + r.height)); // bottom left
              a.setBasePolygon(pl);
            }
            break;
          default:
            break;
        }
      }
    }
    catch (Exception ex){}
  }

  /**
   * Scales annotation a by factors w and h and stores the result only when it stays at least
   * Environment.minSize and strictly inside context's width and height; otherwise its geometry is
   * left as it was. Stamps (shape 9) ignore w and h and grow by the pixel offsets xOff and yOff.
   */
  public final void resize(Annotation a, double w, double h, Graphics g, ViewOffset vo, DecodeParams context, int xOff, int yOff)
  {
    try
    {
      if (a != null)
      {
        double h2 = 0, w2 = 0;
        Rect inverseNormalizedSize = null;
        Dimension normalizedSize = null;
        Polygon originalPoly = null;
        Polygon newPoly = null;
        Rectangle oldPolyBounds = null;
        boolean closePoly = false;
        boolean validObject = false;

        // For stamps, use same scaling both dimensions
        if (a.getAnnotationType() == 9)
        {
          // Stamps always scale evenly: w=1.2, h=0.8 becomes 1.0 for both.
          w = (w + h)/2;
          h = w;
        }
        else
        // For everything else, scale both dimensions the same when proportional resizing is on.
        if (proportional)
        {
          switch (a.getShape())
          {
            case 5:
            case 4:
              // these shapes keep independent scaling when one of the factors is 1.0
              if (w != 1.0 && h != 1.0)
              {
                // symmetric resize 'handles'
                w = (w + h)/2;
                h = w;
              }
              break;
            default:
              // symmetric resize 'handles'
              w = (w + h)/2;
              h = w;
          }
        }


        // Marked changed before any validity check, so a rejected resize is still flagged.
        a.setChanged(true);

        switch (a.getShape())
        {
          case 1:
            convertToPolygon(a, g, vo);
            PointList points = a.getBasePolygon();
            int[] xInputPoly;
            int[] yInputPoly;

            Rect boundingRect = a.getRect();
            validObject = false;
            xInputPoly = points.getXPoints();
            yInputPoly = points.getYPoints();
            // Relies on the corner order written by convertToPolygon: index 1 is top right and
            // index 3 is bottom left.
            inverseNormalizedSize = new Rect(xInputPoly[0], yInputPoly[0], 
                                             xInputPoly[1] - xInputPoly[0],
                                             yInputPoly[3] - yInputPoly[0]);

            Rect oldRect = new Rect(boundingRect);
            boundingRect.width = (long) (inverseNormalizedSize.width * w);
            boundingRect.height = (long) (inverseNormalizedSize.height * h);
            // Keeps the rectangle centred on its old centre: a width going from 100 to 120 moves x
            // left by 10.
            boundingRect.x -= ((boundingRect.width - oldRect.width) / 2);
            boundingRect.y -= ((boundingRect.height - oldRect.height) / 2);

            if (boundingRect.width >= Environment.minSize && 
                boundingRect.height >= Environment.minSize)
            {
              validObject = true;
              // Touching the image edge counts as outside, as does reaching context.width or
              // context.height.
              if (boundingRect.x <= 0) validObject = false;
              if (boundingRect.y <= 0) validObject = false;
              if (boundingRect.x + boundingRect.width >= context.width)
                validObject = false;
              if ((boundingRect.y + boundingRect.height) >= context.height)
                validObject = false;

              if (validObject)
              {
                if (a.getAnnotationType() == 9)
                {
                  a.setScale((double) boundingRect.width / (double) a.getNormalWidth());
                  a.setRect(boundingRect);
                }
                else
                  a.setRect(boundingRect);
                a.setScaleX(w);
                a.setScaleY(h);
              }
            }
            break;
          case 2:
            convertToPolygon(a, g, vo);
            points = a.getBasePolygon();
            PathPoint edge1 = a.getStartPoint();
            long len1 = a.getExtentX();
            long len2 = a.getExtentY();

            xInputPoly = points.getXPoints();
            yInputPoly = points.getYPoints();

            // Index 1 of the base polygon holds the extents, not a point, so these are the cached
            // extents scaled by w and h.
            len1 = (long) (xInputPoly[1] * w);
            len2 = (long) (yInputPoly[1] * h);

            if (len1 >= Environment.minSize &&
                len2 >= Environment.minSize)
            {
              validObject = true;
              // The extents must fit on both sides of the start point.
              if (edge1.x - len1 <= 0) validObject = false;
              if (edge1.y - len2 <= 0) validObject = false;
              if (edge1.x + len1 >= context.width)
                validObject = false;
              if ((edge1.y + len2) >= context.height)
                validObject = false;
              if (validObject)
              {
                a.setExtent(len1, len2);
                a.setScaleX(w);
                a.setScaleY(h);
              }
            }
            break;
          case 3:
          case 6:
            convertToPolygon(a, g, vo);
            points = a.getBasePolygon();
            PointList polyOriginal = a.getPolygon();

            Polygon polyScaled;
            int centroidX;
            int centroidY;

            int count = polyOriginal.getPointCount();
            int[] xInputPoly2 = polyOriginal.getXPoints();
            int[] yInputPoly2 = polyOriginal.getYPoints();

            xInputPoly = points.getXPoints();
            yInputPoly = points.getYPoints();

            oldPolyBounds = points.getBounds();
            // Scaling is about the centre of the cached polygon's bounds, so repeated resizes work
            // from the same base instead of compounding.
            centroidX = (int) (oldPolyBounds.x + oldPolyBounds.width / 2);
            centroidY = (int) (oldPolyBounds.y + oldPolyBounds.height / 2);

            // The loop runs to the current polygon's point count, so the base arrays need at least
            // that many entries.
            for (int i = 0; i < count; i++)
            {
              xInputPoly2[i] = centroidX + (int) ((xInputPoly[i] - centroidX) * w);
              yInputPoly2[i] = centroidY + (int) ((yInputPoly[i] - centroidY) * h);
            }
            polyScaled = new PointList(xInputPoly2, yInputPoly2, count);
            Rectangle polyBounds = polyScaled.getBounds();

            if (polyBounds.width >= Environment.minSize &&
                polyBounds.height >= Environment.minSize)
            {
              validObject = true;
              if (polyBounds.x <= 0) validObject = false;
              if (polyBounds.y <= 0) validObject = false;
              if (polyBounds.x + polyBounds.width >= context.width)
                validObject = false;
              if ((polyBounds.y + polyBounds.height) >= context.height)
                validObject = false;
              if (validObject)
              {
                a.setPolygon(polyScaled);
                a.setScaleX(w);
                a.setScaleY(h);
              }
            }
            break;
          case 4:
          case 5:
            convertToPolygon(a, g, vo);
            points = a.getBasePolygon();
            PathPoint topleft = a.getStartPoint();
            PathPoint botright = a.getEndPoint();

            xInputPoly = points.getXPoints();
            yInputPoly = points.getYPoints();
            
            // Each endpoint keeps its side of the midpoint: base x 100 and 200 give mid 150, and
            // w=2 moves them to 50 and 250.
            int midX = (xInputPoly[0] + xInputPoly[1])/2;
            int midY = (yInputPoly[0] + yInputPoly[1])/2;

            long offsetX = Math.abs((long) ((midX - xInputPoly[0]) * w));
            if (topleft.x <= midX)
              topleft.x = midX - offsetX;
            else
              topleft.x = midX + offsetX;

            long offsetY = Math.abs((long) ((midY - yInputPoly[0]) * h));
            if (topleft.y <= midY)
              topleft.y = midY - offsetY;
            else
              topleft.y = midY + offsetY;

            offsetX = Math.abs((long) ((xInputPoly[1] - midX) * w));
            if (botright.x >= midX)
              botright.x = midX + offsetX;
            else
              botright.x = midX - offsetX;

            offsetY = Math.abs((long) ((yInputPoly[1] - midY) * h));
            if (botright.y >= midY)
              botright.y = midY + offsetY;
            else
              botright.y = midY - offsetY;

            // Either axis reaching minSize is enough, so a purely horizontal or vertical segment
            // passes.
            if ((Math.abs(botright.x - topleft.x) >= Environment.minSize) ||
                (Math.abs(botright.y - topleft.y) >= Environment.minSize))
            {
              validObject = true;
              if (topleft.x <= 0) validObject = false;
              if (topleft.y <= 0) validObject = false;
              if (botright.x <= 0) validObject = false;
              if (botright.y <= 0) validObject = false;
              if (topleft.x >= context.width) validObject = false;
              if (topleft.y >= context.height) validObject = false;
              if (botright.x >= context.width) validObject = false;
              if (botright.y >= context.height) validObject = false;

              if (validObject)
              {
                a.setStartPoint(topleft);
                a.setEndPoint(botright);
                a.setScaleX(w);
                a.setScaleY(h);
              }
            }
            break;
          case 9:
            // scale the polygon (converting from the rectangle if needed)
            convertToPolygon(a, g, vo);
            if (!a.isPrepared())
              a.prepare();
            
            Rect r = a.getRect();
            
            // don't resize bad objects
            if (r.width >= Environment.minSize && r.height >= Environment.minSize)
            {
              Dimension norm = a.getNormalSize();
              double zoom = a.getScale();

              // The pixel offsets are scaled by the current zoom before being added.
              long longxPoints = (long) (r.width + xOff * zoom);
              long longyPoints = (long) (r.height + yOff * zoom);

              if (a.keepsAspectRatio())
              {
                // The larger offset drives the size and the other follows the normal size ratio:
                // normal 200x100 with new width 300 gives height 150.
                if (xOff > yOff)
                {
                  // scale based on width
                  longyPoints = (int) ((double) longxPoints * norm.height / norm.width);
                }
                else
                {
                  // scale based on height
                  longxPoints = (int) ((double) longyPoints * norm.width / norm.height);
                }
              }

              a.setRect(new Rect(r.x, r.y, longxPoints, longyPoints));
              
              // Now, the width of the rect tells us the new zoom.
              double zoomX = (double) longxPoints / norm.width / zoom;
              double zoomY = (double) longyPoints / norm.height / zoom;
              a.setScale(zoomX);
              a.setScaleX(zoomX);
              a.setScaleY(zoomY);
            }
            
            break;
          default:
            break;
        }
      }
    }
    catch (Exception ex){}
    
    // Runs whether or not the resize was accepted, and also when a is null.
    addEntry(a);
  }


  /**
   * Once set, syncRotation no longer calls paintLabel; no method here clears it.
   */
  public final void suppressRepaint()
  {
    busy = true;
  }
    private boolean busy2 = false;

    // A marker index of 999 stands for dragging the whole shape instead of a single handle.
    public final void applyDrag(int markerIndex, int deltaX, int deltaY, Annotation annotation, int rotation, int modifiers, Graphics gfx, ViewOffset vo, DecodeParams dp) {
        // Returns without changing anything, and without recording an entry, when a drag is
        // already in progress or there is no annotation; every other path reaches addEntry, even
        // when the type is unknown or the drag throws.
        if (this.isBusy()) return;
        if (annotation == null) return;
        try {
            this.busy = true;
            int pointCount = 0;
            if (markerIndex == 999) {
                // Rotation is folded into the deltas only for whole-shape drags (marker 999).
                // Handle drags of type 9 read the rotation from the annotation, and type 2 applies
                // its own flips further down.
                switch (rotation) {
                    case 90:
                        deltaY = -deltaY;
                        break;
                    case 180:
                        deltaX = -deltaX;
                        deltaY = -deltaY;
                        break;
                    case 270:
                        deltaX = -deltaX;
                        break;
                }
                // Bit 0x1 mirrors the horizontal delta and bit 0x2 the vertical one, after
                // rotation is applied. For example, rotation 180 turns (5, -3) into (-5, 3), and
                // bit 0x1 then makes it (5, 3).
                if ((modifiers & 0x1) > 0) deltaX = -deltaX;
                if ((modifiers & 0x2) > 0) deltaY = -deltaY;
            }
            switch (annotation.getShape()) {
                case 9: {
                    // Redirected type 9 annotations go to the host, and their geometry here is
                    // left alone.
                    if (this.host != null && annotation.isRedirected()) {
                        this.host.handleAction(annotation, markerIndex, deltaX, deltaY, rotation);
                        break;
                    }
                    Rect r = annotation.getRect();
                    Dimension size = annotation.getImageSize();
                    int ar = annotation.normalizeAngle(annotation.getRotation() + annotation.getBaseRotation());
                    int br = annotation.getBaseRotation();
                    // The width and height are checked against minSize and scaled as a pair, so
                    // oldW and oldH must be read before any handle case changes them.
                    long oldW = r.width;
                    long oldH = r.height;
                    int minSize = Environment.MIN_SIZE * 2;
                    int minSize2 = Environment.MIN_SIZE * 2;
                    switch (markerIndex) {
                        case 0:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.x = r.x + deltaX;
                                    r.height = r.height + deltaX;
                                    r.width = r.width + deltaY;
                                    r.y = r.y + deltaY;
                                } else {
                                    r.y = r.y + deltaY;
                                    r.height = r.height + deltaY;
                                    r.width = r.width + deltaX;
                                    r.x = r.x + deltaX;
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.y = (r.y + deltaY);
                                    r.width = (r.width - deltaY);
                                    r.height = (r.height + deltaX);
                                    r.x = (r.x + deltaX);
                                } else {
                                    r.y = (r.y + deltaY);
                                    r.height = (r.height - deltaY);
                                    r.x = (r.x + deltaX);
                                    r.width = (r.width + deltaX);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.width = (r.width + deltaY);
                                    r.y = (r.y + deltaY);
                                    r.x = (r.x + deltaX);
                                    r.height = (r.height - deltaX);
                                } else {
                                    r.width = (r.width - deltaX);
                                    r.height = (r.height + deltaY);
                                    r.x = (r.x + deltaX);
                                    r.y = (r.y + deltaY);
                                }
                            } else {
                                r.x = (r.x + deltaX);
                                r.y = (r.y + deltaY);
                                if (ar == 90 || ar == 270) {
                                    r.width = (r.width - deltaY);
                                    r.height = (r.height - deltaX);
                                } else {
                                    r.width = (r.width - deltaX);
                                    r.height = (r.height - deltaY);
                                }
                            }
                            // With keep-aspect, the image size sets the ratio. If the width
                            // changed, the height follows it; otherwise the width follows the
                            // height. A 400x200 image with a new width of 150 gives a height of
                            // 75, and the cast drops any fraction.
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.width) {
                                    r.height = (int) ((double) r.width * size.height / size.width);
                                } else {
                                    r.width = (int) ((double) r.height * size.width / size.height);
                                }
                            }
                            // A box narrower or shorter than twice MIN_SIZE skips setDirty and
                            // resize. The final check after the switch uses the same limit, so the
                            // rect is not stored either.
                            if (r.width < minSize) break;
                            if (r.height < minSize) break;
                            annotation.setDirty(true);
                            // When flag 130 is on, handle drags skip the immediate resize.
                            // Whole-shape drags (999) always resize.
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 1:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.y = (r.y + deltaY);
                                    r.width = (r.width + deltaY);
                                    r.height = (r.height - deltaX);
                                } else {
                                    r.y = (r.y + deltaY);
                                    r.height = (r.height + deltaY);
                                    r.width = (r.width - deltaX);
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.width = (r.width + deltaY);
                                    r.height = (r.height + deltaX);
                                    r.x = (r.x + deltaX);
                                } else {
                                    r.x = (r.x + deltaX);
                                    r.height = (r.height + deltaY);
                                    r.width = (r.width + deltaX);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.width = (r.width - deltaY);
                                    r.x = (r.x + deltaX);
                                    r.height = (r.height - deltaX);
                                } else {
                                    r.x = (r.x + deltaX);
                                    r.width = (r.width - deltaX);
                                    r.height = (r.height - deltaY);
                                }
                            } else if (ar == 90 || ar == 270) {
                                r.width = (r.width - deltaY);
                                r.y = (r.y + deltaY);
                                r.height = (r.height + deltaX);
                            } else {
                                r.width = (r.width + deltaX);
                                r.y = (r.y + deltaY);
                                r.height = (r.height - deltaY);
                            }
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.width) {
                                    r.height = (int) ((double) r.width * size.height / size.width);
                                } else {
                                    r.width = (int) ((double) r.height * size.width / size.height);
                                }
                            }
                            if (r.width < minSize) break;
                            if (r.height < minSize) break;
                            annotation.setDirty(true);
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 2:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.height = (r.height - deltaX);
                                    r.width = (r.width - deltaY);
                                } else {
                                    r.width = (r.width - deltaX);
                                    r.height = (r.height - deltaY);
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.width = (r.width + deltaY);
                                    r.height = (r.height - deltaX);
                                } else {
                                    r.width = (r.width - deltaX);
                                    r.height = (r.height + deltaY);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.width = (r.width - deltaY);
                                    r.height = (r.height + deltaX);
                                } else {
                                    r.width = (r.width + deltaX);
                                    r.height = (r.height - deltaY);
                                }
                            } else if (ar == 90 || ar == 270) {
                                r.width = (r.width + deltaY);
                                r.height = (r.height + deltaX);
                            } else {
                                r.width = (r.width + deltaX);
                                r.height = (r.height + deltaY);
                            }
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.width) {
                                    r.height = (int) ((double) r.width * size.height / size.width);
                                } else {
                                    r.width = (int) ((double) r.height * size.width / size.height);
                                }
                            }
                            if (r.width < minSize) break;
                            if (r.height < minSize) break;
                            annotation.setDirty(true);
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 3:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.x = (r.x + deltaX);
                                    r.height = (r.height + deltaX);
                                    r.width = (r.width - deltaY);
                                } else {
                                    r.height = (r.height - deltaY);
                                    r.width = (r.width + deltaX);
                                    r.x = (r.x + deltaX);
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.height = (r.height - deltaX);
                                    r.width = (r.width - deltaY);
                                    r.y = (r.y + deltaY);
                                } else {
                                    r.width = (r.width - deltaX);
                                    r.height = (r.height - deltaY);
                                    r.y = (r.y + deltaY);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.height = (r.height + deltaX);
                                    r.width = (r.width + deltaY);
                                    r.y = (r.y + deltaY);
                                } else {
                                    r.width = (r.width + deltaX);
                                    r.height = (r.height + deltaY);
                                    r.y = (r.y + deltaY);
                                }
                            } else if (ar == 90 || ar == 270) {
                                r.x = (r.x + deltaX);
                                r.width = (r.width + deltaY);
                                r.height = (r.height - deltaX);
                            } else {
                                r.x = (r.x + deltaX);
                                r.width = (r.width - deltaX);
                                r.height = (r.height + deltaY);
                            }
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.width) {
                                    r.height = (int) ((double) r.width * size.height / size.width);
                                } else {
                                    r.width = (int) ((double) r.height * size.width / size.height);
                                }
                            }
                            if (r.width < minSize) break;
                            if (r.height < minSize) break;
                            annotation.setDirty(true);
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 999:
                            if (ar == 90 || ar == 270) {
                                r.width = (r.width + deltaY);
                                r.height = (r.height + deltaX);
                            } else {
                                r.width = (r.width + deltaX);
                                r.height = (r.height + deltaY);
                            }
                            // Whole-shape drag always keeps the original aspect ratio
                            if (oldW != r.width) {
                                // Here the ratio comes from the old box, not the image. A 200x100
                                // box whose width grows to 260 gets a height of 130.
                                r.height = (int) ((double) r.width * oldH / oldW);
                            } else {
                                r.width = (int) ((double) r.height * oldW / oldH);
                            }
                            if (r.width < minSize) break;
                            if (r.height < minSize) break;
                            annotation.setDirty(true);
                            this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                    }
                    // The new box is stored, and the cached point list dropped, only for auto-size
                    // annotations that meet the minimum on both sides.
                    if (r.width >= minSize && r.height >= minSize && annotation.isAutoSize()) {
                        annotation.setRect(r);
                        annotation.setPointList(null);
                    }
                    break;
                }
                case 1: {
                    Rect r = annotation.getRect();
                    switch (markerIndex) {
                        case 0:
                            // Moving the left edge shrinks the width by the same amount, so the
                            // right side stays put. The same holds for the top edge at handles 0
                            // and 1.
                            r.x = (r.x + deltaX);
                            r.width = (r.width - deltaX);
                            r.y = (r.y + deltaY);
                            r.height = (r.height - deltaY);
                            annotation.setDirty(true);
                            break;
                        case 1:
                            r.width = (r.width + deltaX);
                            r.y = (r.y + deltaY);
                            r.height = (r.height - deltaY);
                            annotation.setDirty(true);
                            break;
                        case 2:
                            r.width = (r.width + deltaX);
                            r.height = (r.height + deltaY);
                            annotation.setDirty(true);
                            break;
                        case 3:
                            r.x = (r.x + deltaX);
                            r.width = (r.width - deltaX);
                            r.height = (r.height + deltaY);
                            annotation.setDirty(true);
                            break;
                        case 999:
                            boolean b = true;
                            this.convertToPolygon(annotation, gfx, vo);
                            Rectangle rPolygon = annotation.getPointList().getBounds();
                            Rectangle rRect = annotation.getRect().toRectangle();
                            // The scale factor is the rect half-width plus the drag, over the
                            // half-width of the converted polygon. A rect 100 wide, a drag of 10
                            // and a polygon 80 wide give |50 + 10| / 40 = 1.5. Both halves are
                            // integer divisions.
                            double ratioX = (double) Math.abs(rRect.width / 2 + deltaX) / (rPolygon.width / 2);
                            double ratioY = (double) Math.abs(rRect.height / 2 + deltaY) / (rPolygon.height / 2);
                            if (b) this.resize(annotation, ratioX, ratioY, gfx, vo, dp, deltaX, deltaY);
                            break;
                    }
                    // A whole-shape drag resizes through the polygon and never stores the rect. A
                    // handle drag that leaves the width or height below MIN_SIZE is dropped.
                    if (r.width < Environment.MIN_SIZE || r.height < Environment.MIN_SIZE || markerIndex == 999)
                        break;
                    annotation.setRect(r);
                    annotation.setPointList(null);
                    break;
                }
                case 2: {
                    PathPoint pt = annotation.getStart();
                    long offsetX = annotation.getOffsetX();
                    long offsetY = annotation.getOffsetY();
                    // At rotation 0 or 180 the deltas are negated for 180 and mirrored by the
                    // modifier bits. At 90 or 270 only rotation 270 negates them, and the modifier
                    // bits are not applied.
                    if (rotation == 0 || rotation == 180) {
                        int dx = deltaX;
                        int dy = deltaY;
                        if (rotation == 180) {
                            dx = -deltaX;
                            dy = -deltaY;
                        }
                        if ((modifiers & 0x1) > 0) {
                            dx = -dx;
                        }
                        if ((modifiers & 0x2) > 0) {
                            dy = -dy;
                        }
                        switch (markerIndex) {
                            case 0:
                                // Offsets are the half-extents about the start point. The top and
                                // left handles subtract the delta, and the bottom and right
                                // handles add it.
                                offsetY = (offsetY + -dy);
                                annotation.setDirty(true);
                                break;
                            case 1:
                                offsetX = offsetX + dx;
                                annotation.setDirty(true);
                                break;
                            case 2:
                                offsetX = (offsetX + -dx);
                                annotation.setDirty(true);
                                break;
                            case 3:
                                offsetY = offsetY + dy;
                                annotation.setDirty(true);
                                break;
                            case 999:
                                offsetX += deltaX;
                                offsetY += deltaY;
                                this.convertToPolygon(annotation, gfx, vo);
                                PointList pointsCircle = annotation.getPointList();
                                int[] xs = pointsCircle.getXs();
                                int[] ys = pointsCircle.getYs();
                                // The scale is the new offset over the second x and y of the
                                // converted point list, so that list needs at least two points.
                                // The raw deltas are used here because, for marker 999, they were
                                // already rotated and mirrored at the top.
                                this.resize(annotation, (double) offsetX / xs[1], (double) offsetY / ys[1], gfx, vo, dp, deltaX, deltaY);
                                break;
                        }
                        // Offsets below MIN_SIZE are discarded. A whole-shape drag has already
                        // been applied by resize, so nothing more is stored.
                        if (offsetX < Environment.MIN_SIZE || offsetY < Environment.MIN_SIZE || markerIndex == 999)
                            break;
                        // Only accept the new size while the shape stays inside the image
                        boolean moveable = true;
                        // Both limits are exclusive. With pt.x = 50, an offset of 50 reaches 0 and
                        // is refused, and so is an edge landing exactly on dp.width or dp.height.
                        // The 90/270 branch stores offsets without this check.
                        if (pt.x - offsetX <= 0) moveable = false;
                        if (pt.y - offsetY <= 0) moveable = false;
                        if (pt.x + offsetX >= dp.width) moveable = false;
                        if (pt.y + offsetY >= dp.height) moveable = false;
                        if (moveable) {
                            annotation.setOffset(offsetX, offsetY);
                            annotation.setStart(pt);
                            annotation.setPointList(null);
                        }
                        break;
                    } else {
                        int dx = deltaX;
                        int dy = deltaY;
                        if (rotation == 270) {
                            dx = -deltaX;
                            dy = -deltaY;
                        }
                        switch (markerIndex) {
                            case 0:
                                offsetX = offsetX + -dx;
                                annotation.setDirty(true);
                                break;
                            case 1:
                                offsetY = offsetY + -dy;
                                annotation.setDirty(true);
                                break;
                            case 2:
                                offsetY = offsetY + dy;
                                annotation.setDirty(true);
                                break;
                            case 3:
                                offsetX = offsetX + dx;
                                annotation.setDirty(true);
                                break;
                            case 999:
                                offsetX += deltaX;
                                offsetY += deltaY;
                                this.convertToPolygon(annotation, gfx, vo);
                                PointList pointsCircle = annotation.getPointList();
                                int[] xs = pointsCircle.getXs();
                                int[] ys = pointsCircle.getYs();
                                this.resize(annotation, (double) offsetX / xs[1], (double) offsetY / ys[1], gfx, vo, dp, deltaX, deltaY);
                                break;
                        }
                        if (offsetX < Environment.MIN_SIZE || offsetY < Environment.MIN_SIZE || markerIndex == 999)
                            break;
                        annotation.setOffset(offsetX, offsetY);
                        annotation.setStart(pt);
                        annotation.setPointList(null);
                        break;
                    }
                }
                case 7: {
                    // Shape 7 (no type now; text is 9) is handled entirely by the host. With no
                    // host the drag changes nothing, but commit and addEntry still run.
                    if (this.host != null) {
                        this.host.handleAction(annotation, markerIndex, deltaX, deltaY, rotation);
                    }
                    break;
                }
                case 5:
                case 4: {
                    PathPoint pt = annotation.getStart();
                    PathPoint pte = annotation.getEnd();
                    switch (markerIndex) {
                        case 0:
                            // The cached point list is cleared before an endpoint moves, so it
                            // gets rebuilt from the new start and end.
                            annotation.setPointList(null);
                            pt.x = pt.x + deltaX;
                            pt.y = pt.y + deltaY;
                            annotation.setDirty(true);
                            break;
                        case 1:
                            annotation.setPointList(null);
                            pte.x = pte.x + deltaX;
                            pte.y = pte.y + deltaY;
                            annotation.setDirty(true);
                            break;
                        case 2:
                        case 999:
                            this.convertToPolygon(annotation, gfx, vo);
                            PointList pointsCircle = annotation.getPointList();
                            int[] xs = pointsCircle.getXs();
                            int[] ys = pointsCircle.getYs();
                            double reX = 1;
                            double reY = 1;
                            try {
                                if (xs[1] != xs[0]) {
                                    // The factor is the new half-span of the endpoints over the
                                    // half-span between the first two converted points. Start 0
                                    // and end 100 give 50; xs of 0 and 80 give 40; a drag of 10
                                    // gives 60 / 40 = 1.5. Equal points, or an exception while
                                    // indexing, leave the factor at 1.
                                    reX = (deltaX + Math.abs((double) (pte.x - pt.x) / 2)) / (Math.abs((double) (xs[1] - xs[0]) / 2));
                                }
                                if (ys[1] != ys[0]) {
                                    reY = (deltaY + Math.abs((double) (pte.y - pt.y) / 2)) / (Math.abs((double) (ys[1] - ys[0]) / 2));
                                }
                            } catch (Exception ex) {
                            }
                            this.resize(annotation, reX, reY, gfx, vo, dp, deltaX, deltaY);
                            break;
                    }
                    // Endpoints are stored when either axis spans at least MIN_SIZE. For marker 2
                    // and 999 the resize has already changed the shape.
                    if ((Math.abs(pte.x - pt.x) >= Environment.MIN_SIZE || Math.abs(pte.y - pt.y) >= Environment.MIN_SIZE) && markerIndex != 999 && markerIndex != 2) {
                        annotation.setStart(pt);
                        annotation.setEnd(pte);
                        annotation.setPointList(null);
                    }
                    // This runs after every drag of types 4 and 5, whether or not the endpoints
                    // were stored, so each call divides the current scale value by the decode
                    // scale factor again.
                    if (annotation.hasScale()) {
                        annotation.setScale(annotation.getScaleValue() / dp.getScaleFactor());
                    }
                    break;
                }
                case 3:
                case 6: {
                    if (markerIndex == 999) {
                        // The original polygon is captured before convertToPolygon replaces the
                        // point list. The ratio then compares its bounds with the converted
                        // bounds, in the same way as the rect case.
                        Polygon p1 = annotation.getPolygonPoints();
                        this.convertToPolygon(annotation, gfx, vo);
                        Rectangle r1 = annotation.getPointList().getBounds();
                        Rectangle r2 = p1.getBounds();
                        double ratioX = (double) Math.abs(r2.width / 2 + deltaX) / (r1.width / 2);
                        double ratioY = (double) Math.abs(r2.height / 2 + deltaY) / (r1.height / 2);
                        this.resize(annotation, ratioX, ratioY, gfx, vo, dp, deltaX, deltaY);
                    } else {
                        PointList pointsCircle = annotation.getPolygonPoints();
                        pointCount = pointsCircle.size();
                        int[] xs = pointsCircle.getXs();
                        int[] ys = pointsCircle.getYs();
                        annotation.setPointList(null);
                        // Marker indices outside the polygon wrap around to its other end
                        int x = markerIndex;
                        int y = markerIndex;
                        // Only two out-of-range values have a meaning: any index at or past the
                        // end maps to vertex 0, and any negative index maps to the last vertex.
                        // With 5 points, index 7 becomes 0 and index -3 becomes 4. No modulo is
                        // taken.
                        if (x >= pointCount) x = 0;
                        if (x < 0) x = pointCount - 1;
                        if (y >= pointCount) y = 0;
                        if (y < 0) y = pointCount - 1;
                        xs[x] += deltaX;
                        ys[y] += deltaY;
                        annotation.setDirty(true);
                        // The edited coordinate arrays are rebuilt into a new PointList with the
                        // original count, and the cached point list is cleared on both sides of
                        // the update.
                        annotation.setPolygon((Polygon) new PointList(xs, ys, pointCount));
                        annotation.setPointList(null);
                    }
                    // pointCount is set only on vertex drags, so the saved rect of a closed
                    // triangle is restored after a vertex move but not after a whole-shape drag.
                    if (annotation.isClosed() && pointCount == 3) {
                        annotation.setRect(annotation.getSavedRect());
                    }
                    break;
                }
            }
            // commit runs only when no step above threw. Any exception skips it silently, but the
            // entry is still added below.
            annotation.commit();
        } catch (Exception ex) {
        }

        this.addEntry(annotation);
    }

    public final boolean hitTest(Point mp) {
        boolean hit = false;
        // With no cursor area recorded, no point is a hit.
        if (this.cursorArea != null) {
            if (this.cursorArea.contains(mp.x, mp.y)) hit = true;
        }
        return hit;
    }

    private static Object syncLock = new Object();


    private boolean superUser = false;

    private String currentUser = null;

    private Rect viewArea;

    private Rect displayArea;

    private DecodeParams decodeParams = null;

    private Image2 imageCanvas = null;

    private Rect activeItemArea = null;

    private int markerSize = 40;

    /**
     * Bit 1 mirrors x and bit 2 mirrors y in mapPoint.
     */
    private int flipFlags = 0;

    /**
     * Only 90, 180 and 270 rotate; any other value leaves points unrotated.
     */
    private int pageRotation = 0;

    private int layerMask = 0;

    private int imageWidth = 0;

    private int imageHeight = 0;

    private int savedImageWidth = 0;

    private int savedImageHeight = 0;

    private boolean rawTest = false;

    private boolean scaleToImage = false;

    private long extraOffsetX = 0L;

    private long extraOffsetY = 0L;

    private boolean useSavedTransform = false;

    private Rect savedArea = null;

    private boolean filterLocked = false;

    private boolean useOrigin = false;

    private Rect originArea = null;

    private KeyAdapter keyAdapter = null;

    private ChoiceListener choiceListener = null;

    private CheckboxGroup checkboxGroup = null;

    private String labelText = null;

    /**
     * Extra hit area added to the right and bottom of selected items.
     */
    private int anchorSize = 0;

    private AnnotationMarker firstMarker = null;

    private AnnotationMarker secondMarker = null;

    private AnnotationMarker thirdMarker = null;

    private String displayMode = null;

    /**
     * Hit-test cache keyed by level as a decimal string; null means rebuild.
     */
    private ItemMap selectItems = null;

    private int highestLevel = 0;

    private int lowestLevel = 0;

    private boolean useCanvasOffset = false;

    private boolean hideLocked = false;

    private boolean preview = false;

    private int viewWidth = 0;

    private int viewHeight = 0;

    public final Annotation findItemAt(Annotation rectItem, DecodeParams sz, int x, int y,
                                       AnnotationSet set, double azoom, Rect viewArea, Rect bnd,
                                       Graphics g, int rotate, int pageHeight, boolean bCheckStamps,
                                       boolean bCheckPixels, int groupId, boolean bTextOnly,
                                       boolean bMoveToFront, boolean bKeepSearching, boolean bRawTest,
                                       DocumentPanel document) {
        if (set == null) return null;
        try {
            // A point inside the active item area returns rectItem at once, before any level
            // search.
            if (activeItemArea != null && activeItemArea.contains(x, y) && rectItem != null)
                return rectItem;

            int nLowest;
            int nQClip;
            // The level map is built once and kept until clearItemMap sets it to null. Later calls
            // reuse both the map and the cached level range, so changes to the set go unseen until
            // then.
            if (selectItems == null) {
                selectItems = new ItemMap("selectItems");
                set.refresh();
                // The top starts at baseIndex, which is 0, and the bottom at the item count. For
                // three items at levels 5, 6 and 7, the range is 3 to 7, and levels 4 and 3 find
                // nothing.
                nQClip = baseIndex();
                nLowest = set.getCount();
                try {
                    XAllIterator all = set.keys();
                    while (all.hasNext()) {
                        Annotation ok = set.get(all.next());
                        if (ok.maskGroup(groupId) == groupId && ok.isVisible()) {
                            if (bTextOnly) {
                                // In text-only mode only type 8 items are considered, and the
                                // continue keeps them out of the general path. The level range
                                // still widens for locked items that are left out of the map.
                                if (ok.getType() == 8) {
                                    if (this.filterLocked) {
                                        if (!ok.isLockedFor(this.currentUser, this.superUser) && !this.hideLocked)
                                            selectItems.put("" + ok.getLevel(), ok);
                                    } else
                                        selectItems.put("" + ok.getLevel(), ok);

                                    nQClip = Math.max(nQClip, ok.getLevel());
                                    nLowest = Math.min(nLowest, ok.getLevel());
                                }
                                continue;
                            }
                            if (this.filterLocked) {
                                if (!ok.isLockedFor(this.currentUser, this.superUser) && !this.hideLocked)
                                    selectItems.put("" + ok.getLevel(), ok);
                            } else
                                selectItems.put("" + ok.getLevel(), ok);
                            nQClip = Math.max(nQClip, ok.getLevel());
                            nLowest = Math.min(nLowest, ok.getLevel());
                        }
                    }
                } catch (Exception er) {
                    // A failure here leaves a partial map in place, and later calls reuse it as
                    // though it were complete.
                    if (AppUtil.isDebug())
                        er.printStackTrace();
                }
                this.highestLevel = nQClip;
                this.lowestLevel = nLowest;
            } else {
                nQClip = this.highestLevel;
                nLowest = this.lowestLevel;
            }
            Annotation xMyfix = null;
            int amt = 6;
            int amt2 = amt / 2;
            if (selectItems != null) {
                // Group 0 is raised to 1 for this check, while the map was built with the group as
                // given.
                int genus = Math.max(groupId, 1);
                this.decodeParams = sz;
                this.zoom = azoom;
                this.rawTest = bRawTest;
                this.viewArea = new Rect(viewArea);
                this.bounds = bnd;
                this.rotation = rotate;
                this.pageHeight = pageHeight;
                // The bounds are widened by one because inRange compares strictly. With levels 2
                // to 5 and feature 257 off, the search visits 5, 4, 3, 2. With it on, it visits 2,
                // 3, 4, 5.
                int cii = startIndex(nLowest, nQClip);
                nQClip++;
                nLowest--;

                Annotation o;

                while (inRange(cii, nQClip, nLowest)) {

                    boolean okToLocate = true;
                    o = null;
                    try {
                        o = (Annotation) selectItems.get("" + cii);
                    } catch (Exception es) {
                    }
                    // The index advances before the item is tested, so the continue in the
                    // keep-searching branch moves on to the next level.
                    cii = stepIndex(cii);
                    if ((o != null) && (o.maskGroup(genus) == genus)) {
                        if (!bCheckStamps && o.isStamp())
                            okToLocate = false;
                        if (!bCheckPixels && !o.isStamp())
                            okToLocate = false;
                        if (okToLocate) {
                            // isSelected is passed as bIgnorePad, so selected items are measured
                            // with their padded bounds merged in.
                            Rect xmyBounds = computeItemBounds(o, g, o.isSelected(), true, sz);
                            if (xmyBounds != null) {
                                // Items at least 6 pixels wide and not selected grow by 1 on each
                                // side. Narrower or selected ones grow by 3, so a 2-pixel line
                                // becomes 8 pixels wide before the steps below.
                                if (xmyBounds.width >= amt && !o.isSelected()) {
                                    xmyBounds.x -= ((1));
                                    xmyBounds.width += ((2));
                                } else {
                                    xmyBounds.x -= ((amt2));
                                    xmyBounds.width += ((amt));
                                }
                                if (xmyBounds.height >= amt && !o.isSelected()) {
                                    xmyBounds.y -= ((1));
                                    xmyBounds.height += ((2));
                                } else {
                                    xmyBounds.y -= ((amt2));
                                    xmyBounds.height += ((amt));
                                }
                                // The anchor allowance is added only on the right and bottom.
                                if (o.isSelected()) {
                                    xmyBounds.width += (this.anchorSize);
                                    xmyBounds.height += (this.anchorSize);
                                }

                                // This adds 1 pixel on the left and top while the right and bottom
                                // edges stay where they were.
                                xmyBounds.x -= 1;
                                xmyBounds.y -= 1;
                                xmyBounds.width += 1;
                                xmyBounds.height += 1;

                                // At 180 degrees the area grows 4 pixels further to the right and
                                // bottom.
                                if (rotate == 180) {
                                    xmyBounds.width += ((4));
                                    xmyBounds.height += ((4));
                                }

                                if (xmyBounds.contains(x, y)) {
                                    if (bMoveToFront) {
                                        // Event 51 fires for every hit with bMoveToFront, whether
                                        // or not the item is raised afterwards.
                                        imageCanvas.fireEvent(new EventFlag(imageCanvas, 51, o.getEventData(document)));

                                        // raise only when another item at or above this level overlaps it
                                        boolean overlaps = false;
                                        try {
                                            XAllIterator all2 = set.keys();
                                            long theFocusID2 = o.getId();
                                            Rect bounds2 = o.getBounds();
                                            int theFocusLevel = o.getLevel();
                                            Annotation other;
                                            while (all2.hasNext()) {
                                                other = set.get(all2.next());
                                                // Only other items inside the level limit count.
                                                // With feature 257 off these are items at or above
                                                // the focus level; with it on, items at or below it.
                                                if (other.getId() == theFocusID2 || !withinLimit(other, theFocusLevel))
                                                    continue;
                                                Rect interR = other.getBounds();
                                                if (interR != null) {
                                                    Rect intersR3 = interR.intersection(bounds2);
                                                    if (intersR3 != null) {
                                                        // A zero-size intersection still counts as an
                                                        // overlap.
                                                        if (intersR3.width >= 0 && intersR3.height >= 0) {
                                                            overlaps = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception es) {
                                            es.printStackTrace();
                                            // If the scan fails, the item is treated as overlapped
                                            // so that it is still brought to the front.
                                            overlaps = true;
                                        }
                                        // moveToTop comes first in the condition, so it runs on
                                        // every hit. The canvas raises the item only when
                                        // moveToTop reports true, outside legacy mode, and when
                                        // something overlaps.
                                        if (set.moveToTop(o, false) && !AppUtil.isLegacyMode() && overlaps) {
                                            imageCanvas.bringToFront(o);
                                        }
                                    }

                                    Annotation xToCheck = set.lookup(o);
                                    // With bKeepSearching, the first hit is kept as a fallback and
                                    // the search goes on until an active item is hit. That item
                                    // alone decides the result through canSelect.
                                    if (bKeepSearching) {
                                        if (xMyfix == null)
                                            xMyfix = xToCheck;
                                        if (xToCheck.isActive()) {
                                            if (xToCheck.canSelect(currentUser, superUser))
                                                return xToCheck;
                                            else
                                                return null;
                                        }
                                        continue;
                                    }
                                    // Without bKeepSearching, the first hit ends the search. A hit
                                    // the user cannot select yields null rather than the item
                                    // below it.
                                    Annotation xToCheck2 = set.lookup(o);
                                    if (xToCheck2 != null) {
                                        if (xToCheck2.canSelect(currentUser, superUser))
                                            return xToCheck2;
                                        else
                                            return null;
                                    }
                                    return null;
                                }
                            }
                        }
                    }
                }

            }
            // The fallback is the first hit, returned as found.
            if (xMyfix != null)
                return xMyfix;
            return null;
        } catch (Exception e) {
            // Any failure drops the cached map, so the next call rebuilds it.
            clearItemMap();
            if (AppUtil.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // The search direction through the levels depends on feature 257.
    private int startIndex(int l, int h) {
        if (!FeatureFlags.isEnabled(257)) {
            return h;
        }
        return l;
    }

    /**
     * Steps down from the highest level with feature 257 off and up from the lowest with it on,
     * matching startIndex.
     */
    private int stepIndex(int i) {
        if (!FeatureFlags.isEnabled(257)) {
            return i - 1;
        }
        return i + 1;
    }

    /**
     * Both branches give 0.
     */
    private int baseIndex() {
        return FeatureFlags.isEnabled(257) ? 0 : 0;
    }

    /**
     * The comparisons are strict, so findItemAt widens the bounds by one to still visit the end
     * levels.
     */
    private boolean inRange(int cii, int nq, int nl) {
        if (!FeatureFlags.isEnabled(257)) {
            return cii > nl;
        }
        return cii < nq;
    }

    /**
     * Picks which neighbours count as in front of the focus item, in the same direction the search
     * starts from.
     */
    private boolean withinLimit(Annotation o2, int theFocusLevel) {
        if (!FeatureFlags.isEnabled(257)) {
            return theFocusLevel <= o2.getLevel();
        }
        return o2.getLevel() <= theFocusLevel;
    }

    /**
     * findItemAt rebuilds its level map only when it is null. Clearing it here is what lets the
     * next hit test see added, removed or relevelled items.
     */
    public final void clearItemMap() {
        try {
            if (selectItems != null) {
                selectItems.clear();
                selectItems = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skips the padding merge and uses image bounds for type 5. The view offset is not used.
     */
    public final Rect itemBounds(Annotation o2, Graphics g, ViewOffset viewOffset, DecodeParams sz) {
        return itemBoundsWith(o2, g, viewOffset, false, true, sz);
    }

    private final Rect itemBoundsWith(Annotation o2, Graphics g, ViewOffset viewOffset, boolean bIgnorePad, boolean bIgnoreClip, DecodeParams sz) {
        return computeItemBounds(o2, g, bIgnorePad, bIgnoreClip, sz);

    }

    /**
     * Types 9 and 7 use their image bounds when positive. Type 5 uses them only with bIgnoreClip.
     * Otherwise the item bounds are mapped and offset with no view offset, so originX and originY
     * apply, and the result is at least 1 by 1.
     */
    private final Rect computeItemBounds(Annotation o2, Graphics g, boolean bIgnorePad, boolean bIgnoreClip, DecodeParams sz) {
        Rect imageBnd = null;

        if (o2.getType() == 9 || o2.getType() == 7 || o2.getType() == 5) {
            if (o2.getType() == 5) {
                if (bIgnoreClip) {
                    imageBnd = o2.getImageBounds();
                    if (imageBnd != null && (imageBnd.width <= 0 || imageBnd.height <= 0)) {
                        imageBnd = null;
                    }
                }
            } else {
                imageBnd = o2.getImageBounds();
                if (imageBnd != null && (imageBnd.width <= 0 || imageBnd.height <= 0)) {
                    imageBnd = null;
                }
            }
        }
        if (imageBnd == null) {
            imageBnd = viewBounds(mapRect(o2.getBounds(), o2, sz), g, null);
            imageBnd.width = Math.max(imageBnd.width, 1L);
            imageBnd.height = Math.max(imageBnd.height, 1L);
        }

        // Types other than 9 and 7 take the union with their padded bounds, cut to int. Image
        // 10,10,20x20 and padded 5,8,10x10 give 5,8,25x22.
        if (bIgnorePad && o2.getType() != 9 && o2.getType() != 7) {
            Rect pXBnd = o2.getPaddedBounds();
            if (pXBnd != null && imageBnd != null) {
                int n00 = Math.min((int) pXBnd.x, (int) imageBnd.x);
                int n01 = Math.min((int) pXBnd.y, (int) imageBnd.y);
                int n10 = Math.max((int) (pXBnd.x + pXBnd.width), (int) (imageBnd.x + imageBnd.width));
                int n11 = Math.max((int) (pXBnd.y + pXBnd.height), (int) (imageBnd.y + imageBnd.height));
                imageBnd.x = n00;
                imageBnd.y = n01;
                imageBnd.width = n10 - n00;
                imageBnd.height = n11 - n01;
            }
        }
        return imageBnd;
    }

    private final PathPoint transformPoint(PathPoint pt, Annotation annotation, DecodeParams sizeObject) {
        return mapPoint(pt.x, pt.y, annotation, sizeObject);
    }

    /**
     * A second call before popTransform overwrites the first. This does not set useSavedTransform,
     * which mapPoint also needs.
     */
    public final void pushTransform(Rect rnd) {
        savedScale = scale;
        savedImageWidth = imageWidth;
        savedImageHeight = imageHeight;
        savedArea = new Rect(rnd);
    }

    /**
     * Restores the saved values and zeroes them. A saved scale of 0 keeps mapPoint off the saved
     * path.
     */
    public final void popTransform() {
        scale = savedScale;
        imageWidth = savedImageWidth;
        imageHeight = savedImageHeight;
        savedScale = 0.0;
        savedImageWidth = 0;
        savedImageHeight = 0;
        savedArea = null;
    }

    /**
     * Maps an annotation point to view space in this order: optional rescale to the decoded size,
     * mirroring, page rotation, then scale. The final casts truncate toward zero.
     */
    private final PathPoint mapPoint(long x, long y, Annotation annotation, DecodeParams sizeObject) {

        long imageX = x;
        long imageY = y;
        long pixW = 0;
        long pixH = 0;

        // Integer division truncates. x 301 with image width 600 gives 602 at decoded width 1200
        // and 200 at decoded width 400.
        if (scaleToImage) {
            Dimension d = null;
            if (annotation != null) {
                d = annotation.getImageSize();
            }
            if (d != null && sizeObject != null) {
                if (d.width != sizeObject.width) {
                    imageX = imageX * sizeObject.width / d.width;
                }
                if (d.height != sizeObject.height) {
                    imageY = imageY * sizeObject.height / d.height;
                }
            }
        }

        long viewX;
        long viewY;
        // The saved values are used only when a scale was pushed and useSavedTransform is on.
        if (savedScale != 0.0 && useSavedTransform) {
            // Bit 1 mirrors horizontally and bit 2 vertically, against the image size in use.
            if ((flipFlags & 1) > 0) {
                imageX = savedImageWidth - imageX;
            }
            if ((flipFlags & 2) > 0) {
                imageY = savedImageHeight - imageY;
            }

            // Rotation 90 maps (x, y) to (H - y, x), so with a 100x50 image (10, 20) becomes (30,
            // 10). Rotation 270 maps (x, y) to (y, W - x).
            switch (pageRotation) {
                case 90: {
                    long tmp = imageX;
                    imageX = savedImageHeight - imageY;
                    imageY = tmp;
                }
                break;
                case 180: {
                    imageX = savedImageWidth - imageX;
                    imageY = savedImageHeight - imageY;
                }
                break;
                case 270: {
                    long tmp = imageY;
                    imageY = savedImageWidth - imageX;
                    imageX = tmp;
                }
                break;
                default:
                    break;
            }
            viewX = (long) (imageX * savedScale);
            viewY = (long) (imageY * savedScale);
        } else {
            if ((flipFlags & 1) > 0) {
                imageX = imageWidth - imageX;
            }

            if ((flipFlags & 2) > 0) {
                imageY = imageHeight - imageY;
            }

            switch (pageRotation) {
                case 90: {
                    long tmp = imageX;
                    imageX = imageHeight - imageY;
                    imageY = tmp;
                }
                break;
                case 180: {
                    imageX = imageWidth - imageX;
                    imageY = imageHeight - imageY;
                }
                break;
                case 270: {
                    long tmp = imageY;
                    imageY = imageWidth - imageX;
                    imageX = tmp;
                }
                break;
                default:
                    break;
            }
            viewX = (long) (imageX * scale);
            viewY = (long) (imageY * scale);
        }

        return new PathPoint(viewX, viewY);
    }

    private final PointList mapPoints(PointList pts, Annotation annotation, DecodeParams sizeObject) throws Exception {
        PointList newPt = new PointList();
        if (pts != null) {
            int n = pts.size();
            for (int i = 0; i < n; i++) {
                PathPoint pt = transformPoint(pts.get(i), annotation, sizeObject);
                newPt.add(pt);
            }
        }
        return newPt;
    }

    private final Rect mapRect(Rect rec, Annotation annotation, DecodeParams sizeObject) {

        // All four corners are mapped and their bounding box taken, because flips and rotation
        // change which corner ends up top left.
        PathPoint tl = mapPoint(rec.x, rec.y, annotation, sizeObject);
        PathPoint tr = mapPoint(rec.x + rec.width, rec.y, annotation, sizeObject);
        PathPoint br = mapPoint(rec.x + rec.width, rec.y + rec.height, annotation, sizeObject);
        PathPoint bl = mapPoint(rec.x, rec.y + rec.height, annotation, sizeObject);

        PointList working = new PointList();
        working.add(tl);
        working.add(tr);
        working.add(br);
        working.add(bl);
        Rect space = new Rect(working.getBounds());
        return space;
    }

    /**
     * Differs from 1 only with scaleToImage. Compares the decoded width with page width times page
     * scale, and the heights only if the widths match. Page width 850 at scale 2 against decoded
     * width 1275 gives 0.75.
     */
    private final double computeScale(Annotation annotation, DecodeParams sizeObject, DocumentPanel document) {
        double scaleDenominator = 1;

        if (document.hasOption(40)) {
            Dimension d = null;

            if (scaleToImage) {
                if (annotation != null) {
                    d = annotation.getPageSize();
                }
                int otherScale;
                otherScale = sizeObject == null ? 1 : sizeObject.getPageScale();
                // In multi-page overlay mode the larger of the document scale factor and the
                // linked page's scale is used. Without a linked page, the current page scale is
                // the other candidate.
                if (document.isMultiPage()) {
                    int xMy2 = otherScale;
                    if (document.isOverlayMode()) {
                        otherScale = document.getScaleFactor();
                        DocumentPanel2 econd = document.getLinkedPage();
                        if (econd != null) {
                            DecodeParams sizeObject2 = econd.getDecodeParams();
                            if (sizeObject2 != null) {
                                xMy2 = sizeObject2.getPageScale();
                            }
                        }
                        if (xMy2 > otherScale) {
                            otherScale = xMy2;
                        }
                    }
                }
                if (d != null && sizeObject != null) {
                    long newScale = d.width * otherScale;
                    if (newScale != sizeObject.width) {
                        double rat = ((double) sizeObject.width / (double) newScale);
                        scaleDenominator *= rat;
                    } else {
                        newScale = d.height * otherScale;
                        if (newScale != sizeObject.height) {
                            double rat = ((double) sizeObject.height / (double) newScale);
                            scaleDenominator *= rat;
                        }
                    }
                }
            }
        } else {
            // Without option 40, the document scale factor is used directly.
            if (scaleToImage) {
                Dimension d = null;
                int otherScale = document.getScaleFactor();
                if (annotation != null) {
                    d = annotation.getPageSize();
                }
                if (d != null && sizeObject != null) {
                    long newScale = d.width * otherScale;
                    if (newScale != sizeObject.width) {
                        double rat = ((double) sizeObject.width / (double) newScale);
                        scaleDenominator *= rat;
                    } else {
                        newScale = d.height * otherScale;
                        if (newScale != sizeObject.height) {
                            double rat = ((double) sizeObject.height / (double) newScale);
                            scaleDenominator *= rat;
                        }
                    }
                }
            }
        }

        return scaleDenominator;
    }

    /**
     * Uses the annotation's image size and no page scale. Image width 600 decoded at 1200 gives
     * 2.0.
     */
    private final double computeSimpleScale(Annotation annotation, DecodeParams sizeObject, boolean unused, DocumentPanel document) {
        double scaleDenominator = 1;
        if (scaleToImage) {
            Dimension d = null;
            if (annotation != null) {
                d = annotation.getImageSize();
            }
            if (d != null && sizeObject != null) {
                if (d.width != sizeObject.width) {
                    double scaleF = (sizeObject.width / (double) d.width);
                    scaleDenominator *= scaleF;
                } else if (d.height != sizeObject.height) {
                    double scaleF = (sizeObject.height / (double) d.height);
                    scaleDenominator *= scaleF;
                }
            }
        }
        return scaleDenominator;
    }

    protected final PathPoint transformViewPoint(PathPoint pt, Graphics g, ViewOffset viewOffset) {
        return viewOffsetPoint(pt.x, pt.y, g, viewOffset);
    }

    private final int offsetX(ViewOffset viewOffset) {
        return viewOffset.getX();
    }

    private final int offsetY(ViewOffset viewOffset) {
        return viewOffset.getY();
    }

    public final void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public final void setPreview(boolean b) {
        preview = b;
    }

    /**
     * In most branches an offset of 0 or more becomes -1, while negative offsets pass through.
     */
    private final PathPoint viewOffsetPoint(long x, long y, Graphics g, ViewOffset viewOffset) {
        long ox;
        long oy;
        if (viewOffset != null) {
            int offsetX = offsetX(viewOffset);
            int offsetY = offsetY(viewOffset);

            if (useOrigin) {
                if (Environment.isEmbedded() && !preview) {

                    if (offsetX >= 0) {
                        offsetX = -1;
                    }
                    if (offsetY >= 0) {
                        offsetY = -1;
                    }
                    // On embedded hosts with canvas offsets, the canvas scroll position replaces
                    // the clamped offset.
                    if (useCanvasOffset) {
                        offsetX = imageCanvas.getScrollX();
                        offsetY = imageCanvas.getScrollY();
                    }
                } else if (preview) {
                    if (useCanvasOffset) {
                        if (originArea != null) {
                            offsetX = (int) originArea.x;
                            offsetY = (int) originArea.y + imageCanvas.getScrollY();
                        } else {
                            if (offsetX >= 0) {
                                offsetX = -1;
                            }
                            if (offsetY >= 0) {
                                offsetY = -1;
                            }
                        }
                    } else {
                        if (offsetX >= 0) {
                            offsetX = -1;
                        }
                        if (offsetY >= 0) {
                            offsetY = -1;
                        }
                    }
                } else {

                    // originArea is read here without a null check, so it must be set in this
                    // branch.
                    if (AppUtil.isSet(displayMode)) {
                        offsetX = (int) originArea.x;
                        offsetY = (int) originArea.y;
                        if (useCanvasOffset) {
                            if (imageCanvas.isScrolled()) {
                                offsetX = imageCanvas.getScrollX();
                                offsetY = imageCanvas.getScrollY();
                            }
                        }

                    } else {
                        offsetX = (int) originArea.x;
                        offsetY = (int) originArea.y;
                        if (useCanvasOffset) {
                            if (imageCanvas.isScrolled()) {
                                offsetX = imageCanvas.getScrollX();
                                offsetY = imageCanvas.getScrollY();
                            }
                        }

                    }
                }

            } else {
                if (offsetX >= 0) {
                    offsetX = -1;
                }
                if (offsetY >= 0) {
                    offsetY = -1;
                }
            }

            ox = (long) (x + offsetX);
            oy = (long) (y + offsetY);
            // scaleToImage adds 2 pixels on both axes in either branch.
            if (scaleToImage) {
                ox += ((2));
                oy += ((2));
            }

            // The extra offset from setExtraOffset applies only with a view offset. originX and
            // originY from setOffset apply only without one.
            ox += (extraOffsetX);
            oy += (extraOffsetY);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            if (scaleToImage) {
                offsetX += 2;
                offsetY += 2;
            }
            ox = (long) (x + originX + offsetX);
            oy = (long) (y + originY + offsetY);
        }
        return new PathPoint(ox, oy);
    }

    /**
     * Width and height are absolute differences, so they stay positive, but x and y come from the
     * first corner rather than the minimum.
     */
    protected final Rect viewBounds(Rect rnd, Graphics g, ViewOffset viewOffset) {
        Rect ret = new Rect();

        PathPoint tl = viewOffsetPoint(rnd.x, rnd.y, g, viewOffset);
        PathPoint tr = viewOffsetPoint(rnd.x + rnd.width, rnd.y, g, viewOffset);
        PathPoint br = viewOffsetPoint(rnd.x + rnd.width, rnd.y + rnd.height, g, viewOffset);

        ret.x = tl.x;
        ret.y = tl.y;
        ret.width = Math.abs(tr.x - tl.x);
        ret.height = Math.abs(br.y - tr.y);
        return ret;
    }

    private final PointList viewPoints(PointList pts, Graphics g, ViewOffset viewOffset) {
        PointList newPt = new PointList();
        if (pts != null) {
            int n = pts.size();
            for (int i = 0; i < n; i++) {
                PathPoint pt = transformViewPoint(pts.get(i), g, viewOffset);
                newPt.add(pt);
            }
        }
        return newPt;
    }

    /**
     * Length 10 at scale 1.5 gives 15, then 30 when image width 600 is decoded at 1200. The width
     * ratio is preferred, and integer division truncates.
     */
    public final long scaleLength(long len, Annotation annotation, DecodeParams sizeObject) {
        long pixW = ((long) (len * this.scale));
        Dimension d = null;
        if (scaleToImage) {
            if (annotation != null) {
                d = annotation.getImageSize();
            }
            if (d != null && sizeObject != null) {

                if (d.width != sizeObject.width) {
                    pixW = pixW * sizeObject.width / d.width;
                } else if (d.height != sizeObject.height) {
                    pixW = pixW * sizeObject.height / d.height;
                }
            }
        }

        return pixW;
    }

    /**
     * Lays the item out when isInBounds holds or the item asks for a refresh.
     */
    public final void refreshItem(Component component, ProgressListener listener, Annotation o,
                                  double zoom2, int x, int y, int page, DecodeParams sizeObject, DocumentPanel document)
            throws Exception {
        if (updateCache(zoom2, x, y, page, sizeObject) || o.needsRefresh()) {
            layoutItem(component, listener, o, sizeObject, document);
        }
    }

    protected final void layoutItem(Component c, ProgressListener l, Annotation o,
                                    DecodeParams sz, DocumentPanel document) throws Exception {
        if (o != null) {
            // Layout runs only for items that need it and pass the layer mask. The view scale
            // below is set in every case.
            if (o.needsLayout() && o.maskGroup(layerMask) == layerMask) {
                o.prepare(c, l, sz, currentUser, document);
                switch (o.getKind()) {
                    case 1:
                        o.setViewLabelRect(mapRect(o.getSelectionRect(), o, sz));
                        break;
                    case 2:
                        o.setViewShapeBounds(mapRect(o.getShapeBounds(), o, sz));
                        o.setViewTailBounds(mapRect(o.getTailBounds(), o, sz));
                        o.setViewLabelRect(mapRect(o.getLabelRect(), o, sz));
                        break;
                    case 3:
                    case 6:
                        o.setViewStrokeBounds(mapRect(o.getStrokeBounds(), o, sz));
                        break;
                    case 4:
                    case 5:
                        o.setViewShapeBounds(mapRect(o.getShapeBounds(), o, sz));
                        o.setViewFrameBounds(mapRect(o.getFrameBounds(), o, sz));
                        break;
                    case 7:
                    case 9:
                        o.setViewShapeBounds(mapRect(o.getShapeBounds(), o, sz));
                        // Minimum view bounds are at least 20 by 20 before mapping, or 1 by 1 with
                        // a zero pen, anchored at the shape's top left.
                        if (o.hasMinimumSize()) {
                            long minW;
                            long minH;
                            if (o.usesZeroPen()) {
                                minW = Math.max(o.getWidth(), 1L);
                                minH = Math.max(o.getHeight(), 1L);
                            } else {
                                minW = Math.max(o.getWidth(), 20L);
                                minH = Math.max(o.getHeight(), 20L);
                            }
                            o.setViewMinimumBounds(mapRect(new Rect(o.getShapeBounds().x, o.getShapeBounds().y, minW, minH), o, sz));
                        }
                        break;
                    default:
                        break;
                }
            }
            // Kind 9 items without a fixed scale use the page-based scale; everything else uses
            // the image-size ratio.
            if (o.getKind() == 9 && !o.hasFixedScale()) {
                if (o.getKind() == 9) {
                    o.setViewScale(computeScale(o, sz, document));
                }
            } else {
                o.setViewScale(computeSimpleScale(o, sz, document.isOverlayMode(), document));
            }
        }
    }

    public final void setOffset(long x, long y) {
        originX = x;
        originY = y;
    }

    public final void setExtraOffset(long o, long v) {
        extraOffsetX = o;
        extraOffsetY = v;
    }
  private int cachedY = 0;
  private int cachedX = 0;
  private int cachedSize = 0;
  private int cachedMargin = 0;
  private int cachedExtent = 0;
  private boolean layoutPending = false;
  private int textIndex = 0;
  private int textLength = 0;
  private boolean textChanged = false;
  private boolean printMode = false;

  public final void drawAll(Component component, ProgressListener listener, AnnotationSet annotations, double scale, int x, int y, int size, DecodeParams params, DocumentPanel panel)
  {
    try
    {
      // Missing annotations or params draw nothing.
      if ((annotations == null) || (params == null))
        return;

      if (!updateCache(scale, x, y, size, params))
      {
        return;
      }
      if (annotations.count() <= 0)
        return;
      AwtHelper keys = annotations.iterator();
      while (keys.hasNext())
      {
        Annotation annotation = annotations.getItem(keys.next());
        layoutItem(component, listener, annotation, params, panel);
      }
    }
    catch (Exception e)
    {
      // An exception stops drawing of the remaining annotations.
      e.printStackTrace();
      return;
    }
  }

  public final boolean updateCache(double scale, int x, int y, int size, DecodeParams params)
  {
    int extent = 0;
    int margin = 0;
    try
    {
      if (params != null)
      {
        int changed = 0;
        // When width >= height, extent is the larger padding and margin is params.margin.
        // Otherwise extent is heightPadding and margin is the larger of the two margins.
        if (params.width >= params.height)
        {
          extent = Math.max(params.widthPadding, params.heightPadding);
          margin = params.margin;
        }
        else
        {
          extent = params.heightPadding;
          margin = Math.max(params.altMargin, params.margin);
        }
        if ((this.scaleFactor != scale) || (this.cachedX != x) || (this.cachedY != y) || (this.cachedSize != size) || (this.cachedMargin != margin) || (this.cachedExtent != extent))
        {
          this.scaleFactor = scale;
          this.cachedX = x;
          this.cachedY = y;
          // Sizes below 1 are stored as 1. A later call with size 0 therefore differs from the
          // cache and rewrites it again.
          this.cachedSize = Math.max(size, 1);
          this.cachedMargin = margin;
          this.cachedExtent = extent;
          changed = 1;
        }
      }
    }
    catch (Exception e)
    {
    }
    // Callers get true on every path, whether params is null or the comparison throws. The cached
    // fields change only when some value differs.
    return true;
  }

  private final Color fillColor(Annotation annotation, boolean selected) {
    Color color = Annotation.fillOf(annotation, selected);
    boolean dimmed = Annotation.isDimmed(annotation, selected);
    return adjustColor(color, dimmed);
  }

  private final Color strokeColor(Annotation annotation, boolean selected)
  {
    Color color = Annotation.strokeOf(annotation, selected);
    boolean dimmed = Annotation.isDimmed(annotation, selected);
    return adjustColor(color, dimmed);
  }

  private final Color adjustColor(Color color, boolean keepBrightness)
  {
    // Dimmed items keep their colour here and skip only the lightening. They are still inverted.
    if ((this.mode != 0) && (!keepBrightness))
    {
      // mode is a percentage of 255, truncated. For example, mode 40 gives 102, so red 200 clips
      // to 255.
      int lighten = this.mode * 255 / 100;
      int red = Math.min(color.getRed() + lighten, 255);
      int green = Math.min(color.getGreen() + lighten, 255);
      int blue = Math.min(color.getBlue() + lighten, 255);
      color = new Color(red, green, blue);
    }
    // Inversion runs after lightening, so a channel lightened to 255 ends at 0.
    if (this.dirty5)
    {
      int red = 255 - color.getRed();
      int green = 255 - color.getGreen();
      int blue = 255 - color.getBlue();
      return new Color(red, green, blue);
    }
    return color;
  }

  public final void setOpacity(double opacity)
  {
    this.opacity = opacity;
  }

  protected final int heightOf(ViewOffset offset)
  {
    if (offset != null)
      return offset.getSize();
    // Without an offset the height falls back to 24.
    return 24;
  }

  public final void clearAll()
  {
    if (this.host != null)
      this.host.clear();
  }

  private final String substitute(ItemMap entries, int tag, String text) {
    String result = text;
    if ((entries == null) || (text == null))
      return result;
    try
    {
      // Blank text comes back unchanged.
      if (AppUtil.isBlankString(result))
        return result;
      String defaultTag = AppUtil.getDefaultTag();

      AwtHelper keys = entries.keys();
      while (keys.hasNext())
      {
        TemplateEntry entry = (TemplateEntry)entries.get(keys.next());
        // Entries with a negative tag apply to every tag. Others apply only to the matching tag.
        if ((entry.tag != tag) && (entry.tag >= 0)) {
          continue;
        }
        // This changes the stored entry itself. A value equal to the default tag (only the value
        // is lowercased) is emptied for all later calls too.
        if ((entry.value != null) && (entry.value.toLowerCase().equals(defaultTag)))
        {
          entry.value = "";
        }
        // Replacements run in key order, so later entries see the text produced by earlier ones.
        // An exception returns the text substituted so far.
        result = AppUtil.replaceToken(result, entry.name, entry.value);
      }
    }
    catch (Exception e)
    {
    }
    return result;
  }

  protected final void drawSegment(DecodeParams params, ViewOffset offset, Graphics graphics, Annotation annotation, Component component, DocumentPanel panel, ProgressListener listener)
    throws Exception
  {
    Rect viewRect = viewBounds(annotation.getRect(), graphics, offset);
    if (needsRepaint(annotation.getOuterRect(), annotation, graphics, offset, params))
    {
      // In edit mode the painted flag is left as it was.
      if (!this.editMode)
        annotation.setPainted(true);
      if (annotation.needsUpdate())
      {
        annotation.markDirty();
      }
      PathPoint topLeft = new PathPoint(viewRect.x, viewRect.y);
      PathPoint topRight = new PathPoint(viewRect.x + viewRect.width, viewRect.y);

      PathPoint bottomRight = new PathPoint(viewRect.x + viewRect.width, viewRect.y + viewRect.height);

      PathPoint bottomLeft = new PathPoint(viewRect.x, viewRect.y + viewRect.height);

      PointList corners = new PointList();
      // the outline starts at the corner matching the effective rotation
      switch (annotation.rotationAt(this.pageWidth + annotation.getRotation()))
      {
      default:
        corners.add(topLeft);
        corners.add(topRight);
        corners.add(bottomRight);
        corners.add(bottomLeft);
        break;
      case 90:
        corners.add(topRight);
        corners.add(bottomRight);
        corners.add(bottomLeft);
        corners.add(topLeft);
        break;
      case 180:
        corners.add(bottomRight);
        corners.add(bottomLeft);
        corners.add(topLeft);
        corners.add(topRight);
        break;
      case 270:
        corners.add(bottomLeft);
        corners.add(topLeft);
        corners.add(topRight);
        corners.add(bottomRight);
      }
      Rect bounds = new Rect();
      PointList outline = paintShape(offset, graphics, corners, annotation, annotation.isFilled(), annotation.hasOutline(), component, panel, AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode), false, bounds, null, 0);

      if (annotation.needsUpdate())
      {
        Rect dirtyRect = computeItemBounds(graphics, annotation, outline, component, panel, AnnotationLoader.widthOfIndexed(1, annotation, params, this.scaleFactor, this.editMode), listener);

        if (dirtyRect != null)
        {
          annotation.setDirtyRect(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
        }
      }

      annotation.setScreenBounds(bounds);
    }
    else if ((this.annotationsVisible) && (!this.editMode))
    {
      annotation.setPainted(false);
    }
  }

  private final void drawCurve(DecodeParams params, ViewOffset offset, Graphics graphics, Annotation annotation, Component component, DocumentPanel panel, ProgressListener listener)
    throws Exception
  {
    PathPoint start = annotation.getStartPoint();
    PathPoint end = annotation.getEndPoint();
    PathPoint viewStart = transformViewPoint(annotation.getRawStart(), graphics, offset);
    PathPoint viewEnd = transformViewPoint(annotation.getRawEnd(), graphics, offset);
    boolean visible = true;
    // A zero-length line is never drawn. This also keeps the 0/0 slope below from being computed.
    if ((start.x == end.x) && (start.y == end.y))
      visible = false;
    Rect oldBounds = annotation.getOldBounds();
    if ((visible) && (oldBounds != null))
      visible = needsRepaint(oldBounds, annotation, graphics, offset, params);

    if (visible) {
      if (!this.editMode)
        annotation.setPainted(true);
      annotation.setClipBounds((Rect)null);
      if (annotation.needsUpdate())
      {
        annotation.markDirty();
      }
      Object spare = null;
      PointList linePoints = new PointList();
      linePoints.add(viewStart);
      linePoints.add(viewEnd);
      PointList combined = linePoints.copy();
      PointList endHead = null;
      PointList startHead = null;
      PointList selectionPoints;

      // Only kind 5 or closed items get heads. Others select and paint the plain two-point line.
      if ((annotation.getKind() != 5) && (!annotation.isClosed()))
      {
        selectionPoints = linePoints.copy();
      }
      else
      {
        selectionPoints = new PointList();
        selectionPoints.add(viewStart);
        endHead = new PointList();
        int deltaX = (int)(end.x - start.x);
        int deltaY = (int)(end.y - start.y);
        // direction of the line, brought into the range 0..2*PI
        double angle = 4.71238898038469D - Math.atan((double)deltaY / deltaX);
        if ((deltaX > 0) && (deltaY > 0)) {
          angle = 3.141592653589793D + angle;
        }

        if ((deltaX > 0) && (deltaY < 0)) {
          angle = 3.141592653589793D + angle;
        }

        if ((deltaX == 0) && (deltaY != 0)) {
          angle = 3.141592653589793D + angle;
        }
        if ((deltaY == 0) && (deltaX > 0)) {
          angle = 3.141592653589793D + angle;
        }

        if (angle > 6.283185307179586D) {
          angle -= 6.283185307179586D;
        }
        // half the opening angle of the arrow head (25 degrees)
        double spread = 0.4363323129985824D;
        int headSize = annotation.getHeadSize();
        // Large screens double the head, then shrink it to 80% when params.width <= 100. For
        // example, 10 becomes 20, then 16.
        if (AppUtil.isLargeScreen())
        {
          headSize *= 2;
          if (params.width <= 100.0D)
          {
            headSize = headSize * 100 / 125;
          }
        }
        // For example, head size 5 and stroke 2 give 20, and outside edit mode 15 is added, giving
        // 35.
        int headLength = headSize * 2 * annotation.strokeWidth(params);
        if (!this.editMode)
        {
          if (params.isScaled())
            headLength += 15 * params.getScale();
          else
            headLength += 15;
        }
        // The end wings subtract these offsets from the tip. The tail wings below add them, so the
        // tail head points the other way.
        int leftCos = (int)(headLength * Math.cos(angle + spread));
        int leftSin = (int)(headLength * Math.sin(angle + spread));
        int rightCos = (int)(headLength * Math.cos(angle - spread));
        int rightSin = (int)(headLength * Math.sin(angle - spread));
        PathPoint tip = new PathPoint(end.x, end.y);
        PathPoint leftWing = new PathPoint(end.x - leftSin, end.y - leftCos);
        PathPoint rightWing = new PathPoint(end.x - rightSin, end.y - rightCos);

        PointList shaft = new PointList();
        // When closed, the shaft spans the full start-to-end segment and heads are built at both
        // ends.
        if (!annotation.isClosed())
        {
          shaft.add(start);
          // the shaft stops half a head length before the tip
          shaft.addPoint((int)(end.x - headLength / 2 * Math.cos(1.5707963267948966D - angle)), (int)(end.y - headLength / 2 * Math.sin(1.5707963267948966D - angle)));
        }
        else
        {
          shaft.add(start);
          shaft.add(end);
        }
        linePoints = viewPoints(mapPoints(shaft, annotation, params), graphics, offset);
        PathPoint viewTip = transformViewPoint(transformPoint(tip, annotation, params), graphics, offset);
        PathPoint viewLeftWing = transformViewPoint(transformPoint(leftWing, annotation, params), graphics, offset);
        PathPoint viewRightWing = transformViewPoint(transformPoint(rightWing, annotation, params), graphics, offset);

        endHead.add(viewTip);
        endHead.add(viewLeftWing);
        endHead.add(viewRightWing);

        combined.add(viewTip);
        combined.add(viewLeftWing);
        combined.add(viewRightWing);

        selectionPoints.add(viewTip);

        Rectangle headBox = endHead.getBoundingBox();
        Rectangle combinedBox = combined.getBoundingBox();
        // The head counts as at the start only when the head's box covers at least the area of the
        // whole figure's box.
        if (headBox.width * headBox.height >= combinedBox.width * combinedBox.height)
        {
          annotation.setHeadAtStart(true);
        }
        else
        {
          annotation.setHeadAtStart(false);
        }
        if (annotation.isClosed())
        {
          PathPoint tail = new PathPoint(start.x, start.y);
          PathPoint tailLeft = new PathPoint(start.x + leftSin, start.y + leftCos);
          PathPoint tailRight = new PathPoint(start.x + rightSin, start.y + rightCos);
          PathPoint viewTail = transformViewPoint(transformPoint(tail, annotation, params), graphics, offset);
          PathPoint viewTailLeft = transformViewPoint(transformPoint(tailLeft, annotation, params), graphics, offset);
          PathPoint viewTailRight = transformViewPoint(transformPoint(tailRight, annotation, params), graphics, offset);
          startHead = new PointList();
          startHead.add(viewTail);
          startHead.add(viewTailLeft);
          startHead.add(viewTailRight);

          combined.add(viewTail);
          combined.add(viewTailLeft);
          combined.add(viewTailRight);
          selectionPoints.add(viewTail);
          try
          {
            PathPoint first = shaft.get(0);
            PathPoint second = shaft.get(1);
            long lengthX = second.x - first.x;
            long lengthY = second.y - first.y;
            // Length uses the unmapped shaft points, start to end. long keeps the squares from
            // overflowing int. If this fails, the earlier length stays.
            annotation.setLength(Math.sqrt(lengthX * lengthX + lengthY * lengthY));
          }
          catch (Exception e)
          {
          }
        }
      }
      PointList allPoints = new PointList(linePoints);
      if (endHead != null) {
        for (int i = 0; i < endHead.size(); i++) {
          allPoints.add(endHead.get(i));
        }
      }
      if (startHead != null) {
        for (int i = 0; i < startHead.size(); i++) {
          allPoints.add(startHead.get(i));
        }
      }
      Rect extent = new Rect(allPoints.getBoundingBox());
      boolean repaint = needsRepaint(extent, annotation, graphics, offset, params);
      // Bounds are set even when no repaint follows. A repaint replaces them with the painted line
      // and head box.
      annotation.setScreenBounds(extent);

      if (repaint)
      {
        Rect headBounds = null;
        Rect savedBounds = null;
        Object spareBounds = null;
        if (endHead != null)
        {
          if (headBounds == null)
            headBounds = new Rect();
          // Closed heads are drawn as two width-1 strokes from the tip to each wing. Open heads
          // are drawn as one outlined, unfilled triangle.
          if (annotation.isClosed())
          {
            PointList wing = new PointList();
            wing.add(endHead.get(0));
            wing.add(endHead.get(1));
            paintShape(offset, graphics, wing, annotation, false, false, component, panel, 1, false, headBounds, null, 0);

            PointList otherWing = new PointList();
            otherWing.add(endHead.get(0));
            otherWing.add(endHead.get(2));
            paintShape(offset, graphics, otherWing, annotation, false, false, component, panel, 1, false, headBounds, null, 0);
          }
          else
          {
            paintShape(offset, graphics, endHead, annotation, false, true, component, panel, 1, false, headBounds, null, 0);
          }
          savedBounds = annotation.getSavedBounds();
        }
        if (startHead != null)
        {
          if (headBounds == null)
            headBounds = new Rect();
          if (annotation.isClosed())
          {
            PointList wing = new PointList();
            wing.add(startHead.get(0));
            wing.add(startHead.get(1));
            paintShape(offset, graphics, wing, annotation, false, false, component, panel, 1, false, headBounds, null, 0);

            PointList otherWing = new PointList();
            otherWing.add(startHead.get(0));
            otherWing.add(startHead.get(2));
            paintShape(offset, graphics, otherWing, annotation, false, false, component, panel, 1, false, headBounds, null, 0);
          }
          savedBounds = annotation.getSavedBounds();
        }
        Rect lineBounds = new Rect();
        paintShape(offset, graphics, linePoints, annotation, false, true, component, panel, AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode), false, lineBounds, null, 0);

        // Clip bounds are set only when a head was drawn. Otherwise the null set earlier remains.
        if (savedBounds != null)
          annotation.setClipBounds(annotation.getSavedBounds().union(savedBounds));
        if (headBounds != null)
        {
          // These four corners span the head box and the line box, so the new bounds cover both.
          Polygon corners = new PointList();
          corners.addPoint((int)headBounds.x, (int)headBounds.y);
          corners.addPoint((int)(headBounds.x + headBounds.width), (int)(headBounds.y + headBounds.height));
          corners.addPoint((int)lineBounds.x, (int)lineBounds.y);
          corners.addPoint((int)(lineBounds.x + lineBounds.width), (int)(lineBounds.y + lineBounds.height));

          lineBounds = new Rect(corners.getBounds());
        }
        annotation.setScreenBounds(lineBounds);

        if (annotation.needsUpdate())
        {
          annotation.setLabelBounds(lineBounds);
          boolean slanted = true;
          // Horizontal and vertical lines are passed as not slanted.
          if ((start.x == end.x) || (start.y == end.y))
          {
            slanted = false;
          }

          Rect dirtyRect = drawSelection(graphics, annotation, selectionPoints, component, panel, AnnotationLoader.widthOfIndexed(1, annotation, params, this.scaleFactor, this.editMode), allPoints, slanted, listener, false, false);

          if (dirtyRect != null)
          {
            annotation.setDirtyRect(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
          }
        }
      }
    }
    else if ((this.annotationsVisible) && (!this.editMode))
    {
      annotation.setPainted(false);
    }
  }

  private final void drawBoxedEnds(DecodeParams params, ViewOffset offset, Graphics graphics, Annotation annotation, DocumentPanel panel, ProgressListener listener)
    throws Exception
  {
    PointList shapePoints = viewPoints(annotation.getRawPoints(), graphics, offset);
    Rect testRect = new Rect(shapePoints.getBounds());

    int inset = 0;
    int margin = 0;

    // Type 8 shapes pad the visibility test by the border width.
    if (annotation.getShapeType() == 8) {
      margin = this.borderWidth;
      inset = this.borderWidth;
    }
    int stroke = annotation.strokeWidth(params);
    // A stroke above 1 replaces the border margin with five times the stroke, e.g. stroke 3 gives
    // 15.
    if (stroke > 1)
      margin = stroke * 5;
    testRect.x -= (long)margin;
    testRect.y -= (long)margin;
    // With margin 4 and borderWidth 4, the test box grows by 4 on the left and top and by 10 in
    // width and height.
    testRect.width += (long)(2 * margin + this.borderWidth / 2);
    testRect.height += (long)(2 * margin + this.borderWidth / 2);

    if (needsRepaint(testRect, annotation, graphics, offset, params))
    {
      if (!this.editMode)
        annotation.setPainted(true);
      if (annotation.needsUpdate())
      {
        annotation.markDirty();
      }
      Rect bounds = new Rect();
      boolean filled = annotation.isFilled();
      int width = AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode);

      PointList outline = paintShape(offset, graphics, shapePoints, annotation, filled, annotation.hasOutline(), panel, panel, width, false, bounds, null, 0);

      if ((annotation.isArcMode()) && (shapePoints.size() == 3))
      {
        PathPoint first = shapePoints.get(0);
        PathPoint vertex = shapePoints.get(1);
        PathPoint last = shapePoints.get(2);
        // For example, width 2 at scale 1.0 gives round(4 + 25) = 29. The result is never below 1.
        int arcSize = Math.max((int)Math.round(2 * width + 25 * this.scaleFactor), 1);

        double startAngle = 0.0D;
        double endAngle = 0.0D;
        try {
          startAngle = angleBetween(first, vertex, annotation);
          endAngle = angleBetween(last, vertex, annotation);
          if (annotation.isReversed())
          {
            double swap = startAngle;
            startAngle = endAngle;
            endAngle = swap;
          }
          double extra = 0.0D;
          double sweep;
          // Adding 2*PI keeps the sweep positive. For start 1.0 and end 2.0, the sweep is 1.0 -
          // (2.0 - 2*PI) ≈ 5.28 rad, stored as about 302.7 degrees. If the angles throw, both stay
          // 0 and the sweep is left as it was.
          if (endAngle > startAngle)
          {
            sweep = startAngle - (endAngle - 6.283185307179586D);
          }
          else sweep = startAngle - endAngle;

          annotation.setSweep(360.0D * sweep / 6.283185307179586D);
        } catch (Exception e) {
        }
        PointList arcPoints = new PointList();
        arcPoints.add(new PathPoint(bounds.x, bounds.y));
        arcPoints.add(new PathPoint(bounds.x + bounds.width, bounds.y + bounds.height));
        Rectangle outlineBounds = outline.getBounds();
        // The arc is added only when the outline exceeds arcSize in both directions. Otherwise the
        // bounds stay those of the painted shape.
        if ((outlineBounds.width > arcSize) && (outlineBounds.height > arcSize))
        {
          arcPoints.add(buildArcShape(offset, graphics, (int)vertex.x, (int)vertex.y, arcSize, arcSize, width, annotation, panel, panel, listener, startAngle, endAngle));

          bounds = new Rect(arcPoints.getBounds());
          // Thin lines widen the bounds by one pixel on each side.
          if (width <= 2)
          {
            bounds.x -= 1L;
            bounds.y -= 1L;
            bounds.width += (long)2;
            bounds.height += (long)2;
          }
        }
      }

      if (annotation.getShapeType() == 8)
      {
        PointList merged = new PointList(outline);
        if (annotation.isDoubleArrow())
        {
          int lineWidth = AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode);
          Polygon shape = annotation.getShapePoints();
          Color color = Annotation.strokeOf(annotation, panel.enabledOnLoad).darker();
          Color black = Color.black;
          // This writes the field, so the value is one sixth of the shape width, e.g. 120 gives
          // 20. It is used by host.draw below and by the next call's test margin.
          this.borderWidth = (shape.getBounds().width / 6);
          Rect shapeBounds = new Rect();
          PointList shifted = annotation.getShapePoints().copy();
          shifted.translate(this.borderWidth / 2, this.borderWidth / 2);
          PointList shadow = new PointList();
          PathPoint p1 = shifted.get(1);
          PathPoint p2 = shifted.get(2);
          PathPoint p3 = shifted.get(3);
          shadow.addPoint((int)p1.x, (int)p1.y + this.borderWidth / 2);
          shadow.addPoint((int)p2.x, (int)p2.y);
          shadow.addPoint((int)p3.x + this.borderWidth / 2, (int)p3.y);
          int shadowWidth = 1 + (int)scaleLength(this.borderWidth, annotation, params);
          Rect shadowBounds = new Rect();

          // merged gathers every painted outline so the final bounds cover the shadow and the fold
          // as well as the body.
          merged.addAll(paintShape(offset, graphics, viewPoints(mapPoints(shadow, annotation, params), graphics, offset), annotation, false, false, panel, panel, shadowWidth, false, shadowBounds, black, shadowWidth));

          paintShape(offset, graphics, shapePoints, annotation, annotation.isFilled(), annotation.hasOutline(), panel, panel, AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode), false, shapeBounds, null, 0);

          paintShape(offset, graphics, outline, annotation, true, false, panel, panel, lineWidth, false, new Rect(), color, 1);
        }
        else
        {
          Rect outlineRect = new Rect(outline.getBounds());
          int lineWidth = AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode);
          int baseInset = inset;
          int quarterHeight = (int)(outlineRect.height / 4);
          PointList shape = annotation.getShapePoints();
          shape.get(1);
          PathPoint corner2 = shape.get(2);
          PathPoint corner3 = shape.get(3);
          shape.get(4);
          Color color = Annotation.strokeOf(annotation, panel.enabledOnLoad).darker();
          Color black = Color.black;
          this.borderWidth = (shape.getBounds().width / 6);
          Rect shapeBounds = new Rect();
          PointList shifted = annotation.getShapePoints().copy();
          shifted.translate(this.borderWidth / 2, this.borderWidth / 2);
          PointList shadow = new PointList();
          PathPoint s1 = shifted.get(1);
          PathPoint s2 = shifted.get(2);
          PathPoint s3 = shifted.get(3);
          PathPoint s4 = shifted.get(4);
          shadow.addPoint((int)s1.x, (int)s1.y + this.borderWidth / 2);
          shadow.addPoint((int)s2.x, (int)s2.y - this.borderWidth / 2);
          shadow.addPoint((int)s3.x - this.borderWidth / 2, (int)s3.y);
          shadow.addPoint((int)s4.x + this.borderWidth / 2, (int)s4.y);
          int shadowWidth = 1 + (int)scaleLength(this.borderWidth, annotation, params);
          Rect shadowBounds = new Rect();

          merged.addAll(paintShape(offset, graphics, viewPoints(mapPoints(shadow, annotation, params), graphics, offset), annotation, false, false, panel, panel, shadowWidth, false, shadowBounds, black, shadowWidth));

          new Rect();

          merged.addAll(paintShape(offset, graphics, shapePoints, annotation, annotation.isFilled(), annotation.hasOutline(), panel, panel, AnnotationLoader.widthOf(annotation, params, this.scaleFactor, this.editMode), false, shapeBounds, null, 0));

          PointList corners = annotation.getShapePoints().copy();
          PathPoint c2 = corners.get(2);
          PathPoint c3 = corners.get(3);
          // folded corner of the note
          PointList fold = new PointList();
          fold.add(new PathPoint(corner3.x, corner2.y + inset / 2));

          fold.addPoint((int)c3.x, (int)c2.y);

          fold.add(c2);
          fold.add(c3);
          Rect foldBounds = new Rect();
          Object spare = null;
          merged.addAll(paintShape(offset, graphics, viewPoints(mapPoints(fold, annotation, params), graphics, offset), annotation, false, true, panel, panel, lineWidth, false, foldBounds, color, 0));

          merged.addAll(paintShape(offset, graphics, outline, annotation, true, false, panel, panel, lineWidth, false, new Rect(), color, 1));
        }

        // From here the outline is only the bounding box of everything painted, not the shape
        // itself.
        outline = new PointList(merged.getBounds());
        bounds = new Rect(merged.getBounds());
      }
      annotation.setScreenBounds(bounds);

      if (annotation.needsUpdate())
      {
        Rect dirtyRect = computeItemBounds(graphics, annotation, outline, panel, panel, AnnotationLoader.widthOfIndexed(1, annotation, params, this.scaleFactor, this.editMode), listener);

        if (dirtyRect != null) annotation.setDirtyRect(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
      }
      try
      {
        if (annotation.getShapeType() == 8)
        {
          // Only type 8 reaches the host, and any failure there is ignored after the shape is
          // painted.
          this.host.draw(graphics, annotation, this.zoom, params, panel, this, this.clipBounds, outline, this.borderWidth, offset, this.cached, this.pageWidth);
        }
      }
      catch (Exception e)
      {
      }
    }
    else if ((this.annotationsVisible) && (!this.editMode))
    {
      annotation.setPainted(false);
    }
  }
    private long offsetY = 0;
    private long extraY = 0;
    private String selectedLabel = null;
    private boolean expanded = false;
    private ItemMap itemMap = null;

    /**
     * Returns the direction from p1 to p2 in radians within [0, 2*PI). For example, (0,0) to
     * (10,0) gives 0, (10,0) to (0,0) gives PI, and equal points give PI/2.
     */
    private final double angleBetween(PathPoint p1, PathPoint p2, Annotation item)
    {
        double angle = 0.0;

        if (p1.x - p2.x != 0)
        {
            angle = Math.atan((double)(p1.y - p2.y)/(p1.x - p2.x));
        }
        else if (p1.y > p2.y)
        {
            angle = -Math.PI/2.0;
        }
        else
        {
            angle = Math.PI/2.0;
        }

        if (p1.x > p2.x)
        {
            angle += Math.PI;
        }
        else if (p1.y > p2.y)
        {
            angle += 2.0*Math.PI;
        }

        return angle;
    }

    /**
     * Draws one annotation as a polyline or filled shape widened to lineWidth and returns its
     * outline points. Along the way it records the item's point mapping, screen bounds and shape
     * bounds, and widens boundingBox in place. It draws through graphics when that is given,
     * otherwise through view.
     */
    protected final PointList paintShape(ViewOffset view, Graphics graphics, PointList points,
                                          Annotation item, boolean closed, boolean shadow,
                                          Component component, DocumentPanel doc, int lineWidth,
                                          boolean fromUser, Rect boundingBox, Color colour,
                                          int itemSize) throws Exception
    {
        // Shape type 7 never gets the thin black outline below.
        boolean immediate = item.getShapeType() == 7;
        PointList mainPoints = AppUtil.copyPoints(points);
        Polygon region = null;
        PointList segment = new PointList();
        PointList innerPoints = new PointList();
        Rectangle bounds0 = mainPoints.getBoundingBox();
        PointList allPoints = new PointList();
        boolean enabled0 = doc.enabledOnLoad;
        boolean selected = Annotation.isSelected(item, enabled0);

        AppUtil.setPainting(true);

        // Set to 1 while the item's outline width and colour are overridden; undone before the
        // method returns normally.
        int mode = 0;
        Color saveFill = null;

        // an outlined item without fill colour or width is drawn with a thin black line
        if (item.isOutlined() && !immediate && Annotation.getFillColor(item, enabled0) == null &&
                    item.getLineWidth(context2) <= 0)
        {
            saveFill = Annotation.getLineColor(item, enabled0);
            mode = 1;
            item.setOutlineWidth(1);
            item.setLineColor(Color.black);
        }

        Point center = new Point(bounds0.x+(bounds0.width/2), bounds0.y+(bounds0.height/2));

        // The shadow goes first so that the fill or stroke drawn after it lies on top.
        if (shadow)
        {
            if (graphics != null)
            {
                if (colour != null)
                {
                    if (drawBorders)
                    {
                        graphics.setColor(adjustColor(colour, selected));
                    }
                }
                else if (selected)
                {
                    if (drawBorders)
                    {
                        graphics.setColor(component.getBackground().brighter().brighter());

                        Color color = Annotation.getFillColor(item, enabled0);

                        if (color == null)
                        {
                            color = Color.white;
                        }

                        // A selected item without its own colour draws its shadow in XOR mode
                        // against the fill colour, or white if it has none. Paint mode is set back
                        // right after the shadow.
                        DrawUtil.setXorMode(graphics, color);
                    }
                }
                else
                {
                    if (drawBorders)
                    {
                        graphics.setColor(strokeColor(item, enabled0));
                    }
                }

                if (drawBorders)
                {
                    DrawUtil.drawShadow(canvas, graphics, mainPoints);
                }

                if (selected && drawBorders)
                {
                    DrawUtil.setPaintMode(graphics);
                }
            }
            else
            {
                if (colour != null)
                {
                    view.setColor(adjustColor(colour, selected));
                }
                else
                {
                    view.setColor(strokeColor(item, enabled0));

                    // Highlight is switched on only for the shadow of a selected item and switched
                    // off again below.
                    if (selected)
                    {
                        view.setHighlight(true);
                    }
                }

                if (item.getLineStyle() == 8 && view != null && heightOf(view) == 1 && cached)
                {
                    view.setColor(AppUtil.highlightColor());
                }

                renderRangeOutline(view, mainPoints, component);

                if (selected)
                {
                    view.setHighlight(false);
                }
            }
        }

        // An explicit colour wins over the item's fill colour (its stroke colour when the shape
        // is drawn open) in both drawing paths, adjusted for selection.
        if (colour != null)
        {
            if (graphics != null)
            {
                if (drawBorders)
                {
                    graphics.setColor(adjustColor(colour, selected));
                }
            }
            else
            {
                view.setColor(adjustColor(colour, selected));
            }
        }
        else
        {
            if (graphics != null)
            {
                if (drawBorders)
                {
                    graphics.setColor(closed ? fillColor(item, enabled0) : strokeColor(item, enabled0));
                }
            }
            else
            {
                view.setColor(closed ? fillColor(item, enabled0) : strokeColor(item, enabled0));
            }
        }

        // A positive itemSize overrides the width passed in.
        if (itemSize > 0)
        {
            lineWidth = itemSize;
        }

        PointList finalPoints;

        // With no width on the item and no override size, nothing is drawn. The points are
        // returned unchanged, each index mapped to itself.
        if (item.getLineWidth(context2) <= 0 && itemSize < 1)
        {
            finalPoints = mainPoints.copy();

            int count = mainPoints.pointCount();

            for (int jj = 0; jj < count; jj++)
            {
                item.mapPoint(jj, jj);
            }
        }
        else if ((lineWidth <= 2))
        {
            if (graphics != null)
            {
                if (closed)
                {
                    if (drawBorders)
                    {
                        DrawUtil.fillPoints(graphics, mainPoints);
                    }
                }
                else
                {
                    if (drawBorders)
                    {
                        DrawUtil.drawPolyline(graphics, mainPoints.xpoints, mainPoints.ypoints, mainPoints.pointCount());
                    }
                }
            }
            else
            {
                if (closed)
                {
                    renderRange(view, mainPoints, component);
                }
                else
                {
                    renderSelection(view, mainPoints.xpoints, mainPoints.ypoints, mainPoints.pointCount(), component);
                }
            }

            finalPoints = mainPoints.copy();

            int count = mainPoints.pointCount();

            for (int jj = 0; jj < count; jj++)
            {
                item.mapPoint(jj, jj);
            }
        }
        else
        {
            // Thick lines are widened here: each segment becomes a filled quad, and each vertex
            // with two neighbours gets a mitred join polygon.
            int count = mainPoints.pointCount();
            int[] x = mainPoints.xpoints;
            int[] y = mainPoints.ypoints;

            double fullCircle = 2.0*Math.PI;
            double quarterCircle = Math.PI/2.0;

            // distance of each edge from the centre line
            double halfWidth = lineWidth/2.0;

            // With fewer than two points nothing can be widened, so the points are returned as
            // they are and each index maps to itself.
            if (count < 1)
            {
                finalPoints = mainPoints.copy();

                int nItems = mainPoints.pointCount();

                for (int jj = 0; jj < nItems; jj++)
                {
                    item.mapPoint(jj, jj);
                }
            }
            else if (count < 2)
            {
                finalPoints = mainPoints.copy();

                int nItems = mainPoints.pointCount();

                for (int jj = 0; jj < nItems; jj++)
                {
                    item.mapPoint(jj, jj);
                }
            }
            else if (count < 3)
            {
                finalPoints = new PointList();

                int origX = x[0];
                int origY = y[0];

                int nextX = x[1];
                int nextY = y[1];

                item.mapPoint(0, 0);
                item.mapPoint(1, 1);

                int deltaX = origX - nextX;
                int deltaY = origY - nextY;

                double angle1 = Math.asin((double)deltaY/(int)Math.sqrt(deltaX*deltaX + deltaY*deltaY));

                if (origX < nextX)
                {
                    angle1 = Math.PI - angle1;
                }

                angle1 += quarterCircle;

                if (angle1 < 0.0)
                {
                    angle1 += fullCircle;
                }

                double normalAngle = fullCircle - angle1;

                // Offsets are truncated toward zero, so each edge lies at most halfWidth from the
                // centre line.
                int tmpD1 = (int)(halfWidth*Math.cos(normalAngle));
                int tmpD2 = (int)(halfWidth*Math.sin(normalAngle));

                PathPoint point1 = new PathPoint(origX + tmpD1, origY - tmpD2);
                PathPoint point2 = new PathPoint(origX - tmpD1, origY + tmpD2);

                // The returned points keep the two centre-line ends, not the band corners.
                finalPoints.addPoint(origX, origY);

                segment = new PointList();

                segment.add(point1);
                segment.add(point2);

                PathPoint point3 = new PathPoint(point1.x + (nextX - origX), point1.y + (nextY - origY));
                PathPoint point4 = new PathPoint(point2.x + (nextX - origX), point2.y + (nextY - origY));

                finalPoints.addPoint(nextX, nextY);

                segment.add(point1);
                segment.add(point3);

                segment.add(point4);
                segment.add(point2);

                innerPoints.add(point1);
                innerPoints.add(point3);
                innerPoints.add(point4);
                innerPoints.add(point2);

                if (graphics != null)
                {
                    if (drawBorders)
                    {
                        DrawUtil.fillPolygon(graphics, segment.xCoords(), segment.yCoords(), segment.pointCount());
                    }
                }
                else
                {
                    renderRangeOutline(view, segment, component);
                }
            }
            else
            {
                finalPoints = new PointList();

                // An open path starts its returned points with its last vertex.
                if (!item.isClosedPath())
                {
                    finalPoints.addPoint(x[count - 1], y[count - 1]);
                }

                for (int i = 0; i < count; i++)
                {
                    try
                    {
                        int origX = x[i];
                        int origY = y[i];

                        int nextX, nextY;

                        // Indices wrap around, so the last vertices join back to the first ones as
                        // in a ring.
                        if (i+1 < count)
                        {
                            nextX = x[i+1];
                            nextY = y[i+1];
                        }
                        else
                        {
                            nextX = x[0];
                            nextY = y[0];
                        }

                        int nextNextX, nextNextY;

                        if (i+2 < count)
                        {
                            nextNextX = x[i+2];
                            nextNextY = y[i+2];
                        }
                        else if (i+1 < count)
                        {
                            nextNextX = x[0];
                            nextNextY = y[0];

                            // For an open shape the loop stops at the second-to-last vertex
                            // instead of joining round to the first one: an item that is not a
                            // closed path, or a part drawn in a colour of its own that the caller
                            // does not close (a note's shadow). The first and last indices are
                            // mapped to each other and the first point is appended to the result.
                            if (!closed && (!item.isClosedPath() || colour != null))
                            {
                                item.mapPoint(count - 1, 0);
                                item.mapPoint(0, count - 1);

                                item.mapPoint(i, finalPoints.pointCount()-1);

                                finalPoints.addPoint(nextNextX, nextNextY);
                                break;
                            }
                        }
                        else
                        {
                            nextNextX = x[1];
                            nextNextY = y[1];
                        }

                        int nextDX1 = origX - nextX;
                        int nextDY1 = origY - nextY;

                        // Lengths are truncated to whole pixels. A zero-length segment from a
                        // repeated point gives no join and is skipped, which also keeps the asin
                        // below from dividing by zero.
                        int dist1 = (int)Math.sqrt(nextDX1*nextDX1 + nextDY1*nextDY1);

                        int nextDX2 = nextX - nextNextX;
                        int nextDY2 = nextY - nextNextY;

                        int dist2 = (int)Math.sqrt(nextDX2*nextDX2 + nextDY2*nextDY2);

                        if (dist1 == 0.0 || dist2 == 0.0)
                        {
                            continue;
                        }

                        // This is the direction of the segment from this vertex to the next,
                        // turned a quarter circle and kept within 0..2*PI, as in the two-point
                        // case.
                        double angle1 = Math.asin((double)nextDY1/dist1);

                        if (origX < nextX)
                        {
                            angle1 = Math.PI - angle1;
                        }

                        angle1 += quarterCircle;

                        if (angle1 < 0.0)
                        {
                            angle1 += fullCircle;
                        }

                        // This is the same kind of angle for the segment from the next vertex to
                        // the one after it.
                        double angle2 = -(Math.asin((double)nextDY2/dist2) - quarterCircle);

                        if (nextNextX < nextX)
                        {
                            angle2 = fullCircle - angle2;
                        }

                        // bisector of the two segment directions
                        double angle0 = (angle1 + angle2 + fullCircle)/2.0;

                        if (angle0 > fullCircle)
                        {
                            angle0 -= fullCircle;
                        }

                        double normalAngle = angle1 + quarterCircle;

                        if (normalAngle > fullCircle)
                        {
                            normalAngle -= fullCircle;
                        }

                        double checkAngle = angle0 + Math.PI;

                        if (checkAngle > fullCircle)
                        {
                            checkAngle -= fullCircle;
                        }

                        double measureAngle = checkAngle - normalAngle;

                        double extraAngle = angle0 - quarterCircle;

                        double startAngle = fullCircle - angle1;

                        int tmpD1 = (int)(halfWidth*Math.cos(startAngle));
                        int tmpD2 = (int)(halfWidth*Math.sin(startAngle));

                        PathPoint point1 = new PathPoint(origX + tmpD1, origY - tmpD2);
                        PathPoint point2 = new PathPoint(origX - tmpD1, origY + tmpD2);

                        double endAngle = fullCircle - angle2 + quarterCircle;

                        tmpD1 = (int)(halfWidth*Math.sin(endAngle));
                        tmpD2 = (int)(halfWidth*Math.cos(endAngle));

                        PathPoint point3 = new PathPoint(nextNextX + tmpD1, nextNextY + tmpD2);
                        PathPoint point4 = new PathPoint(nextNextX - tmpD1, nextNextY - tmpD2);

                        // Half the line width divided by cos(measureAngle) gives the mitre offset
                        // from the next vertex along the join. With width 4 and a measureAngle of
                        // 60 degrees that is 4/(2*0.5) = 4. Near 90 degrees it grows without
                        // bound, which the clamp below limits.
                        double cross = -(double)lineWidth/(2.0*(double)Math.cos(measureAngle));
                        double cross1;
                        double cross2;

                        cross2 = cross;

                        if (cross < 0)
                        {
                            cross1 = Math.max(-dist1 + halfWidth, -dist2 + halfWidth);
                        }
                        else
                        {
                            cross1 = Math.min(dist1 - halfWidth, dist2 - halfWidth);
                        }

                        // This is the turn between the two segments in degrees. Within 4 degrees
                        // either way the join is drawn as two plain quads, so no mitre is computed
                        // for nearly collinear segments.
                        double tmpAngle1 = 360.0*(angle1 - angle2)/(2.0*Math.PI);

                        segment = new PointList();

                        if (tmpAngle1 <= 4.0 && tmpAngle1 >= -4.0)
                        {
                            // nearly straight: two plain quads meeting at the next point
                            PathPoint point5 = new PathPoint(point1.x + (nextX - origX), point1.y + (nextY - origY));
                            PathPoint point6 = new PathPoint(point2.x + (nextX - origX), point2.y + (nextY - origY));

                            // On a closed path, vertex i is mapped to the index of the last
                            // outline point already added, or to count-1 before any has been
                            // added.
                            if (item.isClosedPath())
                            {
                                if (finalPoints.pointCount() > 0)
                                {
                                    item.mapPoint(i, finalPoints.pointCount() - 1);
                                }
                                else
                                {
                                    item.mapPoint(i, count-1);
                                }
                            }

                            finalPoints.add(point5);

                            segment.add(point1);
                            segment.add(point5);
                            segment.add(point6);
                            segment.add(point2);

                            innerPoints.add(point1);
                            innerPoints.add(point5);
                            innerPoints.add(point6);
                            innerPoints.add(point2);

                            if (graphics != null)
                            {
                                if (drawBorders)
                                {
                                    DrawUtil.fillPolygon(graphics, segment.xCoords(), segment.yCoords(), segment.pointCount());
                                }
                            }
                            else
                            {
                                renderRangeOutline(view, segment, component);
                            }

                            segment = new PointList();

                            segment.add(point3);
                            segment.add(point5);
                            segment.add(point6);
                            segment.add(point4);

                            innerPoints.add(point3);
                            innerPoints.add(point5);
                            innerPoints.add(point6);
                            innerPoints.add(point4);

                            if (graphics != null)
                            {
                                if (drawBorders)
                                {
                                    DrawUtil.fillPolygon(graphics, segment.xCoords(), segment.yCoords(), segment.pointCount());
                                }
                            }
                            else
                            {
                                renderRangeOutline(view, segment, component);
                            }
                        }
                        else
                        {
                            // limit the mitre length to the line width
                            if (!(tmpAngle1 > 180.0) && !(tmpAngle1 < 0.0))
                            {
                                if (cross2 < 0)
                                {
                                    cross2 = Math.max(cross2, -(double)lineWidth);
                                }
                                else
                                {
                                    cross2 = Math.min(cross2, (double)lineWidth);
                                }
                            }
                            else if (cross < 0)
                            {
                                cross = Math.max(cross, -(double)lineWidth);
                            }
                            else
                            {
                                cross = Math.min(cross, (double)lineWidth);
                            }

                            // point5 and point6 lie on either side of the next vertex along
                            // extraAngle, a quarter turn off the bisector. Together with
                            // point1..point4 they form one six-point join polygon covering both
                            // segments.
                            PathPoint point5 = new PathPoint((int)(nextX + cross*Math.cos(extraAngle)),
                                                             (int)(nextY + cross*Math.sin(extraAngle)));
                            PathPoint point6 = new PathPoint((int)(nextX - cross2*Math.cos(extraAngle)),
                                                             (int)(nextY - cross2*Math.sin(extraAngle)));

                            segment.add(point1);
                            segment.add(point5);
                            segment.add(point4);
                            segment.add(point3);
                            segment.add(point6);
                            segment.add(point2);

                            innerPoints.add(point1);
                            innerPoints.add(point5);
                            innerPoints.add(point4);
                            innerPoints.add(point3);
                            innerPoints.add(point6);
                            innerPoints.add(point2);

                            if (item.isClosedPath())
                            {
                                if (finalPoints.pointCount() > 0)
                                {
                                    item.mapPoint(i, finalPoints.pointCount() - 1);
                                }
                                else
                                {
                                    item.mapPoint(i, count-1);
                                }
                            }
                            else
                            {
                                if (finalPoints.pointCount() > 1)
                                {
                                    item.mapPoint(i, i);
                                }
                            }

                            // The turn direction decides which of the two join corners is kept in
                            // the returned outline points.
                            if ((tmpAngle1 <= 0.0 && tmpAngle1 >= -180.0) || tmpAngle1 >= 270.0)
                            {
                                finalPoints.add(point6);
                            }
                            else
                            {
                                finalPoints.add(point5);
                            }

                            if (graphics != null)
                            {
                                if (drawBorders)
                                {
                                    DrawUtil.fillPolygon(graphics, segment.xCoords(), segment.yCoords(), segment.pointCount());
                                }
                            }
                            else
                            {
                                renderRangeOutline(view, segment, component);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        if (AppUtil.isDebug())
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // From here on the shape bounds cover the widened outline rather than the centre line.
            bounds0 = innerPoints.getBounds();
        }

        // The region covers the last widened polygon, every outline corner and every centre point.
        for (int i = 0; i < segment.pointCount(); i++)
        {
            allPoints.add(segment.get(i));
        }

        for (int i = 0; i < innerPoints.pointCount(); i++)
        {
            allPoints.add(innerPoints.get(i));
        }

        for (int i = 0; i < mainPoints.pointCount(); i++)
        {
            allPoints.add(mainPoints.get(i));
        }

        region = AppUtil.copyPoints(allPoints);

        AppUtil.copyPoints(segment);

        // A non-empty incoming box is merged into the result, while an empty one is just replaced.
        // The caller's box is updated in place.
        if (boundingBox.width > 0 && boundingBox.height > 0)
        {
            region.addPoint((int)boundingBox.x, (int)boundingBox.y);
            region.addPoint((int)boundingBox.x + (int)boundingBox.width, (int)boundingBox.y + (int)boundingBox.height);
        }

        Rectangle bounds1 = region.getBounds();

        boundingBox.x = bounds1.x;
        boundingBox.y = bounds1.y;
        boundingBox.width = bounds1.width;
        boundingBox.height = bounds1.height;

        // Thin lines get one spare pixel on each side, so a 10 by 10 box becomes 12 by 12,
        // starting one pixel up and left.
        if (lineWidth <= 2)
        {
            boundingBox.x -= 1;
            boundingBox.y -= 1;

            boundingBox.width += 2;
            boundingBox.height += 2;
        }

        if (view != null)
        {
            Rect itemBounds = new Rect(boundingBox);

            int extra0 = offsetX(view);
            int extra1 = offsetY(view);

            // View offsets of zero or more count as -1, so the bounds move one pixel right and
            // down. A negative offset such as -30 moves them 30 pixels instead. The dialog's own
            // offsetX and offsetY are then added.
            if (extra0 >= 0)
            {
                extra0 = -1;
            }

            if (extra1 >= 0)
            {
                extra1 = -1;
            }

            itemBounds.x = itemBounds.x - extra0 + this.offsetX;
            itemBounds.y = itemBounds.y - extra1 + this.offsetY;

            item.setScreenBounds(itemBounds);
        }

        item.setShapeBounds(new Rect(bounds0));

        // The light grey frame is the shape bounds grown by half the line width on each side.
        // Bounds 10,10 50x20 with width 4 give a frame of 8,8 54x24.
        if (busy2)
        {
            if (graphics != null)
            {
                if (drawBorders)
                {
                    graphics.setColor(Color.lightGray);
                    DrawUtil.drawRect(graphics, bounds0.x - lineWidth/2,
                                bounds0.y - lineWidth/2,
                                bounds0.width + lineWidth, bounds0.height + lineWidth);
                }
            }
            else
            {
                view.setColor(Color.lightGray);
                renderRectOutline(view, bounds0.x - lineWidth/2,
                              bounds0.y - lineWidth/2,
                              bounds0.width + lineWidth, bounds0.height + lineWidth, component);
            }
        }

        // This undoes the thin black outline set above and puts back the line colour read then.
        if (mode != 0)
        {
            item.setOutlineWidth(0);
            item.setLineColor(saveFill);
        }

        return finalPoints;
    }

    // true when the item's bounds intersect the area that is being repainted
    private final boolean needsRepaint(Rect updateBounds, Annotation currentItem, Graphics graphics,
                                        ViewOffset view, DecodeParams context)
    {
        // Items matching title2 and editable are skipped while drawing; other items are skipped
        // while drawing only when enabled is set. hasCursor or cached force a repaint without
        // checking bounds.
        try
        {
            boolean needs = false;

            if (currentItem.matches(title2, editable))
            {
                if (drawing)
                {
                    return false;
                }
            }
            else if (drawing && enabled)
            {
                return false;
            }

            if (hasCursor)
            {
                return true;
            }

            if (cached)
            {
                return true;
            }

            // inPaint is set only around the bounds lookup and is cleared in finally, even when
            // that lookup throws.
            inPaint = true;

            Rect itemBounds = itemBoundsWith(currentItem, graphics, view, false, false, context);

            if (itemBounds != null)
            {
                int extra = 0;

                // Padding on each side: type 5 gets 20 plus twice the line width (26 for width 3).
                // Line style 8 instead gets borderWidth*2+1, which is 9 with the default border of
                // 4.
                if (currentItem.getShapeType() == 5)
                {
                    extra = 20 + currentItem.getLineWidth(context) * 2;
                }

                if (currentItem.getLineStyle() == 8)
                {
                    extra = borderWidth*2 + 1;
                }

                itemBounds.x -= extra;
                itemBounds.y -= extra;
                itemBounds.width += extra*2;
                itemBounds.height += extra*2;

                if (graphics != null)
                {
                    Rectangle clip = graphics.getClipRect();

                    // A clip counts when either side is positive, and the item box is then
                    // narrowed to it.
                    if (clip != null && (clip.width > 0 || clip.height > 0))
                    {
                        itemBounds = itemBounds.intersection(new Rect(clip));
                    }
                }

                Rect intersect;

                // clipArea, when set, takes the place of clipBounds.
                if (clipArea != null)
                {
                    intersect = clipArea.intersection(itemBounds);
                }
                else
                {
                    intersect = clipBounds.intersection(itemBounds);
                }

                if (intersect.width > 0 && intersect.height > 0)
                {
                    needs = true;
                }
            }
            else
            {
                // An item without bounds is always repainted.
                needs = true;
            }

            return needs;
        }
        finally
        {
            inPaint = false;
        }
    }

    /**
     * Draws an ellipse, or an arc when the angles differ, and returns the four middle points of
     * its bounding box's edges as handle points; the annotation's bounds and, with a viewOffset,
     * its screen bounds are updated.
     */
    private final PointList buildArcShape(ViewOffset viewOffset, Graphics g2,
            int arcX, int arcY, int arcW, int arcH, int strokeWidth,
            Annotation annotation, Component parentComp, DocumentPanel panel,
            ProgressListener parentProgList, double beginAngle, double endAngle)
    		throws Exception {
    	PointList returnMask = new PointList();
    	int x = arcX;
    	int y = arcY;
    	int w = arcW;
    	int h = arcH;
    	boolean enabledOnLoad = panel.enabledOnLoad;

    	int c;

    	// Half the stroke widens the shape so a thick stroke stays outside the given radii;
    	// strokeWidth 5 moves x and y back by 2 and adds 2 to w and h.
    	if (strokeWidth > 1) {
    		x -= strokeWidth / 2;
    		y -= strokeWidth / 2;
    		w += strokeWidth / 2;
    		h += strokeWidth / 2;
    	}
    	// number of outline points, derived from the circumference
    	c = (int) (2 * 3.1415926535897931D * Math.max(w, h) / 3.0);

    	PointList mask = new PointList();
    	// Full ellipses get 2 to 360 outline points; a radius of 200 would give 418 and is cut to
    	// 360.
    	c = Math.min(Math.max(c, 2), 360);

    	int lb = strokeWidth / 2;
    	if (beginAngle != endAngle) {
    		int x2 = x;
    		int y2 = y;

    		double deltaAngle = 2 * 3.1415926535897931D;
    		// The sweep runs clockwise from beginAngle down to endAngle and always lies in (0,
    		// 2π]; begin 0 and end π/2 give 3π/2.
    		if (endAngle > beginAngle)
    			deltaAngle = beginAngle
    					- (endAngle - 2 * 3.1415926535897931D);
    		else {
    			deltaAngle = beginAngle - endAngle;
    		}


    		// One point per degree of sweep replaces the clamped count, so 3π/2 yields 270 points.
    		c = (int) (360.0D * deltaAngle / (2 * 3.1415926535897931D));
    		// The -100 start differs from any first point with positive coordinates, so the first
    		// such point is always kept.
    		int offX = -100;
    		int offY = -100;
    		for (int i = 0; i < c; i++) {
    			double theta = beginAngle - i * deltaAngle / c;
    			// Every angle is turned half a revolution before the sine and cosine are taken.
    			theta -= 3.1415926535897931D;
    			int y3 = y + lb + (int) (h * Math.sin(theta));
    			int x3 = x + lb + (int) (w * Math.cos(theta));
    			// Consecutive points that round to the same pixel are dropped, and points with x
    			// or y at or below zero are left out but still become the last-seen point.
    			if ((x3 != offX) || (y3 != offY)) {
    				if ((x3 > 0) && (y3 > 0)) {
    					mask.addPoint(x3, y3);
    				}
    				offX = x3;
    				offY = y3;
    			}
    		}

    	} else {
    		for (int i = 0; i < c; i++) {
    			int y3 = y + lb
    					+ (int) (h * Math.sin(i * 2.0D * 3.1415926535897931D / c));
    			mask.addPoint(x
    					+ lb
    					+ (int) (w * Math.cos(i * 2.0D * 3.1415926535897931D
    							/ c)), y3);
    		}
    	}

    	int x2;
		// With g2 null all drawing goes through viewOffset, so one of the two must be non-null.
		if (g2 != null) {
    		if (drawBorders) {
    			g2.setColor(strokeColor(annotation, enabledOnLoad));
    		}
    	} else {
    		viewOffset.setColor(strokeColor(annotation, enabledOnLoad));
    	}

    	if ((strokeWidth > 2) && (beginAngle == endAngle)) {
    		if (annotation.isFilled()) {
    			PointList imask = new PointList();
    			int halfWith = w - strokeWidth / 2;
    			int halfHeight = h - strokeWidth / 2;
    			for (int i = 0; i < c; ++i) {
    				int y3 = y
    						+ lb
    						+ (int) (halfHeight * Math.sin(i * 2.0D * 3.1415926535897931D
    								/ c));
    				imask.addPoint(x
    						+ lb
    						+ (int) (halfWith * Math.cos(i * 2.0D * 3.1415926535897931D
    								/ c)), y3);
    			}

    			// The inner area, at radius minus half the stroke, is filled with the fill
    			// colour; the ring drawn next uses the stroke colour.
    			if (g2 != null) {
    				if (drawBorders) {
    					g2.setColor(fillColor(annotation, enabledOnLoad));
    					DrawUtil.fillPolygon(canvas, g2, imask);
    				}
    			} else {
    				viewOffset.setColor(fillColor(annotation, enabledOnLoad));

    				renderRangeOutline(viewOffset, imask, parentComp);
    			}
    		}
    		if (g2 != null) {
    			if (drawBorders) {
    				g2.setColor(strokeColor(annotation, enabledOnLoad));
    			}
    		} else {
    			viewOffset.setColor(strokeColor(annotation, enabledOnLoad));
    		}

    		int halfWith = w - strokeWidth;
    		int halfHeight = h - strokeWidth;
    		for (int i = 0; i < c; ++i) {
    			int y3 = y
    					+ lb
    					+ (int) (halfHeight * Math.sin(i * 2.0D * 3.1415926535897931D
    							/ c));
    			mask.addPoint(x
    					+ lb
    					+ (int) (halfWith * Math.cos(i * 2.0D * 3.1415926535897931D
    							/ c)), y3);
    		}

    		if (g2 != null) {
    			if (drawBorders) {
    				DrawUtil.fillPolygon(canvas, g2, mask);
    			}
    		} else {
    			renderRangeOutline(viewOffset, mask, parentComp);
    		}

    		// This strip of strokeWidth-1 by 2 pixels sits at angle zero, covering the join
    		// between the first outer point and the first inner point.
    		y = y - 2 + lb;
    		x = x + lb + w - strokeWidth;
    		int rectWidth = strokeWidth - 1;
    		int rectHeight = 2;
    		if (g2 != null) {
    			if (drawBorders) {
    				DrawUtil.fillRect(g2, x, y, rectWidth, rectHeight);
    			}
    		} else {
    			renderRectClipped(viewOffset, x, y, rectWidth, rectHeight,
    					parentComp);
    		}

    		Rect bounds = new Rect(mask.getBoundingBox());
    		annotation.setScreenBounds(bounds);

    		if (busy2) {
    			bounds = new Rect(mask.getBoundingBox());
    			if (g2 != null) {
    				if (drawBorders) {
    					DrawUtil.drawRect(g2, (int) bounds.x, (int) bounds.y,
    							(int) bounds.width, (int) bounds.height);
    				}
    			} else {
    				renderRectOutline(viewOffset, (int) bounds.x,
    						(int) bounds.y, (int) bounds.width, (int) bounds.height,
    						parentComp);
    			}
    		}

    	} else {
    		if ((annotation.isFilled()) && (beginAngle == endAngle)) {
    			if (g2 != null) {
    				if (drawBorders) {
    					g2.setColor(fillColor(annotation, enabledOnLoad));
    					DrawUtil.fillPolygon(canvas, g2, mask);
    					g2.setColor(strokeColor(annotation, enabledOnLoad));
    				}
    			} else {
    				viewOffset.setColor(fillColor(annotation, enabledOnLoad));

    				renderRangeOutline(viewOffset, mask, parentComp);
    				viewOffset.setColor(strokeColor(annotation, enabledOnLoad));
    			}
    		}

    		if (g2 != null) {
    			if (drawBorders) {
    				if (beginAngle != endAngle) {
    					DrawUtil.drawPolyline(g2, mask.getXPoints(), mask.getYPoints(), mask.getPointCount());
    				} else {
    					DrawUtil.drawPolygon(g2, mask);
    				}

    			}

    		} else if (beginAngle != endAngle) {
    			renderRangeFlagged(viewOffset, mask, false, parentComp);
    		} else {
    			renderRangeFlagged(viewOffset, mask, true, parentComp);
    		}

    		Rect bounds = new Rect(mask.getBoundingBox());
    		annotation.setScreenBounds(bounds);

    		if (busy2) {
    			bounds = new Rect(mask.getBoundingBox());
    			if (g2 != null) {
    				if (drawBorders) {
    					DrawUtil.drawRect(g2, (int) bounds.x, (int) bounds.y,
    							(int) bounds.width, (int) bounds.height);
    				}
    			} else {
    				renderRectOutline(viewOffset, (int) bounds.x,
    						(int) bounds.y, (int) bounds.width, (int) bounds.height,
    						parentComp);
    			}
    		}
    	}

    	Rectangle bounds = mask.getBounds();

    	// top, right, left and bottom extreme points of the shape
    	returnMask.addPoint(bounds.x + bounds.width / 2, bounds.y);
    	returnMask.addPoint(bounds.x + bounds.width, bounds.y + bounds.height
    			/ 2);
    	returnMask.addPoint(bounds.x, bounds.y + bounds.height / 2);
    	returnMask.addPoint(bounds.x + bounds.width / 2, bounds.y
    			+ bounds.height);

    	if (viewOffset != null) {
    		Rect maskRect = new Rect(returnMask.getBoundingBox());

    		x2 = offsetX(viewOffset);
			int y2 = offsetY(viewOffset);
    		// An offset of zero or more counts as -1, so the rectangle moves by at least one pixel
    		// plus this.offsetX; an offset of -50 moves it by 50.
    		if (x2 >= 0)
    			x2 = -1;
    		if (y2 >= 0)
    			y2 = -1;
    		maskRect.x = maskRect.x - x2 + this.offsetX;
    		maskRect.y = maskRect.y - y2 + this.offsetY;

    		annotation.setScreenBounds(maskRect);
    	}
    	return returnMask;
    }

    /**
     * Draws an ellipse annotation when its box is in view, and assigns handles and selection
     * bounds when it is selected.
     */
    private final void paintAnnotation(DecodeParams params,
            ViewOffset viewOffset, Graphics g2, Annotation annotation,
            Component parentComp, DocumentPanel parentPanel,
            ProgressListener parentProgList, boolean useHeight)
    		throws Exception {
    	PathPoint shapeOffset = annotation.getCenter();
    	PathPoint topLeft = transformViewPoint(annotation.getOrigin(), g2, viewOffset);
    	long shapeWidth = annotation.getRadiusX();
    	long shapeHeight = annotation.getRadiusY();
    	long xms = scaleLength(shapeWidth, annotation, params);
    	long yms = scaleLength(shapeHeight, annotation, params);

    	// At pageWidth 90 or 270 the scaled horizontal and vertical radii swap.
    	if ((pageWidth == 90) || (pageWidth == 270)) {
    		xms = scaleLength(shapeHeight, annotation, params);
    		yms = scaleLength(shapeWidth, annotation, params);
    	}

    	// Visibility is tested on unscaled document units: centre (100, 80) with radii 30 and 20
    	// gives a box at (70, 60) of 60 by 40.
    	Rect bounds = new Rect(shapeOffset.x - shapeWidth, shapeOffset.y
    			- shapeHeight, 2 * shapeWidth, 2 * shapeHeight);

    	if (needsRepaint(bounds, annotation, g2, viewOffset, params)) {
    		// Edit mode leaves visibility as it was; an annotation out of view is always hidden.
    		if (!editMode) {
    			annotation.setVisible(true);
    		}
    		if (annotation.isSelected()) {
    			annotation.resetHandles();
    		}

    		PointList mask = buildArcShape(viewOffset, g2, (int) topLeft.x,
    				(int) topLeft.y, (int) xms, (int) yms, AnnotationLoader
    						.lineWidth(annotation, params, scaleFactor, editMode),
    				annotation, parentComp, parentPanel, parentProgList, 0.0D,
    				0.0D);

    		if (annotation.isSelected()) {
    			int pointsCount = mask.getPointCount();
    			for (int i = 0; i < pointsCount; i++) {
    				annotation.setHandle(i, i);
    			}

    			Rect maskBounds = computeItemBounds(
    					g2,
    					annotation,
    					mask,
    					parentComp,
    					parentPanel,
    					AnnotationLoader.scaledLineWidth(1, annotation, params,
    							scaleFactor, editMode), parentProgList);

    			// Selection bounds change only when useHeight is set and bounds were computed.
    			if ((maskBounds != null) && (useHeight)) {
    				annotation.setSelectionBounds(maskBounds.x, maskBounds.y, maskBounds.width,
    						maskBounds.height);
    			}
    		}
    	} else {
    		annotation.setVisible(false);
    	}
    }

    private final int countCheckedItems(Annotation annotation) {
        int c = 0;
        // updateButtonStates runs first so the count reflects the current rules; an exception ends
        // the count early.
        try {
            updateButtonStates(annotation);
            for (int i = 0; i < this.itemCount; i++) {
                AnnotationMarker item = (AnnotationMarker) this.cells
                        .itemAt(i);
                if (item.isChecked()) {
                    ++c;
                }
            }
        } catch (Exception ignored) {}

        return c;
    }

    public final void updateButtonStates(Annotation annotation) {
    	// A null annotation leaves every item unchanged.
    	if (annotation == null) {
    		return;
    	}
    	// Every item is checked first and the rules below only uncheck or re-check; an exception
    	// part-way leaves the states applied so far.
    	try {
    		for (int i = 0; i < this.itemCount; i++) {
    			AnnotationMarker item = (AnnotationMarker) this.cells
    					.itemAt(i);
    			item.setChecked(true);
    		}

    		setItemChecked("annedittext", false);
    		// Security editing needs unrestricted mode or security rights, plus permission from
    		// the annotation and security level 2.
    		if ((!AppUtil.isSecurityRestricted(this.editMode2))
    				|| (Environment.hasSecurityRights())) {
    			setItemChecked("anneditsecurity",
    					(annotation.canEditSecurity(this.title2, this.editable)) && (annotation.getSecurityLevel() == 2));
    		} else {
    			setItemChecked("anneditsecurity", false);
    		}
    		setItemActive("annfont", true);
    		setItemActive("annlinewidthmore", true);
    		setItemActive("annlinewidthmore2", true);
    		setItemActive("annlinewidthless", true);
    		// The second shrink item stays active until the annotation reaches its minimum size on
    		// this canvas.
    		setItemActive("annlinewidthless2", !annotation.isAtMinimumSize(this.canvas));

    		setItemChecked("annfont", false);

    		setItemChecked("annlinewidthmore2", false);
    		setItemChecked("annlinewidthless2", false);
    		setItemChecked("anntransparent", false);
    		setItemChecked("annalignment", false);
    		setItemChecked("annheadmore", false);
    		setItemChecked("annheadless", false);
    		setItemChecked("annrotatel", false);
    		setItemChecked("annrotater", false);
    		setItemChecked("anndelete", annotation.canDelete(this.title2, this.editable));

    		setItemChecked("anntxColor", false);

    		setItemChecked("annangleflip", false);

    		setItemChecked("annstrikethrough", false);

    		boolean rotation = (canvas.getPageRotation() == 0)
    				&& (canvas.getViewRotation() == 0);
    		// Only types 1 and 3 reach the subtype switch after this block; every other case,
    		// including default, leaves typeRules with a labeled break and skips it.
    		typeRules: {
    			switch (annotation.getRenderType()) {
    			case 1:
    				break;
    			case 3:
    				switch (annotation.getSubType()) {
    				case 8:
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annlinecolor", false);
    					setItemChecked("annedittext", true);
    					if (AppUtil.isRestrictedMode()) {
    						setItemChecked("annfillcolor", false);
    					}
    					break;
    				case 14:
    					setItemChecked("annedittext", false);
    					break;
    				default:
    					break;
    				}
    				break;
    			case 4:
    				setItemChecked("annfillcolor", false);
    				if (annotation.hasFixedLineWidth()) {
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    				}
    				break typeRules;
    			case 5:
    				setItemChecked("annfillcolor", false);
    				setItemChecked("annheadmore", true);
    				setItemChecked("annheadless", true);
    				break typeRules;
    			case 6:
    				setItemChecked("annfillcolor", false);
    				if (annotation.hasAngle()) {
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annangleflip", true);
    				}
    				break typeRules;
    			case 7:
    				setItemChecked("annlinewidthmore", false);
    				setItemChecked("annlinewidthless", false);
    				setItemChecked("annlinewidthmore2", true);
    				setItemChecked("annlinewidthless2", true);

    				if (FeatureFlags.isEnabled(247)) {
    					setItemChecked("annfont", true);
    				}
    				setItemChecked("anntransparent", true);
    				if (FeatureFlags.isEnabled(150)) {
    					setItemChecked("annalignment", true);
    				}
    				setItemChecked("annstrikethrough", true);

    				if (!AppUtil.isRestrictedMode()) {
    					setItemChecked("annrotatel", true);
    					setItemChecked("annrotater", true);
    				} else if ((annotation.getType() == 9)
    						|| (annotation.isRotatable())) {
    					setItemChecked("annrotatel", true);
    					setItemChecked("annrotater", true);
    				}
    				break typeRules;
    			case 9:
    				switch (annotation.getSubType()) {
    				case 7:
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annlinewidthmore2", true);
    					setItemChecked("annlinewidthless2", true);

    					if (FeatureFlags.isEnabled(247)) {
    						setItemChecked("annfont", true);
    					}
    					setItemChecked("anntransparent", true);
    					if (FeatureFlags.isEnabled(150)) {
    						setItemChecked("annalignment", true);
    					}
    					setItemChecked("annrotatel", true);
    					setItemChecked("annrotater", true);
    					setItemChecked("annstrikethrough", true);
    					break;
    				case 9:
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annlinecolor", false);
    					setItemChecked("annfillcolor", false);
    					setItemChecked("annedittext", false);

    					if (!AppUtil.isRestrictedMode()) {
    						setItemChecked("annrotatel", rotation);
    						setItemChecked("annrotater", rotation);
    					}
    					break;
    				default:
    					break;
    				}
    				break typeRules;
    			default:
    				break typeRules;
    			}

    			switch (annotation.getSubType()) {
    			case 9:
    				setItemChecked("annlinewidthmore", false);
    				setItemChecked("annlinewidthless", false);
    				setItemChecked("annlinecolor", false);
    				setItemChecked("annfillcolor", false);
    				setItemChecked("annedittext", false);

    				if (!AppUtil.isRestrictedMode()) {
    					setItemChecked("annrotatel", rotation);
    					setItemChecked("annrotater", rotation);
    				}
    				break;
    			case 11:
    				setItemChecked("annedittext", false);
    				break;
    			case 13:
    				setItemChecked("annedittext", false);
    				break;
    			default:
    				break;
    			}
    		}

		ItemMap masks = null;

		if (canvas.getSettings() != null) {
			masks = canvas.getSettings().getButtonRestrictions();
		}

		// Restrictions map an item key to type names; an empty list turns the item off for every
		// type, otherwise a case-insensitive match with this subtype's type name turns it off.
		if ((masks != null) && (masks.size() > 0)) {
			String maskValue = annotation.getTypeName(annotation.getSubType(), false)
					.toLowerCase();

			for (int i = 0; i < this.itemCount; i++) {
				AnnotationMarker item = (AnnotationMarker) this.cells
						.itemAt(i);
				String[] stack = (String[]) masks.lookup(item.getKey());
				if (stack != null) {
					if (stack.length == 0) {
						setItemChecked(item.getName(), false);
					} else {
						for (int j = 0; j < stack.length; j++) {
							if (stack[j].toLowerCase().equals(maskValue)) {
								setItemChecked(item.getName(), false);
							}
						}
					}
				}
			}

			// paintEnabled is recomputed only when restrictions exist: it stays true if any item
			// is still checked after them.
			this.paintEnabled = false;

			for (int i = 0; i < this.itemCount; i++) {
				AnnotationMarker item = (AnnotationMarker) this.cells
						.itemAt(i);
				if (item.isChecked()) {
					this.paintEnabled = true;
					return;
				}
			}
			return;
		}
		} catch (Exception ignored) {
		}
    }

    /**
     * Names match case-insensitively and every item with the name is set; a null name does
     * nothing.
     */
    private final void setItemChecked(String string, boolean value) {
        if (string == null) {
            return;
        }
        try {
            String name = string.toLowerCase();
            for (int i = 0; i < this.itemCount; i++) {
                AnnotationMarker cell = (AnnotationMarker) this.cells
                        .itemAt(i);

                String itemName = cell.getName();
                if ((itemName != null) && (itemName.toLowerCase().equals(name))) {
                    cell.setChecked(value);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the index of the last matching item, or -1 when none matches or the name is null.
     */
    private final int setItemActive(String itemName, boolean value) {
        int itemIndex = -1;

        if (itemName == null) {
            return itemIndex;
        }
        try {
            String name = itemName.toLowerCase();

            for (int i = 0; i < this.itemCount; i++) {
                AnnotationMarker cell = (AnnotationMarker) this.cells
                        .itemAt(i);

                String cellName = cell.getName();
                if ((cellName != null) && (cellName.toLowerCase().equals(name))) {
                    itemIndex = i;
                    cell.setActive(value);
                    // Deactivating the selected item clears the selection, and any inactive item
                    // is reset to state 0.
                    if (value) {
                        continue;
                    }
                    if (i == this.selectedIndex) {
                        this.selectedIndex = -1;
                    }
                    if (cell.getState() != 0)
                        cell.setState(0);
                }
            }
        } catch (Exception ignored) {}

        return itemIndex;
    }

    public final void refreshItem(Annotation annotation, Graphics g2,
                                  DocumentPanel parentPanel, ProgressListener parentProgList) {
        try {
        	// No selected item means nothing to refresh.
        	if (this.selectedIndex < 0) {
        		return;
        	}
			AnnotationMarker cell = (AnnotationMarker) this.cells
                    .itemAt(this.selectedIndex);

			// The start item shows transparency for types 7 and 9, and for type 7 addTool also
			// mirrors strikethrough; items repaint only when their value changes.
			if ((this.startHandle != null) && (cell.equals(this.startHandle))) {
				if ((annotation.getType() == 7)
						|| (annotation.getType() == 9)) {
					int varia = 0;
					if (annotation.isTransparent()) {
						varia = 1;
					}
					if (this.startHandle.getValue() != varia) {
						this.startHandle.setValue(varia);
						paintItem(cell, g2, parentPanel, parentProgList, false,
								annotation);
					}
				}

				if (annotation.getType() == 7) {
					int varia = 0;
					if (annotation.isStrikethrough()) {
						varia = 1;
					}

					if (this.addTool.getValue() != varia) {
						this.addTool.setValue(varia);
						paintItem(cell, g2, parentPanel, parentProgList, false,
								annotation);
					}
				}
			}

			if ((this.endHandle != null) && (cell.equals(this.endHandle))
					&& ((annotation.getType() == 7) || (annotation.getType() == 9))) {
				syncRotation(g2, annotation, parentPanel, parentProgList);
			}

			// The clipboard item shows 1 when a type 6 annotation's angle is flipped.
			if ((this.clipboard != null) && (cell.equals(this.clipboard))
					&& (annotation.getType() == 6)) {
				int varia = 0;

				if (annotation.isAngleFlipped()) {
					varia = 1;
				}

				if (this.clipboard.getValue() != varia) {
					this.clipboard.setValue(varia);
					paintItem(cell, g2, parentPanel, parentProgList, false, annotation);
				}
			}
        } catch (Exception ignored) {}
    }

    public final void refreshAllItems(boolean active, Graphics g2,
            DocumentPanel parentPanel, ProgressListener parentProgList) {
        try {
            for (int i = 0; i < this.itemCount; i++) {
                AnnotationMarker cell = (AnnotationMarker) this.cells
                        .itemAt(i);
                String itemName = cell.getName();
                if (itemName == null) {
                    continue;
                }
                // items whose name ends in "2" keep their own active state
                if (!itemName.endsWith("2")) {
                    cell.setActive(active);
                }
                // Inactive items drop to state 0; the selected active item is raised to state 2
                // and painted as selected.
                if (!cell.isActive()) {
                    if (cell.getState() != 0)
                        cell.setState(0);
                } else if ((i == this.selectedIndex)
                        && (cell.getState() != 2)) {
                    cell.setState(2);
                }

                Annotation annotation = canvas
                        .getSelectedAnnotation();
                if (i == this.selectedIndex)
                    paintItem(cell, g2, parentPanel, parentProgList, true,
                            annotation);
                else
                    paintItem(cell, g2, parentPanel, parentProgList, false,
                            annotation);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the active flag of the first item with this name, compared case-insensitively, and
     * true when no item matches, the name is null or lookup fails.
     */
    private final boolean hasStyle(String string) {
        try {
            if (string != null) {
                String name = string.toLowerCase();
                for (int i = 0; i < this.itemCount; i++) {
                    AnnotationMarker cell = (AnnotationMarker) this.cells
                            .itemAt(i);
                    String itemName = cell.getName();
                    if ((itemName != null) && (itemName.toLowerCase().equals(name))) {
                        return cell.isActive();
                    }
                }
            }
        } catch (Exception ignored) {}

        return true;
    }

    /**
     * index is passed on to drawSelection as given; paintAnnotation supplies a one-unit scaled
     * line width here.
     */
    protected final Rect computeItemBounds(Graphics g2, Annotation annotation,
                                           PointList points, Component parentComp, DocumentPanel parentPanel, int index, ProgressListener parentProgList) {
        return drawSelection(g2, annotation, points, parentComp, parentPanel,
                index, null, true, parentProgList, false, false);
    }

private static int handleSize2 = 10;

private static int shadowStyle = 2;

private int labelY = 40;

private int defaultHeight = 60;

private int placementIndex = -1;

private int annotationCount = 0;

private static int textWidth = 0;

private static int count = 0;

private int panelWidth = 0;

private int lineSpacing = 2;

private int lastShadowStyle = 0;

AnnotationWorker refreshTask = null;

/***********************************************************************************************************************************/

/**
* Draw the selection handles
* @param graphics the graphics context
* @param annotation the annotation to draw
* @param renderPoints the scaled (render) point collection
* @param component the component to draw to
* @param document the document panel
* @param handleCount not used
* @param dragPoints the points being dragged, if any
* @param drawPoint whether to draw the add-point handle too
* @param progress a progress listener
* @param forceClip if set, clip to the stored clip bounds
* @param forceUpdate if not set, nothing is drawn while a refresh task is pending
* @return the bounds of the add-point handle, or null
*/
protected final ji.awt.Rect drawSelection(Graphics graphics, Annotation annotation, PointList renderPoints, Component component, DocumentPanel document, int handleCount, PointList dragPoints, boolean drawPoint, ProgressListener progress, boolean forceClip, boolean forceUpdate) 
	{
	Rectangle saveClip = null;
	Rect pointRect = null;

// Get out fast if we have no points, no origin, no graphics context, or this is already
// being drawn
	if ((renderPoints == null) || (annotationTheme == null) || (graphics == null) || hasFocus)
		return pointRect;

	 try 
		 {
		 hasFocus = true;

 		boolean drawAnnotation = true;

 		if (!annotation.isVisible())
 			drawAnnotation = false;

 		// Unless forced, drawing is suppressed while a refresh task is pending on a non-empty
 		// canvas. Bounds are still computed and stored below.
 		if (!forceUpdate)
 			{
 			if (canvas.getItemCount() > 0)
 				{
 				if (refreshTask != null)
 					drawAnnotation = false;
 				}
 			}

		annotation.setPoints(renderPoints);
		annotation.setDragPoints(dragPoints);

 		if (forceClip)
 			{
 			if (clipBounds != null)
 				{
 				// Only the first clip seen is saved, so the restore at the end puts back the
 				// caller's clip and not one set here.
 				if (saveClip == null)
 					saveClip = graphics.getClipBounds();

 				graphics.setClip(clipBounds.toRectangle());
 				}
 			}
 		else 
 			{
 			Rectangle origClip = annotation.clipTo(clipBounds);

 			if (origClip != null)
 				{
 				if (graphics.getClipBounds() == null)
 					{
 					if (saveClip == null)
 						saveClip = graphics.getClipBounds();
 					graphics.setClip(origClip);
 					}
 				}
 			}

 		if (drawAnnotation)
 			{
 			if (graphics.getClipBounds() != null)
 				{
 				if (saveClip == null)
 					saveClip = graphics.getClipBounds();

 				graphics.setClip((int)clipBounds.x,(int)clipBounds.y,(int)clipBounds.width,(int)clipBounds.height);
 				}
 			}

		boolean isHidden = annotation.isHidden();
		int ii = renderPoints.size();
		int x1 = (int)annotationTheme.x;
		int y1 = (int)annotationTheme.y;
		int x2 = 0;
		int y2 = 0;
		int i;

		if (drawAnnotation)
			 annotation.setPainting(true) ;

		// For a complex, non-hidden annotation the box is built from the handles below. Otherwise
		// it comes from the raw points. Minimums start at the origin and maximums at 0, so both
		// bound the box.
		if (!annotation.isSimple() && !isHidden)
			 {
			 x1 = (int)annotationTheme.x;
			 y1 = (int)annotationTheme.y;
			 x2 = 0;
			 y2 = 0;
			 }
		else
			 {
			 for (i = 0;i < ii;i++)
				 {
				 PathPoint element = renderPoints.get(i);	
				 x1 = Math.min(x1,(int)element.x);
				 y1 = Math.min(y1,(int)element.y);
				 x2 = Math.max(x2,(int)element.x);
				 y2 = Math.max(y2,(int)element.y);
				 }

			annotation.saveState();

			annotation.restoreState();
			}

		int pointCount = renderPoints.size();
		// With handleSize2 10: handleDimension 12, caretOffset 6, markerWidth 10 and
		// annotationCount 5, so each marker spans x-5 to x+5 and its cell spans x-6 to x+6.
		int handleDimension =  handleSize2 + 2;
		caretOffset = handleDimension / 2;
		markerWidth = handleDimension - 2;

		annotationCount = markerWidth / 2;

		int n = annotation.getActiveIndex();

		// busy3 picks the white rather than pink add-point fill; it is only cleared here, when no
		// point is active.
		if (n < 0)
			busy3 = false;

		annotation.restoreState();

// draw the handle fills

		if (drawBorders)
			graphics.setColor(Color.yellow);

		if (!annotation.isSimple() && !isHidden)
			{
			for (i = 0;i < pointCount;i++)
				{
				PathPoint element = renderPoints.get(i);	
				if (!drawBorders)
					continue;
					
				if (drawBorders)
					{
					if ((i == n) && (canvas.isEditing()))
						{
						Color color = Annotation.colorFor(annotation,document.enabledOnLoad);
							
						if (color == null)
							graphics.setColor(Color.red);
						else
							{
							// The active handle takes the annotation colour, but yellow becomes
							// red so it differs from the yellow inactive handles. A null colour
							// also gives red.
							if (color.equals(Color.yellow))
								color = Color.red;
							
							graphics.setColor(color);
							}
						}
					else
						graphics.setColor(Color.yellow);

					if (drawAnnotation)
						DrawUtil.fillRectangle(graphics,(int)(element.x - annotationCount),(int)(element.y - annotationCount),markerWidth,markerWidth);

					graphics.setColor(Color.black);
					if (drawAnnotation)
					   DrawUtil.drawLineXor(canvas,graphics,(int)(element.x - 1),(int)element.y,(int)(element.x + 1),(int)element.y);
					}
				}
			}

		if (drawBorders)
			graphics.setColor(Color.black);

		int handleIndent = 1;
		boolean drawFrame = true;

		if (!annotation.isSimple() && !isHidden)
			{
			for (i = 0;i < pointCount;i++)
				{
				PathPoint element = renderPoints.get(i);	
				if (drawBorders)
					 {
					 // handleIndent is 1, so only one outline (k = 0) is drawn per handle.
					 if (drawAnnotation)
 						 for (int k = 0;k < handleIndent;k++)
 							 DrawUtil.drawRectangle(graphics,(int)(element.x - annotationCount + k),(int)(element.y - annotationCount + k),markerWidth - (2*k),markerWidth - (2*k));
					 }

				annotation.setCellBounds(element.x - caretOffset,element.y - caretOffset,handleDimension,handleDimension);

				x1 = Math.min(x1,(int)(element.x - caretOffset));
				y1 = Math.min(y1,(int)(element.y - caretOffset));
				x2 = Math.max(x2,(int)(element.x + caretOffset));
				y2 = Math.max(y2,(int)(element.y + caretOffset));
				}
			}

		Rect bounds = annotation.getHighlightBounds();

// extend pathRect by highlight bounds
		if (bounds != null)
			{
			x1 = Math.min(x1,(int)bounds.x);
			y1 = Math.min(y1,(int)bounds.y);
			x2 = Math.max(x2,(int)bounds.x);
			y2 = Math.max(y2,(int)bounds.y);
			}

// extend pathRect by the extent, except for types 9, 8 and 7
		if ((annotation.getType() != 9) && (annotation.getType() != 8) && (annotation.getType() != 7))
			{
			Rect extent = annotation.getExtent();

			if (extent != null)
				{
				// A zero-width extent turns the frame off instead of extending the box.
				if ((extent.width != 0) && (extent.width != 0))
					{
					x1 = Math.min(x1,(int)extent.x);
					y1 = Math.min(y1,(int)extent.y);
					x2 = Math.max(x2,(int)(extent.x + extent.width));
					y2 = Math.max(y2,(int)(extent.y + extent.height));
					}
				else
					drawFrame = false;
				}
			}

		boolean showAddPoint = !annotation.isHidden();

		if (drawPoint && showAddPoint)
			{
			int arrowDimension = 2;
			
			// The add-point handle is 10 by 10 and sits one pixel past the box's bottom-right
			// corner. Its plus sign is centred 5 pixels in, with arms 2 pixels long.
			anchor = (2 * annotationCount);
			pointRect = new Rect(x2 + 1,y2 + 1,anchor,anchor);
			if (drawBorders)
				{
// fill add-point handle
				if (busy3)
					graphics.setColor(Color.white);
				else
					graphics.setColor(Color.pink);

				if (drawAnnotation)
					DrawUtil.fillRectangle(graphics,(int)pointRect.x,(int)pointRect.y,(int)pointRect.width,(int)pointRect.height);

// draw add-point handle
				graphics.setColor(Color.black);

				if (drawAnnotation)
					{
					DrawUtil.drawRectangle(graphics,(int)pointRect.x,(int)pointRect.y,(int)pointRect.width,(int)pointRect.height);

// draw the plus sign
					DrawUtil.drawLineXor(canvas,graphics,(x2 + 1 + annotationCount) - arrowDimension,y2 + 1 + annotationCount,(x2 + 1 + annotationCount) + arrowDimension,y2 + 1 + annotationCount);
					DrawUtil.drawLineXor(canvas,graphics,x2 + 1 + annotationCount,(y2 + 1 + annotationCount) - arrowDimension,x2 + 1 + annotationCount,(y2 + 1 + annotationCount) + arrowDimension);
					}
				}
			}

		annotation.setCached(drawPoint);

		Rect pathRect = new Rect(x1,y1,x2 - x1,y2 - y1);

		// Makes the size include both end pixels, e.g. x1 10 and x2 20 give width 11.
		pathRect.width = pathRect.width + 1;
		pathRect.height = pathRect.height + 1;

		if (drawFrame)
			{
			// Type 7 gets a frame only while highlighted.
			if (annotation.getType() == 7)
				{
				if (annotation.isHighlighted())
					{
					if (drawAnnotation)
						drawBorder(graphics,null,pathRect,Color.gray,component,shadowStyle);
					}
				}
			else
				{
				if (drawAnnotation)
					 drawBorder(graphics,null,pathRect,Color.gray,component,shadowStyle);
				}
			}

		if (!annotation.isHidden())
			{
 			try
 				{
				if (canvas != null)
					{
					if (annotation.isEditable())
 						{
 						initTools(component);
 		
						if (busy)
							{
							int lines = countCheckedItems(annotation);
 				
							panelWidth = lines * 16;
							highlightIndex = lines * 16;

							// With 3 checked items, lineWidth 0 and lineSpacing 2: barWidth = 48 +
							// 4 - 1 + 4 = 55 and columnHeight = 48 + 3 - 1 + 4 = 54. With
							// lineWidth 0 the border term is -1.
							int barWidth = panelWidth + 4 + ((2 * lineWidth) - 1) + (lineSpacing * (lines - 1));
							int barHeight = count + 4 + ((2 * lineWidth) - 1);
							int columnHeight = highlightIndex + 3 + ((2 * lineWidth) - 1) + (lineSpacing * (lines - 1));
							int columnWidth = textWidth + 5 + ((2 * lineWidth) - 1);

 							Rectangle clip = graphics.getClipBounds();
							int placement = 0;
							boolean fitted = false;
							int gap = 3;

// try positions around the frame until the callout fits inside the clip
							try
								{
								// Placements 0 to 3 put a bar-shaped callout above or below the
								// frame at its left or right edge. 4 to 7 put a column-shaped one
								// left or right of it at its top or bottom. 8 to 11 put a bar, and
								// 12 to 15 a column, at the four corners. The first placement
								// whose padded box fits inside the clip wins.
								while (!fitted)
									{  
									switch(placement)
										{
										case 0:
											{
											// In every placement defaultHeight holds the callout
											// width, handleSize its height, arrowLength its x and
											// labelY its y.
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)pathRect.x;
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}
					   
										case 1:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width - defaultHeight);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}
					   
										case 2:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)pathRect.x;
											labelY = (int)(pathRect.y + pathRect.height + gap + 2 + caretOffset);
											placementIndex = placement;
											break;
											}

										case 3:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width - defaultHeight) - 3;
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}

										case 4:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)pathRect.y;
											placementIndex = placement;
											break;
											}

										case 5:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y + pathRect.height - handleSize);
											placementIndex = placement;
											break;
											}

										case 6:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x + pathRect.width + gap + 2 + caretOffset);
											labelY = (int)pathRect.y;
											placementIndex = placement;
											break;
											}
				
										case 7:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y + pathRect.height - handleSize) - 3;
											placementIndex = placement;
											break;
											}

										case 8:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}	
				
										case 9:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}
										
										case 10:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}
										
										case 11:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap + caretOffset) + 2;
											labelY = (int)(pathRect.y + pathRect.height + gap + caretOffset) + 2;
											placementIndex = placement;
											break;
											}
										
										case 12:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}

										case 13:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}

										case 14:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}

										case 15:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}
										
										// Reached only after all 16 placements fail. The callout
										// goes to the corner of the clip bounds clipped to the
										// frame, or above the frame if that throws; both branches
										// end the loop.
										default:
											{
											try
												{
												Rect target = clipBounds.clipTo(pathRect);

												defaultHeight = barWidth;
												handleSize = barHeight;

												arrowLength = (int)target.x;
												labelY = (int)target.y;
												cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
												fitted = true;
												placementIndex = placement;
												}
											catch(Exception e)
												{
												defaultHeight = barWidth;
												handleSize = barHeight;

												arrowLength = (int)pathRect.x;
												labelY = (int)(pathRect.y - handleSize - gap);
												cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
												fitted = true;
												placementIndex = placement;
												}
											break;
											}
										}

									if (!fitted)
										{
										// The fit test pads the candidate by 4 pixels in width and
										// height, so the callout needs that much room inside the
										// clip to be accepted.
										cursorArea = new Rect(arrowLength,labelY,defaultHeight + 4,handleSize + 4);

										Rectangle intersection = clip.intersection(cursorArea.toRectangle());

										if ((intersection.width >= (defaultHeight + 4)) && (intersection.height >= (handleSize + 4)))
											{
											cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
											fitted = true;
											continue;
											}
								
										placement++;
										}
									}
								}
							catch(Exception e)
								{
								}

							// Rebuilt here without the 4-pixel padding. If the graphics has no
							// clip, the intersection throws, the empty catch stops the search, and
							// the values from placement 0 are used.
							cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
							}

						// When busy is off, the overlay uses whatever cursorArea was stored last.
						paintOverlay(graphics,cursorArea,component,canvas,progress,annotation);
						}
					}
  				} 
				catch(Exception except)
 	   			{
				}
			}

// grow the render bounds by the handles, the callout and the dragged points
		pathRect.x = pathRect.x - caretOffset;
		pathRect.y = pathRect.y - caretOffset;

		// Shifted 6 left and grown by 19, the right edge moves 13 past its old position to cover
		// the handle half and the add-point handle.
		pathRect.width = pathRect.width + 1 + (3 * caretOffset);
		pathRect.height = pathRect.height + 1 + (3 * caretOffset);

		if (cursorArea != null)
			{
			x1 = (int)Math.min(pathRect.x,cursorArea.x);
			y1 = (int)Math.min(pathRect.y,cursorArea.y);
			x2 = Math.max((int)(pathRect.x + pathRect.width),(int)(cursorArea.x + cursorArea.width));
			y2 = Math.max((int)(pathRect.y + pathRect.height),(int)(cursorArea.y + cursorArea.height));
			// The result keeps a 2-pixel margin on the top and left and a 12-pixel margin on the
			// bottom and right of the union of frame and callout.
			pathRect.x = x1 - 2;
			pathRect.y = y1 - 2;
			pathRect.width = x2 - pathRect.x + 6 + 6;
			pathRect.height = y2 - pathRect.y + 6 + 6;
			}

		// Left and top move out to the drag box. Width and height are only raised to at least the
		// drag box's size.
		if (dragPoints != null)
			{
			Rectangle dragRect = dragPoints.getBounds();
			if (dragRect.x < pathRect.x)
				{
				pathRect.width += pathRect.x - dragRect.x;
				pathRect.x = dragRect.x;
				}
				
			if (dragRect.y < pathRect.y)
				{
				pathRect.height += pathRect.y - dragRect.y;
				pathRect.y = dragRect.y;
				}
				
			pathRect.width = Math.max(pathRect.width,dragRect.width);
			pathRect.height = Math.max(pathRect.height,dragRect.height);
			}

		pathRect.x = pathRect.x - 1;
		pathRect.y = pathRect.y - 1;
		pathRect.width = pathRect.width + 2;
		pathRect.height = pathRect.height + 2;

		bounds = annotation.getExtent();

		if ((bounds != null) && ((bounds.width > 0) && (bounds.height > 0)))
			{
			// The bounding box of the four corner points is the union of the extent and the render
			// bounds.
			Polygon bigPoints = new PointList();
			bigPoints.addPoint((int)bounds.x,(int)bounds.y);
			bigPoints.addPoint((int)(bounds.x + bounds.width),(int)(bounds.y + bounds.height));
			bigPoints.addPoint((int)pathRect.x,(int)pathRect.y);
			bigPoints.addPoint((int)(pathRect.x + pathRect.width),(int)(pathRect.y + pathRect.height));
			pathRect = new Rect(bigPoints.getBounds());
			}
		// Set even when drawing was suppressed. An exception before this point leaves the previous
		// render bounds in place.
		annotation.setRenderBounds(pathRect);

	 	} // end of try

   catch(Exception e)
	   {
	   }

	finally
		 {
		 // Cleared in finally so an exception cannot leave later draws locked out.
		 hasFocus = false;
		 }

//restore previous clip
	if ((saveClip != null) && (graphics != null))
		{
		try
			{
			graphics.setClip(saveClip.x,saveClip.y,saveClip.width,saveClip.height);
			}
		catch(Exception e) {e.printStackTrace();}
		} // end of if valid clip

	return pointRect;
	}

/**  
* Show or remove the shadow
* @param graphics the graphics context
* @param annotation the annotation to draw
* @param component the component to draw to
* @param forceClip if set, show the shadow, otherwise remove it
* @param progress a progress listener
* @param type shadow type flags
*/
private final void updateShadow(Graphics graphics, Annotation annotation, Component component, boolean forceClip, ProgressListener progress, int type) 
	{
	if (graphics != null)
		 {
        // Bit 4 paints its pass directly, whatever the shadow state, and skips the show/remove
        // bookkeeping.
        if ((type & 4) > 0)
 				paintShadowPass(graphics,annotation,component,forceClip,progress,type,4);
		else if (forceClip)
			 {
		    if (!annotation.isShadowOn())
 		 			{
					// Remembered so that removal repaints with the same passes that showed the
					// shadow.
					lastShadowStyle = type;

					// setShadowOn comes after paintShadow so pass 1 still sees the old state: off
					// draws the border, on repaints the component under it. Swapping the order
					// would invert show and remove.
					paintShadow(graphics,annotation,component,forceClip,progress,type);

					annotation.setShadowOn(true);
				 	}
			 }
		else
			 {
			 if (annotation.isShadowOn())
				{
				paintShadow(graphics,annotation,component,forceClip,progress,lastShadowStyle);
				annotation.setShadowOn(false);
				}
			 }
		}
	}

/**
* Paint the first and the second shadow pass
* @param graphics the graphics context
* @param annotation the annotation to draw
* @param component the component to draw to
* @param forceClip if set, the shadow is being shown
* @param progress a progress listener
* @param type shadow type flags
*/
private final void paintShadow(Graphics graphics, Annotation annotation, Component component, boolean forceClip, ProgressListener progress, int type) 
	{
	paintShadowPass(graphics,annotation,component,forceClip,progress,type,1);
	paintShadowPass(graphics,annotation,component,forceClip,progress,type,2);
	}

private final void paintShadowPass(Graphics graphics, Annotation annotation, Component component, boolean forceClip, ProgressListener progress, int type, int pass) 
	{    
   if (annotation.isPaintable() && annotation.isVisible()) 
		{
		// All colour, clip and paint-mode changes go to this copy, so the caller's graphics keeps
		// its state.
		Graphics saveGraphics = graphics.create();
		
       Color color = Color.white;

	 	Rect calloutRect = annotation.getBoundsRect();
			
		// pass is a single bit, so a case runs only when type has that bit set. For example, type
		// 1 with pass 2 gives 0 and falls to default, which draws nothing.
		switch (type & pass)
			   {
		    case 1:
	      		{
	      		int frameWeight = 1;
	      		int innerMargin = 1;

				Rect callout = new Rect(calloutRect.toRectangle());

// outer border to cover annotation border
	      	callout.x = callout.x - innerMargin - frameWeight;
	         callout.y = callout.y - innerMargin - frameWeight;
	         callout.width = callout.width + (2 * (innerMargin + frameWeight));
	         callout.height = callout.height + (2 * (innerMargin + frameWeight));

	      	DrawUtil.resetPaintMode(saveGraphics);

	      	Color borderColor = Color.gray;

	      	saveGraphics.setColor(borderColor);

	      	if (annotation.isShadowOn())
					{
					Rectangle shadowClip;

					shadowClip = saveGraphics.getClipBounds();

	      		saveGraphics.setClip(callout.toRectangle());
					canvas.getComponent().paint(saveGraphics);
	      		saveGraphics.setClip(shadowClip);
			   	annotation.setRepaintNeeded(false);
					}
      		else
      			{
					// draw callout border
					drawBorder(saveGraphics,null,callout,borderColor,component,shadowStyle);
					}
				}
	      break;

		case 2:
			{
	      		DrawUtil.setXorColor(saveGraphics,Color.black);

			int radius = 12;
			int nin = 4;
			int midPointOffset = 5;
			int minSize = (2 * nin) + (2 * radius) + 4;

			// minSize is 36. A 20-wide callout gives (36 - 20) / 4 = 4, so the offset stays 5. An
			// 8-wide one gives 7, pushing the brackets further out.
			if (calloutRect.width < minSize)
				midPointOffset = (int)Math.max(midPointOffset,(minSize - calloutRect.width) / 4);
				
			if (calloutRect.height < minSize)
				midPointOffset = (int)Math.max(midPointOffset,(minSize - calloutRect.height) / 4);
				
// white corner brackets around the bounds
			Rectangle calloutRect2  = new Rectangle(calloutRect.toRectangle());

			calloutRect2.x = calloutRect2.x - midPointOffset - nin;
			calloutRect2.y = calloutRect2.y - midPointOffset - nin;

			// With the default offset the brackets sit 9 pixels outside the bounds on each side,
			// plus 1 pixel of width and height.
			calloutRect2.width = 1 + calloutRect2.width + (2 * (midPointOffset + nin));
			calloutRect2.height = 1 + calloutRect2.height + (2 * (midPointOffset + nin));
			
			saveGraphics.setColor(color);
			
			// top left, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y,radius,nin);
			// bottom left, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y + calloutRect2.height - nin,radius,nin);
			// top right, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - radius,calloutRect2.y,radius,nin);
			// bottom right, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - radius,calloutRect2.y + calloutRect2.height - nin,radius,nin);
			// top left, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y + nin,nin,radius - nin);
			// top right, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - nin,calloutRect2.y + nin,nin,radius - nin);
			// bottom left, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y + calloutRect2.height - radius,nin,radius - nin);
			// bottom right, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - nin,calloutRect2.y + calloutRect2.height - radius,nin,radius - nin);

			DrawUtil.resetPaintMode(saveGraphics);

			break;
			}

 	   case 4:
	      	{
	      	int frameWeight = 1;
	      	int innerMargin = 4;

				Rect callout = new Rect(calloutRect.toRectangle());

// outer border to cover annotation border
	     	   callout.x = callout.x - innerMargin - frameWeight;
	     	   callout.y = callout.y - innerMargin - frameWeight;
	     	   callout.width = callout.width + (2 * (innerMargin + frameWeight));
	     	   callout.height = callout.height + (2 * (innerMargin + frameWeight));

	     		DrawUtil.resetPaintMode(saveGraphics);

	     		Color borderColor = Color.blue;

	     		saveGraphics.setColor(borderColor);

				// A detached annotation gets a blue border in style 0. Otherwise the component is
				// repainted under that area.
				if (annotation.isDetached())
					drawBorder(saveGraphics,null,callout,borderColor,component,0);
     			else
					{
					Rectangle shadowClip;

					shadowClip = saveGraphics.getClipBounds();

	     			saveGraphics.setClip(callout.toRectangle());
					canvas.getComponent().paint(saveGraphics);
	     			saveGraphics.setClip(shadowClip);
			   	annotation.setRepaintNeeded(false);
					}
				}
	     	break;

		default:
			break;
	     	}
		}
	}
	
public final void paintOverlayItem(Graphics graphics, Component component, ProgressListener progress, Annotation annotation) 
   {
	// Repaints with the callout area and canvas from the last drawSelection call.
	paintOverlay(graphics,cursorArea,component,canvas,progress,annotation);
	}

    private Rect viewRect;

    private boolean active;

    private boolean pressed = false;

    private int defaultSize = 40;

    private boolean threaded = true;

    private boolean painting2 = false;

    /**
     * Runs one paintItems pass on its own thread and releases its references when done.
     */
    class PaintTask implements Runnable {

        Graphics graphics;
        Component component;
        /** Paints through this image's off-screen graphics when set. */
        Image2 document = null;
        ProgressListener event;

        public PaintTask(Graphics g, Component comp, Image2 doc,
                ProgressListener evt) {
            graphics = g;
            component = comp;
            document = doc;
            event = evt;
        }

        public void run() {
            try {
                // With a document set, painting goes to its off-screen graphics and the Graphics
                // passed in is not used.
                if (document != null) {
                    paintItems(document.getOffscreenGraphics(), document, event);
                } else {
                    paintItems(graphics, document, event);
                }
            } catch (Exception ex) {
                // Any failure ends the pass silently; the finally block still runs.
                return;
            } finally {
                // Free up resources associated with the thread.
                graphics = null;
                component = null;
                document = null;
                event = null;
                painting2 = false;
                // Clearing paintThread and painting2 is what lets scheduleRepaint start the next
                // paint thread, and it happens even when painting throws.
                paintThread = null;
            }
        }
    }

    private final void scheduleRepaint(Graphics g, Rect clipArea, Component comp,
            Image2 doc, ProgressListener evt, Annotation annotation) {

        // Hidden annotations are ignored. Others are painted only when the document is not
        // disposed, the annotation is shown and it matches title2 and editable.
        if (annotation.isHidden())
            return;

        if (!doc.isDisposed() && annotation.isShown() && annotation.matches(title2, editable)) {

            try {
                painting2 = true;
                int ac = 0;

                // In lightweight mode an active annotation uses its refresh count, otherwise its
                // update count. A positive count hands painting to the AnnotationWorker, which is
                // created once and afterwards only updated.
                if (AppUtil.lightweight && annotation.isActive(pageWidth)) {
                    ac = annotation.getRefreshCount();
                } else {
                    ac = annotation.getUpdateCount();
                }

                if (ac > 0) {
                    if (refreshTask == null) {
                        refreshTask = new AnnotationWorker(g, clipArea, comp, doc, evt,
                                annotation);
                        new NamedThread(logName, refreshTask).start();
                    } else {
                        refreshTask.update(annotation, clipArea);
                    }
                } else {
                    // The newest area is recorded before the thread check, so a paint already
                    // running picks it up through the comparison in paintItems instead of a second
                    // thread starting.
                    pendingRect = new Rect(clipArea);
                    // Only one PaintTask thread runs at a time; paintThread is cleared again in
                    // the task's finally block.
                    if (paintThread != null) {
                        return;
                    }

                    // With threaded off, an AnnotationWorker is used instead, and only when none
                    // exists yet; with paintEnabled off, no thread is started.
                    if (threaded) {
                        if (paintEnabled) {
                            paintThread = new NamedThread(logName,
                                    new PaintTask(g, comp, doc, evt));
                            paintThread.start();
                        }
                    } else {
                        if (refreshTask == null) {
                            refreshTask = new AnnotationWorker(g, clipArea, comp, doc, evt,
                                    annotation);
                            new NamedThread(logName, refreshTask).start();
                        }
                    }
                }

            } catch (Exception ex) {
            }
        }

    }

    public final void clearPendingPaint() {
        filled = false;

    }

    /**
     * Returns whether a paint pass has set filled since the last clearPendingPaint.
     */
    public final boolean isEditable() {
        return filled;
    }

    /**
     * Paint annotation items in offscreen image,
     * Thread aware.
     */
    private final void paintItems(Graphics g, Image2 doc, ProgressListener evt) {
        // Nothing is painted while the canvas is disposed or reports a nonzero busy count.
        if (!canvas.isDisposed() && canvas.getBusyCount() == 0) {
            // dirty3 keeps a second caller out while a pass is running; it is reset in the finally
            // block, so an exception cannot leave painting blocked.
            if (!dirty3) {
                try {
                    dirty3 = true;

                    Rect clickBounds = new Rect(pendingRect);

                    boolean moreToPaint = true;
                    if (paintEnabled) {
                        Annotation editWith = canvas.getEditAnnotation();
                        while (moreToPaint) {

                            moreToPaint = false;

                            layoutCells(clickBounds, doc);

                            Color mainColor = doc.getBackground();

                            filled = true;

                            // draw outer border
                            if (drawBorders) {
                                g.setColor(mainColor);
                                // The background fill is offset by one pixel, and the darker
                                // outline is then drawn on the unshifted rectangle.
                                DrawUtil.fillRectangle(g, (int) clickBounds.x + 1,
                                        (int) clickBounds.y + 1, (int) clickBounds.width,
                                        (int) clickBounds.height);
                                g.setColor(mainColor.darker());
                                DrawUtil.drawRectangle(g, (int) clickBounds.x,
                                        (int) clickBounds.y, (int) clickBounds.width,
                                        (int) clickBounds.height);
                            }

                            for (int i = 0; i < itemCount; i++) {
                                AnnotationMarker item = (AnnotationMarker) cells.get(i);
                                // Cells with priority 2 are painted as selected.
                                if (item.getPriority() == 2) {
                                    paintCell(item, g, doc, evt, true, editWith);
                                } else {
                                    paintCell(item, g, doc, evt, false, editWith);
                                }
                                if (pendingRect != null) {
                                    if (clickBounds.x != pendingRect.x
                                            || clickBounds.y != pendingRect.y
                                            || clickBounds.width != pendingRect.width
                                            || clickBounds.height != pendingRect.height) {
                                        clickBounds = new Rect(pendingRect);
                                        layoutCells(clickBounds, doc);
                                        // The clip area changed while cells were being painted, so
                                        // layout runs again with the new bounds and the pass
                                        // restarts from the first cell. Painting ends only after a
                                        // full pass during which pendingRect stayed equal to
                                        // clickBounds.
                                        moreToPaint = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // paint the annotation being edited: outline, frame and connector
                        if (editWith != null) {
                            editWith.setPainted(true);
                            // The edited annotation is always marked painted. Its outline and
                            // connector are drawn only when it is unlocked, lightweight mode is on
                            // and it is active for pageWidth.
                            if (!editWith.isLocked() && AppUtil.lightweight
                                    && editWith.isActive(pageWidth)) {
                                PointList poly = editWith.getOutline();
                                if (poly != null)
                                    drawSelection(g, editWith, poly, doc, doc.getDocument(),
                                            AnnotationLoader.computeOffset(1,
                                                    editWith, context2, scaleFactor,
                                                    editMode),
                                            editWith.getHandles(), false, evt, true,
                                            false);

                                if (editWith.hasFrame() && editWith.getFrameColor() != null
                                        && editWith.getFrameLeft() >= 0 && editWith.isLocked()) {
                                    g.setColor(editWith.getFrameColor());
                                    int x0 = editWith.getFrameLeft();
                                    int x1 = editWith.getFrameRight();
                                    int y0 = editWith.getFrameTop();
                                    int y1 = editWith.getFrameBottom();
                                    int angle = 0;

                                    if (editWith.hasRoundedFrame()) {
                                        angle = 5;
                                    }
                                    if (!editWith.hasRoundedFrame() && AppUtil.lightweight) {
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle + 1, y0,
                                                x1 - angle - 1, y0);
                                        DrawUtil.drawLineXor(canvas, g, x0 + 1, y0 + angle + 1,
                                                x0 + 1, y1 - angle - 1);
                                        DrawUtil.drawLineXor(canvas, g, x1 - 1, y0 + angle + 1,
                                                x1 - 1, y1 - angle - 1);
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle + 1, y1 - 1,
                                                x1 - angle - 2, y1 - 1);
                                    } else {
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle, y0,
                                                x1 - angle, y0);
                                        DrawUtil.drawLineXor(canvas, g, x0, y0 + angle, x0,
                                                y1 - angle);
                                        DrawUtil.drawLineXor(canvas, g, x1, y0 + angle, x1,
                                                y1 - angle);
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle, y1, x1 - angle,
                                                y1);
                                    }

                                    editWith.setFramePainted(true);
                                }

                                PointList connectPoly = editWith.getConnector();
                                // paint lines to/from annotation
                                if (connectPoly != null && host != null) {
                                    // The connector's line width is scaled by the document zoom.
                                    // Nothing is drawn when there is no host.
                                    host.drawConnector(connectPoly, g,
                                            Annotation.scaledLineWidth(editWith,
                                                    doc.getDocument().getZoomValue()),
                                            editWith.getConnectorColor(),
                                            AppUtil.lightweight && editWith.isActive(pageWidth),
                                            clipBounds, this, editWith);
                                }
                            }
                        }
                    }
                } finally {
                    dirty3 = false;
                }

            }
        }
    }

    public void setLayoutDirty(boolean b) {
        busy = b;
    }

    /**
     * Paint a cell in the offscreen image.
     * 
     * @param item
     *            AnnotationMarker
     * @param g
     *            Graphics
     * @param doc
     *            Component
     * @param selected
     *            whether the cell is painted as selected
     */
    private final void paintCell(AnnotationMarker item, Graphics g, Component doc,
            ProgressListener evt, boolean selected, Annotation editWith) {
        if (item.isShown()) {
            // While an annotation is being edited, cells are skipped unless filled has been set.
            if (editWith != null && !filled)
                return;

            hoverOverlay.setStyle(item.getPriority());
            Rect rect2 = item.getBounds();

            if (drawBorders) {
                g.setColor(doc.getBackground());
                DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y, (int) rect2.width,
                        (int) rect2.height);
            }

            try {
                int borderWidth = 2;
                // Priority 1 cells use a 3-pixel border instead of 2. The icon is drawn at x + 1 +
                // borderWidth and y + borderWidth.
                if (item.getPriority() == 1)
                    borderWidth++;
                if (drawBorders) {
                    Image image = null;

                    if (AppUtil.useSystemColors()) {
                        if (selected && item.visible) {
                            g.setColor(Environment.getSelectionColor());
                            image = item.getIcon(evt, Environment.getSelectionColor());

                            if (FeatureFlags.isEnabled(7)
                                    && Environment.isGradientEnabled()) {

                                if (AppUtil.useGradient()) {
                                    Rectangle rectangle = rect2.toRectangle();
                                    // The gradient is drawn 2 pixels narrower and 1 pixel shorter
                                    // than the cell.
                                    rectangle.width -= 2;
                                    rectangle.height--;
                                    AppUtil.fillGradient(g, rectangle, Environment.getSelectionColor(),
                                            Environment.getSelectionEndColor(), true);
                                } else {
                                    DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y,
                                            (int) rect2.width, (int) rect2.height);
                                }
                            } else {
                                DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y,
                                        (int) rect2.width, (int) rect2.height);
                            }
                        } else {
                            g.setColor(Environment.getControlColor());
                            image = item.getIcon(evt);
                            DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y,
                                    (int) rect2.width, (int) rect2.height);
                        }
                    } else {
                        image = item.getIcon(evt);
                    }

                    Image icon = image;
                    if (icon != null) {
                        if (item.getPriority() == 1) {
                            DrawUtil.drawImage(g,
                                    icon,
                                    (int) (rect2.x + 1
                                            + borderWidth),
                                    (int) (rect2.y + borderWidth),
                                    null);
                        } else {
                            DrawUtil.drawImage(g,
                                    icon,
                                    (int) (rect2.x + 1
                                            + borderWidth),
                                    (int) (rect2.y + borderWidth),
                                    null);
                        }
                    }
                }
            } catch (Exception ex) {
            }

            cellBorder.setBounds(rect2.toRectangle());
            hoverOverlay.setOffset((int) rect2.x, (int) rect2.y);

            // bevel around a selected cell
            if (selected && item.visible) {
                // Colours fall back from the cell border's own colour to the Environment colour,
                // then to the system control colours.
                Color c1 = cellBorder.getHighlightColor();
                if (c1 == null) {
                    if (Environment.highlightColor != null) {
                        c1 = Environment.highlightColor;
                    } else {
                        c1 = SystemColor.controlLtHighlight;
                    }

                }
                Color c2 = cellBorder.getShadowColor();
                if (c2 == null) {
                    if (Environment.shadowColor != null) {
                        c2 = Environment.shadowColor;
                    } else {
                        c2 = SystemColor.controlShadow;
                    }

                }

                int startX = (int) rect2.x;
                int startY = (int) rect2.y;
                int endX = (int) (rect2.x + rect2.width - 1);
                int endY = (int) (rect2.y + rect2.height - 1);
                // Priority 1 swaps the highlight and shadow colours, putting the shadow on the top
                // and left edges and the highlight on the bottom and right.
                if (item.getPriority() == 1)
                    g.setColor(c2);
                else
                    g.setColor(c1);

                DrawUtil.drawLineXor(canvas, g, startX, startY, startX,
                        endY);
                DrawUtil.drawLineXor(canvas, g, startX, startY,
                        endX, startY);
                if (item.getPriority() == 1)
                    g.setColor(c1);
                else
                    g.setColor(c2);

                DrawUtil.drawLineXor(canvas, g, endX, startY, endX,
                        endY);
                DrawUtil.drawLineXor(canvas, g, startX, endY, endX,
                        endY);
            }
        }
    }

    /**
     * When the layout is dirty, places the visible cells in rows inside
     * clipBounds.
     */
    private final void layoutCells(Rect clipBounds, Image2 context) {
        // Layout runs only after setLayoutDirty(true), and the flag is cleared first, so later
        // passes keep the existing cell bounds until it is set again.
        if (busy) {
            busy = false;

            long startX = clipBounds.x + lineWidth;
            long startY = clipBounds.y + lineWidth;
            long maxRowHeight = 0;

            for (int i = 0; i < itemCount; i++) {
                AnnotationMarker item = (AnnotationMarker) cells.get(i);
                if (item.isShown()) {
                    Extent size = item
                            .measure((jiPanel) context);
                    // Each cell is inset one pixel from the running position and is 3 pixels wider
                    // and 2 taller than its measured extent.
                    Rect itemRect = new Rect(startX + 1, startY + 1,
                            size.width + 3, size.height + 2);

                    maxRowHeight = Math.max(maxRowHeight, size.height);
                    startX += size.width + 1 + lineSpacing;

                    // The wrap test comes after the item is placed, so the item that crosses the
                    // right edge (less 4 pixels) stays on the current row and the next one starts
                    // a new row. Example: clip x 0, width 100, lineWidth 0, lineSpacing 2 and
                    // items 40 wide place cells at x 1, 44 and 87; startX is then 129 > 96, so the
                    // fourth cell starts at x 1 one row lower.
                    if (startX > clipBounds.x + clipBounds.width - 4) {
                        startX = clipBounds.x + lineWidth;
                        startY += maxRowHeight + 3;
                        maxRowHeight = 0;
                    }
                    item.setBounds(itemRect);
                }
            }

        }
    }

    public final Rectangle getBounds2() {
        // Null when there is no cursor area.
        if (cursorArea != null) {
            return cursorArea.toRectangle();
        }
        return null;
    }

    /**
     * @return Rect
     */
    public final Rect getSelection() {
        return cursorArea;
    }

    /**
     * getSelectedIndex.
     * 
     * @return int
     */
    public final int getSelectedIndex() {
        return placementIndex;
    }

    public final boolean isAccepting(DocumentPanel document) {
        return canAddAnnotation(document);
    }

    /**
     * Puts the selection, caret and last row position back to their unset value of -1 and clears
     * the clipped and busy3 flags.
     */
    public final void reset() {
        clipped = false;
        selectedIndex = -1;
        busy3 = false;
        clearSelection();
        caretPos = -1;
        lastY = -1;
    }

    // draw between x0,y0 and x1,y1, as a dashed line when dash > 0.
    private void drawSegment(Graphics g, ViewOffset offset, long x0, long y0,
            long x1, long y1, Color color, Component component, int dash) {
        // On a Graphics the colour is set only when drawBorders is on; without one, drawing goes
        // through the ViewOffset and renderRect. Dashed output on a Graphics is also suppressed
        // when drawBorders is off, while the solid branch draws regardless.
        if (g != null) {
            if (drawBorders)
                g.setColor(color);
        } else {
            offset.setColor(color);
        }

        if (dash > 0) {
            // One step is one dash plus its gap, counted along the longer axis. Example: a
            // horizontal line 50 pixels long with dash 2 gives 50 / (3 + 2) = 10 steps of 5
            // pixels, each drawing 3 pixels (dX - dash) and leaving 2 blank. A line shorter than
            // one step gives 0 steps, and the loop draws nothing.
            int numSteps = Math.max((int) ((x1 - x0) / (dashBase + dash)),
                    (int) ((y1 - y0) / (dashBase + dash)));
            double dX = (x1 - x0) / (double) numSteps;
            double dX0 = Math.max(dX - dash, 0);
            double dY = (y1 - y0) / (double) numSteps;
            double dY0 = Math.max(dY - dash, 0);

            double startX = x0;
            double startY = y0;

            if (g != null) {
                for (int i = 0; i < numSteps; i++) {
                    if (drawBorders)
                        DrawUtil.drawLineXor(canvas, g, (int) startX, (int) startY,
                                (int) (startX + dX0),
                                (int) (startY + dY0));
                    startX += dX;
                    startY += dY;
                }
                // fill gap between last dash and final corner
                if (drawBorders) {
                    // For a horizontal edge the first line covers the last dash length before x1;
                    // for a vertical edge the second covers the last dash length before y1. The
                    // other line reduces to a single point.
                    DrawUtil.drawLineXor(canvas, g, (int) (x1 - dX0), (int) y0, (int) x1,
                            (int) y0);
                    DrawUtil.drawLineXor(canvas, g, (int) x1, (int) (y1 - dY0), (int) x1,
                            (int) y1);
                }
            } else {
                for (int i = 0; i < numSteps; i++) {
                    renderRect(offset, (int) startX, (int) startY, (int) (startX + dX0),
                            (int) (startY + dY0), component);
                    startX += dX;
                    startY += dY;
                }
            }

        } else {
            if (g != null) {
                DrawUtil.drawLineXor(canvas, g, (int) x0, (int) y0, (int) x1, (int) y1);
            } else {
                renderRect(offset, (int) x0, (int) y0, (int) x1, (int) y1, component);
            }
        }
    }

    private void drawBorder(Graphics g, ViewOffset offset, Rect rect, Color color,
            Component component, int dashPixels) {
        // A null colour falls back to gray.
        if (color == null) {
            color = Color.gray;
        }

        if (dashPixels > 0) {

            drawSegment(g, offset, rect.x, rect.y, rect.x + rect.width, rect.y, color,
                    component, dashPixels);
            drawSegment(g, offset, rect.x + rect.width, rect.y, rect.x + rect.width,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y + rect.height, rect.x + rect.width,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y, rect.x, rect.y + rect.height, color,
                    component, dashPixels);

        } else {

            // For solid edges, the right and left edges start one pixel below the top, and the
            // bottom edge stops one pixel short of the right edge, so those corners are not drawn
            // a second time.
            drawSegment(g, offset, rect.x, rect.y, rect.x + rect.width, rect.y, color,
                    component, dashPixels);
            drawSegment(g, offset, rect.x + rect.width, rect.y + 1, rect.x + rect.width,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y + rect.height, rect.x + rect.width - 1,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y + 1, rect.x, rect.y + rect.height, color,
                    component, dashPixels);

        }
    }

    /**
     * Passes an annotation on to the canvas; failures are ignored.
     * 
     * @param e
     *            Annotation
     */
    public void addEntry(Annotation e) {
        try {
            canvas.addAnnotation(e);
        } catch (Exception ex) {
        }

    }

    private final int adjustX(DecodeParams params, int x, int method) {
        int result = x;
        // Bit 1 of method mirrors x across params.width, e.g. width 100 and x 30 give 70; bit 2
        // does the same for y with params.height, so method 3 mirrors both.
        if ((method & 1) > 0)
            result = params.width - x;
        return result;
    }

    private final int adjustY(DecodeParams params, int y, int method) {
        int result = y;
        if ((method & 2) > 0)
            result = params.height - y;
        return result;
    }
    private boolean autoSize = true;
    private InputField context = null;
    private Label statusLabel2 = null;

    /**
     * Returns null without firing any event when canAddAnnotation refuses the document. When a
     * style is given, its values replace the colors, font, text option, width flags, opacity,
     * name, caption and title passed in. Note that background is taken from style.lineColor and
     * strokeColor from style.color.
     */
    public Annotation createAnnotation(DecodeParams params, int pageIndex, int kind, int posX, int posY, Color background, Color strokeColor, int baseWidth, DocumentPanel document, double zoom, String text, int subtype, FontSettings fontSettings, int fontSize, int option, AnnotationSet annotationSet, ProgressListener progressListener, String name, String caption, String title, AnnotationStyle style) throws Exception {
        Annotation annotation = null;
        if (!canAddAnnotation(document)) {
            Log.warn(logName, "Adding an annotation has been disabled");
            return null;
        } else {
            if (style != null) {
                background = style.lineColor;
            }
    
            if (style != null) {
                strokeColor = style.color;
            }
    
            if (style != null) {
                fontSettings = style.font;
            }
    
            if (style != null) {
                option = style.textOption;
            }
            // Coordinates are adjusted once here, and every shape built below uses the adjusted
            // values.
            posX = adjustX(params, posX, pageIndex);
            posY = adjustY(params, posY, pageIndex);
            boolean minimalWidth = false;
            boolean minimalPolylineWidth = false;
            boolean polylineFlag = false;
            if (style != null) {
                minimalWidth = style.bold;
            }
    
            if (style != null) {
                minimalPolylineWidth = style.italic;
            }
    
            if (style != null) {
                polylineFlag = style.underline;
            }
    
            double opacity = 1.0;
            if (style != null) {
                opacity = style.opacity;
            }
    
            modified = false;
            int lineWidth = AppUtil.defaultLineWidth();
            // Zero or negative widths become 1 before the value is stored on the annotation and
            // written into the secured label.
            baseWidth = Math.max(baseWidth, 1);
            clearSelection2();
            activeHandle = kind;
            handleIndex = -1;
            autoSize = true;
            isPolygon = false;
    
            boolean isNote = false;
            switch(kind) {
            case 1:
                if (!AppUtil.isCompatibilityMode()) {
                    if (strokeColor == null) {
                        // Outside compatibility mode the default width grows as zoom shrinks but
                        // never drops below the default. For example, width 3 at zoom 0.25 gives
                        // 3*0.45/0.25 = 5.4, so 5. At zoom 1 it gives 1.35, which truncates to 1,
                        // so the default 3 is kept. Kinds 1 to 3 scale only when no fill color was
                        // given.
                        lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                    }
                } else {
                    // Compatibility mode scales by image resolution against 200 instead. Width 3
                    // at 300 dpi gives 4.5, truncated to 4. At 100 dpi it gives 1, and low
                    // resolutions can truncate to 0, which the clamp below raises to 1.
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(558)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, 0L, 0L);
                annotation.setDocument(document);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 2:
                if (!AppUtil.isCompatibilityMode()) {
                    if (strokeColor == null) {
                        lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                    }
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(565)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                annotation.setShape(activeHandle, posX, posY, 1L, 1L);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 3:
                if (!AppUtil.isCompatibilityMode()) {
                    if (strokeColor == null) {
                        lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                    }
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(566)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon polygon = new Polygon();
                polygon.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)polygon);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 4:
                if (!AppUtil.isCompatibilityMode()) {
                    // Unlike kinds 1 to 3, this scaling does not depend on whether a fill color
                    // was given.
                    lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
                // The minimal width flag wins over both scaling paths and forces a one pixel line.
                if (minimalWidth) {
                    lineWidth = 1;
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(554)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, posX, posY);
                annotation.setDocument(document);
                if (minimalWidth) {
                    annotation.setMinimalWidth(true);
                }
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 5:
                if (!AppUtil.isCompatibilityMode()) {
                    // This kind scales by 0.7 rather than 0.45. Width 3 at zoom 0.5 gives 4.2, so
                    // 4.
                    lineWidth = Math.max((int)((double)lineWidth * 0.7D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(555)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, posX, posY);
                annotation.setDocument(document);
                if (background != null) {
                    annotation.setLineColor(background);
                    // For this kind the background fills the shape as well. The strokeColor block
                    // further down skips kind 5, so this is its only fill source.
                    annotation.setFillColor(background);
                }
                break;
            case 6:
                if (!AppUtil.isCompatibilityMode()) {
                    lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
                // Applied after scaling, so the flag always yields width 1.
                if (minimalPolylineWidth) {
                    lineWidth = 1;
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(567)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon polyline = new Polygon();
                polyline.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)polyline);
                if (minimalPolylineWidth) {
                    annotation.setMinimalPolylineWidth(true);
                }
    
                if (polylineFlag) {
                    annotation.setPolylineFlag(true);
                }
    
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 7:
                annotation = new Annotation(annotationSet.getLabel(localize(556)), AppUtil.defaultTextColor(), AppUtil.defaultLineWidth(), logName, editMode2, document.getViewerId());
                annotation.setResolution(params.xResolution, params.yResolution, params.resolutionUnit);
                annotation.setDocument(document);
                annotation.setTextMode(true);
                annotation.setActive(true);
                // Set once before the flag check. When flag 247 is on, the same object is refilled
                // with the default font and set again.
                annotation.setFont(fontSettings);
                if (FeatureFlags.isEnabled(247)) {
                    int size = FontFactory.defaultSize();
                    if (AppUtil.isCompatibilityMode() && FeatureFlags.isEnabled(247)) {
                        // Scale the default font size to the image resolution
                        int scaledSize = (int)Math.round(params.xResolution * size / 73.0D);
                        if (zoom > 0.0D) {
                            scaledSize = (int)((double)scaledSize / (2.0D * zoom));
                        }
    
                        size = Math.max(scaledSize, 12);
                    }
    
                    // This writes into the FontSettings instance passed in, or the style's font,
                    // so the caller's object keeps the default font afterward.
                    fontSettings.font = new Font(FontFactory.defaultFamily(), FontFactory.defaultStyle(), size);
                    fontSettings.family = fontSettings.font.getFamily();
                    fontSettings.size = fontSettings.font.getSize();
                    fontSettings.pointSize = fontSettings.font.getSize();
                    fontSettings.bold = fontSettings.font.isBold();
                    fontSettings.italic = fontSettings.font.isItalic();
                    fontSettings.plain = fontSettings.font.isPlain();
                    annotation.setFontSize(fontSettings.pointSize);
                    annotation.setFont(fontSettings);
                } else {
                    annotation.setFontSize(fontSize);
                }
    
                annotation.initText(userName, 7, 0, " ", posX, posY, debugMode);
                // With flag 247 on, text is scaled by the page scale factor instead of being
                // measured against the document.
                if (FeatureFlags.isEnabled(247)) {
                    if (params.isScaled()) {
                        annotation.setTextScale(1.0D * params.getScaleFactor());
                    } else {
                        annotation.setTextScale(1.0D);
                    }
                } else {
                    annotation.measureText(document, logName, progressListener, params.isScaled() ? params.getScaleFactor() : 1);
                }
    
                annotation.setTextOption(option);
                if (AppUtil.isCompatibilityMode()) {
                    annotation.setTransparent(true);
                }
    
                if (background != null) {
                    annotation.setLineColor(background);
                }
    
                // Without a fill color the text box is left unfilled. When a fill color is given,
                // the block after the switch fills it and turns transparency back off.
                if (strokeColor == null) {
                    annotation.setFillEnabled(false);
                }
                // A rotated or flipped page turns auto fit off for text.
                if (document.getRotation() != 0 || document.getFlip() != 0) {
                    annotation.setAutoFit(false);
                }
                break;
            case 8:
                isNote = true;
                annotation = new Annotation(annotationSet.getLabel(localize(559)), AppUtil.defaultLineColor(), 1, logName, editMode2, document.getViewerId());
                annotation.initNote(8, "", AppUtil.defaultNoteColor(), AppUtil.defaultNoteStyle());
                // The note scale is inverse to zoom. For example, zoom 2 gives 0.2 and zoom 0.5
                // gives 0.8. It is the note's own; the page to view scale of the dialog stays.
                annotation.setScale(0.4D / zoom);
                annotation.setResizable(false);
                annotation.setDocument(document);
                break;
            case 9:
                // The color defaults here, so the stamp is built with a non-null color and the
                // line color check below always applies.
                if (background == null) {
                    background = AppUtil.defaultTextColor();
                }
    
                String stampText = AppUtil.normalizeText(text);
                annotation = new Annotation(annotationSet.getLabel(localize(557)), background, 0, logName, editMode2, document.getViewerId());
                annotation.setResolution(params.xResolution, params.yResolution, params.resolutionUnit);
                annotation.setDocument(document);
                applyStampText(document, annotation, stampText);
                // The text setup below runs only when applyStampText has made this a text stamp.
                // Other stamps get only text, color, opacity and the scaling flag.
                if (annotation.isTextStamp()) {
                    annotation.setFont(fontSettings);
                    if (FeatureFlags.isEnabled(247)) {
                        int size = FontFactory.defaultSize();
                        if (AppUtil.isCompatibilityMode() && FeatureFlags.isEnabled(247)) {
                            // Scale the default font size to the image resolution
                            int scaledSize = (int)Math.round(params.xResolution * size / 73.0D);
                            if (zoom > 0.0D) {
                                scaledSize = (int)((double)scaledSize / (2.0D * zoom));
                            }
    
                            size = Math.max(scaledSize, 12);
                        }
    
                        fontSettings.font = new Font(FontFactory.defaultFamily(), FontFactory.defaultStyle(), size);
                        fontSettings.family = fontSettings.font.getFamily();
                        fontSettings.size = fontSettings.font.getSize();
                        fontSettings.pointSize = fontSettings.font.getSize();
                        fontSettings.bold = fontSettings.font.isBold();
                        fontSettings.italic = fontSettings.font.isItalic();
                        fontSettings.plain = fontSettings.font.isPlain();
                        annotation.setFontSize(fontSettings.pointSize);
                        annotation.setFont(fontSettings);
                    } else {
                        annotation.setFontSize(fontSize);
                    }
    
                    annotation.initText(userName, 9, 0, stampText, posX, posY, debugMode);
                    if (background != null) {
                        annotation.setLineColor(background);
                    }
    
                    if (FeatureFlags.isEnabled(247)) {
                        if (params.isScaled()) {
                            annotation.setTextScale(1.0D * params.getScaleFactor());
                        } else {
                            annotation.setTextScale(1.0D);
                        }
                    } else {
                        annotation.measureText(document, logName, progressListener, params.isScaled() ? params.getScaleFactor() : 1);
                    }
    
                    if (FeatureFlags.isEnabled(113)) {
                        // Auto fit follows debugMode, but a rotated or flipped page always forces
                        // it off. Layout is reset before the value is applied.
                        boolean autoFit = debugMode;
                        if (autoFit && (document.getRotation() != 0 || document.getFlip() != 0)) {
                            autoFit = false;
                        }
    
                        annotation.resetLayout();
                        annotation.setAutoFit(autoFit);
                    }
    
                    annotation.setTextOption(option);
                    if (AppUtil.isCompatibilityMode()) {
                        annotation.setTransparent(true);
                    }
    
                    if (strokeColor == null) {
                        annotation.setFillEnabled(false);
                    }
                } else {
                    annotation.initText(userName, 9, 0, stampText, posX, posY, debugMode);
                    if (background != null) {
                        annotation.setLineColor(background);
                    }
    
                    annotation.setOpacity(opacity);
                    annotation.setStampScaling(FeatureFlags.isEnabled(130));
                }
                break;
            case 10:
                isPolygon = true;
                if (!AppUtil.isCompatibilityMode()) {
                    lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(568)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon area = new Polygon();
                area.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)area);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 11:
                annotation = new Annotation(annotationSet.getLabel(localize(560)), AppUtil.defaultLineColor(), 0, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, 0L, 0L);
                annotation.setDocument(document);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 12:
                annotation = new Annotation(annotationSet.getLabel(localize(561)), AppUtil.defaultLineColor(), 1, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon outline = new Polygon();
                outline.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)outline);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 13:
                String label;
                // Subtype 1 picks a different label and later loses its fill. This case never
                // calls setDocument.
                if (subtype == 1) {
                    label = annotationSet.getLabel(localize(563));
                } else {
                    label = annotationSet.getLabel(localize(562));
                }
    
                annotation = new Annotation(label, AppUtil.defaultLineColor(), 0, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, 0L, 0L);
                annotation.setTransparent(true);
                if (background != null) {
                    annotation.setLineColor(background);
                }
    
                if (subtype == 1) {
                    annotation.setFillColor((Color)null);
                    // Clearing strokeColor keeps the fill block after the switch from filling this
                    // annotation again.
                    strokeColor = null;
                }
                break;
            case 14:
                annotation = new Annotation(annotationSet.getLabel(localize(564)), AppUtil.defaultLineColor(), 1, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon shape = new Polygon();
                shape.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)shape);
                annotation.setTransparent(true);
                if (background != null) {
                    annotation.setLineColor(background);
                }
            }
    
            if (annotation != null) {
                annotation.setCreating(true);
                // A new annotation's id, unique in the document's set: the server's reply to a
                // save (old id = server id) maps it to the id the server gives it.
                while (annotationSet.find(String.valueOf(nextId)) != null) {
                    nextId++;
                }
                annotation.setId(String.valueOf(nextId++));
                try {
                    // Failures from the document defaults are logged only when logging is on.
                    // Creation then carries on without those defaults.
                    applyDefaults(annotation, document.getAnnotationDefaults(), document, true);
                } catch (Exception e) {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, e.getMessage());
                    }
                }
    
                // The style font size overrides any size set in the switch or by the defaults.
                if (style != null) {
                    annotation.setFontSize(style.index);
                }
    
                if (style != null && style.note != null) {
                    annotation.setAspectRatio(style.note);
                }
    
                if (style != null && style.template != null) {
                    annotation.setTemplate(style.template);
                }
    
                // Secured documents in compatibility mode get a generated label built from
                // baseWidth and the sequence number, and security comes from initSecurity. All
                // other documents take custom security if it exists, then the current user as
                // owner.
                if (AppUtil.isCompatibilityMode() && document.isSecured()) {
                    annotation.setOriginalId(annotation.getAnnotationId());
                    applyTypeText(annotation, String.valueOf((new StringBuffer("<type> ")).append(Integer.toString(baseWidth)).append('-').append(annotation.getSequenceNumber())), document);
                }
    
                SecurityInfo security = annotation.getSecurity();
                if (AppUtil.isCompatibilityMode() && document.isSecured()) {
                    security = initSecurity(annotation, security, document);
                } else {
                    if (document.getCustomSecurity() != null) {
                        security = initCustomSecurity(annotation, security, document);
                    }
    
                    security.setOwner(userName);
                }
    
                // An owner id is copied only for notes, and only when the document has one,
                // meaning not -1.
                if (AppUtil.supportsOwnerId(editMode2) && isNote && document.getOwnerId() != -1) {
                    security.setOwnerId(document.getOwnerId());
                }
    
                annotation.setState(2);
                annotation.setBaseWidth(baseWidth);
                annotation.setSized(true);
                annotation.setPageGeometry(new Dimension(params.width, params.height), params.xResolution, params.yResolution, params.resolutionUnit);
                annotation.setPageSource(params.getPage().getIndex(), baseWidth);
                // A fill color fills every kind except 5. Kinds 3, 6, 10, 11, 12, 13 and 14 take
                // it as line color only when no background was given. Kinds 1 and 7 keep their
                // line color. Any other kind has its line color replaced unconditionally.
                if (strokeColor != null) {
                    if (annotation.getType() == 7) {
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                        // This undoes the transparency that compatibility mode set on text in case
                        // 7.
                        annotation.setTransparent(false);
                    } else if (annotation.getType() == 1) {
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 11) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 12) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 13) {
                        // Subtype 1 of kinds 13 and 14 is never filled. For kind 14 this check is
                        // the only guard, because case 14 does not clear strokeColor.
                        if (subtype != 1) {
                            if (background == null) {
                                annotation.setLineColor(strokeColor);
                            }
    
                            annotation.setFilled(true);
                            annotation.setFillColor(strokeColor);
                        }
                    } else if (annotation.getType() == 14) {
                        if (subtype != 1) {
                            if (background == null) {
                                annotation.setLineColor(strokeColor);
                            }
    
                            annotation.setFilled(true);
                            annotation.setFillColor(strokeColor);
                        }
                    } else if (annotation.getType() == 3) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 6) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 10) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() != 5) {
                        annotation.setLineColor(strokeColor);
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    }
                }
    
                // All security name, caption, title and owner changes happen between this call and
                // the matching false call below. Keep new security setters inside that range.
                annotation.getSecurity().setBatchUpdate(true);
                if (style != null) {
                    name = style.name;
                }
    
                if (style != null) {
                    caption = style.caption;
                }
    
                if (style != null) {
                    title = style.title;
                }
    
                if (name != null) {
                    annotation.getSecurity().setName(AppUtil.normalizeValue(name));
                }
    
                if (caption != null) {
                    annotation.getSecurity().setCaption(AppUtil.normalizeValue(caption));
                }
    
                if (title != null) {
                    annotation.getSecurity().setTitle(AppUtil.normalizeValue(title));
                }
    
                // When a style is given, these calls overwrite the name, caption, title and owner
                // set just above with whatever the style holds. The creator, when present, wins
                // over the style owner (style.text).
                if (style != null) {
                    annotation.getSecurity().setName(style.name);
                }
    
                if (style != null) {
                    annotation.getSecurity().setDefaultName(style.defaultName);
                }
    
                if (style != null) {
                    annotation.getSecurity().setOwner(style.text);
                }
    
                if (style != null) {
                    annotation.getSecurity().setAccessLevel(style.accessLevel);
                }
    
                if (style != null) {
                    annotation.getSecurity().setCaption(style.caption);
                }
    
                if (style != null) {
                    annotation.getSecurity().setTitle(style.title);
                }
    
                if (style != null && style.creator != null) {
                    annotation.getSecurity().setOwner(style.creator);
                }
    
                annotation.getSecurity().setBatchUpdate(false);
                annotation.setOwner(true, userName, editable);
                annotation.setSaved(true);
                lastTime = annotation.getCreationTime();
                annotation.setModification(AppUtil.currentTimestamp(), userName, true);
                annotation.setNote(null);
    
                // This comes after every setter above, so the changed flag they may have raised is
                // cleared before the annotation is returned.
                annotation.setChanged(false);
                if (FeatureFlags.getValue(0) != null) {
                    setCustomTooltip(annotation, FeatureFlags.getValue(0), null, userName, document);
                }
            }
    
            // This runs whenever adding was allowed, even for a kind outside 1 to 14, where
            // annotation is still null.
            annotation.setFinished(true);
            // Listeners are told only after the annotation is fully set up and marked finished.
            canvas.fireEvent(new EventFlag(canvas, 19, activeHandle));
            return annotation;
        }
    }

    /**
     * Fills the security for a new annotation on a secured document in compatibility mode. The
     * branch depends on editMode2. Every branch then appends a creator entry and makes it the
     * default name.
     */
    private SecurityInfo initSecurity(Annotation annotation, SecurityInfo security, DocumentPanel document) {
        if (editMode2 == 0) {
            // Mode 0 adds fixed owner, group and everyone entries in that order.
            SecurityEntry ownerEntry = new SecurityEntry(SecurityEntry.OWNER, SecurityEntry.OWNER_ACCESS, 0, 2);
            SecurityEntry groupEntry = new SecurityEntry(SecurityEntry.GROUP, SecurityEntry.GROUP_ACCESS, 1, 2);
            SecurityEntry everyoneEntry = new SecurityEntry(SecurityEntry.EVERYONE, SecurityEntry.EVERYONE_ACCESS, 2, 2);
            security.addEntry(ownerEntry);
            security.addEntry(groupEntry);
            security.addEntry(everyoneEntry);

            SecurityEntry creatorEntry = new SecurityEntry(SecurityEntry.CREATOR, 2, 99, 0);
            security.addEntry(creatorEntry);
            security.setDefaultName(creatorEntry.name);
        } else if (AppUtil.usesP8Security(editMode2)) {
            security.setInheritance(true, SecurityEntry.INHERITED, SecurityEntry.INHERITED_ACCESS);
            // A null dialog skips the lookup, leaving only inheritance and the creator entry.
            P8SecurityDialog dialog = createP8SecurityDialog(logName, document);
            if (dialog != null) {
                String documentId = annotation.getDocumentId();
                String requestUrl = document.getRequestUrl();
                String securityXml = null;

                try {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, String.valueOf((new StringBuffer("Calling P8 Security dialog for new annotation - docID=")).append(documentId).append(" annotationID=null requestURL=").append(requestUrl).append(" show:false")));
                    }

                    // The dialog is queried without being shown, and with no annotation id,
                    // because the annotation is new.
                    securityXml = dialog.getSecurityXml(documentId, null, requestUrl, false);
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, "XML returned from security dialog:" + String.valueOf(String.valueOf(securityXml)));
                    }
                } catch (Exception e) {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, "Failed during call to Filenet Ce Security library: " + String.valueOf(String.valueOf(e.getMessage())));
                        e.printStackTrace();
                    }
                }

                // A failed or empty lookup adds no entry, and creation continues.
                if (securityXml != null) {
                    SecurityEntry entry = new SecurityEntry(securityXml, 0, 0);
                    annotation.getSecurity().addEntry(entry);
                }

                try {
                    // Dispose runs whether or not the lookup threw. A failure here is only logged.
                    dialog.dispose();
                } catch (Exception e) {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, "Failed during call to clean up Ce Security library");
                    }
                }
            }
        } else {
            SecurityEntry[] entries = AppUtil.defaultSecurityEntries();
            if (entries != null) {
                for(int index = 0; index < entries.length; ++index) {
                    // Every default entry is forced to level 2, and a blank display name falls
                    // back to the entry name. These changes are made on the array returned by
                    // defaultSecurityEntries.
                    entries[index].level = 2;
                    if (AppUtil.isBlank(entries[index].displayName)) {
                        entries[index].displayName = entries[index].name;
                    }

                    security.addEntry(entries[index]);
                }
            }
        }

        SecurityEntry creator = new SecurityEntry(SecurityEntry.CREATOR, 2, 99, 0);
        security.addEntry(creator);
        security.setDefaultName(creator.name);
        return security;
    }

    /**
     * Asks the custom security dialog, without showing it, for data about the new annotation.
     * Unlike the P8 path, it passes the annotation id. Any returned entry is added to
     * annotation.getSecurity(), and the security passed in is returned as is.
     */
    private SecurityInfo initCustomSecurity(Annotation annotation, SecurityInfo security, DocumentPanel document) {
        CustomSecurityDialog dialog = createCustomSecurityDialog(logName, document);
        if (dialog != null) {
            // The document id is looked up through the annotation's page key with -1.
            String documentId = document.getDocumentId(annotation.getPageKey(-1));
            String requestUrl = document.getCustomRequestUrl();
            String securityData = null;

            try {
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, String.valueOf((new StringBuffer("Calling Custom Security dialog for new annotation - docID=")).append(documentId).append(" annotationID=null requestURL=").append(requestUrl).append(" show:false")));
                }

                securityData = dialog.getSecurityData(documentId, annotation.getAnnotationId(), requestUrl, false);
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, "Data returned from security dialog:" + String.valueOf(String.valueOf(securityData)));
                }
            } catch (Exception e) {
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, "Failed during call to Custom Security library: " + String.valueOf(String.valueOf(e.getMessage())));
                    e.printStackTrace();
                }
            }

            // A null result, whether from a failure or from the dialog, adds nothing.
            if (securityData != null) {
                SecurityEntry entry = new SecurityEntry(securityData, 1, 0);
                annotation.getSecurity().addEntry(entry);
            }

            try {
                // The dialog is always disposed after the lookup. A failure here is only logged.
                dialog.dispose();
            } catch (Exception e) {
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, "Failed during call to clean up Custom Security library");
                }
            }
        }

        return security;
    }

    /**
     * Applies the document's default attribute string to the annotation, with null as the type
     * argument of applyAnnotationDefaults.
     */
    private final void applyDefaults(Annotation annotation, String settings, DocumentPanel document, boolean flag) throws Exception {
        this.applyAnnotationDefaults(annotation, settings, document, null, flag);
    }

	private static int			s_handleSize2	= 10;

	private long				s_lastTime	= -1;

	private boolean				isSelectable	= true;

	private boolean				moved		= false;

	private boolean				isPolygon	= false;

	private int					mouseX		= -1;

	private int					mouseY		= -1;

	private long				m_lastEvent	= 0;

	/**
	 * Applies the "annotationDefaults" property (type{name=value;...}...) to the given annotation.
	 * 
	 * @param annot
	 */
	private final void applyAnnotationDefaults(Annotation annot, String m_annotationDefaults, DocumentPanel document, String type, boolean showAlert) throws Exception
	{
		String detail = null;
		boolean done = false;

		try
		{
			if (annot != null && m_annotationDefaults != null)
			{
				// Editability is set from flag 127 before parsing, whenever both the annotation
				// and the defaults are present.
				annot.setEditable(!FeatureFlags.isSet(127));

				// Splitting on "}" leaves each entry as "type{name=value;...". A missing "{" is
				// therefore a syntax error that stops all parsing.
				StringTokenizer st = new StringTokenizer(m_annotationDefaults, "}");

				while (st.hasMoreElements())
				{
					String t = st.nextToken();

					int p = t.indexOf("{");

					if (p == -1)
					{
						detail = translate(1173);
						break;
					}

					String s1 = t.substring(0, p);
					String s2 = t.substring(p + 1, t.length());

					s1 = s1.trim();

					if (AppUtil.isBlank(s1))
					{
						continue;
					}
					else
					{
						boolean match = annot.matchesType(s1);

						if (match == false && s1.equals("all") == false)
						{
							// A type that does not match still counts as handled, so the
							// empty-property check below does not fire.
							done = true;

							Log.log(this.logName, new StringBuffer("annotationDefaults specified type '").append(s1).append("' did not match annotation item.").toString());

							continue;
						}
						else
						{
							Log.log(this.logName, new StringBuffer("annotationDefaults specified type '").append(s1).append("' is matched.").toString());
							
						}
					}


					StringTokenizer attributes = new StringTokenizer(s2.trim(), ";");

					while (attributes.hasMoreElements())
					{
						t = attributes.nextToken();

						p = t.indexOf('=');

						if (p == -1)
						{
							detail = translate(1173);
							break;
						}

						String name = t.substring(0, p).trim();
						String value = t.substring(p + 1, t.length()).trim();

						if (AppUtil.isBlank(name) == false && AppUtil.isBlank(value) == false)
						{
							// burnable accepts only true or false, in any case. Any other value
							// records an error, the rest of the entry is still parsed, and parsing
							// then stops.
							if ((type == null || type.equalsIgnoreCase(name)) && name.equalsIgnoreCase("burnable"))
							{
								Log.log(this.logName, new StringBuffer("annotationDefaults specified attribute '").append(name).append("' is matched.").toString());
								
								if (value.equalsIgnoreCase("true"))
								{
									annot.setBurnable(true);

									done = true;

									Log.log(this.logName, "annotationDefaults setting burnable=true");
								}
								else if (value.equalsIgnoreCase("false"))
								{
									annot.setBurnable(false);

									done = true;

									Log.log(this.logName, "annotationDefaults setting burnable=false");
								}
								else
								{
									detail = new StringBuffer("annotationDefaults, ").append(name).append("=").append(value).append(": ").append(translate(1172)).toString();

									Log.log(this.logName, new StringBuffer("annotationDefaults: attribute value '").append(value).append("' is unknown for attribute '").append(name).append("'").toString());
								}
							}

							// Only an "init" attribute gets past here, and only when type is null
							// or equals it. Every other name, burnable included, is logged as
							// unrecognised.
							if (type != null && type.equalsIgnoreCase(name) == false || name.equalsIgnoreCase("init") == false)
							{
								Log.log(this.logName, new StringBuffer("annotationDefaults unrecognised attribute name '").append(name).append("'").toString());

								continue;
							}

							boolean error = false;

							// init is applied only when the document's lookup count is exactly 2.
							// A null security object skips it without an error.
							if (document.lookupCount() == 2)
							{
								SecurityOptions security = annot.getSecurity();

								if (security != null)
								{
									t = value;

									// Only a quoted value of at least 13 characters is accepted.
									// Six single-digit flags with commas and quotes, as in
									// '1,0,1,1,0,0', are exactly 13.
									if (t.length() >= 13 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'")))
									{
										done = true;

										t = t.substring(1, t.length() - 1);

										if (AppUtil.isBlank(t) == false && t.indexOf(",") > -1)
										{
											StringTokenizer values = new StringTokenizer(t, ",");

											int count = 0;

											// Flags map in order to options A to F, and each must
											// be 0 or 1. Options set before a bad flag stay set.
											while (values.hasMoreElements() && count < 6)
											{
												boolean b = false;

												t = values.nextToken();

												if (AppUtil.isBlank(t))
												{
													error = true;

													Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
													break;
												}
												else
												{
													t = t.trim();

													try
													{
														int n = Integer.parseInt(t);

														if (n == 0)
														{
															b = false;
														}
														else if (n == 1)
														{
															b = true;
														}
														else
														{
															error = true;

															Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
															break;
														}

													}
													catch (NumberFormatException exc)
													{
														error = true;

														Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
														break;
													}

												}

												switch (count)
												{
												case 0:
													security.setOptionA(b);
													break;
												case 1:
													security.setOptionB(b);
													break;
												case 2:
													security.setOptionC(b);
													break;
												case 3:
													security.setOptionD(b);
													break;
												case 4:
													security.setOptionE(b);
													break;
												case 5:
													security.setOptionF(b);
													break;
												}

												count++;
											}

											// A seventh flag makes the whole value an error.
											if (values.hasMoreElements())
											{
												// Too many parameters

												error = true;

												Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
											}
										}
										else
										{
											error = true;

											Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
										}
									}
									else
									{
										error = true;

										Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
									}
								}
							}
							else
							{
								error = true;

								Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
							}

							if (error)
							{
								detail = translate(1193);
							}
						}
					}

					// The first error in an entry ends parsing of all later entries.
					if (detail != null)
					{
						break;
					}
				} // End while (st.hasMoreElements())

			} // End: if (annot != null && m_annotationDefaults != null)

			// When nothing was applied but the document has a burn URL, the property is reported
			// as empty unless document flag 21 is set.
			if (detail == null && done == false && document != null && document.getAnnotationBurnUrl() != null)
			{
				if (document.hasFlag(21) == false)
				{
					detail = translate(1174);

					Log.log(this.logName, "annotationDefaults: Empty property value");
				}
			}

			if (detail != null)
			{
				try
				{
					// Truncating to 70 characters is best effort. If it fails, the full text is
					// kept.
					detail = AppUtil.truncate(detail, 70);
				}
				catch (Exception ignored)
				{
				}

				detail = new StringBuffer(String.valueOf(detail)).append("\n").append(translate(1175)).append(" '").append("annotationDefaults").append("'").toString();

				throw new Exception(detail);
			}
		}
		catch (Exception exc)
		{
			// The exception is always rethrown after being reported or logged, so callers see
			// every failure.
			if (showAlert)
			{
				AppUtil.reportError(exc, translate(569), document, 120, null, this.logName);
			}
			else
			{
				AppUtil.logError(exc);
			}
			throw exc;
		}
	}

	/**
	 * Loads the Filenet security interface class named by the document (or the default class).
	 * 
	 * @param m_logName
	 * @param document
	 * @return the security object, or null if loading failed
	 */
	private final FilenetSecurity loadFilenetSecurity(String m_logName, DocumentPanel document)
	{
		FilenetSecurity security = null;

		Class c = null;

		// The class name comes from the document's cache path. When that is blank, the default WCM
		// security interface class is used.
		String name = document.getCachePath();

		if (AppUtil.isBlank(name))
		{
			name = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";
		}

		try
		{
			if (AppUtil.isLoggingEnabled())
			{
				Log.logMessage(m_logName, new StringBuffer("Loading ").append(name).append("...").toString());
			}

			c = Class.forName(name);

			// Load failures are logged and give null rather than throwing.
			security = new FilenetSecurity(c, m_logName);
		}
		catch (Exception exc)
		{
			Log.logMessage(m_logName, new StringBuffer("Failed to load Filenet CE Security library: ").append(name).toString());

			Log.logException(m_logName, exc);
		}

		return security;
	}

	/**
	 * Loads the custom security class named by the document.
	 * 
	 * @param m_logName used to debug into the annotation log
	 * @param document current DocumentPanel
	 * @return the custom security object. May return null if unable to load.
	 */
	private final CustomSecurity loadCustomSecurity(String m_logName, DocumentPanel document)
	{
		CustomSecurity security = null;

		Class c = null;
		String name = document.getCachePath();

		// No class name means no custom security, and null is returned without logging.
		if (AppUtil.isBlank(name))
		{
			return null;
		}

		try
		{
			if (AppUtil.isLoggingEnabled())
			{
				Log.logMessage(m_logName, new StringBuffer("Loading ").append(name).append("...").toString());
			}

			c = Class.forName(name);

			security = new CustomSecurity(c, m_logName);

		}
		catch (Exception exc)
		{
			Log.logMessage(m_logName, new StringBuffer("Failed to load Custom Security library: ").append(name).toString());

			Log.logException(m_logName, exc);
		}

		return security;
	}

	private final void refreshCanvas()
	{
		try
		{
			// Any exception, including one from a null canvas, is ignored.
			canvas.setRepaint(true);
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Checks whether the item is too large; oversized items are handed on and not added to the set.
	 * 
	 * @param item
	 * @param annotations
	 * @return true if the item was not added to the set
	 */
	public boolean checkOversize(Annotation item, AnnotationSet annotations)
	{
		// A handed-off item is dispatched as event 21 with the active handle and returns true
		// without being added. Everything else, including a null item, is added and returns false.
		if (item != null)
		{
			item.setHighlighted(false);

			this.busy = true;

			int type = item.getType();

			if (type == 7)
			{
				// A type 7 item is handed off only when it has a name. An unnamed one is added
				// without a size check.
				if (AppUtil.isBlank(item.getName()) == false)
				{
					canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

					return true;
				}
			}
			else if (type == 9)
			{
				canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

				return true;
			}
			else if (item.getShape() == 8)
			{
				canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

				return true;
			}
			else
			{
				if (type == 3 || type == 6)
				{
					if (item.getPolygon() != null)
					{
						PointList polygon = item.getPolygon();

						if (polygon.size() > 0)
						{
							Rectangle rect = polygon.getBoundingBox();

							if (rect != null)
							{
								// Polygon types are measured by the bounding box of their points.
								// An empty or missing polygon is added unchecked.
								if (rect.width > Environment.maxSize || rect.height > Environment.maxSize)
								{
									this.addEntry(item);

									canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

									return true;
								}
							}
						}

					}
				}
				else
				{
					Rect rect = item.getBounds();

					if (rect != null)
					{
						// Other types use their bounds. Either side over Environment.maxSize
						// counts as oversized.
						if (rect.width > Environment.maxSize || rect.height > Environment.maxSize)
						{
							this.addEntry(item);

							canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

							return true;
						}
					}
				}
			}
		}

		annotations.add(item);

		return false;
	}

	public final boolean isBusy()
	{
		boolean busy2 = false;

		if (this.host != null)
		{
			busy2 = this.host.isActive();
		}

		// Busy while a paint thread exists, the host is active, or painting is under way.
		return (paintThread != null) || busy2 || painting;
	}

	/**
	 * Deselects the active annotation and resets the gesture state.
	 */
	public void clearSelection2()
	{
		this.isSending();

		// Event 20 is sent only when a handle is active, but the mouse position is reset
		// regardless.
		if (this.activeHandle >= 0)
		{
			canvas.dispatch(new EventFlag(canvas, 20, this.activeHandle));

			this.activeHandle = -1;
			this.handleIndex = -1;
			this.isPolygon = false;

			s_lastTime = -1;
		}

		// With -1, the next hasMovedBeyondTolerance call always reports a move.
		this.mouseX = -1;
		this.mouseY = -1;
	}

	/**
	 * Handles a multiple-click gesture on the active annotation.
	 * 
	 * @param scale
	 * @param pageLayer
	 * @param g
	 * @param x
	 * @param y
	 * @param item
	 * @param clicks
	 * @param pageIndex
	 * @param loading
	 * @param document
	 * @param listener
	 * @return true if the gesture was consumed
	 */
	public boolean handleGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int clicks, int pageIndex, boolean loading, DocumentPanel document,
			ProgressListener listener)
	{
		boolean rect1 = false;

		if (this.activeHandle < 0)
		{
			return rect1;
		}

		// Only multiple clicks are processed here. Single clicks go through the other overload.
		if (clicks > 1)
		{
			rect1 = processGesture(scale, pageLayer, g, x, y, item, clicks, pageIndex, loading, document, listener);
		}

		return rect1;
	}

	/**
	 * Handles a single-click gesture on the active annotation.
	 * 
	 * @param scale DecodeParams (scale) parameters
	 * @param pageLayer Page layer
	 * @param g Graphics context (to paint into)
	 * @param x Mouse cursor x position
	 * @param y Mouse cursor y position
	 * @param item Annotation (object) to process gesture
	 * @param pageIndex page index
	 * @param loading true if loading operation is active
	 * @param document DocumentPanel (parent object)
	 * @param listener ProgressListener to report events to
	 * @return true if the gesture was consumed
	 */
	public boolean handleGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		boolean rect1 = false;

		if (this.activeHandle < 0)
		{
			return rect1;
		}

		rect1 = processGesture(scale, pageLayer, g, x, y, item, 1, pageIndex, loading, document, listener);

		return rect1;
	}

	public boolean isIdle()
	{
		return !this.autoSize;
	}

	/**
	 * Page width corrected for non-square pixels.
	 * 
	 * @param parms
	 * @return
	 */
	static final int scaledWidth(DecodeParams parms)
	{
		int w = 0;

		// Only the dimension with the smaller pixel is stretched by the pixel ratio. For example,
		// pixelWidth 1, pixelHeight 2 and baseWidth 100 give a width of 200, and the height is
		// unchanged.
		if (parms.pixelWidth == parms.pixelHeight)
		{
			w = parms.baseWidth;
		}
		else if (parms.pixelWidth > parms.pixelHeight)
		{
			w = parms.baseWidth;
		}
		else
		{
			w = (int) (parms.baseWidth * parms.pixelHeight / parms.pixelWidth);
		}

		return w;
	}

	/**
	 * Page height corrected for non-square pixels.
	 * 
	 * @param parms
	 * @return
	 */
	static final int scaledHeight(DecodeParams parms)
	{
		int h = 0;

		if (parms.pixelWidth == parms.pixelHeight)
		{
			h = parms.baseHeight;
		}
		else if (parms.pixelWidth > parms.pixelHeight)
		{
			// For example, pixelWidth 200, pixelHeight 100 and baseHeight 300 give 600.
			h = (int) (parms.baseHeight * parms.pixelWidth / parms.pixelHeight);
		}
		else
		{
			h = parms.baseHeight;
		}

		return h;
	}

	private final void fireChangeEvent()
	{
		try
		{
			if (canvas != null)
				canvas.dispatch(new EventFlag(canvas, 23, canvas.getPageIndex()));
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Process a mouse gesture interaction (with an <i>existing</i> Annotation element) and fires a change event when the
	 * handle index changed.
	 * 
	 * @param scale current DecodeParams (scale)
	 * @param pageLayer page layer
	 * @param g Graphics object
	 * @param x horizontal mouse position
	 * @param y vertical mouse position
	 * @param item the item to be processed
	 * @param clicks mouse click count
	 * @param pageIndex page index
	 * @param loading annotation layer is loading existing annotations
	 * @param document the DocumentPanel object
	 * @param listener optional progress listener
	 * @return true if the gesture was consumed
	 */
	private boolean processGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int clicks, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		int originalHandle = handleIndex;

		boolean rect = applyGesture(scale, pageLayer, g, x, y, item, clicks, pageIndex, loading, document, listener);

		// A change event fires only when the handle index moved, for example from -1 to 1 on the
		// first click.
		if (handleIndex != originalHandle)
		{
			fireChangeEvent();
		}

		return rect;
	}

	/**
	 * Applies a gesture at the given position to the item, depending on its type.
	 */
	private boolean applyGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int clicks, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		boolean rect = false;

		try
		{
			
			item.setBusy(false);

			// Coordinates are clamped to the scaled page size only from above. Negative values
			// pass through.
			x = Math.min(x, scaledWidth(scale));
			y = Math.min(y, scaledHeight(scale));

			int pageX = adjustX(scale, x, pageLayer);
			int pageY = adjustY(scale, y, pageLayer);

			item.setStarted(true);

			// The start position keeps the clamped view coordinates, while the geometry below uses
			// the adjusted page coordinates.
			item.setStartX(x);
			item.setStartY(y);

			boolean topLeft = true;

			// pageRotate is 0 only when flipping is enabled and the edit mode is not active.
			// Otherwise, placed items get their depth set to the negative page index.
			int pageRotate = AppUtil.isFlipEnabled() && !AppUtil.isModeActive(this.editMode2) ? 0 : 1;
			
			switch (item.getShape() == 8 ? 3 : item.getShape())
			{

				case 1:
				{
					// The first click creates a 1x1 box and moves to handle 1. Later clicks only
					// repaint.
					if (this.handleIndex <= 0)
					{
						item.setBounds(new Rect(pageX, pageY, 1L, 1L));

						this.handleIndex = 1;

						break;
					}
					
					if (this.handleIndex == 1)
					{
						refreshCanvas();
					}

					break;
				}

				case 2:
				{
					if (this.handleIndex <= 0)
					{
						item.setStartHandle(new PathPoint(pageX, pageY));

						item.setEndPoint(1L, 1L);

						this.handleIndex = 1;

						break;
					}

					if (this.handleIndex == 1)
					{
						refreshCanvas();
					}

					break;
				}

				case 3:
				case 6:
				{
					if (item.getShape() == 8)
					{
						// Moving a shape 8 item returns true at once and clears dirty and moved
						// itself.
						if (AppUtil.useRotationScale() && document.hasUnsavedChanges())
						{
							item.setMove(item.computeMove(pageX, pageY, MathUtil.scale(AppUtil.getZoomX(), scale.pixelWidth), MathUtil.scale(AppUtil.getZoomX(), scale.pixelWidth)));
						}
						else
						{
							item.setMove(item.computeMove(pageX, pageY, AppUtil.getOffsetX(), AppUtil.getOffsetY()));
						}

						this.dirty = false;
						this.moved = false;

						return true;
					}

					if (this.handleIndex <= 0)
					{
						PointList points = item.getPolygon();

						int pointCount = points.size();

						// With fewer than two points, the polygon starts as two coincident points
						// at the click. Otherwise the first two points are moved there and the
						// rest are kept.
						if (pointCount < 2)
						{
							PointList poly = new PointList();

							poly.add(new PathPoint(pageX, pageY));
							poly.add(new PathPoint(pageX, pageY));

							item.setPolygon((Polygon) new PointList(poly));

							this.handleIndex = 1;
						}
						else if (pointCount > 0)
						{

							int[] xt = points.xs();
							int[] yt = points.ys();

							xt[0] = pageX;
							yt[0] = pageY;
							xt[1] = pageX;
							yt[1] = pageY;

							item.setPolygon((Polygon) new PointList(xt, yt, pointCount));

							this.handleIndex = 1;
						}

						break;
					}

					// Multiple clicks only repaint and add no point.
					if (clicks > 1)
					{
						refreshCanvas();

						break;
					}

					PointList points = item.getPolygon();

					int pointCount = points.size();

					if (pointCount > 0)
					{

						if (this.isPolygon)
						{
							// The point limit applies only in polygon mode. A limit of 0 or less
							// means no limit, and a full polygon returns false.
							int max = AppUtil.getMaxPoints();

							if (max > 0 && pointCount >= max)
							{
								return rect;
							}
						}

						int xt[] = points.xs();
						int yt[] = points.ys();

						// Outside polygon mode, a click in the 6x6 box around the first point only
						// repaints and adds nothing.
						if (new Rect(xt[0] - 3, yt[0] - 3, 6L, 6L).contains(pageX, pageY) && this.isPolygon == false)
						{
							refreshCanvas();

							break;
						}

						boolean match = false;

						int end = pointCount - 1;

						int px = 2;

						if (this.isPolygon == false)
						{
							// A click within 2 pixels of any vertex except the last drops the last
							// point.
							for (int i = 0; i < end; i++)
							{
								if (new Rect(xt[i] - px, yt[i] - px, 2 * px, 2 * px).contains(pageX, pageY))
								{
									match = true;
									break;
								}
							}
						}

						boolean add = false;

						if (match && this.isPolygon == false)
						{
							item.setPolygon((Polygon) new PointList(xt, yt, pointCount - 1));

							refreshCanvas();

						}
						else
						{
							boolean ok = true;

							if (this.isPolygon)
							{
								// The distance is converted to screen pixels by zoom. At zoom 2.0,
								// a move of 1 page pixel becomes 2 and is ignored.
								int deltaX = (int) (Math.abs(pageX - xt[xt.length - 1]) * this.zoom);
								int deltaY = (int) (Math.abs(pageY - yt[yt.length - 1]) * this.zoom);

								// Ignore points too close to the last one
								if (deltaX < 3 && deltaY < 3)
								{
									ok = false;
								}
							}

							if (ok)
							{

								// A double line with 3 points sets its centre, and a pair with 2
								// points sets its length as span over scale. Neither adds a point.
								if (item.isDoubleLine() && pointCount == 3)
								{
									item.setCenter(item.getLastVertex());

									refreshCanvas();

								}
								else if (item.isPair() && pointCount == 2)
								{
									item.setLength(item.getSpan() / scale.getScale());

								}
								else
								{
									points.add(new PathPoint(pageX, pageY));

									item.setPolygon((Polygon) new PointList(points));

									// handleIndex counts placed points, so each added point moves
									// it on by one.
									this.handleIndex = this.handleIndex + 1;

								}

							}

						}

						// In polygon mode the click is always consumed.
						if (this.isPolygon)
						{
							return true;
						}

					}

					break;
				}

				case 4:
				case 5:
				{
					if (this.handleIndex <= 0)
					{
						item.setStartHandle(new PathPoint(pageX, pageY));

						item.setEndHandle(new PathPoint(pageX, pageY));

						this.handleIndex = 1;

						break;
					}

					if (this.handleIndex == 1)
					{
						refreshCanvas();
					}

					break;
				}

				case 7:
				{
					if (item.isFreehand())
					{
						if (this.handleIndex <= 0)
						{
							item.setRect(new Rect(pageX, pageY, 1L, 1L));

							this.handleIndex = 1;

							item.setStartHandle(new PathPoint(pageX, pageY));

							if (pageRotate != 0)
							{
								item.setDepth(-pageIndex);
							}

							item.setLayer(pageLayer);

							item.setRotated(loading);

							break;
						}

						if (this.handleIndex == 1)
						{
							// The rectangle is normalized so x and y are its top-left. End point
							// (100,100) and click (80,130) give (80,100,20,30), which is kept.
							PathPoint startPt = item.getEndPoint();

							long w = Math.abs(pageX - startPt.x);
							long h = Math.abs(pageY - startPt.y);

							if (pageX < startPt.x)
							{
								startPt.x = pageX;
							}

							if (pageY < startPt.y)
							{
								startPt.y = pageY;
							}

							item.setRect(new Rect(startPt.x, startPt.y, w, h));

							// A clickCount of 6 satisfies the clickCount > 5 test in checkGesture.
							this.clickCount = 6;

							// A stroke under 20 in either dimension is finished instead of kept.
							if (w >= 20 && h >= 20)
							{
								item.setFixed(false);
								item.setAnimated(false);
							}
							else
							{
								// Too small: discard the stroke
								item.finish();
							}

							item.setPosition(canvas.getCursorPos());

							this.autoSize = false;

							return true;
						}

						break;
					}
					else if (this.autoSize)
					{
						// With autoSize set, the first click places the item and clears autoSize.
						// Later clicks move it to the cursor.
						item.setStartHandle(new PathPoint(pageX, pageY));

						if (pageRotate != 0)
						{
							item.setDepth(-pageIndex);
						}

						item.setLayer(pageLayer);

						item.setRotated(loading);

						this.dirty = false;
						this.moved = false;

						this.autoSize = false;

						return true;
					}
					else
					{
						item.setPosition(canvas.getCursorPos());

						isSending();

						refreshCanvas();

						break;
					}

				}

				case 9:
				{
					if (this.autoSize)
					{
						item.setStartHandle(new PathPoint(pageX, pageY));

						if (pageRotate != 0)
						{
							item.setDepth(-pageIndex);
						}

						item.setLayer(pageLayer);

						item.setRotated(loading);

						this.dirty = false;
						this.moved = false;

						this.autoSize = false;

						try
						{
							// A failure to dispatch the change event does not stop placement.
							canvas.dispatch(new EventFlag(canvas, 23, canvas.getPageIndex()));
						}
						catch (Exception ignored)
						{
						}

						return true;
					}

					refreshCanvas();

					break;
				}

				default:
				{
					break;
				}

			}// End: switch (type)

			// Reached only through break. Early returns skip this reset.
			this.dirty = false;
			this.moved = false;

			return rect;
		}
		catch (Exception exc)
		{
			// An exception returns false, with dirty and moved left as they were.
			if (AppUtil.isDebugMode())
			{
				exc.printStackTrace();
			}
		}

		return rect;
	}

	/**
	 * Continues a gesture on the active annotation when the item's state requires it.
	 * 
	 * @param scale current DecodeParams (scale)
	 * @param pageLayer page layer
	 * @param g Graphics object
	 * @param x horizontal mouse position
	 * @param y vertical mouse position
	 * @param item Existing annotation item to be processed
	 * @param pageIndex page index
	 * @param loading annotation layer is loading existing annotations
	 * @param document the DocumentPanel object
	 * @param listener optional progress listener
	 * @return true if the gesture was consumed
	 */
	public boolean checkGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		boolean rect = false;

		if (this.activeHandle < 0)
		{
			return rect;
		}

		int handle = 1;

		item.setBusy(false);

		// Shapes 8 and 9 are consumed without processing.
		if (item.getShape() == 8)
		{
			return true;
		}

		if (item.getShape() == 9)
		{
			return true;
		}

		if (item.getShape() == 7 && item.isFreehand())
		{
			return processGesture(scale, pageLayer, g, x, y, item, handle, pageIndex, loading, document, listener);
		}

		if (this.isPolygon)
		{
			// In polygon mode, clicks of 2 send types 3 and 6 past their first point into the
			// multi-click branch, which repaints without adding a point.
			handle = 2;
		}

		if (this.dirty && this.clickCount > 5)
		{
			return processGesture(scale, pageLayer, g, x, y, item, handle, pageIndex, loading, document, listener);
		}
		
		if (this.isPolygon && this.moved)
		{
			return processGesture(scale, pageLayer, g, x, y, item, handle, pageIndex, loading, document, listener);
		}

		return rect;
	}
	
	/**
	 * @param scale
	 * @param pageLayer
	 * @param g
	 * @param x
	 * @param y
	 * @param item
	 * @param pageIndex
	 * @param loading
	 * @param document
	 * @param listener
	 * @return true if the gesture was consumed
	 */
	public boolean continueGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		// Always treated as a single click.
		return processGesture(scale, pageLayer, g, x, y, item, 1, pageIndex, loading, document, listener);
	}

	/**
	 * Checks whether the position has moved more than the tolerance since the last recorded one, and records it if so.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private final boolean hasMovedBeyondTolerance(int x, int y)
	{
		int p = moveTolerance + 1;
		int q = moveTolerance + 1;

		// No recorded position counts as a move. With tolerance 2, going from (10,10) to (12,13)
		// is a move, since 3 > 2.
		if (this.mouseX >= 0)
		{
			p = x - this.mouseX;
		}

		if (this.mouseY >= 0)
		{
			q = y - this.mouseY;
		}

		if (Math.abs(p) > moveTolerance || Math.abs(q) > moveTolerance)
		{
			// The position is recorded only on a move, so small steps add up against the last
			// recorded point.
			this.mouseX = x;
			this.mouseY = y;

			return true;
		}

		return false;
	}

	/**
	 * Checks whether the given offsets exceed the move tolerance.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public final boolean isOutsideTolerance(int x, int y)
	{
		// Takes offsets, not positions. Values from -2 to 2 are inside the tolerance.
		if (Math.abs(x) > moveTolerance || Math.abs(y) > moveTolerance)
		{
			return true;
		}

		return false;
	}
  private boolean changed = false;
  private int dragIndex = -1;
  private int offset = 0;
  private long lastEventTime = 0L;
  private ColorSelectionListener currentTask = null;
  private Label messageLabel = null;
  private int dialogX = 0;
  private int dialogY = 0;
  private int eventCount = 0;
  private boolean saving = false;
  private SecurityDialog securityDialog = null;
  private boolean closing = false;
  private int scrollOffset = 0;
  
  /**
   * Handle mouse down event.
   * @param params display params
   * @param ddType disply type
   * @param g graphics object
   * @param x x screen coord
   * @param y y screen coord
   * @param item annotation object
   * @param listener progress listener object
   * @return true if the item was updated
   */
  public boolean handleMouseDown(DecodeParams  params,  int ddType, Graphics g, int x, int y, Annotation item, DocumentPanel p, ProgressListener listener)
  {
  	// While busy, input is ignored and nothing is reported as updated.
  	if(isBusy())
  		return false;
   
  	// Shape edits use the adjusted coordinates. The polygon-mode hand-off and the measurement
  	// label still receive the raw x and y.
  	int newX = adjustX(params, x, ddType);
  	int newY = adjustY(params, y, ddType);
    
  	// A direct mouse-down clears dirty, so a following drag restarts its clickCount.
  	dirty = false;
  	
  	// hilite, resize etc
  	if(activeHandle < 0)
  		return false;
    else if(!hasMovedBeyondTolerance(newX, newY))
    	return false;
  	
  	if(!dirty)
  		dragCount = 0;
  	
  	dragCount++;
  	// Set only once both early returns are passed, so after a drag this tells whether the shape
  	// was actually touched.
  	moved = true;
  			    	
  	switch(item.getShapeType()) 
    {

	    case 1: // box (rectangle)
	    {
		    // Handle 0 starts a new box: a 1x1 rectangle at the point, with the anchor fixed
		    // there. Later calls size the box against that anchor.
		    if(handleIndex == 0)
		    {
		      item.setBounds(new Rect(newX, newY, 1L, 1L));
		      item.setAnchorX(newX);
		      item.setAnchorY(newY);
		    }
		    else 	
		    {
		      // The box spans the anchor and the pointer in either direction, with its origin at
		      // the smaller coordinate. For example, anchor (50,50) and pointer (30,80) give x=30,
		      // y=50, w=20, h=30.
		      Rect r2 = item.getBounds();
		
		      if(newY < item.getAnchorY())
		      {
		        r2.height = item.getAnchorY() - newY; // ht
		        r2.y = newY; // y
		      }
		      else
		        r2.height = newY - item.getAnchorY();
		
		      if(newX < item.getAnchorX())
		      {
		        r2.width = item.getAnchorX() - newX; // wd
		        r2.x = newX; // x
		      }
		      else
		        r2.width = newX - item.getAnchorX();
		
		      // A zero extent is raised to 1, so the box never collapses.
		      if(r2.width == 0)
		        r2.width = 1;
		
		      if(r2.height == 0)
		        r2.height = 1;
		
		      item.setBounds(r2);
		    }
		
		    return true;
	    }
	
	    case 2: // ellipse
	    {
		    // Handle 0 places the centre and starts with 1x1 radii.
		    if(handleIndex == 0)
		    {
		      item.setPosition(new Position(newX, newY));
		      item.setRadii(1L, 1L);
		    } 
		    else
		    {
		      Position center2 = item.getPosition();			
          // The radii are the pointer's distance from the fixed centre, so the ellipse grows
          // symmetrically.
          long w = Math.abs(newX - center2.x); 				
		      long h = Math.abs(newY - center2.y);
		      
		      if(w == 0)
		        w = 1;
		      
		      if(h == 0)
		        h = 1;			
		
		      // Each radius is clipped to keep the ellipse inside 1..size-1. For example, centre
		      // x=10 with w=15 becomes w=9, and centre x=95 with w=10 on a 100-wide page becomes
		      // w=4.
		      if((center2.x - w) < 1)
		      {
		    	  w = center2.x - 1;				
		      }
		
		      if((center2.x + w) >= params.width)
		        w = (params.width - center2.x) - 1;	
		        
		      if((center2.y - h) < 1)
		      {
		        h = center2.y - 1;
		      }
		      
		      if((center2.y + h) >= params.height)
		        h = (params.height - center2.y) - 1;				
		
		      item.setRadii(w,  h);
		    }
		
		    return true;
	    } 
	
	    case 3:	// polygon
	    case 6: // polyline
	    		{
	    			// In polygon mode the point goes to handleGesture, which decides whether a
	    			// vertex is added.
	    			if(isPolygon)
	    			{
	    				boolean added = 
	    				    handleGesture(params, ddType, g, x, y,
	    				    		item, pageWidth, creating, p, listener);	    		
	    				return added;
	    			}
	    			else if(handleIndex == 0)
		    		{
				      PointList vx = item.getPoints();
				      int npoints = vx.getCount();
				      
				      if(npoints > 0)
				      {
				        int[] m_npColX = vx.getXPoints();
		            int[] m_npColY = vx.getYPoints();
		          
		            m_npColX[0] = newX;
	              m_npColY[0] = newY;
	              vx = new PointList(m_npColX, m_npColY, npoints);            
	              item.setPoints((Polygon) vx);
						  }				  			
		    		    return true;
		    		  }  	
		    	  	else if(handleIndex > 0)
		    	  	{
		    	  	  // A positive handle is the index of the vertex to move.
		    	  	  PointList vx = item.getPoints();
			          int npoints = vx.getCount();
				      
			          if(npoints > 0)
			          {
  			            int[] m_npColX = vx.getXPoints();
  		              int[] m_npColY = vx.getYPoints();
  		          
		            	m_npColX[handleIndex] = newX;
	                m_npColY[handleIndex] = newY;
	           
	                vx = new PointList(m_npColX, m_npColY, npoints);            
	           
	                item.setPoints((Polygon) vx); 
                // A three-point angle measure has its value and label refreshed after the vertex
                // moves.
                if(item.isAngleMeasure() && npoints == 3)
                {	
                	item.setMeasureValue(item.getMeasureValue());
                	canvas.updateMeasurement(item.getMeasurement(), x, y, item);
                }
              		  }
                    return true;        		    	  		
		    	  		        		    	  
	              }	 
	    				
	    				// Reached only before the first gesture has placed a point (handleIndex -1).
	    				return false;
	    			}  	    		     	
	    	  
	      case 4: // arrow
	      case 5: // line
  	  	{
  	  		// Handle 0 moves both ends to the pointer. Any other handle moves only the end
  	  		// position, so the start stays fixed.
  	  		if(handleIndex == 0)
  		    {
  			  item.setPosition(new Position(newX, newY));
              item.setStartPosition(new Position(newX, newY));
  		    } 
  		    else
  		    {
	  			if(handleIndex > 0)
	  		    	item.setPosition(new Position(newX, newY));    
  		    }	
  		
            if(item.isLengthMeasure())
            {
            	// The length is divided by the display scale. For example, a length of 200 at
            	// scale 2 stores 100.
            	item.setScaledLength(item.getLength()/params.getScale());
                canvas.updateMeasurement(item.getMeasurement(), x, y, item);
            }	
            return true;
  	  	}
  
  	    case 7: // annotation
  	    	// A note is only resized while it is selected. The bounds span from its position to
  	    	// the pointer, with the origin at the smaller corner.
  	    	if(item.isSelected())
  	        {
  	        	Position start = item.getPosition();  
  	        	
	          	long w = Math.abs(newX - start.x); 				
	          	long h = Math.abs(newY - start.y);
	            
	          	if(newX < start.x)
	          		start.x = newX; 
	            
	          	if(newY < start.y)
	          		start.y = newY;
	        
	            item.setNoteBounds(new Rect(start.x, start.y, w, h));

	            return true;
	        }
  		
  	    		  	  		
    }
  	
  	return false;

  }
  
  /**
   * Handle mouse drag event
   * @param params display params
   * @param ddType disply type
   * @param g graphics object
   * @param x x screen coord
   * @param y y screen coord
   * @param item annotation object
   * @param listener progress listener object
   * @return true if the item was updated
   */  
  public boolean handleMouseDragged(DecodeParams params, int ddType, Graphics g, int x, int y, Annotation item, DocumentPanel p, ProgressListener listener)
  {
  	if(isBusy())
  		return false;
  	
  	// A drag without a grabbed item (dragIndex below 0) is ignored.
  	if(dragIndex < 0)
  		return false;
  	
  	// clickCount counts consecutive drag calls. It restarts when the previous call was not a drag.
  	if(!dirty)
  		clickCount = 0;
  	
      // Cleared here so that handleMouseDown sets it back only if the drag gets past its tolerance
      // checks.
      moved = false;
  		
      boolean ret = handleMouseDown(params, ddType,  g, x, y, item, p, listener);
      
      clickCount++;
      dirty = true;
  	
  	  return ret;
  }
  
  
  public long getItemId(Annotation item)
  {
  	return item.getId();
  }
  
  
  public PointList getPolygon(Annotation item)
  {
  	return item.getPolygon();
  }
  
  public boolean isFilled(Annotation item)
  {
  	return item.isFilled();
  }
  
  public boolean isShaded(Annotation item)
  {
  	return item.isShaded();
  }
  
  
  public Rect getDisplayBounds(Annotation item)
  {
  	return item.getDisplayBounds();
  }
  
  
  public boolean isLocked(Annotation item)
  {
  	return item.isLocked();
  }
  
  /**
   * Selecting a kind-7 item turns off its tool mode.
   */
  private void resetToolMode(Annotation item)
  {
  	if(item.getKind() == 7)
  		item.setToolMode(false);
  }
  
  public void setSelected(Annotation item, boolean selected)
  {
  	item.setSelected(selected);
  	// On deselect the selection bounds are dropped and a repaint is requested, so the handles
  	// disappear.
  	if(!selected)
  	{
  		item.setSelectionBounds((Rect)null);
  		item.setRepaintNeeded(true);
  	}
  	else
  		resetToolMode(item);
  }
  
  public void setPolygon(Annotation item, PointList val)
  {
  	item.setPolygon(val);
  }
  
  public double getOpacity(Annotation item)
  {
  	  return item.getOpacity();
  }
  
  
  public double getLineWidth(Annotation item)
  {
  	return item.getLineWidth();
  }
  
  public void setOpacity(Annotation item, double val)
  {
  	  item.setOpacity(val);
  }
  
  
  public void setLineWidth(Annotation item, double val)
  {
  	 item.setLineWidth(val);
  }
  
     
  /**
   * Errors from release are swallowed. caret is set to null only when release returns normally.
   */
  private final void releaseSecurityLibrary()
    {
    
        try {
            if(caret != null) {
                caret.release();
	        caret = null;
	    }
        }
        catch(Exception e) {
        }
    }  
	
    
	
    /**
     * Returns true only when the library reports itself initialized. On any failure the library is
     * released and false is returned.
     */
    protected final boolean initSecurityLibrary(ResourceLoader    loader, Component parent, ProgressListener listener, String logName)
    {
  
        boolean ret = false;
        try 
	{
	    if(caret == null)
	    {	
		caret = new SecurityLibrary(logName);
            }
	        
            // has init() succeeded
            ret = caret.isInitialized();
            {
		// A library that is not initialized is replaced with a fresh instance before init is tried
		// again with the shared annotationId.
		if(!ret)
		{
	            caret = new SecurityLibrary(logName);
	            
	            ret = caret.init(parent, listener, loader, annotationId);
	    	
	    	    if(!caret.isInitialized() || !ret)
	        	releaseSecurityLibrary();
	        }
	    }
        }
        catch(Exception ex)
        {
            AppUtil.reportException(ex,"Security Problem",parent, 30, listener,logName);
	    ex.printStackTrace();
	    releaseSecurityLibrary();
        }
          
        return ret;
  
    }  
  
  
    /**
     * Reads entry set 0. Returns that single entry's value, or null when the set is missing or
     * empty, or holds more than one entry (which is only logged).
     */
    private String readPrimarySecurityXml(SecuritySet aSet)
    {
    
    	String security = null;
    	
    	if(aSet != null) {
    	
    		ItemMap aList = aSet.getEntries(0);
       
    		if (aList != null && aList.size() > 1)
    		{
    			if(AppUtil.isDebugLogging())
    			{
    				Log.debug(logName, 
                    String.valueOf(String.valueOf((new StringBuffer("There are ")).append(aList.size()).append(" securityXML present. There should be just one"))));
    			}
    		}
    		else if (aList != null)
    		{
   				int count = aList.size();
    	
   				if(count > 0)
   				{
   					security = ((SecurityXml)aList.elementAt(0)).value;
   				}
            }    
        }  
        return security;
    }


    /**
     * Same rules as the primary reader, but for entry set 1.
     */
    private String readSecondarySecurityXml(SecuritySet aSet)
    {
    	String securityXml = null;
    	
    	if(aSet != null) {
    		ItemMap aList = aSet.getEntries(1);
       	
    		if (aList != null && aList.size() > 1)
    		{
    			if(AppUtil.isDebugLogging())
    			{
    				Log.debug(logName, 
                        String.valueOf((new StringBuffer("There are ")).append(aList.size())
                            .append(" securityXML present. There should be just one")));
    			}
    		}
    	    else if (aList != null)
    		{
         		int count = aList.size();
               
         		if(count > 0)
         		{
         			securityXml = ((SecurityXml)aList.elementAt(0)).value;
         		}
    		}   
    	}   
    	return securityXml;
    }
  
  /**
   * Show security dialog box for annotation.<br>
   * @param item annotation object
   * @param loader resource loader
   * @param parent parent panel
   * @param listener progress listener object
   * @param logName log context
   * @return true if the security settings were changed
   */
  public boolean showSecurityDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName)
  {
  	// With the security library on, editMode2 selects one of the two library dialogs. Otherwise
  	// the built-in password check runs.
  	if(AppUtil.useSecurityLibrary())
  	{
  		if(AppUtil.isFilenetSecurity(editMode2))
  			return runFilenetSecurityDialog(item, parent,  logName);  		
  		else
  			return showLibrarySecurityDialog(item,  loader,  parent,  listener,  logName);
  			
  	}	
  	else
  	{

    	String xml = null;
    	boolean ret = true;
    	boolean edited = false;
    	
    	SecuritySet aSet = item.getSecuritySet();  	
    	// The edit password is used first. If the item is not editable, the view password is the
    	// fallback, and for kind 7 the index password after that.
    	xml = aSet.getEditPassword();
    	
    	if(AppUtil.isEmpty(xml) && !editable)
    		xml = aSet.getViewPassword();
    	
    	if(AppUtil.isEmpty(xml) && !editable && item.getKind() == 7)
    		xml = aSet.getIndexPassword();
    	
    	// A prompt appears only for a protected, already saved item whose password is not yet
    	// unlocked.
    	if(!AppUtil.isEmpty(xml) && !editable && aSet.isPasswordProtected() && !item.isNewItem() &&  !AppUtil.isUnlocked(xml))
    	{
    		
    		String text = localize(569);
    		
    		String name = localize(653);
    		
    		text = AppUtil.cleanInput(AppUtil.promptForText(text, name, "", false, true, logName, 20, '*', true, false, 
    		        null, false, 0));
    		    
    		// An empty entry counts as a cancel, so no dialog is shown and false is returned.
    		if(AppUtil.isEmpty(text))
    			ret = false;
    		else
    		{
    			// Both sides are lower-cased, so the password check ignores case.
    			text = text.toLowerCase();
    			
    			if(!AppUtil.checkPassword(text, xml.toLowerCase(), loader, parent, logName, listener))
    			{
    				ret = false; 	
    	    		AppUtil.showError(localize(569),  localize(654), listener, logName);
    			}
    			else
    				AppUtil.rememberPassword(text);
    		}	
    	}
    	
    	if(ret)
    	{	
    		// With no custom security class, the built-in dialog runs, and any new passwords are
    		// remembered so the user is not prompted for them.
    		if(AppUtil.isEmpty(parent.getCustomSecurityClass()))
    		{
    			showAnnotationDialog(item, loader, parent, listener, logName, null);
    			
    			if(item.isSecurityChanged())
    			{
    				aSet = item.getSecuritySet();
    				AppUtil.rememberPassword(aSet.getViewPassword());
    				AppUtil.rememberPassword(aSet.getEditPassword());
    				AppUtil.rememberPassword(aSet.getIndexPassword());
    				addEntry(item);
    				edited = true;
    			}	
    		}
    		else
    		{
    			edited = runCustomSecurityDialog(item, loader, parent, listener, logName);	
    		}
    	}
    	
    	return edited;
  	}
  }  
   
  
  
  private boolean showLibrarySecurityDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName)
  {
  	boolean valid = false;
  	boolean ret = false;
	
  	// Only mode 0 initializes the library. Other modes go ahead without it, and mode 1 tolerates a
  	// null caret.
  	if(editMode2 == 0)
		valid = initSecurityLibrary(loader, parent, listener, logName);
	else
		valid = true;

	if((caret == null && editMode2 != 1) || !valid)
	{
		
		return ret;
	}
	
  	showAnnotationDialog(item, loader, parent, listener, logName, caret);
  		
  	if(item.isSecurityChanged())
	{	
  		addEntry(item);
  		ret = true;
	}	
  	
  	return ret;
  }
  
  private boolean runFilenetSecurityDialog(Annotation item, DocumentPanel parent, String logName)
  {
	  
	if(item == null || parent == null)
		throw new IllegalArgumentException("Item or parent is null");
	
  	FilenetSecurityLibrary fLib = null;
  	
  	boolean ret = false;
  	
  	try
  	{
  		boolean show = true;
  		
  		// This path works on entry set 0. runCustomSecurityDialog uses set 1.
  		String xml = readPrimarySecurityXml(item.getSecuritySet());
  		
  		fLib = loadFilenetSecurity(logName, parent); 	
  		
  		if(fLib != null)
  		{	
  			String url = parent.getFilenetRequestUrl();
  			String docId = item.getDocumentId(); 
  			String annotId = item.getAnnotatedId();
  			String newXml = null;
  			
  	  		// With no stored XML a new-item dialog is shown, and it needs the annotated id.
  	  		if(xml == null)
	  		{
  	  			if(annotId == null)
  	  				throw new IllegalArgumentException("fn_AnnotatedId paramater not set");
  	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling P8 Security dialog for annotation (no previous xml) - docID=" +
              	           docId + " annotationID=" + annotId + " requestURL=" + url + " show:" + show);  	
	  			}
	  			
	  			newXml = fLib.showNewDialog(docId, annotId, url, show);
	  			
	  			if(AppUtil.isDebugLogging()) 
	  				Log.debug(logName, "XML returned from security dialog:" + newXml);
	  			
	  		}	  	
	  		else
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling P8 Security dialog for annotation (existing xml) - docID=" +
	              	           docId + " annotationID=" + annotId + " requestURL=" + url + " xml:" + xml);  	 
	  			}
	  			
	  			newXml = fLib.showExistingDialog(docId, annotId, url, xml);
	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "XML returned from security dialog:" + newXml);
	  			}
	  		}
	  		
	  		  		 
	  		// A null result means nothing changed. Otherwise the old XML is kept but marked old,
	  		// and the new XML is added.
	  		if(newXml != null)
	  		{
	  			
	  			if(xml != null)
	  			{
	  	    		SecurityXml item2 = new SecurityXml(xml, 0, 0);
	  				// maintains existing xml for current annotation but marks it as old
	  	    		item.getSecuritySet().markAsOld(item2);
	  			}
	  				
	  			SecurityXml item3 = new SecurityXml(newXml, 0, 0);
	  			
	  			item.getSecuritySet().addSecurityXml(item3);
	  			ret = true;
	  		}	
	  		
	  		try
	  		{
	  			fLib.close();// tell FileNet we have finished with it
	  			fLib = null;
	  		}
	  		catch(Exception e1)
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Failed during call to clean up Ce Security library");
	  			}	
	  		}
  		}	
  	}
  	catch(Exception e)
  	{
        e.printStackTrace();
  		
  		if(AppUtil.isDebugLogging())
  		{
  			Log.debug(logName, "Failed during call to Filenet Ce Security library");
  		}   	
  	} 	
  	return ret;
  }
  
  private void showAnnotationDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName, SecurityLibrary filenetSecurity)
  {
	  Frame jFrame = null;
	  Dialog jDialog = null;
	  DocumentModel docModel = null;
	  
	  // The owner of the blocking dialog is the enclosing Frame or Dialog. Without either, a
	  // temporary DocumentModel is the owner, and it is released once the dialog closes.
	  Window window = AppUtil.getWindow(parent);

	  if(window instanceof Frame) {
		  jFrame = (Frame)window;
		  securityDialog = new SecurityDialog(jFrame, item, logName, filenetSecurity, editMode2, this, loader, listener, parent, editable, title2);
	  }  
	  else if(window instanceof Dialog) {
		  jDialog = (Dialog)window;
		  securityDialog = new SecurityDialog(jDialog, item, logName, filenetSecurity, editMode2, this, loader, listener, parent, editable, title2);
	  }  
	  else {
		  docModel = new DocumentModel();
		
		  securityDialog = new SecurityDialog(docModel, item, logName, filenetSecurity, editMode2, this, loader, listener, parent, editable, title2);
	  }  
		
	  securityDialog.show();
	  // Blocks until the user closes the dialog, so callers can read isSecurityChanged straight
	  // after.
	  securityDialog.waitUntilClosed();
		    
	  if (docModel != null) {
		  docModel.release();
		  docModel = null;
	  }		
  }
  
  
  private boolean runCustomSecurityDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName)
  {
  	if(item == null || parent == null)
  		throw new IllegalArgumentException("Item or parent is null");
  	
  	CustomSecurityLibrary customLib = null;
  	
  	
  	boolean ret = false;
  	
  	try
  	{
  		
  		boolean show = true;
  		
  		String xml = readSecondarySecurityXml(item.getSecuritySet());
  		
  		customLib = loadCustomSecurity(logName, parent); 	
  		
  		if(customLib != null)
  		{	
  			String url = parent.getCustomRequestUrl();
  			String docId = parent.getDocumentId(item.getPageNumber(-1)); 
  			String annotId = item.getAnnotationId();
  			String newXml = null;
  			
  	  		if(xml == null)
	  		{
  	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling Custom Security dialog for annotation (no previous text) - docID=" +
              	           docId + " annotationID=" + annotId + " requestURL=" + url + " show:" + show);  	
	  			}
	  			
	  			newXml = customLib.showNewDialog(docId, annotId, url, show);
	  			
	  			if(AppUtil.isDebugLogging()) 
	  				Log.debug(logName, "XML returned from security dialog:" + newXml);
	  			
	  		}	  	
	  		else
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling P8 Security dialog for annotation (existing xml) - docID=" +
	              	           docId + " annotationID=" + annotId + " requestURL=" + url + " xml:" + xml);  	 
	  			}
	  			
	  			newXml = customLib.showExistingDialog(docId, annotId, url, xml);
	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Text returned from security dialog:" + newXml);
	  			}
	  		}
	  		
	  		  		 
	  		// A change counts only when the result is not null and differs from the stored XML.
	  		ret = newXml != null;
	  		if(ret && xml != null)
	  			ret = !newXml.equals(xml);
	  			
	  		if(ret)
	  		{
	  			
	  			if(xml != null)
	  			{
	  				SecurityXml item2 = new SecurityXml(xml, 1, 0);
	  				// maintains existing xml for current annotation but marks it as old
	  	    		item.getSecuritySet().markAsOld(item2);
	  			}
	  				
	  			SecurityXml item3 = new SecurityXml(newXml, 1, 0);
	  			
	  			item.getSecuritySet().addSecurityXml(item3);
	  		}	
	  		
	  		try
	  		{
	  			customLib.close();// tell Custom that we have finished with it
	  			customLib = null;
	  		}
	  		catch(Exception e1)
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Failed during call to clean up Custom Security library");
	  			}	
	  		}
  		}	
  	}
  	catch(Exception e)
  	{
        e.printStackTrace();
  		
  		if(AppUtil.isDebugLogging())
  		{
  			Log.debug(logName, "Failed during call to Custom Security library");
  		}   	
  	} 	
  	return ret;
  }
  

  private final void releaseSecurityDialog()
  {
      try {
          
          if(securityDialog != null)
          {
      	    securityDialog.close();
      	    securityDialog = null;
          }
      }
      catch(Exception e) {
      }
  }  

  
  /**
   * Only kind 8 items are edited. Any exception is swallowed and the method returns false.
   */
  public boolean editTextAnnotation(Annotation item, String sAnnoText, boolean readOnly, boolean staticAdd)
  {
      boolean success = false;
	  
   	    try 
   	    {
      if(item.getKind() == 8) {
         
         	boolean text = true;
      
         	ColorSelectionListener task = null;
         	
         	// In modeless mode each item gets its own dialog, and an item that already has one
         	// just brings it to the front. Once any modeless dialog exists, later ones are forced
         	// into the forceText mode.
         	if(AppUtil.modelessDialogs) {
         		if (bindings != null) {
	    	 	   if(bindings.size() > 0)
	    	 		  text = false;
	    	 	   
		    	 	 for(int y = 0; y < bindings.size(); y++) { 
		    	 		AnnotationTextListener p4 =  (AnnotationTextListener) bindings.elementAt(y);
		    	 		
		    	 		if(p4.getItemId() == item.getId())
		    	 		{
		    	 			p4.bringToFront();
		    	 			return true;
		    	 		}	
		    	 	}
         		}
	    	 	
         		task = new ColorSelectionListener(sAnnoText);
         		dialogs.add(task);
         	}	
         	else {
         	
	    	    // In modal mode a single ColorSelectionListener is reused across calls.
	    	    if(currentTask == null)
	    	    	currentTask = new ColorSelectionListener(sAnnoText);
	    		
	    	    task = currentTask;
         	}
            
             String sText = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localize(485)))))
	    	        .append(" ").append(AppUtil.formatDateTime(item.getCreated(), true))
	    	              .append("\n").append(localize(484)).append(" ").append(AppUtil.formatDateTime(item.getModified(), true)));

            String initValue = item.getText();
         	
            if(AppUtil.isEmpty(initValue))
            	initValue = "";    	  

            boolean forceText = false;
            try {

            	if(AppUtil.modelessDialogs)
            	   forceText = text == false;
            	else
            	   saving = true;
            	
                boolean fit = false;
               
                try {
		            fit = canvas.isEditable(); // the note's text can be changed (and the change cancelled)
		        }
		        catch(Exception e) {
		        }	
                
                AnnotationTextListener ret = null;
	        		
                if(AppUtil.modelessDialogs) {
                	ret = new AnnotationTextListener(task, item.getId(), staticAdd, initValue, readOnly);
                	
                	if(bindings == null)
                		bindings = new ItemMap("jiAnnotateDialogListeners");
                	
                	bindings.add(ret);
                }
                            	
            	canvas.setModalActive(true);
            	
                String title = localize(482);
    	    
                // The item name goes before the "..." when the localized title has one. Otherwise
                // it is appended.
                if(title.indexOf("...") >= 0)
                    title = AppUtil.replace(title, "...", String.valueOf(String.valueOf((new StringBuffer(" ")).append(item.getName()).append("..."))));
                else
    	        {
                    title = String.valueOf(String.valueOf(title)).concat(String.valueOf(String.valueOf((new StringBuffer(" ")).append(item.getName()).toString())));
                }
    	    
                boolean translate = true;
                String finalText = null;
                // the dialog starts from the raw text and, on retry, from the rejected entry
                String currentValue = item.getText();
	        
                while(translate) {
	        		
                	translate = false;
	
	                if (FeatureFlags.isEnabled(109))
	                finalText = task.showTextDialog(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localize(302))))).append(" ").append(item.getPageNumber(-1)).append(": ").append(title))), sText, currentValue, canvas, true, false, sAnnoText, 48,
	                                   '\0', fit, !AppUtil.modelessDialogs, readOnly, ret, forceText, scrollOffset, 1);
		        else
	                finalText = task.showTextDialog(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localize(302))))).append(" ").append(item.getPageNumber(-1)).append(": ").append(title))), sText, currentValue, canvas, true, false, sAnnoText, 48,
	                                   '\0', fit, !AppUtil.modelessDialogs, readOnly, ret, forceText, scrollOffset, 0);
	        
		        // In modal mode, text over the maximum length (when a maximum is set) is rejected.
		        // The dialog reopens with the rejected text at its scroll position. For example,
		        // with a limit of 100, a 150-character entry is shown again for trimming.
		        if(!AppUtil.modelessDialogs && finalText != null && AppUtil.getMaxTextLength() > 0 && finalText.length() > AppUtil.getMaxTextLength())
			{	
				String sMessage = AppUtil.replace(localize(1090), "<#>", String.valueOf(String.valueOf(AppUtil.getMaxTextLength())));
			        AppUtil.showMessage(ResourceStrings.getAppTitle(),sMessage,  canvas, sAnnoText);
				
				{
				  translate = true;
				  
				  scrollOffset = task.getScrollPosition();
				  currentValue = finalText;
				}	  
			}	    	       
	        		
    	    }
            // The scroll position only carries over between retries of the same edit.
            scrollOffset = 0;
         
            
    	    // Modeless dialogs report their result through the listener, so opening one counts as
    	    // success.
    	    if(AppUtil.modelessDialogs) {
                success = true;
		    }
    	    else
                success = setText2(item, finalText, initValue, readOnly);
                        	 
   		}
	       	       
        finally {
        	try {
        		// The modal flag is cleared even when the dialog throws.
        		canvas.clearModalActive();
       	    }
		     catch(Exception e) {
		    }
        
            if(!AppUtil.modelessDialogs)
                saving = false;
		}
	  		     		 
   }
   	   }
 	   catch(Exception e) {

 	   }                 
   return success;
 }  
  
  
  public final boolean isReady() {
      return focused;
  }
    private boolean annotationVisible = false;
    private static int nextId = 1;
    private int interval = 60;
    private static int openCount = 0;
    private PopupWindow writer = null;
    private String padding = null;
    private static String PropertyId = null;

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            if (canvas != null) {
                canvas.fireEvent(new ClipboardEvent(canvas, 2));
            }
        }

    RefreshTask()
    {
    }}

    public final boolean setFieldText(Annotation markup,
            String value,
            String targetId,
            boolean createNew) {
        boolean isChanged = false;
        if (value != null) {
            if (AppUtil.isEmpty(value)) {
                value = "";
            }
            if (!AppUtil.isEmpty(value) || createNew) {
                isChanged = (AppUtil.isEmpty(targetId) && !createNew)
                        || !value.equals(targetId);
                if (isChanged) {
                    this.updateMarkupText(this.document, markup, value);
                    markup.setStamp(AppUtil.currentStamp(), this.title2);
                    markup.setImageSize(new Dimension(decodeParams.width, decodeParams.height), decodeParams.resolution);
                    this.addEntry(markup);
                }
                return isChanged || createNew;
            }
        }
        return false;
    }

    public void showMessage(Annotation markup) {
        try {
            if (markup.getType() == 8) {
                String message = markup.getText();
                String title = this.getResourceText(482);
                if (AppUtil.isEmpty(message)) {
                    message = this.getResourceText(483);
                }
                int icon = title.length() - message.length();
                String s = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(message)))).append(" \n \n").append(AppUtil.format(markup.getDetails(), true))));
                if (this.currentTask == null) {
                    this.currentTask = new ColorSelectionListener(this.logName);
                }
                if (FeatureFlags.isEnabled(109)) {
                    this.currentTask.show(this.getResourceText(482), "", s, this.canvas, true, false, this.logName, 48, '\u0000', false, true, false, null, AppUtil.dialogStyle, 0, 1);
                } else {
                    this.currentTask.show(this.getResourceText(482), "", s, this.canvas, true, false, this.logName, 48, '\u0000', false, true, false, null, AppUtil.dialogStyle, 0, 0);
                }
            }
        } catch (Exception ex) {
            if (AppUtil.isDebug()) {
                ex.printStackTrace();
            }
        }
    }

    public final void openPopup() {
        try {
            if (this.writer == null) {
                this.writer = new PopupWindow(this.logName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void closePopup() {
        try {
            if (this.writer != null) {
                this.writer.dispose();
            }
        } catch (Exception ignored) {
        }
        this.writer = null;
    }

    public void reset2() {
        try {
            this.pending = null;
            this.startHandle = null;
            this.deleteTool = null;
            this.endHandle = null;
            this.addTool = null;
            this.clipboard = null;
            this.close2();
            this.clearItemMap();
            this.closePopup();
            this.release();
            this.releaseSecurityLibrary();
            this.cursorArea = null;
            this.reset();
            this.canvas = null;
            this.releaseResources();
            if (this.host != null) {
                this.host.dispose();
            }
            try {
                if (this.currentTask != null) {
                    this.currentTask.dispose();
                }
            } catch (Exception ex) {
            }
            try {
                if (this.bindings != null) {
                    for (int i = 0; i < this.bindings.size(); ++i) {
                        AnnotationTextListener binding = (AnnotationTextListener) this.bindings.get(i);
                        binding.release();
                    }
                    this.bindings.clear();
                }
            } catch (Exception ex) {
            }
            try {
                if (this.dialogs != null) {
                    for (int i = 0; i < this.dialogs.size(); ++i) {
                        ColorSelectionListener dialog = (ColorSelectionListener) this.dialogs.get(i);
                        dialog.dispose();
                    }
                    this.dialogs.clear();
                }
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    public final void updateMarkupText(Component source, Annotation markup, String newText) {
        String oldText = markup.getText();
        if (oldText != null && newText != null) {
            if (!oldText.equals(newText)) {
                if (markup.isCached() || markup.isRendered()) {
                    markup.invalidate();
                }
                markup.setText(source, newText);
            } else {
                markup.setText(source, newText);
            }
        } else if (oldText == null && newText != null) {
            markup.setText(source, newText);
        } else if (oldText != null && newText == null) {
            if (markup.isCached() || markup.isRendered()) {
                markup.invalidate();
            }
            markup.setText(source, newText);
        } else {
            markup.setText(source, newText);
        }
        if (this.canvas != null) {
            this.canvas.refresh(this.canvas.getViewArea());
        }
    }

    public boolean isEditKey(KeyEvent e) {
        int keyCode = e.getKeyCode();
        char keyChar = e.getKeyChar();
        if (keyCode >= KeyEvent.VK_SPACE) {
            return true;
        }
        if (keyCode == KeyEvent.VK_ENTER) {
            return true;
        }
        return keyCode == KeyEvent.VK_UNDEFINED && keyChar != KeyEvent.CHAR_UNDEFINED;
    }

    public final boolean handleKey(Image2 host, DocumentPanel source,
            Annotation markup,
            KeyEvent keyEvent,
            PointList refreshRegions,
            ItemMap allMarkups) {
        boolean consumed = false;
        boolean textInserted = false;
        boolean selectionDeleted = false;
        int keyCode = keyEvent.getKeyCode();
        String text = markup.getText();
        int textLengthBefore = Math.max(markup.getCharCount(), 0);
        int[] oldXs = null;
        int[] oldYs = null;
        int[] oldWs = null;
        int[] oldHs = null;
        String[] oldIds = null;
        Rectangle bounds = markup.getBounds().toRectangle();
        PointList damagedPoints = new PointList();
        int margin = 4;
        int oldSelectionStart = markup.getSelectionStart();
        int oldSelectionEnd = markup.getSelectionEnd();
        boolean textChanged = false;
        markup.setFullRepaint(false);
        if (markup.getCharXs() != null) {
            int[] v = markup.getCharXs();
            oldXs = new int[v.length];
            System.arraycopy(v, 0, oldXs, 0, v.length);
            v = markup.getCharYs();
            oldYs = new int[v.length];
            System.arraycopy(v, 0, oldYs, 0, v.length);
            v = markup.getCharWidths();
            oldWs = new int[v.length];
            System.arraycopy(v, 0, oldWs, 0, v.length);
            v = markup.getCharHeights();
            oldHs = new int[v.length];
            System.arraycopy(v, 0, oldHs, 0, v.length);
            String[] vs = markup.getCharIds();
            oldIds = new String[vs.length];
            System.arraycopy(vs, 0, oldIds, 0, vs.length);
        }
        try {
            if ((!AppUtil.liveUpdate || !markup.isOnPage(this.pageWidth)) && this.host != null) {
                this.host.setModified(true);
            }
            boolean markRect = AppUtil.liveUpdate && markup.isOnPage(this.pageWidth);
            boolean repeat = true;
            while (repeat) {
                repeat = false;
                boolean isShiftDown = (keyEvent.getModifiers() & 1) > 0;
                boolean isControlDown = (keyEvent.getModifiers() & 2) > 0;
                boolean isAltDown = (keyEvent.getModifiers() & 8) > 0;
                String current = markup.getText();
                switch (keyCode) {
                    case 35: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveToTextEnd(isShiftDown);
                        } else {
                            markup.moveToLineEnd(isShiftDown);
                        }
                        break;
                    }
                    case 36: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveToTextStart(isShiftDown);
                        } else {
                            markup.moveToLineStart(isShiftDown);
                        }
                        break;
                    }
                    case 37: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveWordLeft(isShiftDown);
                        } else {
                            markup.moveLeft(isShiftDown);
                        }
                        break;
                    }
                    case 40: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        markup.moveDown(isShiftDown);
                        break;
                    }
                    case 39: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveWordRight(isShiftDown);
                        } else {
                            markup.moveRight(isShiftDown);
                        }
                        break;
                    }
                    case 38: {
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        consumed = true;
                        markup.moveUp(isShiftDown);
                        break;
                    }
                    case 9: {
                        this.ensurePadding();
                        this.insertText(source, markup, this.padding, false, PropertyId);
                        textInserted = true;
                        textChanged = true;
                        break;
                    }
                    case 33:
                    case 34: {
                        break;
                    }
                    case 8: {
                        if (!AppUtil.isEmpty(current) && markup.getCaretPosition() > 0) {
                            markup.saveUndo();
                            markup.moveLeft(false);
                            this.updateMarkupText(source, markup, current.substring(0, markup.getCaretPosition()) + current.substring(markup.getCaretPosition() + 1));
                            textChanged = true;
                        }
                        break;
                    }
                    case 127: {
                        if (!AppUtil.isEmpty(current)) {
                            if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                                this.extractSelection(markup, true, true);
                                textChanged = true;
                                selectionDeleted = true;
                                break;
                            }
                            if (markup.getCaretPosition() >= AppUtil.safeLength(markup.getText())) {
                                break;
                            }
                            markup.saveUndo();
                            this.updateMarkupText(source, markup, current.substring(0, markup.getCaretPosition()) + current.substring(markup.getCaretPosition() + 1));
                            textChanged = true;
                        }
                        break;
                    }
                    case 155: {
                        if (!isShiftDown) break;
                        this.insertText(source, markup, markup.getClipboardText(), true, PropertyId);
                        textInserted = true;
                        textChanged = true;
                        break;
                    }
                    default: {
                        boolean keyAccepted = true;
                        if (this.isEditKey(keyEvent)) {
                            String clip;
                            if ((keyCode == 88 || keyCode == 120) && isControlDown) {
                                this.extractSelection(markup, true, true);
                                selectionDeleted = true;
                                keyAccepted = false;
                                textChanged = true;
                            } else if ((keyCode == 86 || keyCode == 118) && isControlDown && (clip = this.readClipboard()) != null) {
                                if (AppUtil.isEmpty(clip)) {
                                    clip = markup.getClipboardText();
                                }
                                this.insertText(source, markup, clip, true, PropertyId);
                                textInserted = true;
                                keyAccepted = false;
                                textChanged = true;
                            } else if ((keyCode == 90 || keyCode == 122) && isControlDown) {
                                this.requestFocus(markup);
                                textChanged = true;
                                keyAccepted = false;
                            } else if ((keyCode == 67 || keyCode == 99) && isControlDown) {
                                this.extractSelection(markup, true, false);
                                selectionDeleted = true;
                                textChanged = true;
                                keyAccepted = false;
                            }
                            ShortcutKeys shortcutManager = AppUtil.getShortcuts();
                            for (int i = 0; i < shortcutManager.size(); ++i) {
                                if (!shortcutManager.getKey(i).equals(KeyEvent.getKeyText(keyCode)) || shortcutManager.isCtrl(i) != isControlDown || shortcutManager.isShift(i) != isShiftDown || shortcutManager.isAlt(i) != isAltDown)
                                    continue;
                                if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                                    this.extractSelection(markup, false, true);
                                    selectionDeleted = true;
                                }
                                this.insertText(source, markup, shortcutManager.getLabel(i), true, PropertyId);
                                textInserted = true;
                                textChanged = true;
                                keyAccepted = false;
                            }
                            if (keyAccepted && keyEvent.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                                if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                                    this.extractSelection(markup, false, true);
                                    selectionDeleted = true;
                                }
                                this.insertText(source, markup, "" + keyEvent.getKeyChar(), true, PropertyId);
                                textInserted = true;
                                textChanged = true;
                            }
                        }
                        break;
                    }
                }
                if (allMarkups == null || allMarkups.size() <= 0) continue;
                keyEvent = (KeyEvent) allMarkups.get(0);
                allMarkups.remove(0);
                repeat = true;
            }
            if (markRect && AppUtil.liveUpdate && markup.isOnPage(this.pageWidth)) {
                if (textChanged) {
                    markup.layoutText(source, this.decodeParams);
                }
                // Collects the character boxes whose layout changed, so only that area is repainted.
                try {
                    if (oldXs != null) {
                        int[] xs = markup.getCharXs();
                        int[] ys = markup.getCharYs();
                        int[] ws = markup.getCharWidths();
                        int[] hs = markup.getCharHeights();
                        String[] ids = markup.getCharIds();
                        try {
                            int newLength = markup.getText().length();
                            int oldLength = text.length();
                            int firstOld = oldLength;
                            int lastOld = -1;
                            int firstNew = newLength;
                            int lastNew = -1;
                            for (int i = 0; i < oldLength; ++i) {
                                boolean found = false;
                                String id = oldIds[i];
                                for (int j = 0; j < newLength; ++j) {
                                    if (!ids[j].equals(id)) continue;
                                    found = true;
                                    break;
                                }
                                if (found || i >= oldLength) continue;
                                damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                                firstOld = Math.min(i, firstOld);
                                lastOld = Math.max(i, lastOld);
                            }
                            for (int i = 0; i < newLength; ++i) {
                                boolean found = false;
                                String id = ids[i];
                                for (int j = 0; j < oldIds.length; ++j) {
                                    if (!oldIds[j].equals(id)) continue;
                                    found = true;
                                    break;
                                }
                                if (found) continue;
                                damagedPoints.addPoint(xs[i], ys[i]);
                                damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                                firstNew = Math.min(i, firstNew);
                                lastNew = Math.max(i, lastNew);
                            }
                            if (textInserted) {
                                try {
                                    int k = Math.max(markup.getCharCount() - 1, 0);
                                    for (int i2 = textLengthBefore; i2 <= k; ++i2) {
                                        damagedPoints.addPoint(xs[i2], ys[i2]);
                                        damagedPoints.addPoint(xs[i2] + ws[i2] * 3, ys[i2] + hs[i2]);
                                        firstNew = Math.min(i2, firstNew);
                                        lastNew = Math.max(i2, lastNew);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            int cc = markup.getSelectionStart();
                            int ce = markup.getSelectionEnd();
                            if (cc >= 0 && ce >= 0) {
                                for (int i = cc; i < ce + 1; ++i) {
                                    if (oldSelectionStart >= 0 && oldSelectionEnd >= 0) {
                                        if ((i < oldSelectionStart || i > oldSelectionEnd) && i < xs.length) {
                                            damagedPoints.addPoint(xs[i], ys[i]);
                                            damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                                            firstNew = Math.min(i, firstNew);
                                            lastNew = Math.max(i, lastNew);
                                        }
                                    } else if (i < xs.length) {
                                        damagedPoints.addPoint(xs[i], ys[i]);
                                        damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                                        firstNew = Math.min(i, firstNew);
                                        lastNew = Math.max(i, lastNew);
                                    }
                                }
                            }
                            if (oldSelectionStart >= 0 && oldSelectionEnd >= 0) {
                                for (int i = oldSelectionStart; i < oldSelectionEnd + 1; ++i) {
                                    if (cc >= 0 && ce >= 0) {
                                        if ((i < cc || i > ce) && i < oldXs.length) {
                                            damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                            damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                                            firstOld = Math.min(i, firstOld);
                                            lastOld = Math.max(i, lastOld);
                                        }
                                    } else if (i < oldXs.length) {
                                        damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                        damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                                        firstOld = Math.min(i, firstOld);
                                        lastOld = Math.max(i, lastOld);
                                    }
                                }
                            }
                            for (int i = firstOld; i < lastOld; ++i) {
                                damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                            }
                            for (int i = firstNew; i < lastNew; ++i) {
                                damagedPoints.addPoint(xs[i], ys[i]);
                                damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                            }
                            if (damagedPoints.pointCount() == 0 && textLengthBefore != Math.max(markup.getCharCount(), 0) && textLengthBefore < oldLength) {
                                damagedPoints.addPoint(oldXs[textLengthBefore] - margin, oldYs[textLengthBefore]);
                                damagedPoints.addPoint(oldXs[textLengthBefore] + oldWs[textLengthBefore] + margin, oldYs[textLengthBefore] + oldHs[textLengthBefore]);
                            }
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                }
                if (selectionDeleted) {
                    markup.setFullRepaint(true);
                } else {
                    int left = Math.min(bounds.x, bounds.x + bounds.width);
                    int top = Math.max(bounds.y, bounds.y + bounds.height);
                    Polygon damage = new PointList();
                    try {
                        if (markup.getRotation() + markup.getPageRotation() == 0) {
                            for (int i = 0; i < damagedPoints.pointCount(); ++i) {
                                PathPoint p = damagedPoints.getPoint(i);
                                damage.addPoint((int) (left + p.x), (int) (top - (bounds.height - p.y)));
                            }
                        } else {
                            for (int i = 0; i < damagedPoints.pointCount(); ++i) {
                                PathPoint p = damagedPoints.getPoint(i);
                                damage.addPoint((int) (left + p.x), (int) (top - p.y));
                            }
                        }
                    } catch (Exception ex) {
                    }
                    bounds = damage.getBounds();
                    bounds.width += 2;
                    bounds.x -= 4;
                    bounds.width += 8;
                    if (!markup.isHidden()) {
                        refreshRegions.addRegion(new Rect(bounds));
                    }
                }
            }
        } catch (Exception exception) {
        }
        if (!consumed) {
            markup.setLastEditTime(System.currentTimeMillis());
        }
        return consumed;
    }

    // Asks the viewer for the clipboard text and waits up to ten seconds for the answer.
    private final String readClipboard() {
        String clip = "";
        try {
            if (this.canvas != null) {
                AppUtil.resetClipboard();
                new NamedThread(this.logName, new RefreshTask()).start();
                int waited = 0;
                int INC = 100;
                int LIMIT = 10000;
                while (!AppUtil.isClipboardReady() && waited < LIMIT) {
                    waited += INC;
                    AppUtil.sleep(INC, 1002, this.logName);
                }
                clip = AppUtil.getClipboardText();
            }
        } catch (Exception ex) {
        }
        return clip;
    }

    private final void ensurePadding() {
        try {
            if (this.padding == null) {
                char[] padChars = new char[AppUtil.getTabSize()];
                for (int i = 0; i < padChars.length; ++i) {
                    padChars[i] = 32;
                }
                this.padding = new String(padChars);
            }
        } catch (Exception ex) {
        }
    }

    private final void requestFocus(Annotation markup) {
        try {
            markup.undo((Component) this.document);
        } catch (Exception ex) {
        }
    }

    private final String extractSelection(Annotation markup,
            boolean isCut,
            boolean notify) {
        String sel = null;
        try {
            String value = markup.getText();
            if (!AppUtil.isEmpty(value)) {
                sel = this.getSelectedText(markup, isCut);
                if (!AppUtil.isEmpty(sel) && sel != null && notify) {
                    int caret = markup.getCaretPosition();
                    markup.saveUndo();
                    this.updateMarkupText(this.document, markup, value.substring(0, markup.getSelectionStart()) + value.substring(markup.getSelectionEnd() + 1));
                    markup.clearSelection();
                    markup.setCaretPosition(caret);
                }
            }
        } catch (Exception ex) {
        }
        return sel;
    }

    public final String getSelectedText(Annotation markup, boolean useSelection) {
        String sel = null;
        try {
            String value = markup.getText();
            if (!AppUtil.isEmpty(value)) {
                if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                    sel = value.substring(markup.getSelectionStart(), markup.getSelectionEnd() + 1);
                } else {
                    sel = value;
                }
                if (!AppUtil.isEmpty(sel) && useSelection) {
                    markup.setClipboardText(sel);
                    if (this.canvas != null) {
                        this.canvas.fireEvent(new ClipboardEvent(this.canvas, 1, sel));
                    }
                }
            }
        } catch (Exception ex) {
        }
        return sel;
    }

    public final void insertText(Component source, Annotation markup, String value, boolean move, String encoding) {
        try {
            if (!AppUtil.isEmpty(value)) {
                try {
                    if (encoding != null) {
                        value = new String(value.getBytes(encoding), encoding);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String original = markup.getText();
                String before = "";
                String after = "";
                if (AppUtil.isEmpty(original)) {
                    original = "";
                }
                if (move) {
                    markup.saveUndo();
                }
                if (AppUtil.isEmpty(original)) {
                    this.updateMarkupText(source, markup, value);
                    markup.moveToLineEnd(false);
                } else if (markup.isCaretAtEnd()) {
                    this.updateMarkupText(source, markup, original + value);
                    markup.moveToTextEnd(false);
                } else {
                    before = original.substring(0, Math.min(markup.getCaretPosition(), original.length()));
                    after = original.substring(Math.min(markup.getCaretPosition(), original.length()));
                    this.updateMarkupText(source, markup, "" + before + value + after);
                    for (int i = 0; i < value.length(); ++i) {
                        markup.moveRight(false);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
    private NamedThread sendThread = null;
    private String defaultValue = null;
    private int customPropertyIndex = 0;

    public final int resolveStyle(Annotation a, DecodeParams d) {
        // The current scaleFactor and editMode are passed along at the time of each call.
        return AnnotationLoader.resolveStyle(a, d, scaleFactor, editMode);
    }

    public final void setActive(boolean active) {
        if (host != null) {
            host.setActive(active);
        }
    }

    public final boolean confirmActive(boolean active) {
        if (host != null) {
            return host.confirmActive(active);
        }
        return false;
    }

    public final boolean isSending() {
        if (host != null) {
            return host.confirmActive(false);
        } else {
            return false;
        }
    }

    public final void onMousePressed(MouseEvent e) {
        // creating is true from a press until the next release, and isPressed reports it.
        creating = true;
    }

    public final boolean isPressed() {
        return creating;
    }

    public final void onMouseReleased(MouseEvent e) {
        creating = false;
    }

    public final void setEnabled(boolean b) {
        drawBorders = b;
    }

    public void setSuccess(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /**
     * Every render helper first calls AppUtil.setRedrawing(true) and then stores the draw call's
     * result in pendingUpdate. setSuccess writes the same field.
     */
    private void renderSelection(ViewOffset cd, int[] xPoints, int[] yPoints, int count, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPoints(xPoints, yPoints, count, c, autoScale);
    }

    private void renderRange(ViewOffset cd, PointList points, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPath(AppUtil.toPointArray(points), c, autoScale);
    }

    private void renderRangeFlagged(ViewOffset cd, PointList points, boolean flag, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPathFlagged(AppUtil.toPointArray(points), flag, c, autoScale);
    }

    private void renderRangeOutline(ViewOffset cd, PointList points, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawPathOutline(AppUtil.toPointArray(points), c, autoScale);
    }

    protected void renderRect(ViewOffset cd, int x, int y, int w, int h, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawRect(x, y, w, h, c, autoScale);
    }

    protected void renderRectOutline(ViewOffset cd, int x, int y, int w, int h, Component c) {
        AppUtil.setRedrawing(true);
        pendingUpdate = cd.drawRectOutline(x, y, w, h, c, autoScale);
    }

    protected void renderRectClipped(ViewOffset cd, int x, int y, int w, int h, Component c) {
        try {
            AppUtil.setRedrawing(true);
            // If the draw throws, the trace is printed and pendingUpdate keeps its previous value.
            pendingUpdate = cd.drawRectClipped(x, y, w, h, c, autoScale);
        } catch (Exception e10) {
            e10.printStackTrace();
        }
    }

    public final void setAnnotationId(String id) {
        annotationId = id;
    }

    public final String getAnnotationId() {
        return annotationId;
    }

    // to load lines file
    private String[] loadLines(String urlPath, DocumentPanel sourceDocument,
            String host, boolean listTypes, boolean ignoreError)
            throws Exception {
        String[] lines = null;
        try {
            // fileName is recorded before reading, so it holds the path even when the read fails.
            fileName = urlPath;
            lines = AppUtil.readLines(urlPath, sourceDocument, host, logName,
                    listTypes, false);
            if (!ignoreError
                    && lines == null) {
                String error = String.valueOf(
                        String.valueOf(new StringBuffer(String.valueOf(String
                        .valueOf(urlPath))).append("\n ----- ")
                        .append(
                                localize(286)
                        ).append(" -----")));
                throw new FileNotFoundException(error);
            }
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    // finds the next annotation in the given text array
    private int findNextAnnotation(String[] lines, int start) {
        if (AppUtil.isDebug()) {
            Log.debug(logName,
                    "Next annotation...");
        }
        String line;
        int i = start;
        try {
            // This returns the first line at or after start that trims to null or starts with "[",
            // or lines.length when there is none. If start is already a header, start is returned.
            // An exception leaves i at the last index reached.
            for (i = start; i < lines.length; i++) {
                line = AppUtil.trim(
                        lines[i]);
                if (line == null
                        || line.startsWith("[")) {
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return i;
    }

    private final int parseIntParam(String param, String name, int substitution) {
        int result = 0;
        // Errors are sticky. While errorMessage is set this returns 0 without looking at param. A
        // null param also gives 0 and records no error; only a non-numeric value records one.
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    result = AppUtil.parseInt(param, 0);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(result).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase())
                            .append(" parameter - numeric required, found '").append(param).append("'")));
                }
            }
        }
        return result;
    }

    private final long parseLongParam(String param, String name, int substitution) {
        long result = 0;
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    result = AppUtil.parseLong(param, 0L);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(result).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase())
                            .append(" parameter - numeric required, found '").append(param).append("'")));
                }
            }
        }
        return result;
    }

    private final double parseDoubleParam(String param, String name, int substitution) {
        // The default is 1.0, not 0, so a missing or rejected value yields 1.0.
        double result = 1.0;
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    result = AppUtil.parseDouble(param, 1.0);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(result).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase()).append(" parameter - numeric required")));
                }
            }
        }
        return result;
    }

    private final boolean parseBoolParam(String param, String name, int substitution) {
        boolean result = false;
        if (errorMessage == null) {
            if (param != null) {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                if (AppUtil.isNumeric(param)) {
                    int i = AppUtil.parseInt(param, 0);
                    // Any non-zero number counts as true, so "2" gives true even though the error
                    // text asks for 0 or 1.
                    if (i != 0) {
                        result = true;
                    }
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(i).append(" (").append(param).append(")"))));
                    }
                } else {
                    errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                            .append(name.toUpperCase()).append(" parameter - numeric required - 0 or 1")));
                }
            }
        }
        return result;
    }

    // parses a "width,height" pair
    private final Dimension parseDimension(String param, String name, int substitution) {
        Dimension result = null;
        if (errorMessage == null) {
            try {
                if (substitution > 0 && pending != null) {
                    param = substitute(pending, substitution, param);
                }
                // "640,480" gives Dimension(640, 480). Without a comma the result is null. Any
                // exception, such as a null param, is swallowed and also gives null, with
                // errorMessage unchanged.
                int index = param.indexOf(",");
                if (index >= 0) {
                    int w = AppUtil.parseInt(param.substring(0, index), 0);
                    int h = AppUtil.parseInt(param.substring(index + 1), 0);
                    result = new Dimension(w, h);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private final GregorianCalendar parseDate(String param, String name, int substitution) {
        GregorianCalendar gc = AppUtil.newCalendar();
        if (errorMessage == null) {
            try {
                if (param != null) {
                    if (substitution > 0 && pending != null) {
                        param = substitute(pending, substitution, param);
                    }
                    DateFormat formatter = null;
                    if (AppUtil.useEnglishDates()) {
                        formatter = new SimpleDateFormat(
                                "dd MMM yyyy, kk:mm:ss, z", Locale.ENGLISH);
                    } else {
                        formatter = new SimpleDateFormat(
                                "dd MMM yyyy, kk:mm:ss, z"//$NON-NLS-1$
                        );
                    }
                    String tempText = param;
                    // remove the ':' from a numeric time zone offset
                    if (AppUtil.useEnglishDates()) {
                        int pos1 = tempText.lastIndexOf(':');
                        int pos2 = tempText.lastIndexOf(',');
                        // Only a colon after the last comma is removed, which is the one in the
                        // zone field. The time colons come earlier. For example, "+05:30" becomes
                        // "+0530", while "kk:mm:ss" is left alone.
                        if (pos1 != -1 && pos1 > pos2) {
                            tempText = String.valueOf(String.valueOf(tempText.substring(0, pos1))).concat(String.valueOf(String.valueOf(tempText.substring(pos1 + 1))));
                        }
                    }
                    // gc is replaced before parsing. If parse throws, the catch below only logs,
                    // so a bad date returns this fresh calendar and leaves errorMessage unset.
                    gc = new GregorianCalendar();
                    gc.setTime(formatter.parse(tempText));
                    if (gc != null) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                    .valueOf(String.valueOf(name.toUpperCase())))
                                    .append(" = ").append(AppUtil.formatDate(gc, false)).append(" (").append(param).append(")"))));
                        }
                    } else {
                        errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                                .append(name.toUpperCase()).append(" parameter - date required")));
                    }
                }
            } catch (Exception ex) {
                if (AppUtil.isDebug()) {
                    Log.debug(logName, "Date Error:".concat(String.valueOf(String.valueOf(ex.toString()))));
                }
            }
        }
        return gc;
    }

    private final Color parseColor(String param, String name, DocumentPanel sourceDocument, int substitution) {
        Color result = null;
        // no existing error
        if (errorMessage == null) {
            if (!AppUtil.isEmpty(param)) {
                // The masked numeric form is used only when AppUtil reports masks and the source
                // document has unsaved changes. Otherwise the text goes through AppUtil.toColor.
                if (AppUtil.hasColorMasks() && sourceDocument.hasUnsavedChanges()) {
                    // split the numeric value into channels using the configured masks and shifts
                    int argb = parseIntParam(param, name, substitution);
                    // Each channel is masked and shifted down. For example, with redMask
                    // 0x00FF0000 and redShift 16, the value 0x00336699 yields red 0x33.
                    int alpha = (argb & AppUtil.alphaMask) >> AppUtil.alphaShift;
                    int red = (argb & AppUtil.redMask) >> AppUtil.redShift;
                    int green = (argb & AppUtil.greenMask) >> AppUtil.greenShift;
                    int blue = (argb & AppUtil.blueMask) >> AppUtil.blueShift;
                    // A channel whose mask is 0 is not present in the value. Alpha then falls back
                    // to 0xFF and the colour channels fall back to 0.
                    if (AppUtil.alphaMask == 0) {
                        alpha = 0xFF;
                    }
                    if (AppUtil.redMask == 0) {
                        red = 0;
                    }
                    if (AppUtil.greenMask == 0) {
                        green = 0;
                    }
                    if (AppUtil.blueMask == 0) {
                        blue = 0;
                    }
                    result = new Color((alpha << 24) + (red << 16) + (green << 8) + (blue));
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                .valueOf(String.valueOf(name.toUpperCase())))
                                .append(" = ").append(AppUtil.colorToString(result)).append(" (")
                                .append(param).append(")"))));
                    }
                } else {
                    result = AppUtil.toColor(param);
                    if (result != null) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                                    .valueOf(String.valueOf(name.toUpperCase())))
                                    .append(" = ").append(AppUtil.colorToString(result)).append(" (")
                                    .append(param).append(")"))));
                        }
                    } else {
                        errorMessage = String.valueOf(String.valueOf(new StringBuffer("Invalid ")
                                .append(name.toUpperCase()).append(" parameter - color required")));
                    }
                }
            }
        }
        return result;
    }

    // collects the non-empty lines that follow the given index up to the next annotation
    private final String[] collectValues(String[] paramLines, int index, int substitution) {
        // Scanning starts on the line after index. Blank lines are skipped, and the scan stops at
        // the next "[" header. With no values the result is an empty array.
        int i = index + 1;
        ItemMap items = new ItemMap("jiAnnotate6");
        while (i < paramLines.length) {
            String line = AppUtil.trim(
                    paramLines[i]);
            if (!AppUtil.isEmpty(line)) {
                // stop if the next annotation
                if (line.startsWith("[")) {
                    break;
                }
                if (substitution > 0 && pending != null) {
                    line = substitute(pending, substitution, line);
                }
                items.add(line);
            }
            i++;
        }
        String[] array = new String[items.size()];
        for (int j = 0; j < items.size(); j++) {
            array[j] = (String) items.get(j);
        }
        return array;
    }

    private final String resolveText(String param, String name, int substitution) {
        // prevent usage in case of prior errors
        if (errorMessage == null) {
            if (AppUtil.isDebug()) {
                // get the characters of the text param value
                if (name.toLowerCase().equals("text")) {//$NON-NLS-1$
                    String codes = "";//$NON-NLS-1$
                    char[] cArray = param.toCharArray();
                    // In debug mode each character is logged with its code. For example, "Hi" is
                    // logged as "72(H)/105(i)".
                    for (int i = 0; i < cArray.length; i++) {
                        if (codes.length() > 0) {
                            codes = String.valueOf(String.valueOf(codes)).concat("/");
                        }
                        codes = String.valueOf(String.valueOf(codes)).concat(String.valueOf(String.valueOf(String.valueOf(new StringBuffer("")
                                .append((int) cArray[i]).append("(").append(cArray[i]).append(")")))));
                    }
                    Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(name.toUpperCase())))
                            .append(" = ").append(param))));
                    Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(name.toUpperCase())))
                            .append("(codes) = ").append(codes))));
                }
                // The value of the "id" parameter is left out of this debug line.
                if (!name.toLowerCase().equals("id")) {
                    Log.debug(logName, String.valueOf(String.valueOf(new StringBuffer(String
                            .valueOf(String.valueOf(name.toUpperCase())))
                            .append(" = ").append(param))));
                }
            }
            // apply substitutions to the value
            if (substitution > 0 && pending != null) {
                param = substitute(pending, substitution, param);
                if (AppUtil.isDebug()) {
                    if (name.toLowerCase().equals("text")) {//$NON-NLS-1$
                        Log.debug(logName, "Text after subs = ".concat(String.valueOf(String.valueOf(param))));
                    }
                }
            }
            return param;
        }
        return param;
    }

    // finds the value of named parameter within the given parameter lines
    private final String findParamValue(String pName, String[] paramLines, int index,
            boolean check, int substitution, String host) {
        return searchParamValue(pName, paramLines, index, check, false, substitution, host);
    }

    // finds the value of named parameter within the given parameter lines
    private final String searchParamValue(String pName, String[] paramLines, int index, boolean check,
            boolean preserveCase, int substitution, String host) {
        // prevent usage in case of prior errors
        if (errorMessage == null) {
            String result = null;
            String compare = pName.toLowerCase();
            int i = index;
            // customPropertyIndex follows i. After a match it is left on the matched line, because
            // the loop breaks before incrementing. With no match it ends on the section header or
            // at paramLines.length.
            customPropertyIndex = i;
            while (result == null && i < paramLines.length) {
                String line = AppUtil.trim(paramLines[i]);
                if (!AppUtil.isEmpty(line)) {
                    String textBackup = line;
                    // The name part is lowercased with Locale.ENGLISH because under a Turkish
                    // default locale "I" lowercases to a dotless i, so a name such as "ID" would
                    // never match. The value part keeps the default locale. A line without '=' is
                    // lowercased only when it is a section header; other such lines keep their
                    // case.
                    if (turkishLocale) {
                        try {
                            int pos = line.indexOf('=');
                            if (pos > 0) {
                                String namePart = line.substring(0, pos);
                                // This substring starts at the '=' itself, so the rebuilt line
                                // still carries the assignment sign that the check further down
                                // looks for.
                                String valuePart = line.substring(line.indexOf('='));
                                line = namePart.toLowerCase(Locale.ENGLISH);
                                line = String.valueOf(String.valueOf(line)).concat(String.valueOf(String.valueOf(valuePart.toLowerCase())));
                            } else {
                                if (line.indexOf('[') == 0) {// in case of a section header
                                    line = line.toLowerCase(Locale.ENGLISH);
                                }
                            }
                        } catch (Exception e10) {
                            e10.printStackTrace();
                        }
                    } else {
                        line = line.toLowerCase();
                    }
                    // if a new annotation is found stop looking
                    if (line.startsWith("[")) {
                        break;
                    }
                    // This is a prefix match, so "text" also matches "textcolor=...". The "=" test
                    // below rejects such lines, because their remainder does not start with '='.
                    // Spaces between the name and '=' are accepted, since the remainder is trimmed
                    // first.
                    if (line.startsWith(compare)) {
                        // This holds the raw line of the latest name match, even when its value
                        // turns out to be empty and the search goes on.
                        defaultValue = textBackup;
                        // take remainder after name and trim
                        String text = AppUtil.trim(line.substring(compare.length()));
                        // textBackup is trimmed in step with the lowercased copy, so with
                        // preserveCase the value keeps its original letters.
                        if (preserveCase) {
                            textBackup = AppUtil.trim(textBackup.substring(compare.length()));
                        }
                        // look for assignment sign
                        if (text.startsWith("=")) {
                            // capture remainder following assignment
                            text = AppUtil.trim(text.substring(1));
                            if (preserveCase) {
                                textBackup = AppUtil.trim(textBackup.substring(1));
                            }
                            // parameters with an empty value are skipped
                            if (!AppUtil.isEmpty(text)) {
                                if (preserveCase) {
                                    result = textBackup;
                                } else {
                                    result = text;
                                }
                                break;
                            }
                        }
                    }
                }
                i++;
                customPropertyIndex++;
            }
            // check for required non-empty val
            if (check && AppUtil.isEmpty(result)) {
                errorMessage = String.valueOf(String.valueOf(new StringBuffer("missing ")
                        .append(pName.toUpperCase()).append(" parameter")));
            }
            // Substitution is applied to the found value after the required check, so that check
            // sees the unsubstituted value.
            if (substitution > 0 && pending != null) {
                result = substitute(pending, substitution, result);
            }
            // return result
            return result;
        }
        // Once an earlier error is recorded, no lookup happens and null is returned.
        return null;
    }

    public final void postMessage(ProgressListener listener, String message) {
        if (listener != null) {
            // Plain messages are dispatched with code 1. A null listener is ignored.
            listener.dispatch(new DocumentCommand(this, 1, message));
        }
    }

    public final void postEvent(ProgressListener listener, DocumentCommand event) {
        if (listener != null) {
            listener.dispatch(event);
        }
    }

    // queues the annotations and sends them, on a separate thread if requested,
    // optionally waiting for that thread to finish
    public final boolean sendAnnotations(AnnotationSet set, URL toURL,
            String toName, String bindingsFilePath, DocumentPanel bindingsPanel, ProgressListener p,
            DocumentPanel sourceDocument, boolean exportAndOpen, String destURI, String exportType, boolean nonAndroidOS, boolean[] enables, boolean[] values) {
        // true is returned whenever nothing is checked. That happens when annotations is null, or
        // when a thread is already recorded in sendThread and the set is only queued.
        boolean succeeded = true;//must start true
        try {
            if (annotations != null) {
                // append the annotation to the list
                annotations.add(set);
                if (AppUtil.isDebug()) {
                    Log.debug(logName,
                            "Annotations queued for sending to ".concat(
                                    String.valueOf(String.valueOf(toURL))));
                }
                AnnotationSendTask sndThread = null;
                // A new AnnotationSendTask is created only when sendThread is null. Otherwise the set is
                // just appended to annotations.
                if (sendThread == null) {
                    if (p != null) {
                        Environment.showStatus(
                                localize(487));
                        p.dispatch(new DocumentCommand(this, 9, ""));
                        p.dispatch(new DocumentCommand(this, 15, ""));
                    }
                    // create send thread
                    sndThread = new AnnotationSendTask(
                            toURL, toName, bindingsFilePath, bindingsPanel, p, sourceDocument,
                            destURI, exportType, nonAndroidOS, enables, values);
                    if (AppUtil.isDebug()) {
                        Log.debug(logName,
                                "sendThread create ");
                    }
                    // Without nonAndroidOS the send runs on the calling thread and sendThread
                    // stays null. The wait block below is then skipped, and the result is read
                    // after run() returns.
                    if (!nonAndroidOS) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName,
                                    "sendThread run");
                        }
                        sndThread.run();
                    } else {
                        // send on a separate thread
                        if (AppUtil.isDebug()) {
                            Log.debug(logName,
                                    "sendThread start");
                        }
                        sendThread = new NamedThread(logName, sndThread);
                        sendThread.start();
                    }
                }
                // The caller is blocked only when exportAndOpen is set and a background thread was
                // recorded.
                if (exportAndOpen && nonAndroidOS && sendThread != null) {
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, "sendThread w/cr");
                    }
                    if (Environment.isJava2()) {
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, "j2 sendThread j");
                        }
                        AppUtil.joinThread(sendThread, logName);
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, "j2 sendThread finished ");
                        }
                    } else {
                        int count = 0;
                        if (AppUtil.isDebug()) {
                            Log.debug(logName, "msvm sendThread s");
                        }
                        // This polls until sendThread is cleared or AppUtil reports that it is
                        // stopping, rather than joining the thread.
                        while (sendThread != null && !AppUtil.isStopping()) {
                            if (AppUtil.isDebug()) {
                                Log.debug(logName, "msvm Waiting for sendThread to finish count ".concat(
                                        String.valueOf(String.valueOf(++count))));
                            }
                            AppUtil.sleep(
                                    100, 40, logName);
                        }
                    }
                } else {
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, "sendThread go");
                    }
                }
                if (sndThread != null) {
                    succeeded = sndThread.getSucceeded();
                    if (AppUtil.isDebug()) {
                        Log.debug(logName, "sendThread s: ".concat(
                                String.valueOf(String.valueOf(succeeded))));
                    }
                }
            }
        } catch (Exception e) {
            succeeded = false;
            AppUtil.showError(e);
            try {
                if (p != null) {
                    // Codes 10 and 16 follow the 9 and 15 sent when the thread was created, so the
                    // listener sees a closing event even after a failure.
                    p.dispatch(new DocumentCommand(this, 10, ""));
                    p.dispatch(new DocumentCommand(this, 16, ""));
                }
            } catch (Exception e2) {
                AppUtil.showError(e2);
            }
        }
        return succeeded;
    }

    // reports progress to the listener
    private final void postProgress(ProgressListener p, int progress) {
        try {
            if (p != null) {
                // Progress goes out as code 4 with the number as text, so 75 is sent as "75".
                // Listener exceptions are ignored.
                p.dispatch(new DocumentCommand(this, 4, "".concat(String.valueOf(String.valueOf(progress)))));
            }
        } catch (Exception ignored) {
        }
    }
	private DocumentReader store = null;
	/**
	 * Encodes the annotations, gzips them if document flag 17 is set, and sends them by servlet
	 * stream or POST. It then reads the status header and the reply body, and applies any
	 * server-assigned IDs. Document task 24 or 25 always fires at the end, and the return value
	 * matches it.
	 */
	private final boolean sendAnnotations(AnnotationSet updatedForPages,URL url,String send,String mimeFormat,DocumentPanel doc,ProgressListener progress,String currentEncoding,boolean alwaysUseErrorStream,String fileName,boolean emptyResponseAllowed,boolean[] allowExt,boolean[] ageAllowed)
	{
		boolean success = true;
		String type = null;
		String urlName = null;
		boolean sendMethod = true;
		HttpUpload socket = null;
		boolean getAsPost = AppUtil.isGetAsPost();
		try
		{
			if(AppUtil.isDebug())
			{
				Log.write(logName,"Sending annotations encoding : "+currentEncoding);
			}
			if(annotations!=null)
			{
				// Only a value starting with "post", in any case, selects POST. A null or any
				// other value keeps the servlet stream.
				if(send!=null)
				{
					if(send.toLowerCase().startsWith("post"))
					{
						sendMethod = false;
					}
				}
				if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						Log.write(logName,"Sending annotations to servlet "+url);
					}
					else
					{
						Log.write(logName,"Sending annotations using POST "+url);
					}
				}
				postMessage(progress,localize(487)+"...");
				byte[] bi = encodeAnnotations(updatedForPages,doc,doc,false,allowExt,currentEncoding,alwaysUseErrorStream,true,ageAllowed);
				if(doc.getFlag(17))
				{
					// Compression must happen before the HttpUpload is built, because bi.length is
					// passed as the content length.
					bi = Gzip.compress(bi);
					if(FeatureFlags.isSet(253))
					{
						Log.write(logName,"Annotation Data is being sent with a GZIP content encoding.");
						Log.write(logName,"GZipped Data: \n"+new String(bi) );
					}
				}
				socket = new HttpUpload(url,logName,sendMethod,bi.length,doc,doc.getFlag(17));
				String message = localize(1100) + "...";
				DocumentCommand update = new DocumentCommand(doc,17,message);
				update.setIndeterminate(true);
				update.setValue(0);
				update.setText(message);
				postEvent(progress,update);
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Sending total of "+bi.length+" bytes...");
				}
				if(sendMethod==true)
				{
					socket.send(progress,bi);
				}
				else
				{
					// Escaped GET handling needs both global escaping and an escaped document.
					boolean acceptsGet = (AppUtil.isEscaping() && doc.isEscaped());
					socket.post(progress,bi,acceptsGet,getAsPost,currentEncoding,fileName,doc.getFlag(17));
				}
				String responseN = "";
				message = localize(1091) + "...";
				update = new DocumentCommand(doc,17,message);
				update.setIndeterminate(true);
				update.setValue(0);
				update.setText(message);
				postEvent(progress,update);
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Waiting for reply...");
				}
				String response = socket.readHeader();
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Header response: "+response);
				}
				String data = null;
				String keyword2 = null;
				boolean errorsFound = true;
				if(response!=null)
				{
					data = HttpUpload.parseResponse(response);
				}
				// a non-empty status in the header that is not a success marks the save as failed
				errorsFound = (data == null) ? false : true;
				// A null header, an empty status, or a success status all count as no error.
				if(data!=null)
				{
					errorsFound = (data.equals("")) ? false : errorsFound;
					errorsFound = HttpUpload.isSuccess(data) ? false : errorsFound;
				}
				// The reply body is read only when the header did not already report a failure.
				if(errorsFound==false)
				{
					try
					{
						response = socket.readReply(1024);
					}
					catch(IOException e)
					{
						String error = socket.getConnection().getHeaderField(0);
						if(error!=null)
						{
							throw new IOException("Error saving annotations, server returned: "+error);
						}
						else
						{
							throw new IOException("Error saving annotations");
						}
					}
					if(AppUtil.isDebug())
					{
						Log.write(logName,"Response3: "+response);
					}
					if(response!=null)
					{
						// An HTML page in the reply is treated as a plain success.
						if(response.toLowerCase().indexOf("doctype html")>=0)
						{
							response = "<ok>";
						}
						if(AppUtil.isDebug())
						{
							Log.write(logName,"Response4: "+response);
						}
						// A reply starting "RESPONSE" carries ID replacements, one "key=value"
						// pair per <N> tag, ended by a "status" key.
						if(response.toUpperCase().startsWith("RESPONSE"))
						{
							if(AppUtil.isDebug())
							{
								Log.write(logName,"Replacing FileNET ID's");
							}
							boolean finished = false;
							int n = 0;
							// skip past response tag
							while(finished==false)
							{
								// n is moved to two past the tag start, so n+1 is the character
								// right after "<N>". Tags followed by '#' are skipped.
								n = response.indexOf("<N>",n+1);
								n+=2;
								if(n!=-1) 
								{
									// skip ID TAG eg <N>#56
									finished = (response.charAt(n+1)=='#') ? false : true;
								}
								else
								{
									finished = true;
								}
							}	
							// idList starts right after the first <N> tag not followed by '#'.
							String idList = response.substring(n+1);
							int st = 0;
							int p = 0;
							finished = false;
							// For example, "a=b<N>c=d<N>status=ok" gives replaceId(a,b) and
							// replaceId(c,d), then stops. The loop also ends on the last pair or
							// when no '=' remains.
							while(finished==false)
							{
								p = idList.indexOf('=', st);
								n = idList.indexOf("<N>",st);
								if(p!=-1)
								{
									String keyword = idList.substring(st,p).trim();
									if(keyword.toLowerCase().equals("status"))
									{
										finished = true;
									}
									else
									{
										String value;
										if(n!=-1)
										{
											value = idList.substring(p + 1,n).trim();
										}
										else
										{
											value = idList.substring(p + 1).trim();
											finished = true;
										}
										// A pair with an empty value leaves the old ID in place.
										if(value.length() > 0)
										{
											replaceId(keyword,value,updatedForPages);
										}
										// The 3 skips the characters of the "<N>" tag.
										st = n + 3;
									}
								}
								else
								{
									finished = true;
								}
							}
						}
						else
						{
							// Any other reply is read as a status: empty or success clears the
							// error.
							data = HttpUpload.parseResponse(response);
							if(AppUtil.isDebug())
							{
								Log.write(logName,"Response5: "+data);
							}
							errorsFound = (data.equals("")) ? false : true;
							errorsFound = HttpUpload.isSuccess(data) ? false : errorsFound;
						}
					}
				}
				if(errorsFound)
				{
					sendFailed = true;
					success = false;
					if(data!=null)
					{
						// Text after "<dialog>" (8 characters) is the server's own message and
						// replaces the generic one.
						if(data.toLowerCase().indexOf("<dialog>")>-1)
						{
							int n1 = data.toLowerCase().indexOf("<dialog>");
							keyword2 = data.substring(n1+8);
						}
					}
					if(keyword2!=null)
					{
						// errorText is appended to, never reset here, so messages from earlier
						// sends stay in front.
						errorText=errorText+keyword2;
					}
					else
					{
						Log.write(logName,"Annotation Save: Server response: "+data);
						errorText = errorText+localize(1197);
					}
					if(AppUtil.isDebug())
					{
						Log.write(logName,errorText);
						if(AppUtil.isEmpty(response))
						{
							Log.write(logName,"Reply received: <EMPTY>");
						}
						else
						{
							Log.write(logName,"Reply received ("+response.length()+" bytes): "+response);
						}
					}
					if(Environment.responseHandler!=null)
					{
						if(data!=null)
						{
							// An empty status reaches the response handler as "<EMPTY>". A null
							// status is not passed on.
							if(data.equals(""))
							{       
								Environment.handleResponse("<EMPTY>",doc,logName);
							}
							else
							{
								Environment.handleResponse(data,doc,logName);
							}
						}
					}
				}
				else if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						if(AppUtil.isEmpty(response))
						{
							Log.write(logName,"Reply received: <EMPTY>");
						}
						else
						{
							Log.write(logName,"Reply received ("+response.length()+" bytes): "+response);
						}
					}
				}
				socket.finish();
				if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						Log.write(logName,"Closing servlet stream...");
					}
					else
					{
						Log.write(logName,"Closing POST stream...");
					}
				}
				socket.close();
				if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						Log.write(logName,"Closed servlet stream.");
					}
					else
					{
						Log.write(logName,"Closed POST stream.");
					}
				}
				if(AppUtil.isDebug())
				{
					if(sendFailed)
					{
						Log.write(logName,"Send failed");
					}
					else
					{
						Log.write(logName,"Sent OK");
					}
				}
				postProgress(progress,0);
				DocumentCommand update2 = null;
				if(sendFailed)
				{
					postMessage(progress,localize(486)+".");
					Environment.setStatus(localize(486));
					update2 = new DocumentCommand(this,9,"");
					postEvent(progress,update2);
				}
				else
				{
					postMessage(progress,localize(480)+".");
					Environment.setStatus(localize(480));
					update2 = new DocumentCommand(this,9,"");
					postEvent(progress,update2);
				}
				// Only a clean send resets the document state and commits the sent pages in the
				// encoder. A failing reset is ignored.
				if(sendFailed==false)
				{
					try
					{
						doc.resetState();
					}
					catch(Exception e)
					{
					}
					if(encoder!=null)
					{
						encoder.commit(updatedForPages,editMode2);
					}
				}
			}
			else
			{
				// With annotations released, nothing is sent and only sendFailed is set.
				sendFailed = true;
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Send aborted");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errorText=errorText+e.toString();
			sendFailed = true;
			success = false;
			if(AppUtil.isDebug())
			{
				Log.write(logName,"Annotation send failed...");
			}
			if(progress!=null)
			{
				String error = AppUtil.getString("annotSaveFailed",logName);
				progress.handle(new DocumentCommand(this,1,error+"."));
			}
			try
			{
				Log.write(logName,url.toString());
			}
			catch(Exception ee)
			{
			}
			try
			{
				if(socket !=null)
				{
					String errorResp = ConnectionErrors.readError(socket.getConnection(),logName);
					Log.write(logName,errorResp);
					if(ConnectionErrors.isReportable())
					{
						AppUtil.setUiEnabled(false);
						AppUtil.showMessage(localize(479),localize(486)+"#1: "+errorResp,null,120,null,null,logName);
					}
				}
			}
			catch(Exception e1)
			{
			}
			finally
			{
				AppUtil.setUiEnabled(true);
			}
		}
		finally
		{
			// Runs on every path: the progress bar is cleared and the connection is dropped.
			postProgress(progress,0);
			try
			{
				if(socket!=null)
				{
					socket.disconnect();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if(success)
		{
			doc.notifyTask(this,24,"annotationsave: ok",1,1,0,0);
		}
		else
		{
			doc.notifyTask(this,25,"annotationsave: failed",1,1,0,0);
		}
		return success;
	}
	/**
	 * Gives the first annotation whose ID equals f the new ID and stops there. Returns false for
	 * an empty set or when no ID matches.
	 */
	private final boolean replaceId(String f,String replaceString,AnnotationSet pag)
	{
		Annotation aj = null;
		int n = pag.size();
		boolean replaced = false;
		if(AppUtil.isDebug())
		{
			Log.write(logName,"Replacing ID:"+f+" with:"+replaceString);
		}
		if(n>0)
		{
			AwtHelper en = pag.keys();
			String tok = null;
			while(en.hasMore() && replaced==false)
			{
				tok = en.next();
				aj = pag.get(tok);
				if(aj!=null)
				{
					tok = aj.getAnnotationId();
					if(tok!=null)
					{
						if(tok.equals(f))
						{
							aj.setId(replaceString);
							replaced=true;
						}
					}
				}
			}
		}
		return replaced;
	}
	/**
	 * Writes the encoded data to a file and uploads it. Gzip here follows flag 12, not flag 17.
	 * The written file is removed from the store whether or not the upload worked.
	 */
	private final boolean saveAnnotations(AnnotationSet updatedForPages,URL url,String fileName,Component popup,DocumentPanel doc,ProgressListener progress,String encoding,boolean[] allowExt,boolean[] ageAllowed)
	{
		String m = null;
		boolean success = true;
		if(annotations!=null)
		{
			try
			{
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Sending annotations");
				}
				postMessage(progress,localize(487)+"...");
				m = saveToFile(updatedForPages,doc,true,null,allowExt,encoding,doc.isStatsEnabled(),ageAllowed,doc.getFlag(12));
				if(doc.getFlag(17) && doc.getFlag(12) == false)
				{
					Log.warn(logName,"Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");
				}
				if(fileName!=null)
				{
				}
				else
				{
					fileName = "-";
				}
				success = HttpUpload.upload(url.toString(),m,logName,progress,this,doc);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				success = false;
			}
			try
			{
				if(store!=null)
				{
					if(m!=null)
					{
						store.remove(m);        
					}
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		else
		{
			sendFailed = true;
			errorText=errorText+"Send aborted";
			if(AppUtil.isDebug())
			{
				Log.write(logName,errorText);
			}
		}
		return success;
	}
	/**
	 * The encoding is kept in the static annotationId, which all instances share. When pages are
	 * selected, only those pages that changed are encoded, and the set is marked partial.
	 * Otherwise the whole updatedForPages set is encoded.
	 */
	public final byte[] encodeAnnotations(AnnotationSet updatedForPages,Component popup,DocumentPanel doc,boolean encodeMode,boolean[] allowExt,String encoding,boolean dostats,boolean originalEncoding,boolean[] ageAllowed) throws Exception
	{
		if(encoding==null)
		{
			encoding = AppUtil.getEncoding(logName); 
		}    
		annotationId = encoding;
		openPopup();
		encoder.reset(0,logName); 
		boolean usedPageChooser = false;
		byte[] bi = null;
		if(AppUtil.hasPageSelection(doc))
		{
			Vector choices = selectedPageKeys(doc.getSelectedPages());
			if(choices!=null)
			{
				int op = choices.size();
				if(op>0)
				{
					usedPageChooser = true;
					Hashtable uniquePages = new Hashtable();
					for(int t=0;t<op;t++)
					{
						// Keying the Hashtable by the page value drops duplicate selections.
						uniquePages.put(choices.elementAt(t),choices.elementAt(t));
					}
					Enumeration e = uniquePages.keys();
					AnnotationSet fixedSet = new AnnotationSet(logName);
					String key = null;
					while(e.hasMoreElements())
					{
						key = (String) uniquePages.get(e.nextElement());
						// A page key that is not a number is treated as page 1.
						int page = AppUtil.toInt(key,1);
						if(AnnotationLoader.isPageChanged(page,logName,doc,false))
						{
							if(AppUtil.isDebug())
							{
								Log.write(logName,"Sending update for annotations on page: "+page);
							}
							// A changed page that loads with no annotations gets a type 18
							// "Remove" entry, so the send still carries that page.
							if(AnnotationLoader.loadPage(page,doc.getPageSource(),fixedSet,logName,popup,doc) && fixedSet.countOnPage(page)==0)
							{
								Annotation removal = new Annotation("Remove",logName,editMode2,doc.getOwner());
								removal.setDocument(doc);
								removal.setType(18);
								removal.setPage(page);
								removal.setFlags(1);
								fixedSet.add(removal);
							}
						}
					}
					fixedSet.setPartial(true);
					// The escaped form is used only when originalEncoding is set and the document
					// is escaped.
					bi = encoder.encode(logName,fixedSet,popup,doc,encodeMode,allowExt,encoding,dostats,originalEncoding && doc.isEscaped(),editMode2,editable,ageAllowed,false,false);
				}
			}
		}
		if(usedPageChooser==false)
		{
			bi = encoder.encode(logName,updatedForPages,popup,doc,encodeMode,allowExt,encoding,dostats,originalEncoding && doc.isEscaped(),editMode2,editable,ageAllowed,false,false);
		}
		if(AppUtil.isDebug())
		{
			String s = new String(bi,encoding);
			if(AppUtil.isEscaping() && doc.isEscaped())
			{
				String unescapedText = AppUtil.unescape(s);
				Log.write(logName,"Sending Unescape for Reference:\n"+unescapedText);
			}
			else
			{
				Log.write(logName,"Sending:\n"+s);
			}
		}
		return bi;
	}
	/**
	 * Writes the encoded, optionally gzipped, bytes and returns the file name. It returns null if
	 * encoding produced nothing. Despite its name, contentEncoding holds the target file name.
	 * When it is null, the store's file is used, and the store is created on first need.
	 */
	public final String saveToFile(AnnotationSet updatedForPages,DocumentPanel doc,boolean alwaysUseErrorStream,String contentEncoding,boolean[] allowExt,String encoding,boolean dostats,boolean[] ageAllowed,boolean zip) throws Exception
	{
		byte[] bi = null;
		bi = encodeAnnotations(updatedForPages,doc,doc,alwaysUseErrorStream,allowExt,encoding,dostats,false,ageAllowed);
		if(bi==null)
		{
			return null;
		}
		if(zip)
		{
			bi = Gzip.compress(bi);
			if(FeatureFlags.isSet(253))
			{
				Log.write(logName,"Annotation Data saved to file is being gzipped.");
				Log.write(logName,"GZipped Data: \n"+new String(bi) );
			}
		}
		if(contentEncoding==null)
		{
			if(store==null)
			{
				store = DocumentReader.create(doc,logName);
			}
			contentEncoding = store.getFileName();
		}
		// An existing file is deleted first, so no bytes from an earlier, longer save remain.
		if(ByteSink.exists(contentEncoding,logName))
		{
			ByteSink.delete(contentEncoding,logName);
		}
		ByteSink dmf = new ByteSink(contentEncoding,true,false,0,false,doc,logName);
		dmf.write(bi);
		dmf.close(doc);
		String saveFile = contentEncoding;
		return saveFile;
	}
	private final void release()
	{
		try
		{
			if(annotations!=null)
			{
				annotations.dispose();
				annotations=null;
			}
		}
		catch(Exception e)
		{
		}
		try
		{
			if(store!=null)
			{
				store=null;
			}
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * All four values are looked up from startAt+1. Each one goes through parseIntParam with the
	 * given errorMode.
	 */
	private final Rectangle readRectangle(String[] strings,int startAt,String xtoken,String ytoken,String widthToken,String heightToken,int errorMode,String id)
	{
		Rectangle invalidRect = new Rectangle(0,0,0,0);
		invalidRect.x = parseIntParam(findParamValue(xtoken,strings,startAt+1,true,errorMode,id),xtoken,errorMode);
		invalidRect.y = parseIntParam(findParamValue(ytoken,strings,startAt+1,true,errorMode,id),ytoken,errorMode);
		invalidRect.width = parseIntParam(findParamValue(widthToken,strings,startAt+1,true,errorMode,id),widthToken,errorMode);
		invalidRect.height = parseIntParam(findParamValue(heightToken,strings,startAt+1,true,errorMode,id),heightToken,errorMode);
		return invalidRect;
	}
	private final Dimension readDimension(String[] strings,int startAt,String wtoken,String hToken,int errorMode,String id)
	{
		Dimension invalid = new Dimension(0,0);
		invalid.width = parseIntParam(findParamValue(wtoken,strings,startAt+1,true,errorMode,id),wtoken,errorMode);
		invalid.height = parseIntParam(findParamValue(hToken,strings,startAt+1,true,errorMode,id),hToken,errorMode);
		return invalid;
	}
	/**
	 * Reads x1,y1,x2,y2,… in order. It stops at the first missing x or y, so a trailing x without
	 * its y is still counted.
	 */
	private final ItemMap readCoordinates(String[] strings,int startAt,int errorMode,String id)
	{
		String xtoken = null;
		String ytoken = null;
		String p1 = null;
		String p2 = null;
		ItemMap vp = new ItemMap("jiAnnotate7");
		int n=1;
		while(true)
		{
			xtoken="x"+n;
			ytoken="y"+n;
			p1 = findParamValue(xtoken,strings,startAt+1,false,errorMode,id);
			if(AppUtil.isEmpty(p1))
			{
				break;
			}
			vp.add(defaultValue);
			p2 = findParamValue(ytoken,strings,startAt+1,false,errorMode,id);
			if(AppUtil.isEmpty(p2))
			{
				break;
			}
			vp.add(defaultValue);
			n++;
		}
		return vp;
	}
	/**
	 * "10 20 30 40" gives "X1 = 10", "Y1 = 20", "X2 = 30", "Y2 = 40". An odd count leaves a final
	 * X with no Y. A tokenizer exception returns whatever was built so far.
	 */
	private final ItemMap parseCoordinateSpec(String coords)
	{
		ItemMap vp = new ItemMap("jiAnnotate7a");
		try
		{
			Tokenizer tokens = new Tokenizer(coords," ");
			if(tokens.countTokens()>0)
			{
				String m = null;
				int n = 1;
				boolean isXcoord = true;
				while(tokens.hasMoreTokens())
				{
					m = tokens.nextToken();
					if(isXcoord)
					{
						vp.add("X"+n+" = "+m);
					}
					else
					{
						vp.add("Y"+n+" = "+m);
						n++;
					}
					isXcoord = (isXcoord) ? false : true;
				}
			}
		}
		catch(Exception e)
		{
		}
		return vp;
	}
	private final String[] readCustomProperties(String[] strings,int startAt,int errorMode,String id)
	{
		String xtoken = null;
		ItemMap vp = new ItemMap("jiAnnotate7a");
		String p1 = null;
		String p2 = null;
		int n=startAt;
		while(true)
		{
			// This loop ends only when the search comes back empty, so customPropertyIndex must
			// move past each match. Otherwise the same property repeats forever.
			p1 = searchParamValue("customproperty",strings,n+1,false,true,errorMode,id);
			if(AppUtil.isEmpty(p1))
			{
				break;
			}
			vp.add(p1);
			n=customPropertyIndex;
		}
		String[] properties = new String[vp.size()];
		for(int op=0;op<vp.size();op++)
		{
			properties[op] = (String)vp.get(op);
		}
		return properties;
	}
	/**
	 * fnedit defaults to false when absent. fneditsecurity and fndelete fall back to
	 * the server defaults in Permission. The result is built on sp.copy(), not on sp itself.
	 */
	private final AccessRights applyEditPermissions(String[] strings,int startAt,int errorMode,AccessRights sp,String id)
	{
		AccessRights rights = sp.copy();
		String key3 = "fnedit";
		String val3 = findParamValue(key3,strings,startAt+1,true,errorMode,id);
		boolean fnEdit = (val3==null) ? false : parseBoolParam(val3,key3,errorMode);
		if(AppUtil.isDebug())
		{
			Log.write(logName,key3+" = "+fnEdit);
		}
		key3 = "fneditsecurity";
		val3 = findParamValue(key3,strings,startAt+1,true,errorMode,id);
		boolean fnEditSecure = (val3==null) ? Permission.defaultEditSecurity : parseBoolParam(val3,key3,errorMode);
		if(AppUtil.isDebug())
		{
			Log.write(logName,key3+" = "+fnEditSecure);
		}
		key3 = "fndelete";
		val3 = findParamValue(key3,strings,startAt+1,true,errorMode,id);
		boolean fnDelete = (val3==null) ? Permission.defaultDelete : parseBoolParam(val3,key3,errorMode);
		if(AppUtil.isDebug())
		{
			Log.write(logName,key3+" = "+fnDelete);
		}
		rights.set(fnEdit,fnEditSecure,fnDelete);
		return rights;
	}

    private boolean controller = false;

    /**
     * Reads permission entries (id, name, type and level) one after another until
     * one of the four values is missing; customPropertyIndex gives the line the
     * next entry is searched from.
     */
    private final PermissionEntry[] parsePermissions(final String id, final String[] lines, final int startLine, final int countLines,
            final String source) {
        boolean omit = false;
        final ItemMap permissions = new ItemMap("jiAnnotate7b");
        int line = startLine;
        String property = null;
        String val = null;
        while (true) {
            property = id + "permissionid";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            // A blank value for any of the four keys ends the list. A partly filled entry is
            // dropped, and the entries already collected are kept.
            if (AppUtil.isBlank(val)) {
                break;
            }
            final String pid = val;
            property = id + "permissionname";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            if (AppUtil.isBlank(val)) {
                break;
            }
            final String pname = val;
            property = id + "permissiontype";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            if (AppUtil.isBlank(val)) {
                break;
            }
            final String ptype = val;
            property = id + "permissionlevel";
            val = searchParamValue(property, lines, line + 1, false, true, countLines, source);
            if (AppUtil.isTraceEnabled()) {
                Log.debug(logName, property + " = " + val);
            }
            if (AppUtil.isBlank(val)) {
                break;
            }
            // A type starting with "group" in any letter case gives 1, and any other type gives 0.
            final int ppermission = parseGroupFlag(ptype);
            final PermissionEntry p = new PermissionEntry(pname, pid, ppermission, val, 0);
            if (omit) {
                break;
            }
            permissions.add(p);
            // The next entry's four values are searched from customPropertyIndex + 1, so each
            // entry is looked up after the position recorded by the previous searches.
            line = customPropertyIndex;
        }
        // Copies the collected entries in order. When the first id is blank, the result is an
        // empty array, never null.
        final PermissionEntry[] permissionList = new PermissionEntry[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            permissionList[i] = (PermissionEntry) permissions.get(i);
        }
        return permissionList;
    }

    private final String getStringOrDefault(final String property, final String[] buffer, final int buffptr, final boolean chomp,
            final int countLines, final String source) {
        final String val = this.findParamValue(property, buffer, buffptr, chomp, countLines, source);
        if (!AppUtil.isBlank(val)) {
            return defaultValue;
        }
        return "";
    }

    private final PointList parsePoints(final String[] buff, final int ptr, final int countLines, final String source) {
        final PointList points = new PointList();
        int count = 1;
        int px = 0;
        int py = 0;
        while (true) {
            // Points are numbered from 1. For example, with x1, y1, x2 and y2 present and x3
            // absent, two points are returned.
            final String pxName = "x" + count;
            final String pyName = "y" + count;
            // Every lookup starts at ptr + 1, and only the numbered key changes between rounds.
            final String pxStr = this.findParamValue(pxName, buff, ptr + 1, false, countLines, source);
            final String pyStr = this.findParamValue(pyName, buff, ptr + 1, false, countLines, source);
            // Both coordinates must be present. A lone x or y ends the list without adding that
            // point.
            if (AppUtil.isBlank(pxStr)) {
                break;
            }
            if (AppUtil.isBlank(pyStr)) {
                break;
            }
            px = parseIntParam(pxStr, pxName, countLines);
            py = parseIntParam(pyStr, pyName, countLines);
            points.addPoint(px, py);
            count++;
        }
        return points;
    }

    /**
     * Loads the annotation lines of the given document and parses them.
     */
    public final AnnotationSet parseAnnotations(final String docName, final DocumentPanel context, final ProgressListener listener,
            final String title, final boolean checkPermissions, final boolean checkObjects, final boolean checkValues,
            final boolean allPages, final boolean preserveDocument) throws Exception {
        final long time = System.currentTimeMillis();
        final String[] lines = this.loadLines(docName, context, title, checkValues, preserveDocument);
        // Read and parse times are logged when timing is enabled or feature flag 89 is set.
        if (AppUtil.isTimingEnabled() || FeatureFlags.isSet(89)) {
            Log.debug(logName, this.editMode + ": Read annotations in " + (System.currentTimeMillis() - time) + " milliseconds");
        }
        Log.info(logName, "Parsing annotations :  " + AppUtil.formatForLog(docName) + "\n");
        final long parseStart = System.currentTimeMillis();
        AnnotationSet set = null;

        // The description is cleared even when no lines load. In that case the method returns null
        // rather than an empty set.
        context.setDescription(null);
        if (lines != null) {
            set = this.parseAnnotationLines(context, listener, title, lines, true, checkPermissions, checkObjects);
        }
        if (AppUtil.isTimingEnabled() || FeatureFlags.isSet(89)) {
            Log.debug(logName, this.editMode + ": Parsed annotations in " + (System.currentTimeMillis() - parseStart) + " milliseconds");
        }
        return set;
    }

    public final AnnotationSet parseScriptAnnotations(final String properties, final DocumentPanel context, final ProgressListener listener,
            final String title, final boolean checkObjects) throws Exception {
        // Line breaks are changed to "\r\n" before the text is split into lines.
        final String[] lines = AppUtil.readLines(AppUtil.replaceAll(properties, AppUtil.getLineBreak(), "\r\n").getBytes(), context, title, "JS", title, true);

        return this.parseAnnotationLines(context, listener, title, lines, false, checkObjects, false);
    }

    /**
     * Returns 1 for a permission type starting with "group", otherwise 0.
     */
    private final int parseGroupFlag(final String type) {
        int flag = 0;
        // A null type yields 0.
        if (type != null && type.toLowerCase().startsWith("group")) {
            flag = 1;
        }
        return flag;
    }
private AnnotationContext annotationContext;
private String tooltipEncoding = null;
private int serverMode = 0;
private ItemMap annotationParams = null;

/**
*  Parse annotation definition lines into a set of annotations
*  @param document the document the annotations belong to
*  @param listener progress listener used when loading font files
*  @param encoding the encoding of the parameter values
*  @param lines the annotation definition lines
*  @param transformed true if the data was produced by the XSL transformation
*  @param useSize true if saved width and height are applied
*  @param wangSaving true if Wang annotation saving has been specified
*  @return the loaded annotations, or null if nothing was loaded or the data is marked empty
*/
public final AnnotationSet parseAnnotations(DocumentPanel document, ProgressListener listener, String encoding,
  String[] lines, boolean transformed, boolean useSize, boolean wangSaving) throws Exception
{
  AnnotationSet annotations = null;
  document.setAnnotationError(null);
  boolean customBytesMode = AppUtil.isCustomBytesMode(serverMode);
  boolean contentEngine = AppUtil.isContentEngineMode(serverMode);
  int hasErrors = 0;
  int progressShown = 0;
  if (lines != null)
  {
    new Rectangle(0, 0, 0, 0);
    new Dimension(0, 0);
    int posX = 0;
    int page = 0;
    int posY = 0;
    long hashValue = 0L;
    int rotationValue = 0;
    String textLine = "";
    boolean transparent = false;
    int widthValue = 0;
    int heightValue = 0;
    double scaleX = 1.0;
    double scaleY = 1.0;
    int flipValue = 0;
    Color lineColor = null;
    Object fontObject = null;
    int lineWidth = 0;
    Object pointsObject = null;
    Object shapeObject = null;
    String userId = null;
    int lineNumber = 1;
    int xslVersion = 0;
    Object propertiesObject = null;
    boolean selectable = AppUtil.defaultSelectable || FeatureFlags.isEnabled(234);
    Color selectColor = AppUtil.defaultSelectColor;
    String selector = AppUtil.defaultSelector;
    boolean blankOut = false;
    int paramPage = -1;
    int textRotationValue = 0;
    boolean template = false;
    int borderWidthValue = 0;
    int alignmentValue = 0;
    String documentId = null;
    int trackProgress = 1;
    int ordinalValue = 0;
    long startTime = System.currentTimeMillis();
    if (FeatureFlags.isEnabled(253))
    {
      Log.print(logName, "");
      Log.print(logName, "Original Annotation Data:");
      if (lines != null)
      {
        for (int n = 0; n < lines.length; n++)
        {
          if (lines[n] != null)
          {
            Log.print(logName, lines[n]);
          }
        }
      }
      Log.print(logName, "End Original Annotation Data");
      Log.print(logName, "");
      Log.print(logName, "");
    }
    try
    {
      // Data whose first characters are all letters or digits is hex-encoded
      if (lines.length > 0 && lines[0] != null && !AppUtil.isBlank(lines[0]))
      {
        int prefixLength = Math.min(lines[0].length(), 6);
        int isEncoded = 1;
        for (int n = 0; n < prefixLength; n++)
        {
          char ch = lines[0].toLowerCase().toCharArray()[n];
          if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z'))
          {
            isEncoded = 0;
            break;
          }
        }
        if (isEncoded != 0)
        {
          ItemMap decodedLines = new ItemMap("jiAnnotate8");
          String prefix = "";
          String suffix = "";
          for (int n = 0; n < lines.length; n++)
          {
            String encodedLine = lines[n];
            String decoded = "";
            String hexDigits = "";
            for (int pos = 0; pos < encodedLine.length(); pos += 2)
            {
              String hexPair = encodedLine.substring(pos, pos + 2);
              hexDigits = hexDigits + hexPair;
              int charCode = Integer.valueOf(hexPair, 16);
              if (charCode != 13 && charCode != 10)
              {
                decoded = decoded + (char)charCode;
              }
              else
              {
                if (decoded != null)
                {
                  String cleaned = AppUtil.cleanLine(AppUtil.trimText(decoded));
                  if (!AppUtil.isBlank(cleaned))
                  {
                    decodedLines.add(cleaned);
                  }
                }
                decoded = "";
                hexDigits = "";
              }
            }
            if (decoded != null && decoded.length() > 0)
            {
              String lastLine = AppUtil.cleanLine(AppUtil.trimText(decoded));
              if (!AppUtil.isBlank(lastLine))
              {
                decodedLines.add(lastLine);
              }
            }
          }
          if (decodedLines.size() > 0)
          {
            lines = new String[decodedLines.size()];
            for (int n = 0; n < decodedLines.size(); n++)
            {
              String line = AppUtil.cleanLine(AppUtil.trimText((String)decodedLines.get(n)));
              if (!AppUtil.isBlank(line) && !line.startsWith("//"))
              {
                lines[n] = line;
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    int foundBracket = 0;
    for (int n = 0; n < lines.length; n++)
    {
      if (!AppUtil.isBlank(lines[n]))
      {
        lines[n] = AppUtil.normalizeLine(lines[n]);
        if (foundBracket == 0 && lines[n].indexOf("[") >= 0)
        {
          foundBracket = 1;
          if (n > 0)
          {
            // Drop everything before the first section header
            for (int m = 0; m < n; m++)
            {
              lines[m] = null;
            }
          }
        }
      }
    }
    Vector loaded = new Vector<>(Math.max(lines.length / 5, 10));
    int ordinalsFound = 0;
    int formatError = 1;
    int lineCount = lines.length;
    int linesDone = 0;
    int progressStep = Math.max(lineCount / 50, 1);
    int untilNextReport = progressStep;
    for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
    {
      int startIndex = lineIndex;
      try
      {
        if (!AppUtil.isBlank(lines[lineIndex]))
        {
          String customBytes = "";
          if (AppUtil.isDebug())
          {
            Log.print(logName, " \n");
          }
          String sectionType = AppUtil.parseSectionType(lines[lineIndex], true);
          if (AppUtil.isDebug())
          {
            Log.print(logName, "Type:" + sectionType);
          }
          Annotation item = null;
          int sectionIndex = 0;
          if (sectionType != null)
          {
            String type = sectionType.toLowerCase(Locale.ENGLISH);
            errorMessage = null;
            int transparencySet = 0;
            try
            {
              Color fillColor = null;
              lineColor = Color.black;
              if (AppUtil.needsColorAdjust())
              {
                lineColor = AppUtil.adjustColor(lineColor);
              }
              paramPage = -1;
              String pageText = findParamValue("page", lines, lineIndex + 1, false, -1, encoding);
              if (pageText != null && annotationParams != null)
              {
                paramPage = parseIntParam(pageText, "page", -1);
              }
              template = false;
              String templateText = findParamValue("template", lines, lineIndex + 1, false, 0, encoding);
              if (!AppUtil.isBlank(templateText))
              {
                template = parseBoolParam(templateText, "template", 0);
              }
              String fillColorText = findParamValue("fillcolor", lines, lineIndex + 1, false, paramPage, encoding);
              if (!AppUtil.isBlank(fillColorText))
              {
                fillColor = parseColor(fillColorText, "fillcolor", document, paramPage);
                if (AppUtil.needsColorAdjust())
                {
                  fillColor = AppUtil.adjustColor(fillColor);
                }
              }
              String colorText = findParamValue("color", lines, lineIndex + 1, false, paramPage, encoding);
              if (!AppUtil.isBlank(colorText))
              {
                lineColor = parseColor(colorText, "color", document, paramPage);
                if (AppUtil.needsColorAdjust())
                {
                  lineColor = AppUtil.adjustColor(lineColor);
                }
              }
              String lineWidthText = findParamValue("linewidth", lines, lineIndex + 1, false, paramPage, encoding);
              if (lineWidthText != null)
              {
                lineWidth = parseIntParam(lineWidthText, "linewidth", paramPage);
              }
              int bracketIndex = type.indexOf("[");
              if (bracketIndex > 0)
              {
                type = type.substring(bracketIndex);
              }
              selectable = AppUtil.defaultSelectable;
              selectColor = AppUtil.defaultSelectColor;
              selector = AppUtil.defaultSelector;
              blankOut = false;
              String selectableText = findParamValue("SELECTABLE", lines, lineIndex + 1, false, paramPage, encoding);
              if (selectableText != null)
              {
                selectable = parseBoolParam(selectableText, "SELECTABLE", paramPage);
              }
              String blankOutText = findParamValue("BLANKOUTIMAGE", lines, lineIndex + 1, false, paramPage, encoding);
              if (blankOutText != null)
              {
                blankOut = parseBoolParam(blankOutText, "BLANKOUTIMAGE", paramPage);
              }
              String selectColorText = findParamValue("SELECTCOLOR", lines, lineIndex + 1, false, paramPage, encoding);
              if (selectColorText != null)
              {
                selectColor = parseColor(selectColorText, "SELECTCOLOR", document, paramPage);
              }
              String selectorText = findParamValue("SELECTOR", lines, lineIndex + 1, false, paramPage, encoding);
              if (selectorText != null)
              {
                Log.info(logName, "SELECTOR = " + selectorText);
                selector = selectorText;
              }
              if (customBytesMode)
              {
                String customBytesText = findParamValue("CUSTOMBYTES", lines, lineIndex + 1, false, paramPage, encoding);
                if (customBytesText != null)
                {
                  Log.info(logName, "CUSTOMBYTES = " + customBytesText);
                  customBytes = decodeBytes(customBytesText);
                }
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0..: " + type);
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0A..." + AppUtil.isFileNetMode());
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0B..." + document.isRemote());
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0C..." + contentEngine);
              }
              if (isVersionTag(type))
              {
                if (AppUtil.isDebug())
                {
                  Log.print(logName, "Version section");
                }
                String versionText = findParamValue("xslversion", lines, lineIndex + 1, false, paramPage, encoding);
                if (versionText != null)
                {
                  xslVersion = parseIntParam(versionText, "xslversion", paramPage);
                }
                formatError = 0;
              }
              else if (matchesTag(type, 18))
              {
                Log.info(logName, "Remove section");
                formatError = 0;
              }
              else if (matchesTag(type, 16))
              {
                if (AppUtil.isDebug())
                {
                  Log.print(logName, "Custom section");
                }
                String[] sectionLines = collectValues(lines, lineIndex, paramPage);
                item = new Annotation("Custom", logName, serverMode, document.getDocumentKey());
                item.setDocument(document);
                item.setProperties(16, sectionLines);
                formatError = 0;
              }
              else if (matchesTag(type, 17))
              {
                if (AppUtil.isDebug())
                {
                  Log.print(logName, "Document section");
                }
                String[] sectionLines = collectValues(lines, lineIndex, paramPage);
                int idFound = 0;
                int k = 0;
                while (k < sectionLines.length)
                {
                  if (!sectionLines[k].startsWith("ID"))
                  {
                    k++;
                    continue;
                  }
                  if (sectionLines[k].length() > 3)
                  {
                    documentId = sectionLines[k].substring(4).trim();
                  }
                  else
                  {
                    documentId = "";
                  }
                  idFound = 1;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Document ID = " + documentId);
                  }
                  break;
                }
                if (idFound == 0)
                {
                  hasErrors = 1;
                  errorMessage = "No Document ID Tag present";
                }
                item = new Annotation("Document", logName, serverMode, document.getDocumentKey());
                item.setDocument(document);
                item.setProperties(17, sectionLines);
                if (AppUtil.isFileNetMode() && document.isRemote())
                {
                  if (serverMode == 0)
                  {
                    String clientPermission = searchParamValue("fndefaultclientpermission", lines, lineIndex + 1, false, true,
                      paramPage, encoding);
                    if (clientPermission != null)
                    {
                      Log.info(logName, "fndefaultclientpermission = " + clientPermission);
                      Permission.defaultClientPermission = clientPermission;
                    }
                    String readValue = searchParamValue("fndefaultread", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (readValue != null)
                    {
                      Log.info(logName, "fndefaultread = " + readValue);
                      Permission.defaultRead = readValue;
                    }
                    String readType = searchParamValue("fndefaultreadtype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (readType != null)
                    {
                      Log.info(logName, "fndefaultreadtype = " + readType);
                      Permission.defaultReadType = parseGroupFlag(readType);
                    }
                    String writeValue = searchParamValue("fndefaultwrite", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (writeValue != null)
                    {
                      Log.info(logName, "fndefaultwrite = " + writeValue);
                      Permission.defaultWrite = writeValue;
                    }
                    String writeType = searchParamValue("fndefaultwritetype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (writeType != null)
                    {
                      Log.info(logName, "fndefaultwritetype = " + writeType);
                      Permission.defaultWriteType = parseGroupFlag(writeType);
                    }
                    String appendValue = searchParamValue("fndefaultappend", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (appendValue != null)
                    {
                      Log.info(logName, "fndefaultappend = " + appendValue);
                      Permission.defaultAppend = appendValue;
                    }
                    String appendType = searchParamValue("fndefaultappendtype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (appendType != null)
                    {
                      Log.info(logName, "fndefaultappendtype = " + appendType);
                      Permission.defaultAppendType = parseGroupFlag(appendType);
                    }
                  }
                  else if (AppUtil.isContentEngineMode(serverMode))
                  {
                    String editSecurity = searchParamValue("fndefaulteditsecurity", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (editSecurity != null)
                    {
                      Permission.defaultEditSecurity = parseBoolParam(editSecurity, "fndefaulteditsecurity", paramPage);
                    }
                    String deleteValue = searchParamValue("fndefaultdelete", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (deleteValue != null)
                    {
                      Permission.defaultDelete = parseBoolParam(deleteValue, "fndefaultdelete", paramPage);
                    }
                  }
                  else
                  {
                    AppUtil.setDefaultPermissions(parsePermissions("fndefault", lines, lineIndex + 1, paramPage, encoding));
                    String clientPermission = searchParamValue("fndefaultclientpermission", lines, lineIndex + 1, false, true,
                      paramPage, encoding);
                    if (clientPermission != null)
                    {
                      Log.info(logName, "fndefaultclientpermission = " + clientPermission);
                      Permission.defaultClientPermission = clientPermission;
                    }
                    if (Permission.defaultClientPermission.toLowerCase().equals("admin".toLowerCase()))
                    {
                      document.setAdminUser(true);
                    }
                    else
                    {
                      document.setAdminUser(false);
                    }
                  }
                }
                formatError = 0;
              }
              else
              {
                if (isEmptyTag(type))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Empty annotations file");
                  }
                  return (null);
                }
                if (matchesTag(type, 4))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: LINE...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x1", "y1", "x2", "y2", paramPage, encoding);
                  }
                  item = new Annotation("Line", logName, serverMode, document.getDocumentKey());
                  item.setBounds(4, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("x2", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y2", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 5))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: ARROW...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x1", "y1", "x2", "y2", paramPage, encoding);
                  }
                  if (!FeatureFlags.isEnabled(204) && AppUtil.isFileNetMode() && !contentEngine)
                  {
                    lineWidth = (int)(lineWidth * 2.0);
                  }
                  item = new Annotation("Arrow", logName, serverMode, document.getDocumentKey());
                  item.setBounds(5, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  int arrowCount = 1;
                  String headSizeText = findParamValue("arrowheadsize", lines, lineIndex + 1, false, paramPage, encoding);
                  if (headSizeText != null)
                  {
                    item.setArrowHeadSize(parseIntParam(headSizeText, "arrowheadsize", paramPage));
                  }
                  if (fillColor != null)
                  {
                    item.setHeadColor(fillColor);
                  }
                  else if (lineColor != null)
                  {
                    item.setHeadColor(lineColor);
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("x2", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y2", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 13))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: HIGHLIGHT...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  item = new Annotation("Highlight", true, fillColor, logName, serverMode, document.getDocumentKey());
                  item.setDocument(document);
                  item.setBounds(13, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setColor(fillColor);
                  if (fillColor != null)
                  {
                    item.setTransparent(true);
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 1))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: RECTANGLE...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    item = new Annotation("Rectangle", false, null, logName, serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Rectangle", true, fillColor, logName, serverMode, document.getDocumentKey());
                  }
                  item.setBounds(1, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 11))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: REDACT...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    fillColor = AppUtil.defaultRedactColor();
                    if (AppUtil.needsColorAdjust())
                    {
                      fillColor = AppUtil.adjustColor(fillColor);
                    }
                  }
                  item = new Annotation("Redact", true, fillColor, logName, serverMode, document.getDocumentKey());
                  item.setBounds(11, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 8))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: NOTE...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  String rawText = searchParamValue("text", lines, lineIndex + 1, false, true, 0, encoding);
                  String resolvedText;
                  if (rawText != null)
                  {
                    resolvedText = resolveText(rawText, "text", 0);
                  }
                  else
                  {
                    resolvedText = "";
                  }
                  String noteText = AppUtil.decodeNoteText(resolvedText);
                  if (fillColor == null)
                  {
                    fillColor = AppUtil.defaultNoteColor();
                    if (AppUtil.needsColorAdjust())
                    {
                      fillColor = AppUtil.adjustColor(fillColor);
                    }
                  }
                  int noteId = AppUtil.getNextNoteId(logName);
                  item = new Annotation("Note", true, fillColor, logName, serverMode, document.getDocumentKey());
                  item.setDocument(document);
                  boolean rectangular = AppUtil.isRectangularNotesDefault();
                  if (!contentEngine)
                  {
                    String rectangularText = findParamValue("rectangular", lines, lineIndex + 1, false, paramPage, encoding);
                    if (rectangularText != null)
                    {
                      rectangular = parseBoolParam(rectangularText, "rectangular", paramPage);
                    }
                  }
                  item.setNote(8, bounds.x + bounds.width / 2,
                    bounds.y + bounds.height / 2, bounds.width,
                    bounds.height, noteText, rectangular);
                  String noteIdText = searchParamValue("noteid", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (noteIdText != null)
                  {
                    Log.info(logName, "noteid = " + noteIdText);
                    item.setNoteId(noteIdText);
                    AppUtil.setNextNoteId(logName, noteId);
                    if (!AppUtil.isFileNetMode())
                    {
                      int currentNoteId = AppUtil.getNextNoteId(logName);
                      if (AppUtil.isNumeric(noteIdText))
                      {
                        int parsedNoteId = AppUtil.toInt(noteIdText, currentNoteId);
                        if (currentNoteId < parsedNoteId)
                        {
                          AppUtil.setNextNoteId(logName, parsedNoteId);
                        }
                      }
                    }
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 2))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: OVAL...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    item = new Annotation("Oval", false, null, logName, serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Oval", true, fillColor, logName, serverMode, document.getDocumentKey());
                  }
                  item.setDocument(document);
                  item.setBounds(2, bounds.x, bounds.y, bounds.width, bounds.height);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 7))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: TEXT...");
                  }
                  Dimension position;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    position = new Dimension(0, 0);
                  }
                  else
                  {
                    position = readDimension(lines, lineIndex, "x", "y", paramPage, encoding);
                  }
                  String rawText = searchParamValue("text", lines, lineIndex + 1, false, true, 0, encoding);
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text1 encoding = " + encoding);
                  }
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text1 = " + rawText);
                  }
                  String resolvedText;
                  if (rawText != null)
                  {
                    resolvedText = resolveText(rawText, "text", 0);
                  }
                  else
                  {
                    resolvedText = "";
                  }
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text2 = " + rawText);
                  }
                  String displayText = AppUtil.replaceAll(resolvedText, "<n>", "\n");
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text3 = " + rawText);
                  }
                  int textFlags = 0;
                  int fontHeight = Math.max(parseIntParam(searchParamValue("fontheight", lines, lineIndex + 1, true, false, paramPage, encoding),
                    "fontheight", paramPage), 1);
                  double fontScale = 1.0;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: FN8..." + fillColor);
                  }
                  if (fillColor != null)
                  {
                    item = new Annotation("Text", AppUtil.defaultTextFont(), AppUtil.defaultTextColor(), true, fillColor, logName,
                      serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Text", AppUtil.defaultTextFont(), AppUtil.defaultTextColor(), logName, serverMode,
                      document.getDocumentKey());
                  }
                  item.setContent(userId, 7, 0, displayText, position.width, position.height, false);
                  item.setDocument(document);
                  item.setFontHeight(fontHeight);
                  if (AppUtil.isFileNetMode())
                  {
                    String stampText = findParamValue("fnstamp", lines, lineIndex + 1, false, paramPage, encoding);
                    if (stampText != null && parseBoolParam(stampText, "fnstamp", paramPage))
                    {
                      item.setStamp(true);
                    }
                  }
                  String scaleText = findParamValue("scale", lines, lineIndex + 1, false, paramPage, encoding);
                  if (!AppUtil.isBlank(scaleText))
                  {
                    item.setScale(parseDoubleParam(scaleText, "scale", paramPage));
                  }
                  String fontSpec = findParamValue("fontspec", lines, lineIndex + 1, false, paramPage, encoding);
                  String fontSource = null;
                  String fullFontSpec = null;
                  if (FeatureFlags.isEnabled(247))
                  {
                    fontSource = searchParamValue("fontsource", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (AppUtil.isDebug())
                    {
                      Log.print(logName, "FONTSOURCE = " + fontSource);
                    }
                  }
                  if (AppUtil.isBlank(fontSpec) && FeatureFlags.isEnabled(247))
                  {
                    fontSpec = searchParamValue("fonttype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (!AppUtil.isBlank(fontSpec))
                    {
                      fontHeight = fontHeight * 95 / 100;
                      fontSpec = fontSpec + ", " + 1;
                      fullFontSpec = fontSpec;
                    }
                  }
                  else if (!AppUtil.isBlank(fontSpec) && FeatureFlags.isEnabled(247))
                  {
                    fullFontSpec = searchParamValue("fontspec", lines, lineIndex + 1, false, true, paramPage, encoding);
                  }
                  if (!AppUtil.isBlank(fontSpec) && FeatureFlags.isEnabled(247))
                  {
                    int fontApplied = 0;
                    StringTokenizer tokenizer = new StringTokenizer(fullFontSpec, ",");
                    if (tokenizer.countTokens() >= 2)
                    {
                      item.setFontSpec(fullFontSpec);
                      String fontName = AppUtil.trimText(tokenizer.nextToken());
                      int fontStyle = AppUtil.toInt(AppUtil.trimText(tokenizer.nextToken()), 0);
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "FONTSPEC = " + fullFontSpec);
                      }
                      if (AppUtil.isBlank(fontSource))
                      {
                        fontName = FontFactory.mapFontName(logName, fontName, document);
                      }
                      fontHeight = Math.min(fontHeight, 667);
                      Font font = null;
                      if (!AppUtil.isBlank(fontSource) && Environment.supportsFontFiles())
                      {
                        try
                        {
                          String fontFile = FontFactory.resolveFontFile(document, fontSource, listener, logName);
                          if (fontFile != null)
                          {
                            font = FontFactory.loadFont(fontFile, fontStyle, fontHeight, document, logName);
                            if (font != null)
                            {
                              String family = font.getFamily();
                              int familyChanged = 0;
                              if (fontName == null)
                              {
                                familyChanged = 1;
                              }
                              else if (!family.equals(fontName))
                              {
                                familyChanged = 1;
                              }
                              if (familyChanged != 0)
                              {
                                fontName = font.getFamily();
                                item.setFontSpec(null);
                                item.setMode(1);
                              }
                              item.setFontSource(fontSource);
                            }
                          }
                          else
                          {
                            Log.print(logName, "ERROR: Unable to find font file, reverting to font name: '" + fontName + "'");
                          }
                        }
                        catch (Exception ex)
                        {
                          ex.printStackTrace();
                        }
                      }
                      if (font == null)
                      {
                        font = new Font(fontName, fontStyle, fontHeight);
                      }
                      fontApplied = 1;
                      boolean strikethrough = false;
                      boolean underline = false;
                      String strikethroughText = findParamValue("strikethrough", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(strikethroughText) && parseBoolParam(strikethroughText, "strikethrough", paramPage))
                      {
                        item.setStrikethrough(true);
                        strikethrough = true;
                      }
                      String underlineText = findParamValue("underline", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(underlineText) && parseBoolParam(underlineText, "underline", paramPage))
                      {
                        item.setUnderline(true);
                        underline = true;
                      }
                      FontSettings fontSettings = new FontSettings(fontName, fontHeight, font.isBold(), font.isItalic(),
                        font.isPlain(), font);
                      fontSettings.family = font.getFamily();
                      fontSettings.size = font.getSize();
                      fontSettings.pointSize = font.getSize();
                      fontSettings.bold = font.isBold();
                      fontSettings.italic = font.isItalic();
                      fontSettings.plain = font.isPlain();
                      fontSettings.underline = underline;
                      fontSettings.strikethrough = strikethrough;
                      fontSettings.explicit = true;
                      item.setFontSettings(fontSettings);
                    }
                    else
                    {
                      Log.print(logName, "Annotation font error! (incorrect format spec - need 'name' and 'style' properties): "
                        + fontSpec);
                    }
                    if (fontApplied == 0)
                    {
                      String strikethroughText = findParamValue("strikethrough", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(strikethroughText) && parseBoolParam(strikethroughText, "strikethrough", paramPage))
                      {
                        item.setStrikethrough(true);
                      }
                      String underlineText = findParamValue("underline", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(underlineText) && parseBoolParam(underlineText, "underline", paramPage))
                      {
                        item.setUnderline(true);
                      }
                    }
                  }
                  else
                  {
                    String fontType = findParamValue("fonttype", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(fontType))
                    {
                      item.setFontSettings(FontFactory.createFontSettings(document, listener, logName, fontType));
                    }
                    String strikethroughText = findParamValue("strikethrough", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(strikethroughText) && parseBoolParam(strikethroughText, "strikethrough", paramPage))
                    {
                      item.setStrikethrough(true);
                    }
                  }
                  if (FeatureFlags.isEnabled(150))
                  {
                    String alignmentText = findParamValue("alignment", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(alignmentText))
                    {
                      String alignment = resolveText(alignmentText, "alignment", paramPage);
                      if (!AppUtil.isBlank(alignment) && alignment.equalsIgnoreCase("right"))
                      {
                        item.setAlignment(1);
                      }
                    }
                  }
                  if (fontHeight != 0)
                  {
                    fontScale = (double)fontHeight / item.getFontSettings().size;
                  }
                  item.setFontScale(fontScale);
                  String borderText = searchParamValue("border", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (borderText != null)
                  {
                    item.setBorder(parseBoolParam(borderText, "border", paramPage));
                  }
                  else if (!AppUtil.isFileNetMode())
                  {
                    transparent = parseBoolParam(findParamValue("transparent", lines, lineIndex + 1, false, paramPage, encoding),
                      "transparent", paramPage);
                    if (transparent)
                    {
                      item.setBorder(false);
                    }
                    else
                    {
                      item.setBorder(true);
                    }
                  }
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: FN1..." + AppUtil.isFileNetMode());
                  }
                  if (AppUtil.isFileNetMode())
                  {
                    String transparentText = findParamValue("transparent", lines, lineIndex + 1, false, paramPage, encoding);
                    if (transparentText != null)
                    {
                      transparencySet = 1;
                      transparent = parseBoolParam(transparentText, "transparent", paramPage);
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "Annotation: FN2..." + transparent);
                      }
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "Annotation: FN2A..." + fillColor);
                      }
                      if (transparent)
                      {
                        if (fillColor != null)
                        {
                          if (fillColor.equals(Color.white))
                          {
                            if (AppUtil.isDebug())
                            {
                              Log.print(logName, "Annotation: FN3...");
                            }
                            item.setTransparent(true);
                          }
                          else
                          {
                            if (AppUtil.isDebug())
                            {
                              Log.print(logName, "Annotation: FN4...");
                            }
                            item.setTransparent(false);
                            item.setSemiTransparent(true);
                          }
                        }
                        else
                        {
                          item.setTransparent(true);
                        }
                      }
                      else
                      {
                        item.setTransparent(false);
                      }
                    }
                  }
                  else
                  {
                    String semiTransparentText = findParamValue("semitransparent", lines, lineIndex + 1, false, paramPage, encoding);
                    if (semiTransparentText != null)
                    {
                      item.setSemiTransparent(parseBoolParam(semiTransparentText, "semitransparent", paramPage));
                    }
                  }
                  String borderColorText = searchParamValue("bordercolor", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (borderColorText != null)
                  {
                    Color borderColor = parseColor(borderColorText, "bordercolor", document, paramPage);
                    if (AppUtil.needsColorAdjust())
                    {
                      borderColor = AppUtil.adjustColor(borderColor);
                    }
                    item.setBorderColor(borderColor);
                  }
                  String borderWidthText = searchParamValue("borderwidth", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (borderWidthText != null)
                  {
                    item.setBorderWidth(parseIntParam(borderWidthText, "borderwidth", paramPage));
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("fonttype", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("fontheight", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  if (useSize)
                  {
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      String widthText = getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding);
                      String heightText = getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (widthText != null && widthText.length() != 0 && heightText != null && heightText.length() != 0)
                      {
                        item.addRawParameter(widthText);
                        item.addRawParameter(heightText);
                        item.setFixedSize(true);
                      }
                    }
                    else
                    {
                      String widthText = findParamValue("width", lines, lineIndex + 1, false, paramPage, encoding);
                      String heightText = findParamValue("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(widthText) && !AppUtil.isBlank(heightText))
                      {
                        int width = parseIntParam(widthText, "width", paramPage);
                        int height = parseIntParam(heightText, "height", paramPage);
                        item.setSize(width, height);
                        item.setOriginalSize(width, height);
                        item.setFixedSize(true);
                      }
                    }
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 3))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: POLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (fillColor == null)
                    {
                      item = new Annotation("Polygon", false, null, logName, serverMode, document.getDocumentKey());
                    }
                    else
                    {
                      item = new Annotation("Polygon", true, fillColor, logName, serverMode, document.getDocumentKey());
                    }
                    item.setPolygon(3, polygon);
                    item.setDocument(document);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 10))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: FREEHAND...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (!FeatureFlags.isEnabled(204) && AppUtil.isFileNetMode() && !contentEngine)
                    {
                      lineWidth = (int)(lineWidth * 2.0);
                    }
                    Object placeholder = null;
                    item = new Annotation("freehand", false, null, logName, serverMode, document.getDocumentKey());
                    item.setDocument(document);
                    item.setPolygon(10, polygon);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      String xOffsetText = findParamValue("xoffset", lines, lineIndex + 1, false, paramPage, encoding);
                      String yOffsetText = findParamValue("yoffset", lines, lineIndex + 1, false, paramPage, encoding);
                      String widthText = findParamValue("width", lines, lineIndex + 1, false, paramPage, encoding);
                      String heightText = findParamValue("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (xOffsetText == null && yOffsetText == null && widthText == null && heightText == null)
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else if (xOffsetText != null && yOffsetText != null && widthText != null && heightText != null)
                      {
                        item.addRawParameter(getStringOrDefault("xoffset", lines, lineIndex + 1, false, paramPage, encoding));
                        item.addRawParameter(getStringOrDefault("yoffset", lines, lineIndex + 1, false, paramPage, encoding));
                        item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                        item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        errorMessage = "To use relative free hand co-ordinates, you must specify xoffset, yoffset, width and height parameters";
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "freehand shapes need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 6))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: OPENPOLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    Object placeholder = null;
                    item = new Annotation("OpenPolygon", false, null, logName, serverMode, document.getDocumentKey());
                    item.setDocument(document);
                    item.setPolygon(6, polygon);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 12))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: REDACTPOLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (fillColor == null)
                    {
                      fillColor = AppUtil.defaultRedactColor();
                      if (AppUtil.needsColorAdjust())
                      {
                        fillColor = AppUtil.adjustColor(fillColor);
                      }
                    }
                    item = new Annotation("RedactPolygon", true, fillColor, logName, serverMode, document.getDocumentKey());
                    item.setDocument(document);
                    item.setPolygon(12, polygon);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 14))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: HIGHLIGHTPOLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (fillColor == null)
                    {
                      fillColor = Color.yellow;
                      if (AppUtil.needsColorAdjust())
                      {
                        fillColor = AppUtil.adjustColor(fillColor);
                      }
                    }
                    item = new Annotation("HighlightPolygon", true, fillColor, logName, serverMode, document.getDocumentKey());
                    item.setPolygon(14, polygon);
                    item.setDocument(document);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 9))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: STAMP...");
                  }
                  Dimension position;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    position = new Dimension(0, 0);
                  }
                  else
                  {
                    position = readDimension(lines, lineIndex, "x", "y", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    item = new Annotation("Stamp", false, null, logName, serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Stamp", true, fillColor, logName, serverMode, document.getDocumentKey());
                  }
                  item.setDocument(document);
                  String resource;
                  if (customBytesMode)
                  {
                    item.addRawParameter(getStringOrDefault("resource", lines, lineIndex + 1, false, paramPage, encoding));
                    resource = null;
                  }
                  else
                  {
                    resource = findParamValue("resource", lines, lineIndex + 1, true, paramPage, encoding);
                  }
                  item.setContent(userId, 9, 1, resource, position.width, position.height, useSize);
                  String overlayText = findParamValue("OVERLAY", lines, lineIndex + 1, false, paramPage, encoding);
                  boolean overlay = parseBoolParam(overlayText, "OVERLAY", paramPage);
                  if (overlayText != null)
                  {
                    item.setBehindImage(!overlay);
                  }
                  String scaleText = findParamValue("scale", lines, lineIndex + 1, false, paramPage, encoding);
                  if (!AppUtil.isBlank(scaleText))
                  {
                    item.setScale(parseDoubleParam(scaleText, "scale", paramPage));
                  }
                  item.setAutoSize(FeatureFlags.isEnabled(130));
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  else
                  {
                    String widthText = findParamValue("width", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(widthText))
                    {
                      String heightText = findParamValue("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(heightText))
                      {
                        int width = parseIntParam(widthText, "width", paramPage);
                        int height = parseIntParam(heightText, "height", paramPage);
                        if (width > 0 && height > 0)
                        {
                          if (AppUtil.isDebug())
                          {
                            Log.print(logName, "Using stamp width and height ( " + width + ", " + height + ")...");
                          }
                          item.setStampSize(width, height);
                          item.setAutoSize(false);
                        }
                        else
                        {
                          Log.print(logName, "*** Warning: Annotaion width/height for stamp is invalid and will be ignored (width="
                            + widthText + ", height=" + heightText + ")");
                        }
                      }
                      else
                      {
                        Log.print(logName, "*** Warning: Annotaion height for stamp is missing and so width will be ignored (width="
                          + widthText + ")");
                      }
                    }
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else
                {
                  if (type != null)
                  {
                    type = type.toUpperCase();
                  }
                  else
                  {
                    type = "";
                  }
                  if (formatError == 0)
                  {
                    errorMessage = type + " - This line must define annotation type (e.g. [LINE])";
                    Log.print(logName, "--ERROR-- " + errorMessage);
                  }
                }
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
              errorMessage = ex.toString();
            }
            if (item != null)
            {
              item.setTransformed(transformed);
              item.setLoaded(true);
              if (item.getSectionType() != 16 && item.getSectionType() != 17)
              {
                page = parseIntParam(findParamValue("page", lines, lineIndex + 1, true, paramPage, encoding), "page", paramPage);
                String labelText = resolveText(findParamValue("label", lines, lineIndex + 1, false, paramPage, encoding), "label", paramPage);
                if (labelText != null)
                {
                  if (AppUtil.isFileNetMode() && document.isRemote())
                  {
                    item.setLabel(AppUtil.replaceAll(labelText, "<type>", Annotation.typeName(item.getAnnotationType(), logName)));
                  }
                  else
                  {
                    item.setLabel(labelText);
                  }
                }
                String aspectRatio = resolveText(findParamValue("aspectRatio", lines, lineIndex + 1, false, paramPage, encoding),
                  "aspectRatio", paramPage);
                if (aspectRatio != null)
                {
                  if (Annotation.parseAspectRatio(aspectRatio) != null)
                  {
                    item.setAspectRatio(aspectRatio);
                  }
                  else
                  {
                    errorMessage = "invalid aspect ratio value " + aspectRatio + ", expect format 1:1";
                  }
                }
                String rulerText = findParamValue("rulertool", lines, lineIndex + 1, false, paramPage, encoding);
                if (rulerText != null)
                {
                  item.setRulerTool(parseBoolParam(rulerText, "ruler", paramPage));
                }
                String angleText = findParamValue("angletool", lines, lineIndex + 1, false, paramPage, encoding);
                if (angleText != null)
                {
                  item.setAngleTool(parseBoolParam(angleText, "angletool", paramPage));
                }
                String angleFlipText = findParamValue("angletoolflip", lines, lineIndex + 1, false, paramPage, encoding);
                if (angleFlipText != null)
                {
                  item.setAngleToolFlip(parseBoolParam(angleFlipText, "angletoolglip", paramPage));
                }
                if (AppUtil.isFileNetMode() && document.isRemote())
                {
                  String fileNetId = resolveText(findParamValue("fnid", lines, lineIndex + 1, false, paramPage, encoding), "fnid", paramPage);
                  if (fileNetId != null)
                  {
                    item.setFileNetId(fileNetId);
                  }
                }
                if (contentEngine)
                {
                  String annotatedId = resolveText(findParamValue("fnannotatedid", lines, lineIndex + 1, false, paramPage, encoding),
                    "fnannotatedid", paramPage);
                  if (annotatedId != null)
                  {
                    item.setAnnotatedId(annotatedId);
                  }
                }
                String tooltip = resolveText(searchParamValue("tooltip", lines, lineIndex + 1, false, true, paramPage, encoding),
                  "tooltip", paramPage);
                if (tooltip != null)
                {
                  item.setTooltip(tooltip);
                }
                String hyperlinkText;
                if (customBytesMode)
                {
                  hyperlinkText = extractParam("hyperlink", false, customBytes);
                }
                else
                {
                  hyperlinkText = searchParamValue("hyperlink", lines, lineIndex + 1, false, true, paramPage, encoding);
                }
                String hyperlink = resolveText(hyperlinkText, "hyperlink", paramPage);
                if (hyperlink != null)
                {
                  item.setHyperlink(hyperlink);
                }
                String hyperlinkSettingsText;
                if (customBytesMode)
                {
                  hyperlinkSettingsText = extractParam("hyperlinksettings", false, customBytes);
                }
                else
                {
                  hyperlinkSettingsText = findParamValue("hyperlinksettings", lines, lineIndex + 1, false, paramPage, encoding);
                }
                String hyperlinkSettings = resolveText(hyperlinkSettingsText, "hyperlinksettings", paramPage);
                if (hyperlinkSettings != null)
                {
                  item.setHyperlinkSettings(hyperlinkSettings, document);
                }
                String id = resolveText(findParamValue("id", lines, lineIndex + 1, false, paramPage, encoding), "id", paramPage);
                if (id != null)
                {
                  item.setId(id);
                }
                if (lineColor != null)
                {
                  item.setColor(lineColor);
                }
                if (AppUtil.isDeferredParsing() && document.isRemote() && FeatureFlags.isEnabled(204))
                {
                  item.addRawParameter(getStringOrDefault("linewidth", lines, lineIndex + 1, false, paramPage, encoding));
                }
                item.setLineWidth(lineWidth);
                item.setOriginalLineWidth(lineWidth);
                String rotationText = findParamValue("rotation", lines, lineIndex + 1, false, paramPage, encoding);
                int rotation = parseIntParam(rotationText, "rotation", paramPage);
                if (rotationText != null)
                {
                  item.setRotation(rotation);
                }
                if (item.getSectionType() == 7)
                {
                  String textRotationText = findParamValue("textrotation", lines, lineIndex + 1, false, paramPage, encoding);
                  int textRotation = parseIntParam(textRotationText, "textrotation", paramPage);
                  if (textRotationText != null)
                  {
                    item.setTextRotation(textRotation);
                  }
                }
                String flipText = findParamValue("flip", lines, lineIndex + 1, false, paramPage, encoding);
                int flip = parseIntParam(flipText, "flip", paramPage);
                if (flipText != null)
                {
                  item.setFlip(flip);
                }
                String invertText = findParamValue("invert", lines, lineIndex + 1, false, paramPage, encoding);
                boolean invert = parseBoolParam(invertText, "invert", paramPage);
                if (invertText != null)
                {
                  item.setInverted(invert);
                }
                String hashText = findParamValue("hash", lines, lineIndex + 1, false, paramPage, encoding);
                long hash = parseLongParam(hashText, "hash", paramPage);
                if (hashText != null)
                {
                  item.setHash(hash);
                }
                if (!AppUtil.isFileNetMode() || contentEngine)
                {
                  int applyTransparency = 1;
                  if (contentEngine)
                  {
                    if (AppUtil.isDebug())
                    {
                      Log.print(logName, "Annotation: FN5C..." + document.isTransparencyAllowed());
                    }
                    if (!document.isTransparencyAllowed())
                    {
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "Annotation: FN5A..." + transparent);
                      }
                      applyTransparency = 0;
                    }
                  }
                  if (applyTransparency != 0)
                  {
                    String transparentText = findParamValue("transparent", lines, lineIndex + 1, false, paramPage, encoding);
                    transparent = parseBoolParam(transparentText, "transparent", paramPage);
                    if (AppUtil.isDebug())
                    {
                      Log.print(logName, "Annotation: FN5..." + transparent);
                    }
                    if (transparentText != null)
                    {
                      item.setTransparent(transparent);
                    }
                  }
                }
                item.setSelectable(selectable);
                item.setSelectColor(selectColor);
                item.setSelector(selector);
                item.setBlankOutImage(blankOut);
                if (contentEngine)
                {
                  item.setDocumentId(documentId);
                }
                userId = null;
                String createdId = searchParamValue("createdid", lines, lineIndex + 1, false, true, paramPage, encoding);
                if (createdId != null)
                {
                  userId = createdId;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "CREATEDID = " + userId);
                  }
                }
                else
                {
                  userId = null;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "CREATEDID = null");
                  }
                }
                String createDateText = findParamValue("createdate", lines, lineIndex + 1, false, paramPage, encoding);
                GregorianCalendar createDate = parseDate(createDateText, "createdate", paramPage);
                if (createDateText != null && createDate != null)
                {
                  item.setCreated(createDate, userId, false);
                  item.setCreateDateText(createDateText);
                }
                if (!AppUtil.isFileNetMode())
                {
                  String securityModelText = findParamValue("securityModel", lines, lineIndex + 1, false, paramPage, encoding);
                  if (securityModelText != null)
                  {
                    item.setSecurityModel(parseIntParam(securityModelText, "securityModel", paramPage));
                  }
                }
                else
                {
                  item.setSecurityModel(2);
                }
                try
                {
                  item.getPermissions().setUpdating(true);
                  if (item.getSecurityModel() == 1)
                  {
                    String editText = findParamValue("edit", lines, lineIndex + 1, false, paramPage, encoding);
                    if (editText != null)
                    {
                      boolean editable = parseBoolParam(editText, "edit", paramPage);
                      item.getPermissions().setModify(editable);
                      item.getPermissions().setDelete(editable);
                    }
                    String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                    int view = parseIntParam(viewText, "view", paramPage);
                    if (viewText != null)
                    {
                      item.getPermissions().setView(view);
                    }
                  }
                  else if (AppUtil.isFileNetMode() && document.isRemote())
                  {
                    if (serverMode == 0)
                    {
                      PermissionSet permissions = item.getPermissions();
                      String readUsers = searchParamValue("fnread", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (readUsers == null)
                      {
                        readUsers = Permission.defaultRead;
                      }
                      else
                      {
                        Log.info(logName, "fnread = " + readUsers);
                      }
                      String readTypeText = findParamValue("fnreadtype", lines, lineIndex + 1, false, paramPage, encoding);
                      int readType;
                      if (readTypeText == null)
                      {
                        readType = Permission.defaultReadType;
                      }
                      else
                      {
                        Log.info(logName, "fnreadtype = " + readTypeText);
                        readType = parseGroupFlag(readTypeText);
                      }
                      permissions.addPermission(new Permission(readUsers, readType, 0, 0));
                      String writeUsers = searchParamValue("fnwrite", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (writeUsers == null)
                      {
                        writeUsers = Permission.defaultWrite;
                      }
                      else
                      {
                        Log.info(logName, "fnwrite = " + writeUsers);
                      }
                      String writeTypeText = findParamValue("fnwritetype", lines, lineIndex + 1, false, paramPage, encoding);
                      int writeType;
                      if (writeTypeText == null)
                      {
                        writeType = Permission.defaultWriteType;
                      }
                      else
                      {
                        Log.info(logName, "fnwritetype = " + writeTypeText);
                        writeType = parseGroupFlag(writeTypeText);
                      }
                      permissions.addPermission(new Permission(writeUsers, writeType, 1, 0));
                      String appendUsers = searchParamValue("fnappend", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (appendUsers == null)
                      {
                        appendUsers = Permission.defaultAppend;
                      }
                      else
                      {
                        Log.info(logName, "fnappend = " + appendUsers);
                      }
                      String appendTypeText = findParamValue("fnappendtype", lines, lineIndex + 1, false, paramPage, encoding);
                      int appendType;
                      if (appendTypeText == null)
                      {
                        appendType = Permission.defaultAppendType;
                      }
                      else
                      {
                        Log.info(logName, "fnappendtype = " + appendTypeText);
                        appendType = parseGroupFlag(appendTypeText);
                      }
                      permissions.addPermission(new Permission(appendUsers, appendType, 2, 0));
                      String clientPermission = searchParamValue("fnclientpermission", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (clientPermission == null)
                      {
                        clientPermission = Permission.defaultClientPermission;
                      }
                      else
                      {
                        Log.info(logName, "fnclientpermission = " + clientPermission);
                      }
                      Permission clientEntry = new Permission(clientPermission, 2, 99, 0);
                      permissions.addPermission(clientEntry);
                      permissions.setClientPermission(clientEntry.value);
                      if (FeatureFlags.isEnabled(28) && item.getAnnotationType() == 8)
                      {
                        String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                        if (viewText != null)
                        {
                          permissions.setView(parseIntParam(viewText, "view", paramPage));
                        }
                      }
                    }
                    else if (AppUtil.isContentEngineMode(serverMode))
                    {
                      PermissionSet permissions = item.getPermissions();
                      PermissionSet updated;
                      if (transformed)
                      {
                        updated = (PermissionSet) applyEditPermissions(lines, lineIndex + 1, paramPage, permissions, encoding);
                      }
                      else
                      {
                        updated = applyCeSecurity(item, permissions, document);
                      }
                      if (item.getAnnotationType() == 8)
                      {
                        String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                        if (viewText != null)
                        {
                          updated.setView(parseIntParam(viewText, "view", paramPage));
                        }
                      }
                      item.setPermissions(updated);
                    }
                    else
                    {
                      PermissionSet permissions = item.getPermissions();
                      Permission[] entries = parsePermissions("fn", lines, lineIndex + 1, paramPage, encoding);
                      for (int k = 0; k < entries.length; k++)
                      {
                        permissions.addPermission(entries[k]);
                      }
                      String clientPermission = searchParamValue("fnclientpermission", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (clientPermission == null)
                      {
                        clientPermission = Permission.defaultClientPermission;
                      }
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "fnclientpermission = " + clientPermission);
                      }
                      Permission clientEntry = new Permission(clientPermission, 2, 99, 0);
                      permissions.addPermission(clientEntry);
                      permissions.setClientPermission(clientEntry.value);
                      if (FeatureFlags.isEnabled(28) && item.getAnnotationType() == 8)
                      {
                        String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                        if (viewText != null)
                        {
                          permissions.setView(parseIntParam(viewText, "view", paramPage));
                        }
                      }
                    }
                  }
                  else
                  {
                    try
                    {
                      applyAnnotationDefaults(item, document.getDefaultSecurity(), document, "init", false);
                    }
                    catch (Exception ex)
                    {
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, ex.getMessage());
                      }
                    }
                    String customSecurity = searchParamValue("customsecurity", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (customSecurity != null)
                    {
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "CUSTOMSECURITY = " + customSecurity);
                      }
                      Permission customEntry = new Permission(customSecurity, 1, 0);
                      item.getPermissions().addPermission(customEntry);
                    }
                    String readText = findParamValue("read", lines, lineIndex + 1, false, paramPage, encoding);
                    if (readText != null)
                    {
                      item.getPermissions().setRead(parseBoolParam(readText, "read", paramPage));
                    }
                    String modifyText = findParamValue("modify", lines, lineIndex + 1, false, paramPage, encoding);
                    if (modifyText != null)
                    {
                      item.getPermissions().setModify(parseBoolParam(modifyText, "modify", paramPage));
                    }
                    String executeText = findParamValue("execute", lines, lineIndex + 1, false, paramPage, encoding);
                    if (executeText != null)
                    {
                      item.getPermissions().setExecute(parseBoolParam(executeText, "execute", paramPage));
                    }
                    String printText = findParamValue("print", lines, lineIndex + 1, false, paramPage, encoding);
                    if (printText != null)
                    {
                      item.getPermissions().setPrint(parseBoolParam(printText, "print", paramPage));
                    }
                    String deleteText = findParamValue("delete", lines, lineIndex + 1, false, paramPage, encoding);
                    if (deleteText != null)
                    {
                      item.getPermissions().setDelete(parseBoolParam(deleteText, "delete", paramPage));
                    }
                    String owner = searchParamValue("owner", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (owner != null)
                    {
                      Log.info(logName, "owner = " + owner);
                      item.getPermissions().setOwner(owner);
                    }
                    else
                    {
                      item.getPermissions().setOwner(null);
                    }
                    String passwordModify = findParamValue("passwordmodify", lines, lineIndex + 1, false, paramPage, encoding);
                    if (passwordModify != null)
                    {
                      Log.info(logName, "passwordmodify = ****");
                      try
                      {
                        String decoded = AppUtil.decodePassword(passwordModify);
                        item.getPermissions().setModifyPassword(decoded);
                      }
                      catch (Exception ex)
                      {
                        Log.print(logName, "PASSWORDMODIFY: " + ex.toString());
                        item.getPermissions().setModify(false);
                      }
                    }
                    String passwordSecurity = findParamValue("passwordsecurity", lines, lineIndex + 1, false, paramPage, encoding);
                    if (passwordSecurity != null)
                    {
                      Log.info(logName, "passwordsecurity = ****");
                      try
                      {
                        String decoded = AppUtil.decodePassword(passwordSecurity);
                        item.getPermissions().setSecurityPassword(decoded);
                      }
                      catch (Exception ex)
                      {
                        Log.print(logName, "PASSWORDSECURITY: " + ex.toString());
                        item.getPermissions().setModifySecurity(false);
                      }
                    }
                    String passwordText = findParamValue("passwordtext", lines, lineIndex + 1, false, paramPage, encoding);
                    if (passwordText != null)
                    {
                      Log.info(logName, "passwordsecurity = ****");
                      try
                      {
                        String decoded = AppUtil.decodePassword(passwordText);
                        item.getPermissions().setTextPassword(decoded);
                      }
                      catch (Exception ex)
                      {
                        Log.print(logName, "PASSWORDTEXT: " + ex.toString());
                        item.getPermissions().setModifySecurity(false);
                      }
                    }
                    String modifySecurityText = findParamValue("modifysecurity", lines, lineIndex + 1, false, paramPage, encoding);
                    if (modifySecurityText != null)
                    {
                      item.getPermissions().setModifySecurity(parseBoolParam(modifySecurityText, "modifysecurity", paramPage));
                    }
                  }
                }
                finally
                {
                  item.getPermissions().setUpdating(false);
                }
                userId = null;
                String modifiedId = searchParamValue("modifiedid", lines, lineIndex + 1, false, true, paramPage, encoding);
                if (modifiedId != null)
                {
                  userId = modifiedId;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "MODIFIEDID = " + userId);
                  }
                }
                else
                {
                  userId = null;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "MODIFIEDID = null");
                  }
                }
                String modifiedDateText = findParamValue("modifieddate", lines, lineIndex + 1, false, paramPage, encoding);
                GregorianCalendar modifiedDate = parseDate(modifiedDateText, "modifieddate", paramPage);
                if (modifiedDateText != null && modifiedDate != null)
                {
                  item.setModified(modifiedDate, userId);
                  item.setModifiedDateText(modifiedDateText);
                }
                Object placeholder = null;
                String pageSizeText = findParamValue("pagesize", lines, lineIndex + 1, false, paramPage, encoding);
                Dimension pageSize = parseDimension(pageSizeText, "pagesize", paramPage);
                if (pageSize != null)
                {
                  item.setPageSize(pageSize, getDisplayMode());
                  item.setOriginalPageSize(pageSize, getDisplayMode());
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "PAGESIZE = " + pageSizeText);
                  }
                }
                else if (AppUtil.isDebug())
                {
                  Log.print(logName, "PAGESIZE = null");
                }
                String xResText = findParamValue("xres", lines, lineIndex + 1, false, paramPage, encoding);
                if (xResText != null)
                {
                  double defaultXRes = -1.0;
                  double defaultYRes = -1.0;
                  double xRes = Double.parseDouble(xResText);
                  Log.print(logName, "xres = " + xRes + " (" + xResText + ")");
                  String yResText = findParamValue("yres", lines, lineIndex + 1, false, paramPage, encoding);
                  double yRes;
                  if (yResText != null)
                  {
                    yRes = Double.parseDouble(yResText);
                    Log.print(logName, "yres = " + yRes + " (" + yResText + ")");
                  }
                  else
                  {
                    yRes = xRes;
                  }
                  item.setResolution(xRes, yRes, 0);
                }
                String[] customProperties = readCustomProperties(lines, lineIndex, paramPage, encoding);
                if (customProperties != null && customProperties.length > 0)
                {
                  if (AppUtil.isDebug())
                  {
                    for (int k = 0; k < customProperties.length; k++)
                    {
                      Log.print(logName, "CUSTOMPROPERTY = " + customProperties[k]);
                    }
                  }
                  try
                  {
                    if (AppUtil.isOrdinalMode())
                    {
                      int ordinalIndex = 0;
                      String ordinalText = findParamValue("F_ORDINAL", customProperties, 0, false, paramPage, encoding);
                      if (ordinalText != null)
                      {
                        item.setOrdinal(parseIntParam(ordinalText, "F_ORDINAL", paramPage));
                        ordinalsFound = 1;
                      }
                    }
                    if (FeatureFlags.isEnabled(150))
                    {
                      String alignmentText = findParamValue("ALIGNMENT", customProperties, 0, false, paramPage, encoding);
                      if (!AppUtil.isBlank(alignmentText))
                      {
                        String alignment = resolveText(alignmentText, "ALIGNMENT", paramPage);
                        if (!AppUtil.isBlank(alignment) && alignment.equalsIgnoreCase("right"))
                        {
                          item.setAlignment(1);
                        }
                      }
                    }
                    if (AppUtil.isFileNetMode() && transparencySet == 0)
                    {
                      for (int k = 0; k < customProperties.length; k++)
                      {
                        String property = AppUtil.trimText(customProperties[k].toLowerCase());
                        if (property.startsWith("f_text_backmode"))
                        {
                          String rest = property.substring("f_text_backmode".length());
                          int equalsIndex = rest.indexOf("=");
                          if (equalsIndex >= 0)
                          {
                            if (AppUtil.toInt(rest.substring(equalsIndex + 1), 2) == 1)
                            {
                              item.setTransparent(true);
                              item.setBorder(false);
                            }
                            else
                            {
                              item.setTransparent(false);
                              item.setBorder(true);
                            }
                          }
                        }
                      }
                    }
                  }
                  catch (Exception ex)
                  {}
                  int propertyCount = customProperties.length;
                  for (int k = 0; k < propertyCount; k++)
                  {
                    String property = customProperties[k];
                    if (!AppUtil.isOrdinalMode())
                    {
                      item.addCustomProperty(property);
                    }
                    else if (!property.trim().toUpperCase().startsWith("F_ORDINAL".toUpperCase()))
                    {
                      item.addCustomProperty(customProperties[k]);
                    }
                  }
                }
                item.finishLoading();
                if (template)
                {
                  item.setTemplate(true);
                }
              }
              else if (item.getSectionType() == 16)
              {
                String labelText = resolveText(findParamValue("label", lines, lineIndex + 1, false, paramPage, encoding), "label", paramPage);
                if (labelText != null && (!AppUtil.isFileNetMode() || !document.isRemote()))
                {
                  item.setLabel(labelText);
                }
                page = 0;
                page = parseIntParam(findParamValue("page", lines, lineIndex + 1, false, paramPage, encoding), "page", paramPage);
                String[] customProperties = readCustomProperties(lines, lineIndex, paramPage, encoding);
                if (customProperties != null && customProperties.length > 0)
                {
                  if (AppUtil.isDebug())
                  {
                    for (int k = 0; k < customProperties.length; k++)
                    {
                      Log.print(logName, "CUSTOMPROPERTY = " + customProperties[k]);
                    }
                  }
                  for (String property : customProperties)
                  {
                    item.addCustomProperty(property);
                  }
                }
              }
            }
            if (wangSaving && item != null)
            {
              if (!WangAnnotationTypes.isSupportedType(item.getAnnotationType()))
              {
                errorMessage = "Annotations of type " + type
                  + " are not allowed when Wang annotation saving has been specified";
              }
              else
              {
                item.setMode(1);
              }
            }
            if (errorMessage != null)
            {
              hasErrors = 1;
              String upperType;
              if (type != null)
              {
                upperType = type.toUpperCase();
              }
              else
              {
                upperType = "";
              }
              document.setAnnotationError(errorMessage);
              Log.print(logName, "--ERROR-- " + upperType + " - Annotation failed (" + errorMessage + ")");
            }
            else if (item != null)
            {
              item.setPage(page);
              if (FeatureFlags.getValue(0) != null)
              {
                setCustomTooltip(item, FeatureFlags.getValue(0), userId, tooltipEncoding, document);
              }
              if (annotations == null)
              {
                annotations = new AnnotationSet(logName);
              }
              loaded.addElement(item);
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation OK");
              }
            }
            // Continue with the line before the next annotation definition
            lineIndex = findNextAnnotation(lines, lineIndex + 1) - 1;
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      if (trackProgress != 0)
      {
        try
        {
          linesDone += lineIndex - startIndex;
          untilNextReport -= lineIndex - startIndex;
          if (untilNextReport <= 0)
          {
            untilNextReport = progressStep;
            if (System.currentTimeMillis() - startTime > 1000)
            {
              progressShown = 1;
              reportProgress(document, 100 * linesDone / lineCount);
            }
          }
        }
        catch (Exception ex)
        {}
      }
    }
    if (progressShown != 0)
    {
      reportProgress(document, 100);
    }
    if (formatError != 0)
    {
      hasErrors = 1;
      document.setAnnotationError("Annotation data is not in the required format.");
      Log.print(logName, "Annotation data is not in the required format.");
    }
    if (hasErrors == 0 && annotations != null)
    {
      boolean previousBatch = annotations.setBatchMode(true);
      try
      {
        if (loaded.size() > 0)
        {
          annotations.ensureCapacity(loaded.size());
          while (loaded.size() > 0)
          {
            annotations.addAnnotation((Annotation)loaded.elementAt(0));
            loaded.removeElementAt(0);
          }
          annotations.commit();
        }
      }
      finally
      {
        annotations.setBatchMode(previousBatch);
      }
    }
    if (AppUtil.isOrdinalMode() && ordinalsFound != 0)
    {
      numberAnnotations(annotations);
    }
    if (AppUtil.isDebug())
    {
      Log.print(logName, "End of file.");
      if (hasErrors != 0)
      {
        Log.print(logName, "Parse complete (with errors).");
      }
      else
      {
        Log.print(logName, "Parse complete.");
      }
    }
    if (AppUtil.isFileNetMode() && document.isRemote() && transformed && xslVersion < 311142)
    {
      Log.print(logName, "*** ANNOTATION VERSION ERROR: Incorrect XSL version: " + xslVersion);
      Log.print(logName, "*** ANNOTATION VERSION ERROR: Require as least version: 311142");
      Log.print(logName, "*** ANNOTATION VERSION ERROR: Annotations may not display correctly.");
      AppUtil.showMessage(localize(479),
        "***** Incorrect XSL version, annotations may not display correctly *****\n Minimum XSL version: 311142\nBut found version: "
        + xslVersion, null, 120, null, null, logName);
    }
  }
  if (progressShown != 0)
  {
    reportProgress(document, 1);
  }
  return (annotations);
}
	private boolean m_active = false;
	private double m_scale;
	private int m_index;
	private Rect m_bounds;
	private Image2 m_image = null;
	private DocumentPanel m_document = null;
	private int m_layoutMode = 4;
	private static boolean ready = true;
	private boolean m_shown = false;
	private int m_selectedIndex = -1;
	private boolean m_modified = false;
	private ColorSelectionListener m_subDialog = null;
	private ItemMap m_dialogs = new ItemMap("jiAnnotateDialogs");
	private boolean m_closing = false;
	private boolean m_releasing = false;
	private ItemMap m_annotationMap = new ItemMap("jiAnnotate1");
	private BaseDialog m_dialog = null;
	private jiPanel m_panel = null;
	private InputField m_textField = null;
	private InputField m_csvField = null;
	private KeyAdapter m_key = null;
	private FocusAdapter m_focus = null;
	private ActionListener m_action = null;
	private MouseListener m_mouse = null;
	private WindowAdapter m_window = null;
	private ChoiceListener m_item = null;
	private Component m_lastComponent = null;
	private Button m_textFieldButton = null;
	private Button m_hiddenButton = null;
	private Checkbox m_checkbox1 = null;
	private Checkbox m_checkbox2 = null;
	private Checkbox m_checkbox3 = null;
	private Checkbox m_checkbox4 = null;
	private Checkbox m_checkbox5 = null;
	private CheckboxGroup m_checkboxGroup = null;
	private Button m_csvButton = null;
	private Button m_cancelButton = null;
	private jiPanel m_choicePanel = null;
	private Annotation m_annotation = null;
	private Label m_label1 = null;
	private Label m_label2 = null;
	private Label m_label3 = null;
	private Label m_choiceLabel = null;
	private Choice m_modeChoice = null;
	private Choice m_valueChoice = null;
	private Checkbox m_optionCheckbox = null;
	private InputField m_choiceField = null;
	private String m_savedText = null;
	private String m_savedDescription = null;
	private int m_current_annotation_id = -1;
	private String m_docKey = null;
	private boolean m_loaded = false;
	private ItemMap m_textListeners = null;

	private boolean isVersionTag(String s)
	{
		return s.equals("[version]");
	}

	private boolean isEmptyTag(String s)
	{
		return s.equals("[empty]");
	}

	private boolean isTypeTag(String s, int type)
	{
		// The tag is built from the lower-cased type name, so an upper-case tag never matches.
		return s.equals(typeTag(type));
	}

	// Builds the "[typename]" tag for an annotation type
	private String typeTag(int type)
	{
		return String.valueOf(String.valueOf(new StringBuffer("[").append(Annotation.typeName(type).toLowerCase()).append("]")));
	}

	// Renumbers the numbered annotations of the set, level by level
	private void numberAnnotations(AnnotationSet set)
	{
		int count = set.count();
		int numbered = 0;
		int maxLevel = -1;
		for (int i = 0; i < count; i++)
		{
			Annotation annotation = set.getAt(i);
			int level = annotation.level(0);
			if (annotation.isNumbered())
			{
				numbered++;
			}
			maxLevel = maxLevel < level ? level : maxLevel;
		}
		// Sequence values count down from the number of numbered annotations. With 3 numbered
		// annotations they get 3, 2 and 1 in visiting order.
		int sequence = numbered;
		// Levels run from 1 up, so annotations at level 0 are counted in the first loop but never
		// renumbered here.
		for (int level = 1; level <= maxLevel; level++)
		{
			ItemMap levelMap = set.getLevel(level, m_docKey);
			AwtHelper keys = levelMap.getValues();
			while (keys.hasMore())
			{
				Annotation annotation = (Annotation) levelMap.remove(keys.next());
				if (annotation.isNumbered())
				{
					int number = annotation.getNumber();
					if (FeatureFlags.isEnabled(257))
					{
						annotation.setSequence(sequence);
					}
					// The decrement happens whether or not the flag is set, so sequence values
					// stay tied to visiting order either way.
					sequence--;
					annotation.setNumberText("".concat(String.valueOf(String.valueOf(number))));
					// The document counter only ever rises, to the highest number seen, so later
					// numbering starts above it.
					if (AppUtil.getCounter(m_docKey) < number)
					{
						AppUtil.setCounter(m_docKey, number);
					}
				}
			}
		}
	}

	private void applyTypeText(Annotation annotation, String text, DocumentPanel document)
	{
		// "<type>" is replaced only when both the global switch and the document allow it.
		// Otherwise the text is stored verbatim, placeholder included.
		if (AppUtil.isTypeTextEnabled() && document.useTypeNames())
		{
			annotation.setDescription(AppUtil.replace(text, "<type>", Annotation.typeLabel(annotation.getType(), m_docKey)));
		}
		else
		{
			annotation.setDescription(text);
		}
	}

	// Builds the tooltip from a template with <user>, <date>, <creator>, ... placeholders
	public static void setCustomTooltip(Annotation annotation, String template, String defaultUser, String fallbackUser, DocumentPanel document)
	{
		if (AppUtil.isDebug())
		{
			Log.d(document.getId(),
					"Setting custom annotation tooltip for ".concat(String.valueOf(String.valueOf(annotation.toString()))));
		}
		if (template != null)
		{
			int openCount = 0;
			int closeCount = 0;
			for (int i = 0; i < template.length(); i++)
			{
				if (template.charAt(i) == '<')
				{
					openCount++;
				}
				else if (template.charAt(i) == '>')
				{
					closeCount++;
				}
			}
			// Equal counts of '<' and '>' are required but do not prove correct pairing. The
			// per-token check below catches a token with no '>' after the first one.
			if (openCount != closeCount)
			{
				if (AppUtil.isDebug())
				{
					Log.d(document.getId(),
							"Error setting custom annotation tooltip due to unmatched brackets in string: "
							.concat(String.valueOf(String.valueOf(template))));
				}
				return;
			}
			// StringTokenizer drops empty tokens, so a template starting with "<" makes its first
			// token a tag token, and "<<" never produces an empty tag.
			StringTokenizer tokenizer = new StringTokenizer(template, "<");
			StringBuffer buffer = new StringBuffer();
			int firstToken = 1;
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				// Every token after the first must hold a closing bracket, otherwise the method
				// returns without setting a tooltip. For "By <user> on <date>" the tokens are "By
				// ", "user> on " and "date>", so the result is the name, " on ", then the date.
				String prefix = token.substring(0, token.length() - token.length());
				int indexOf = token.indexOf(">");
				if (indexOf > -1)
				{
					String tag = token.substring(0, indexOf);
					String rest = token.substring(indexOf + 1, token.length());
					buffer.append(prefix);
					if (tag.equalsIgnoreCase("user"))
					{
						// An annotation with no user adds nothing. An empty user name falls back
						// to defaultUser, then fallbackUser, then "".
						if (annotation.getUser() != null)
						{
							String user = annotation.getUser().getName();
							if (AppUtil.isEmpty(user))
							{
								if (!AppUtil.isEmpty(defaultUser))
								{
									user = defaultUser;
								}
								else if (!AppUtil.isEmpty(fallbackUser))
								{
									user = fallbackUser;
								}
								else
								{
									user = "";
								}
							}
							buffer.append(user);
						}
					}
					else if (tag.equalsIgnoreCase("date"))
					{
						// The modification date takes priority, and the creation date is used only
						// when it is absent. If both are null, the tag adds nothing.
						GregorianCalendar calendar = annotation.getModifiedDate();
						if (calendar == null)
						{
							calendar = annotation.getCreatedDate();
						}
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDateTime(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("dateonly"))
					{
						GregorianCalendar calendar = annotation.getModifiedDate();
						if (calendar == null)
						{
							calendar = annotation.getCreatedDate();
						}
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDate(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("creator"))
					{
						if (annotation.hasCreator())
						{
							buffer.append(annotation.getCreator());
						}
					}
					else if (tag.equalsIgnoreCase("createdate"))
					{
						GregorianCalendar calendar = annotation.getCreatedDate();
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDateTime(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("createdateonly"))
					{
						GregorianCalendar calendar = annotation.getCreatedDate();
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDate(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("tooltip"))
					{
						String tooltip = annotation.getTooltipText();
						if (tooltip != null)
						{
							buffer.append(tooltip);
						}
					}
					// Text after the closing bracket is kept even when the tag is not recognised.
					// An unknown tag is dropped from the output and not reported.
					buffer.append(rest);
				}
				else
				{
					// only the leading text may come without a closing bracket
					if (firstToken == 0)
					{
						if (AppUtil.isDebug())
						{
							Log.d(document.getId(),
									"Error setting custom annotation tooltip due to bracket matching problem in string: "
									.concat(String.valueOf(String.valueOf(template))));
						}
						return;
					}
					buffer.append(token);
				}
				firstToken = 0;
			}
			annotation.setDisplayTooltip(buffer.toString());
		}
		else if (AppUtil.isDebug())
		{
			Log.d(document.getId(), "Error setting custom annotation tooltip due to empty string");
		}
	}

	// Parses space-terminated decimal byte values into a string
	private String decodeBytes(String s)
	{
		int unused = 0;
		new StringBuffer();
		int indexOf = s.indexOf(32, 0);
		int start = 0;
		String[] parts = new String[256];
		int count = 0;
		// Only text followed by a space becomes a value, so anything after the last space is
		// ignored. At most 256 values are read.
		for (; indexOf != -1 && count < 256; indexOf = s.indexOf(32, start))
		{
			parts[count] = s.substring(start, indexOf);
			count++;
			start = indexOf + 1;
		}
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++)
		{
			// Each value must fit a signed byte (-128..127). Anything else makes Byte.parseByte
			// throw NumberFormatException out of this method.
			bytes[i] = Byte.parseByte(parts[i]);
		}
		return new String(bytes);
	}

	// Returns the value of "name=value;" in the parameter string, or "" if absent
	private String getParameterValue(String name, boolean flag, String params)
	{
		// The name is matched case-insensitively, but the value is cut from the unchanged string.
		// For name "mode" and "Mode=2;x=1;", start is 5, end is 6, and the value is "2".
		int indexOf = params.toLowerCase().indexOf(String.valueOf(String.valueOf(name.toLowerCase())).concat("="));
		String value;
		if (indexOf != -1)
		{
			int start = indexOf + (name.length() + 1);
			// A value without a terminating ';' counts as absent and yields "".
			int end = params.indexOf(";", start);
			if (end != -1)
			{
				value = params.substring(start, end);
			}
			else
			{
				value = "";
			}
		}
		else
		{
			value = "";
		}
		return value;
	}

	public final boolean close()
	{
		boolean rc = false;
		// The m_closing flag stops re-entry while a close is in progress. The finally block clears
		// it so a later close can run again.
		if (!m_closing)
		{
			try
			{
				// Editing is stopped before any component is torn down, while the fields still
				// exist.
				stopEditing();
				// showDialog builds the dialog under its own field names; the teardown below
				// works on these (and puts back the label and state it saved at open), and a
				// later showDialog builds it again.
				if (m_dialog == null && dialog != null)
				{
					m_dialog = dialog; m_panel = panel; m_window = windowListener; m_item = itemListener;
					m_annotation = annotation; m_savedText = initialKey; m_savedDescription = initialText;
					m_key = keyListener; m_focus = focusListener; m_action = actionListener; m_mouse = mouseListener;
					dialog = null;
					panel = null;
				}
				m_closing = true;
				m_current_annotation_id = -1;
				// The next showDialog builds new, empty choices; refreshFields fills them only
				// for a type other than the one it showed last.
				currentId = -1;
				m_document = null;
				if (m_dialog != null)
				{
					rc = true;
					try
					{
						try
						{
							if (m_subDialog != null)
							{
								m_subDialog.dispose();
								m_subDialog = null;
							}
						}
						catch (Exception ex)
						{
						}
						m_dialog.setVisible(false);
						// The label and state saved at open are put back onto the annotation, but
						// only while the static ready flag is set (OK's commit clears it).
						if (ready && m_annotation != null)
						{
							m_annotation.setLabel(m_savedText);
							m_annotation.setState(m_savedDescription, m_document);
						}
						m_lastComponent = null;
						m_annotation = null;
						if (m_panel != null)
						{
							// Each component's listeners are removed before it leaves the panel,
							// so no listener keeps a reference to a dropped component.
							if (m_textField != null)
							{
								if (m_key != null)
								{
									m_textField.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_textField.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_textField.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_textField.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_textField);
								m_textField = null;
							}
							if (m_csvField != null)
							{
								if (m_key != null)
								{
									m_csvField.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_csvField.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_csvField.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_csvField.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_csvField);
								m_csvField = null;
							}
							if (m_checkbox1 != null)
							{
								if (m_key != null)
								{
									m_checkbox1.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox1.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox1.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox1.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox1);
								m_checkbox1 = null;
							}
							if (m_checkbox2 != null)
							{
								if (m_key != null)
								{
									m_checkbox2.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox2.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox2.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox2.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox2);
								m_checkbox2 = null;
							}
							if (m_checkbox3 != null)
							{
								if (m_key != null)
								{
									m_checkbox3.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox3.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox3.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox3.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox3);
								m_checkbox3 = null;
							}
							if (m_checkbox4 != null)
							{
								if (m_key != null)
								{
									m_checkbox4.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox4.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox4.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox4.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox4);
								m_checkbox4 = null;
							}
							if (m_checkbox5 != null)
							{
								if (m_key != null)
								{
									m_checkbox5.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox5.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox5.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox5.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox5);
								m_checkbox5 = null;
							}
							if (m_optionCheckbox != null)
							{
								if (m_key != null)
								{
									m_optionCheckbox.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_optionCheckbox.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_optionCheckbox.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_optionCheckbox.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_optionCheckbox);
								m_optionCheckbox = null;
							}
							if (m_label1 != null)
							{
								if (m_key != null)
								{
									m_label1.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_label1.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_label1);
								m_label1 = null;
							}
							if (m_label2 != null)
							{
								if (m_key != null)
								{
									m_label2.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_label2.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_label2);
								m_label2 = null;
							}
							if (m_label3 != null)
							{
								if (m_key != null)
								{
									m_label3.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_label3.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_label3);
								m_label3 = null;
							}
							if (m_choiceLabel != null)
							{
								if (m_key != null)
								{
									m_choiceLabel.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_choiceLabel.removeMouseListener(m_mouse);
								}
								// The choice label, field and lists live in m_choicePanel, not
								// m_panel, so they are removed from there.
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_choiceLabel);
								}
								m_choiceLabel = null;
							}
							if (m_choiceField != null)
							{
								if (m_key != null)
								{
									m_choiceField.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_choiceField.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_choiceField.removeMouseListener(m_mouse);
								}
								if (m_action != null)
								{
									m_choiceField.removeActionListener(m_action);
								}
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_choiceField);
								}
								m_choiceField = null;
							}
							if (m_modeChoice != null)
							{
								m_modeChoice.removeAll();
								if (m_key != null)
								{
									m_modeChoice.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_modeChoice.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_modeChoice.removeMouseListener(m_mouse);
								}
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_modeChoice);
								}
								m_modeChoice = null;
							}
							if (m_valueChoice != null)
							{
								m_valueChoice.removeAll();
								if (m_key != null)
								{
									m_valueChoice.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_valueChoice.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_valueChoice.removeMouseListener(m_mouse);
								}
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_valueChoice);
								}
								m_valueChoice = null;
							}
							if (m_checkboxGroup != null)
							{
								m_checkboxGroup = null;
							}
							// The choice panel is emptied and released before being taken out of
							// the main panel.
							if (m_choicePanel != null)
							{
								m_choicePanel.removeAll();
								if (m_key != null)
								{
									m_choicePanel.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_choicePanel.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_choicePanel.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_choicePanel);
								m_choicePanel.releaseResources();
								m_choicePanel = null;
							}
							if (m_csvButton != null)
							{
								if (m_key != null)
								{
									m_csvButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_csvButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_csvButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_csvButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_csvButton);
								m_csvButton = null;
							}
							if (m_cancelButton != null)
							{
								if (m_key != null)
								{
									m_cancelButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_cancelButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_cancelButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_cancelButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_cancelButton);
								m_cancelButton = null;
							}
							if (m_textFieldButton != null)
							{
								if (m_key != null)
								{
									m_textFieldButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_textFieldButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_textFieldButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_textFieldButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_textFieldButton);
								m_textFieldButton = null;
							}
							if (m_hiddenButton != null)
							{
								if (m_key != null)
								{
									m_hiddenButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_hiddenButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_hiddenButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_hiddenButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_hiddenButton);
								m_hiddenButton = null;
							}
							if (m_mouse != null)
							{
								m_dialog.removeMouseListener(m_mouse);
							}
							if (m_key != null)
							{
								m_dialog.removeKeyListener(m_key);
							}
							// The shared listener objects are dropped only after every component
							// that used them has been detached.
							m_focus = null;
							m_action = null;
							m_item = null;
							m_mouse = null;
							m_key = null;
							m_dialog.remove(m_panel);
							m_panel.releaseResources();
							m_panel = null;
						}
					}
					catch (Exception ex)
					{
					}
					// This runs even if the teardown above threw, so the window listener is always
					// removed and m_dialog cleared once a dialog existed.
					if (m_dialog != null)
					{
						if (m_window != null)
						{
							m_dialog.removeWindowListener(m_window);
							m_window = null;
						}
						m_dialog = null;
					}
				}
			}
			catch (Exception ex)
			{
				return rc;
			}
			finally
			{
				m_closing = false;
			}
		}
		// The result is true only when a dialog was open to close.
		return rc;
	}

	public final boolean releaseDialogs()
	{
		boolean rc = false;
		// The m_releasing flag guards against re-entry. The result is true if any dialog or text
		// listener was found to release.
		if (!m_releasing)
		{
			try
			{
				m_releasing = true;
				try
				{
					if (m_dialogs != null)
					{
						// Passes repeat while the map still has entries, capped at twice its
						// starting size. An empty map gets no pass. The map is cleared afterwards
						// in every case.
						int attempts = 2 * m_dialogs.size();
						int again = 1;
						while (again != 0 && attempts > 0)
						{
							attempts--;
							again = 0;
							for (int i = 0; i < m_dialogs.size(); i++)
							{
								rc = true;
								((ColorSelectionListener) m_dialogs.getByPosition(i)).dispose();
								again = 1;
							}
						}
						m_dialogs.clear();
					}
				}
				catch (Exception ex)
				{
					// A failure here is printed but does not stop the text listeners from being
					// released below.
					ex.printStackTrace();
				}
				try
				{
					if (m_textListeners != null)
					{
						for (int i = 0; i < m_textListeners.size(); i++)
						{
							rc = true;
							((AnnotationTextListener) m_textListeners.getByPosition(i)).release();
						}
						m_textListeners.clear();
					}
				}
				catch (Exception ex)
				{
				}
			}
			catch (Exception ex)
			{
				return rc;
			}
			finally
			{
				m_releasing = false;
			}
		}
		return rc;
	}

	public final boolean releaseDialog(Annotation annotation)
	{
		boolean rc = false;
		try
		{
			ColorSelectionListener dialog = null;
			if (m_textListeners != null)
			{
				for (int i = 0; i < m_textListeners.size(); i++)
				{
					AnnotationTextListener listener = (AnnotationTextListener) m_textListeners.getByPosition(i);
					// Listeners are matched by the annotation's unique id, and only the first
					// match is used.
					if (listener.getAnnotationId() == annotation.getUniqueId())
					{
						dialog = listener.getDialog();
						break;
					}
				}
			}
			// If no listener holds a dialog for this annotation, nothing is removed and false is
			// returned.
			if (dialog != null)
			{
				try
				{
					if (m_dialogs != null)
					{
						for (int i = 0; i < m_dialogs.size(); i++)
						{
							rc = true;
							ColorSelectionListener other = (ColorSelectionListener) m_dialogs.getByPosition(i);
							if (other.equals(dialog))
							{
								// The dialog leaves the map before it is disposed.
								m_dialogs.remove(i);
								other.dispose();
								break;
							}
						}
					}
				}
				catch (Exception ex)
				{
				}
				try
				{
					if (m_textListeners != null)
					{
						for (int i = 0; i < m_textListeners.size(); i++)
						{
							AnnotationTextListener listener = (AnnotationTextListener) m_textListeners.getByPosition(i);
							if (listener.getAnnotationId() == annotation.getUniqueId())
							{
								m_textListeners.remove(i);
								listener.release();
								// True is returned once the listener is removed and released.
								// Exceptions are swallowed, and the method returns the current
								// result.
								return true;
							}
						}
						return rc;
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}
		return rc;
	}
    //=======================  members  =================================================


    private Button firstButton       = null;
    private Checkbox optionCheckbox3         = null;
    private Button actionButton1      = null;

    //--------  parameters and values  ------------------

    private String initialKey         = null;

    /**
     * Type code last shown by refreshFields (0 highlight, 1 NIL, 2 text, 3 list text), or -1 for
     * none. It lets refreshFields keep an existing palette or NIL list when the type has not
     * changed.
     */
    private int currentId             = -1;

    private int rowTop                = -1;

    private int fieldWidth     = 0;
    private boolean finished   = false;

    /**
     * Builds the whole dialog on the first call with a non-null annotation. Later calls and calls
     * with null do nothing. Any exception during setup is printed and not rethrown.
     */
    public final void showDialog(Annotation annotation, DocumentPanel document)
    {

        try
        {
            if (annotation != null)
            {
                if (dialog == null)
                {

                    this.document = document;

                    ready = true;

                    // dualMode is true only when annotation.bq() and annotation.f(title2,
                    // editable) both hold. It alone decides whether the option checkboxes, the
                    // choice panel and the two action buttons exist, so later uses of those fields
                    // depend on the same condition.
                    boolean dualMode = false;

                    if (annotation.bq())
                    {
                        if (annotation.f(title2, editable))
                        {
                            dualMode = true;
                        }
                    }

                    // label and resultText start from the annotation's current values, so
                    // collectResult leaves label unchanged when no option is selected.
                    initialKey = annotation.b(document);
                    label      = initialKey;

                    initialText = annotation.dc();
                    resultText  = initialText;

                    int width  = 530;                                // total width
                    int height = 430;                                // total height
                    int left   = 0;
                    int center = 0;

                    // AppUtil.needsTallLayout(logName) adds 30 px here and again in the compact case below, and
                    // the bottom-button row subtracts the same 30. OK and Cancel therefore keep
                    // the same y either way.
                    if (AppUtil.needsTallLayout(logName))
                    {
                        height += 30;
                    }

                    mouseListener = new MousePressListener();
                    keyListener   = new DialogKeyListener();

                    String headline  = null;
                    Window window     = AppUtil.b(canvas, logName);      // the owner

                    if (annotation.bq())
                    {
                        headline = localize(492);
                    }
                    else
                    {
                        headline = localize(493);
                    }

                    // If the owner is neither a Frame nor a Dialog, dialog stays null, the next
                    // call throws, and setup ends in the catch at the bottom.
                    if (window instanceof Frame)
                    {
                        dialog = new BaseDialog((Frame) window, headline, true);
                    }
                    else
                        if (window instanceof Dialog)
                        {
                            dialog = new BaseDialog((Dialog) window, headline, true);
                        }

                    dialog.setResizable(false);
                    dialog.addKeyListener(keyListener);
                    dialog.addMouseListener(mouseListener);

                    windowListener = new DialogCloseListener();
                    dialog.addWindowListener(windowListener);

                    //-------------  manage main window components  -------------

                    panel = new jiPanel(logName);
                    panel.setBorderStyle(0);
                    dialog.d().add(panel, BorderLayout.CENTER);

                    context = new InputField(logName, annotation.du());
                    context.addMouseListener(mouseListener);
                    context.addKeyListener(keyListener);

                    secondaryInput = new InputField(logName, annotation.c9());
                    secondaryInput.addMouseListener(mouseListener);
                    secondaryInput.addKeyListener(keyListener);

                    commentField = new InputField(logName);
                    commentField.addMouseListener(mouseListener);
                    commentField.addKeyListener(keyListener);

                    focusListener  = new FieldFocusListener();
                    context.addFocusListener(focusListener);
                    secondaryInput.addFocusListener(focusListener);
                    commentField.addFocusListener(focusListener);

                    if (dualMode)
                    {
                        autoScroll = true;
                        actionButton1 = new Button(localize(515));
                        Environment.a(actionButton1);

                        actionButton1.addMouseListener(mouseListener);
                        actionButton1.addKeyListener(keyListener);

                        actionButton = new Button(localize(517));
                        Environment.a(actionButton);
                        actionButton.addMouseListener(mouseListener);
                        actionButton.addKeyListener(keyListener);
                    }

                    firstButton = new Button(localize(232));
                    Environment.a(firstButton);
                    firstButton.addMouseListener(mouseListener);
                    firstButton.addKeyListener(keyListener);

                    cancelButton = new Button(localize(235));
                    Environment.a(cancelButton);
                    cancelButton.addMouseListener(mouseListener);
                    cancelButton.addKeyListener(keyListener);


                    firstButton.addFocusListener(focusListener);
                    cancelButton.addFocusListener(focusListener);


                    // this.annotation must be set before refreshFields runs, because the NIL
                    // branch there reads this.annotation.d0().
                    this.annotation = annotation;

                    actionListener = new ButtonActionListener();

                    firstButton.addActionListener(actionListener);
                    cancelButton.addActionListener(actionListener);

                    if (dualMode)
                    {
                        actionButton1.addActionListener(actionListener);
                        actionButton.addActionListener(actionListener);

                    }

                    context.addActionListener(actionListener);
                    secondaryInput.addActionListener(actionListener);
                    commentField.addActionListener(actionListener);

                    panel.setLayout(null);

                    // set up labels

                    statusLabel  = new Label(localize(495) + ":");
                    dateLabel    = new Label(localize(494) + ":");
                    statusLabel2 = new Label(localize(499) + ":");

                    hintLabel = new Label(localize(505));
                    hintLabel.setAlignment(Label.LEFT);

                    statusLabel.addMouseListener(mouseListener);
                    statusLabel.addKeyListener(keyListener);

                    dateLabel.addMouseListener(mouseListener);
                    dateLabel.addKeyListener(keyListener);

                    statusLabel2.addMouseListener(mouseListener);
                    statusLabel2.addKeyListener(keyListener);

                    hintLabel.addMouseListener(mouseListener);
                    hintLabel.addKeyListener(keyListener);

                    // compute layout rows  -----------------------------------------------------

                    int row        = 10;
                    int column     = 10;
                    int colsize    = width - 30;
                    int rowsize    = 20;


                    statusLabel.setBounds(column, row, colsize, rowsize);
                    panel.add(statusLabel);

                    row += 20;
                    secondaryInput.setBounds(10, row, colsize, rowsize);
                    panel.add(secondaryInput);

                    row += 30;
                    dateLabel.setBounds(column, row, colsize, rowsize);
                    panel.add(dateLabel);

                    row += 20;
                    context.setBounds(column, row, colsize, rowsize);
                    panel.add(context);


                    row += 40;

                    if (dualMode)
                    {
                        statusLabel2.setBounds(column, row, colsize, rowsize);
                        panel.add(statusLabel2);

                        row += 30;

                        //----------------------------------------------------------------------
                        //                              options
                        //----------------------------------------------------------------------

                        group        = new CheckboxGroup();
                        itemListener = new ChoiceListener();

                        // From here the checkbox column is at x 30 and 100 wide. left = 530 − 100
                        // − 20 − 30 = 380 is the width of the choice panel beside it.
                        column += 20;
                        colsize = 100;
                        left = width - colsize - 20 - column;     // width of the choice panel
                        int height2 = 165;        // height of choice panel

                        //------------------------  none-option  ------------------------------

                        noneCheckbox = new Checkbox(localize(504), group, false);
                        noneCheckbox.setBounds(column, row, colsize, rowsize);
                        noneCheckbox.addItemListener(itemListener);
                        noneCheckbox.addMouseListener(mouseListener);
                        noneCheckbox.addKeyListener(keyListener);
                        noneCheckbox.addFocusListener(focusListener);

                        panel.add(noneCheckbox);

                        // ------------------  create panel for the choice part -----
                        // note: the field references (colors, lists...) will be set in refreshFields()

                        row += 30;

                        choicePanel = new jiPanel(logName);
                        choicePanel.setLayout(null);
                        // With row 180 here, the panel sits at (130, 140) with size 380 x 165. Its
                        // top of 140 puts its internal y of rowTop (40) level with the highlight
                        // checkbox at y 180.
                        choicePanel.setBounds(column + 100, row - 10 - 30, left, height2);

                        choicePanel.addMouseListener(mouseListener);
                        choicePanel.addKeyListener(keyListener);

                        // Worked numbers: fieldWidth is 355, fontSize and choiceWidth are 235, and
                        // margin is (380 − 355) / 2 = 12 with integer division.
                        fieldWidth    = left - 25;                 // available width
                        fontSize      = fieldWidth - 120;
                        choiceWidth   = fieldWidth - 120;
                        int buttonWidth = 120;

                        int margin = (left - fieldWidth) / 2;
                        int top    = 10;

                        lastRow  = 20;                  // row height

                        colorChoice = new Choice();
                        modeChoice  = new Choice();


                        // rowTop is 40. refreshFields places each option's field at rowTop plus 0,
                        // 30, 60 or 90, one checkbox row per step. When the NIL checkbox exists,
                        // the fields line up with the highlight, NIL, text and list text
                        // checkboxes at y 180, 210, 240 and 270.
                        rowTop = top + 30;

                        commentField.setBounds(margin, top, fontSize, lastRow);

                        // --------------------------------------------------------------------------------

                        colorChoice.setBounds(margin, top, fieldWidth / 2, lastRow);    // adjusted when selecting fields
                        colorChoice.addFocusListener(focusListener);
                        colorChoice.addMouseListener(mouseListener);
                        colorChoice.addKeyListener(keyListener);

                        modeChoice.setBounds(margin + fieldWidth + 10, top, buttonWidth, lastRow);    // adjusted when selecting fields
                        modeChoice.addFocusListener(focusListener);
                        modeChoice.addMouseListener(mouseListener);
                        modeChoice.addKeyListener(keyListener);

                        hintLabel.setBounds(margin, top, fieldWidth, lastRow);

                        // ------------------------  highlight option  -------------------------

                        highlightBox = new Checkbox(localize(500), group, false);
                        highlightBox.setBounds(column, row, colsize, rowsize);
                        highlightBox.addMouseListener(mouseListener);
                        highlightBox.addKeyListener(keyListener);
                        highlightBox.addItemListener(itemListener);
                        highlightBox.addFocusListener(focusListener);

                        panel.add(highlightBox);

                        row += 30;

                        // ------------------------  NIL option  -------------------------------

                        if (AppUtil.a(document))
                        {
                            nilCheckbox = new Checkbox(localize(501), group, false);
                            nilCheckbox.setBounds(column, row, colsize, rowsize);
                            nilCheckbox.addItemListener(itemListener);
                            nilCheckbox.addMouseListener(mouseListener);
                            nilCheckbox.addKeyListener(keyListener);
                            nilCheckbox.addFocusListener(focusListener);

                            panel.add(nilCheckbox);

                            row += 30;
                        }

                        // ------------------------  Text Option  ------------------------------

                        optionCheckbox3 = new Checkbox(localize(502), group, false);
                        optionCheckbox3.setBounds(column, row, colsize, rowsize);
                        optionCheckbox3.addItemListener(itemListener);
                        optionCheckbox3.addMouseListener(mouseListener);
                        optionCheckbox3.addKeyListener(keyListener);
                        optionCheckbox3.addFocusListener(focusListener);

                        panel.add(optionCheckbox3);

                        row += 30;

                        //  - - - - - - -  List Text option - - - - - - - - - -

                        listTextCheckbox = new Checkbox(localize(503), group, false);
                        listTextCheckbox.setBounds(column, row, colsize, rowsize);
                        listTextCheckbox.addMouseListener(mouseListener);
                        listTextCheckbox.addKeyListener(keyListener);
                        listTextCheckbox.addItemListener(itemListener);
                        listTextCheckbox.addFocusListener(focusListener);

                        panel.add(listTextCheckbox);

                        row += 30;

                        // ------------------------  add control panel w. choice objects  --------

                        choicePanel.add(colorChoice);
                        choicePanel.add(modeChoice);
                        choicePanel.add(commentField);
                        choicePanel.add(hintLabel);


                        panel.add(choicePanel);

                        row += 30;
                    }

                    // ------------------------  bottom buttons  ---------------------------

                    int buttonWidth  = 85;
                    int buttonHeight = 25;
                    int space = 10;
                    int spacing   = 0;

                    if (dualMode)
                    {
                        // refreshFields needs every option component created above and sets the
                        // initial checkbox and field visibility from the annotation.
                        // Checkbox.setState fires no item events, so this does not trigger the
                        // ChoiceListener.
                        refreshFields(annotation, document);
                    }
                    else
                    {
                        // Without options the dialog shrinks to 180 px, or 210 with the AppUtil.av
                        // extra row.
                        height = 180;
                        if (AppUtil.needsTallLayout(logName))
                        {
                            height += 30;
                        }
                    }

                    // Worked example: 430 − 45 = 385, and 460 − 45 − 30 = 385. Without options,
                    // 180 − 45 = 135, and 210 − 45 − 30 = 135.
                    row = height - 45;

                    if (AppUtil.needsTallLayout(logName))
                    {
                        row -= 30;
                    }

                    if (dualMode)
                    {
                        // spacing = (380 − 10) / 2 = 185. The two action buttons sit at x 130 and
                        // 325 on y 315 (385 − 70) and end at x 510, the right edge of the choice
                        // panel.
                        spacing = (left - 10) / 2;

                        actionButton1.setBounds(column + colsize, row - 70, spacing, buttonHeight);
                        panel.add(actionButton1);

                        actionButton.setBounds(column + colsize + spacing + 10, row - 70, spacing, buttonHeight);
                        panel.add(actionButton);
                    }

                    row -= 20;
                    // center = (530 − 2 × 85 − 10) / 2 = 175. OK is at x 175 and Cancel at 270,
                    // both at y 365 with options or 115 without.
                    center = (width - 2 * buttonWidth - space) / 2;

                    firstButton.setBounds(center, row, buttonWidth, buttonHeight);
                    panel.add(firstButton);

                    cancelButton.setBounds(center + (space + buttonWidth), row, buttonWidth, buttonHeight);
                    panel.add(cancelButton);

                    // --------------------------------------------------------------------------------

                    int x = (int) Toolkit.getDefaultToolkit().getScreenSize().width / 2 - width / 2;
                    int y = (int) Toolkit.getDefaultToolkit().getScreenSize().height / 2 - height / 2;

                    dialog.setBounds(x, y, width, height);

                    dialog.show();

                }
            }
        }
        catch (Exception e) {e.printStackTrace(); }
    }        // showDialog
//-------------------------------------------------------------------------------------------
//
//    reads the selected association into the result string
//
//-------------------------------------------------------------------------------------------

    private final void collectResult()
    {
        // Checks the options in the order none, highlight, text, list text, NIL; the group lets
        // only one be set. If none is set, label keeps its value. Any exception sets label to
        // null.
        try
        {
            String parameters = localize(302);

            if (noneCheckbox.getState())
            {
                label = null;
            }
            else
                if (highlightBox.getState())
                {
                    // getSelectedIndex is -1 for an empty or unselected choice. The fallback is
                    // color 1, the first palette entry, since palette colors are numbered from 1.
                    if (colorChoice.getSelectedIndex() >= 0)
                    {
                        // The entries index equals the choice index. Both lists are filled in the
                        // same order, and in the NIL list only the leading entries are non-null.
                        if (entries[colorChoice.getSelectedIndex()] != null)
                        {
                            label = entries[colorChoice.getSelectedIndex()].g();
                        }
                        else
                        {
                            label = new AssociationEntry(0, 1, logName).g();
                        }
                    }
                    else
                    {
                        label = new AssociationEntry(0, 1, logName).g();
                    }
                }
                else
                    if (optionCheckbox3.getState())
                    {
                        label = new AssociationEntry(2, commentField.getText(), logName).g();
                    }
                    else
                        if (listTextCheckbox.getState())
                        {
                            String modes[] = Environment.ak(logName);
                            int modeIndex  = 0;

                            try
                            {
                                // An unselected choice gives -1, which is clamped to the first
                                // mode.
                                modeIndex = Math.max(modeChoice.getSelectedIndex(), 0);
                            }
                            catch (Exception e) {}

                            label = new AssociationEntry(3, commentField.getText(), modes[modeIndex], logName).g();
                        }
                        else
                            if ((nilCheckbox != null) && (nilCheckbox.getState()))
                            {
                                if (colorChoice.getSelectedIndex() >= 0)
                                {
                                    if (entries[colorChoice.getSelectedIndex()] != null)
                                    {
                                        label = entries[colorChoice.getSelectedIndex()].g();
                                    }
                                    else
                                    {
                                        // "-" is the NIL value used when no listed entry is
                                        // selected.
                                        label = new AssociationEntry(1, "-", logName).g();
                                    }
                                }
                                else
                                {
                                    label = new AssociationEntry(1, "-", logName).g();
                                }
                            }
        }
        catch (Exception e)
        {
            label = null;
        }
    }

//-------------------------------------------------------------------------------------------
//
//    updates interface (when switching association)
//
//-------------------------------------------------------------------------------------------

    private final void refreshFields(Annotation annotation, DocumentPanel document)
    {
        // Only annotations with bq() true are handled. Any failure inside is swallowed, and the
        // interface stays as far as it got.
        if (annotation.bq())
        {
            try
            {
                // highlightBox is null when the dialog was built without options, so all option
                // updates are skipped in that case.
                if ((highlightBox != null) && (annotation != null))
                {
                    String key = annotation.b(document);

                    int dup = -1;

                    autoScroll = false;

                    // When annotation.c(document) holds, the toggle button reads 516 and the
                    // second action button is enabled. Otherwise it reads 515 with that button
                    // disabled. autoScroll records which case applies.
                    if (annotation.c(document))
                    {
                        actionButton1.setLabel(localize(516));
                        actionButton.setEnabled(true);

                        autoScroll = false;
                    }
                    else
                    {
                        actionButton1.setLabel(localize(515));
                        actionButton.setEnabled(false);

                        autoScroll = true;
                    }

                    // A null key leaves dup at -1, which selects the none option below.
                    if (annotation.b(document) != null)
                    {
                        AssociationEntry object = new AssociationEntry(annotation.b(document), logName);
                        // dup is the entry's type code, the same code as the first constructor
                        // argument in collectResult: 0 highlight, 1 NIL, 2 text, 3 list text.
                        dup = object.b();
                        String parameter = localize(302);

                        AnnotationSet blackset = null;

                        ItemMap newAnnotList = null;
                        AwtHelper nextError2     = null;

                        switch (dup)       // choose appropriate entry in palette menu
                        {
//
// ------------------------  HIGHLIGHT  ------------------------------
//
                            case 0:
                                // The palette is rebuilt only when the previous call showed
                                // another type or nothing, so a repeated highlight keeps the
                                // existing items.
                                if ((currentId != dup) || (currentId < 0))
                                {
                                    // create new color palette
                                    entries = null;
                                    colorChoice.removeAll();
                                    int colors = canvas.fu();

                                    entries = new AssociationEntry[colors];

                                    for (int i = 0; i < colors; i++)
                                    {
                                        // Colors run from 1 to canvas.fu(); entry i holds color i
                                        // + 1.
                                        entries[i] = new AssociationEntry(0, (i + 1), logName);        // create color entry for palette
                                        colorChoice.add(entries[i].h());                 // take display string
                                    }
                                }

                                Point nextFrame1 = colorChoice.getLocation();
                                colorChoice.setBounds(nextFrame1.x, rowTop, fieldWidth / 2, lastRow);
                                // Colors are 1-based and choice items 0-based, so color 3 selects
                                // item 2.
                                colorChoice.select(object.c() - 1);

                                highlightBox.setState(true);
                                colorChoice.setVisible(true);

                                commentField.setVisible(false);
                                hintLabel.setVisible(false);
                                modeChoice.setVisible(false);

                                break;
//
// ------------------------  NIL  ------------------------------------
//
                            case 1:

                                // The NIL list is already shown, so the list, checkbox and
                                // visibility are left unchanged.
                                if ((currentId == dup) && (currentId >= 0))
                                {
                                    break;
                                }

                                // The choice is cleared before the set is checked. A null or empty
                                // set therefore leaves it empty and falls to the none option.
                                colorChoice.removeAll();
                                blackset = canvas.cj();


                                if (blackset != null)
                                {
                                    if (blackset.d() > 0)
                                    {
                                        String other      = localize(507);
                                        String owner   = this.annotation.d0();

                                        int directive3      = 0;
                                        String string7  = ("");

                                        canvas.fu();
                                        int counter2        = 0;
                                        Object address = null;

                                        // The array is sized for every annotation in the set. Only
                                        // those passing the filters below are filled, from index 0
                                        // without gaps, so any null entries all trail.
                                        entries        = new AssociationEntry[blackset.d()];
                                        int index          = 0;

                                        newAnnotList = new ItemMap("newAnnotList2");

                                        nextError2 = blackset.g();
                                        KeyList error2 = new KeyList(blackset.d());

                                        // fill table with elements that match, stored by sort key_string

                                        while (nextError2.a())
                                        {
                                            Annotation anyAnnotation = blackset.b(nextError2.b());

                                            if (anyAnnotation.b(title2, editable))
                                            {
                                                String poSeq = AppUtil.a(anyAnnotation.i(-1), 10);

                                                String all = (poSeq + anyAnnotation.du() + anyAnnotation.ce() + anyAnnotation.d0());

                                                // Each key goes into both the map and the key list.
                                                // The loop below takes keys back from the list to
                                                // fetch the annotations.
                                                newAnnotList.a(all, anyAnnotation);
                                                error2.a(all);
                                            }
                                        }

                                        for (int i = 0; i < newAnnotList.b(); i++)
                                        {
                                            Annotation ctxt = (Annotation) newAnnotList.d(error2.b());

                                            String classline = ctxt.du();

                                            if (ctxt.i(-1) >= 0)                    // exclude annotations with a negative ID from menu
                                            {
                                                // Annotations for which AppUtil.by(du()) holds are
                                                // listed under the shared text 507.
                                                if (AppUtil.by(classline))
                                                {
                                                    entries[index] = new AssociationEntry(1, other, logName);         // others
                                                }
                                                else
                                                {
                                                    entries[index] = new AssociationEntry(1, classline, logName);     // create entry for palette
                                                }

                                                entries[index].a(ctxt.i(-1));                           // store object id

                                                index++;
                                            }
                                        }

                                        String entry = object.g();

                                        // The match is case-insensitive. Without a match counter2
                                        // stays 0, and the first item is selected.
                                        for (int i = 0; i < entries.length; i++)                      // find index of matching entry
                                        {
                                            if (entries[i] != null)
                                            {
                                                colorChoice.add(entries[i].h());

                                                if (entry.toLowerCase().equals(entries[i].g().toLowerCase()))
                                                {
                                                    counter2 = i;                                             // store it for selection
                                                }
                                            }
                                        }

                                        Point nextFrame2 = colorChoice.getLocation();
                                        // The NIL list sits one row below the palette's position
                                        // and uses the wider choiceWidth (235 against 177).
                                        colorChoice.setBounds(nextFrame2.x, rowTop + 30, choiceWidth, lastRow);
                                        colorChoice.select(counter2);
                                    }
                                    else
                                    {
                                        dup = -1;
                                    }
                                }
                                else
                                {
                                    dup = -1;
                                }

                                // dup is -1 here when the set was null or empty, which leads to
                                // the none option below.
                                if ((dup >= 0) && (nilCheckbox != null))
                                {
                                    nilCheckbox.setState(true);

                                    hintLabel.setVisible(false);
                                    colorChoice.setVisible(true);
                                    modeChoice.setVisible(false);
                                    commentField.setVisible(false);
                                }

                                break;
//
// ------------------------  TEXT  ------------------------------------
//
                            case 2:
                                commentField.setText(object.h());

                                Point nextFrame3 = commentField.getLocation();
                                // The text field takes the full fieldWidth (355) on the text
                                // option's row.
                                commentField.setBounds(nextFrame3.x, rowTop + 60, fieldWidth, lastRow);

                                optionCheckbox3.setState(true);
                                commentField.setVisible(true);

                                hintLabel.setVisible(false);
                                colorChoice.setVisible(false);
                                modeChoice.setVisible(false);

                                break;
//
// ------------------------  COMMENT  ------------------------------------
//
                            case 3:
                                commentField.setText(object.h());

                                // Modes are added only once; later calls keep the existing items.
                                if (modeChoice.getItemCount() == 0)
                                {
                                    String entry[] = Environment.aj(logName);

                                    for (int i = 0; i < entry.length; i++)
                                    {
                                        modeChoice.addItem(entry[i]);
                                    }
                                }

                                Point nextFrame4 = commentField.getLocation();
                                commentField.setBounds(nextFrame4.x, rowTop + 90, fontSize, lastRow);
                                // Worked numbers: with the field at x 12 and 235 wide, the mode
                                // choice starts at x 249 on y 130 inside the panel and ends at
                                // 369, within the 380 panel width.
                                modeChoice.setLocation(nextFrame4.x + fontSize + 2, rowTop + 90);
                                modeChoice.select(Environment.d(object.a(), logName));

                                listTextCheckbox.setState(true);
                                modeChoice.setVisible(true);
                                commentField.setVisible(true);

                                hintLabel.setVisible(false);
                                colorChoice.setVisible(false);

                                break;

                            default:
                                // Unknown type codes are shown as the none option.
                                dup = -1;
                                break;
                        }
                    }

                    // Also reached for a null key or an empty NIL set. The hint label replaces all
                    // option fields.
                    if (dup < 0)
                    {
                        noneCheckbox.setState(true);

                        colorChoice.setVisible(false);
                        modeChoice.setVisible(false);
                        commentField.setVisible(false);
                        hintLabel.setVisible(true);
                    }

                    // Remembered so the next call can keep an unchanged palette or NIL list.
                    currentId = dup;
                }
            }
            catch (Exception e) {}
        }
    }        //refreshFields


//----------------------  closes the dialog when its window is closed  ----------------------

    class DialogCloseListener extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing the window takes the same close() path as Cancel and Escape.
            close();
        }}        // AnnotationDialog.DialogCloseListener ===========================================

//-------------------------------------------------------------------------------------------
//
//    ACTION events of buttons and text fields
//
//-------------------------------------------------------------------------------------------

    class ButtonActionListener implements ActionListener
    {
        public void actionPerformed( ActionEvent ae )
		{	try
			{	if( ae.getSource().equals( firstButton ) )
					commitAnnotation();
				else if( ae.getSource().equals( cancelButton ) )
				{	close();
				}
				else if( ae.getSource().equals( actionButton1 ) )
				{	if( autoScroll )
						resultText = document.getStateSnapshot();
					else
						resultText = null;
					// With autoScroll off, the state is set from null rather than from a document
					// snapshot.
					annotation.setState( resultText, document );
					refreshFields( annotation, document );
				}
				else if( ae.getSource().equals( actionButton ) )
				{	document.runCollection( annotation.getCollectionId() );
					// The canvas is released after the collection run has been started.
					startWatcher();
				}
			}
			catch( Exception e ){}
		}}        // AnnotationDialog.ButtonActionListener ============================================

//-------------------------------------------------------------------------------------------
//
//    MOUSE listener for pressed mouse button
//
//-------------------------------------------------------------------------------------------

    class MousePressListener extends MouseAdapter
    {
        public void mousePressed( MouseEvent me )
		{	try
			{	if( me.getSource().equals( actionButton1 ) || me.getSource().equals( actionButton ) )
					activeComponent = ( Component )me.getSource();
			}
			catch( Exception e ){}
			// Set even when the source check throws, so it keeps tracking press and release.
			pressed = true;
		}

        public void mouseReleased( MouseEvent me ){	pressed = false;	}}        // AnnotationDialog.MousePressListener ==================

//-------------------------------------------------------------------------------------------
//
//    KEY listener events
//
//-------------------------------------------------------------------------------------------

    class DialogKeyListener extends KeyAdapter
    {
        public void keyPressed( KeyEvent ke )
		{	try
			{	if( ke.getKeyCode() == KeyEvent.VK_ESCAPE )
				{	close();
				}
				else if( ( ke.getKeyCode() == KeyEvent.VK_ENTER ) && ( firstButton != null ) )
				{	if( ke.getSource().equals( firstButton ) )
						commitAnnotation();
					else
						close();
				}
			}
			catch( Exception e ){}
		}}        //AnnotationDialog.DialogKeyListener  ==================

//-------------------------------------------------------------------------------------------
//
//    FOCUS listener: the focused component becomes the default button
//
//-------------------------------------------------------------------------------------------

    class FieldFocusListener extends FocusAdapter
    {
        public void focusGained( FocusEvent fe )
		{	try{	activeComponent = ( Component )fe.getSource();	}catch( Exception e ){}
		}}
	private long pendingTime = 0;
	private Object monitor = new Object();
	private String defaultText = "";

	/**
	 * Reads the edited fields back into the annotation and closes the dialog. Close runs even when
	 * no annotation is set, but an exception before it skips the close and only prints a stack
	 * trace.
	 */
	private final void commitAnnotation()
	{	try
		{	if( annotation != null )
			{	collectResult();

				ready = false;
				// Each flag compares a current value with the one loaded at open. The key is
				// compared before lowercasing, so a case-only edit still counts as a change.
				boolean updateKey = Environment.differ( annotation.getKey(), context.getText() ),
						updateName = Environment.differ( annotation.getName(), secondaryInput.getText() ), updateLabel = Environment.differ( label, initialKey ), updateResults = Environment.differ( resultText, initialText );
				
				// Null or empty input becomes an empty key; any other input is stored lowercased.
				String s = context.getText();
				if( AppUtil.isEmpty( s ) )
					s = "";
				else
					s = s.toLowerCase();
				if( updateKey )
					annotation.setKey( s.toLowerCase() );
				if( updateName )
					annotation.setName( secondaryInput.getText() );
				// Unchanged label and state are written back from their saved originals, so edits
				// made while the dialog was open are undone.
				if( !updateLabel )
					annotation.setLabel( initialKey );
				if( !updateResults )
					annotation.setState( initialText, document );
				// Only a real change adds the annotation through addEntry; otherwise it is just
				// restored.
				if( updateKey || updateName || updateLabel || updateResults )
				{	if( updateLabel )
						annotation.setLabel( label );
					if( updateResults )
						annotation.setState( resultText, document );
					addEntry( annotation );
				}
			}
			close();
		}
		catch( Exception e1 )
		{	e1.printStackTrace();
		}
	}

	/**
	 * Returns false only when all four hold: flag 228 is on with signatures enabled, the document
	 * has unsaved changes, display mode is 0, and the provider is "(NONE)".
	 */
	public final boolean isSignatureAllowed( DocumentPanel d )
	{	return( !FeatureFlags.isEnabled( 228 ) || !AppUtil.signaturesEnabled() ) || !d.hasUnsavedChanges() || ( d.getDisplayMode() != 0 ) || !SecuritySettings.provider.equals( "(NONE)" );
	}

	/**
	 * Releases the canvas on its own thread named logName, so the caller does not wait for it.
	 */
	private final void startWatcher()
	{	new NamedThread( logName, new CanvasReleaser() ).start();
	}

	class CanvasReleaser implements Runnable
	{	public void run()
		{	try{	canvas.release( false, false );	}catch( Exception e ){}
		}}

	class DelayedNotifier implements Runnable
	{	ProgressListener target;
		int delay = 2000;
		public DelayedNotifier( ProgressListener eventListener, int delay )
		{	this.target = eventListener;
			this.delay = delay;
		}
		/**
		 * Runs once. It waits delay milliseconds, then sends command 10 before 16.
		 */
		public final void run()
		{	try
			{	AppUtil.sleep( delay, 41, logName );
				target.dispatch( new DocumentCommand( this, 10, "" ) );
				target.dispatch( new DocumentCommand( this, 16, "" ) );
				Environment.cleanUp( null );
			}
			catch(Exception e){}
			finally{	target = null;	}
		}}
  private long extraX = 0L;

  //
  // Threads
  //
  class AnnotationSendTask implements Runnable
  {
    DocumentPanel document = null;
    URL url = null;
    ProgressListener target = null;
    String title = null;
    String sendKey = null;
    DocumentPanel reference = null;
    String prefix = null;
    String message = null;
    boolean flag = true;
    boolean[] flagsA = null;
    boolean[] flagsB = null;
    boolean succeeded = true;

    public AnnotationSendTask(URL url, String sendKey, String title, DocumentPanel document, ProgressListener target, DocumentPanel reference, String prefix, String message, boolean flag, boolean[] flagsA, boolean[] flagsB)
    {
      this.document = document;
      this.url = url;
      this.sendKey = sendKey;
      this.target = target;
      this.title = title;
      this.reference = reference;
      this.prefix = prefix;
      this.message = message;
      this.flag = flag;
      this.flagsA = flagsA;
      this.flagsB = flagsB;
    }

    public boolean getSucceeded()
    {
      return this.succeeded;
    }

    public void run()
    {
      Environment.enterThread(logTag(AnnotationDialog.this));
      try
      {
        this.document.setInteractive(true);
        setCurrentText(AnnotationDialog.this, "");
        boolean retry = true;
        AnnotationSet set = null;
        boolean hadErrors = false;
        // Outer loop: one pass drains every pending set. It runs again only when the user accepts
        // the retry prompt, which re-queues the failed set.
        while (retry)
        {
          if (AppUtil.isDebug())
            Log.debug(logTag(AnnotationDialog.this), "sendThread 1");
          retry = false;
          long start = System.currentTimeMillis();
          setSending(AnnotationDialog.this, false);
          try
          {
            if (getPendingSets(AnnotationDialog.this) != null)
            {
              if (getPendingSets(AnnotationDialog.this).size() > 0)
              {
                while (getPendingSets(AnnotationDialog.this).size() > 0)
                {
                  set = (AnnotationSet)getPendingSets(AnnotationDialog.this).get(0);
                  AnnotationSet backup = null;
                  if (set != null)
                    backup = set.copy(this.reference);
                  getPendingSets(AnnotationDialog.this).remove(0);
                  // A single attempt. The loop body drops attempts to 0, so sendAnnotations is
                  // called at most once per set per pass.
                  int attempts = 1;
                  boolean errorsBefore = hasErrors(AnnotationDialog.this);
                  boolean sent = false;
                  setSending(AnnotationDialog.this, false);
                  // A blank send key selects the sendAnnotations overload without key, message and
                  // page-navigation arguments.
                  if (AppUtil.isBlank(this.sendKey))
                  {
                    while ((attempts > 0) && (!(sent = saveAnnotations(set, this.url, this.title, this.document, this.reference, this.target, this.prefix, this.flagsA, this.flagsB))))
                    {
                      attempts--;
                      if (!hasErrors(AnnotationDialog.this))
                      {
                        setSending(AnnotationDialog.this, false);
                        if (AppUtil.isDebug())
                          Log.debug(logTag(AnnotationDialog.this), "Retrying...");
                      }
                    }
                  }
                  else
                  {
                    while ((attempts > 0) && (!(sent = sendAnnotations(set, this.url, this.sendKey, this.title, this.document, this.target, this.prefix, this.document.canNavigatePages(), this.message, this.flag, this.flagsA, this.flagsB))))
                    {
                      attempts--;
                      if (!hasErrors(AnnotationDialog.this))
                      {
                        setSending(AnnotationDialog.this, false);
                        if (AppUtil.isDebug())
                          Log.debug(logTag(AnnotationDialog.this), "Retrying...");
                      }
                    }
                  }
                  // The error flag stays set when this set's send or an earlier set's failed, so
                  // the finally block prompts for it.
                  setErrors(AnnotationDialog.this, errorsBefore || hasErrors(AnnotationDialog.this));
                  this.succeeded = sent;
                  // Put the set back as it was before the failed send.
                  if ((!this.succeeded) && (backup != null) && (set != null))
                  {
                    set.clear();
                    set.restore(backup);
                  }
                }
              }
              else if (AppUtil.isDebug())
                Log.debug(logTag(AnnotationDialog.this), "Annotations not sent (empty)");
            }
          }
          catch (Exception e)
          {
            // Any exception here abandons all remaining pending sets for this pass. The error text
            // is kept for the prompts in finally.
            setSending(AnnotationDialog.this, true);
            setErrorText(AnnotationDialog.this, e.toString());
            if (AppUtil.isDebug())
              Log.debug(logTag(AnnotationDialog.this), "Annotation send failed...");
            e.printStackTrace();
            try
            {
              AppUtil.showTimedMessage(localize(AnnotationDialog.this, 479), localize(AnnotationDialog.this, 486) + "\n" + e.toString(), this.document, 60, null, null, logTag(AnnotationDialog.this));
            }
            catch (Exception ignored)
            {
            }
          }
          finally
          {
            boolean nullPointer = false;
            try
            {
              if (hasErrors(AnnotationDialog.this))
                hadErrors = true;
              if ((AppUtil.isDebug()) || (hasErrors(AnnotationDialog.this)))
              {
                if (hasErrors(AnnotationDialog.this))
                {
                  Log.debug(logTag(AnnotationDialog.this), "Send complete with errors (" + (System.currentTimeMillis() - start) + " milliseconds)");
                  if (!AppUtil.isQuietMode())
                  {
                    // Error text that mentions a null pointer gets its own message and is never
                    // offered for retry.
                    if ((getErrorText(AnnotationDialog.this) != null) && (getErrorText(AnnotationDialog.this).toLowerCase().indexOf("nullpointer") >= 0))
                      nullPointer = true;
                    if (!nullPointer)
                    {
                      try
                      {
                        // Other popups are suppressed while the retry or failure message is up,
                        // and are re-enabled in finally even if showing it throws.
                        AppUtil.setPopupsEnabled(false);
                        // The retry prompt exists only when feature 98 is enabled. Otherwise the
                        // failure is just reported and the loop ends.
                        if (FeatureFlags.isEnabled(98))
                        {
                          if (AppUtil.isDebug())
                            Log.debug(logTag(AnnotationDialog.this), "sendThread qr1");
                          if (AppUtil.showRetryQuestion(localize(AnnotationDialog.this, 479), localize(AnnotationDialog.this, 486) + "\n(" + getErrorText(AnnotationDialog.this) + ")\n" + localize(AnnotationDialog.this, 489), this.document, this.target, logTag(AnnotationDialog.this)))
                          {
                            retry = true;
                            // The last set handled goes back onto the pending list, so the next
                            // outer pass sends it again.
                            getPendingSets(AnnotationDialog.this).add(set);
                            setCurrentText(AnnotationDialog.this, null);
                          }
                        }
                        else
                        {
                          if (AppUtil.isDebug())
                            Log.debug(logTag(AnnotationDialog.this), "sendThread f1");
                          retry = false;
                          if (DocumentPanel.verbose)
                            AppUtil.showMessage(localize(AnnotationDialog.this, 479), localize(AnnotationDialog.this, 486) + "\n" + "\n(" + getErrorText(AnnotationDialog.this) + ")", this.document, null, null, logTag(AnnotationDialog.this), false);
                          else
                            AppUtil.showListenerMessage(localize(AnnotationDialog.this, 479), localize(AnnotationDialog.this, 486) + "\n" + "\n(" + getErrorText(AnnotationDialog.this) + ")", (ProgressListener)null, logTag(AnnotationDialog.this));
                        }
                      }
                      catch (Exception ignored)
                      {
                      }
                      finally
                      {
                        AppUtil.setPopupsEnabled(true);
                      }
                    }
                    else
                    {
                      retry = false;
                      nullPointer = true;
                    }
                  }
                  else
                  {
                    // In quiet mode errors are never prompted and never retried.
                    retry = false;
                  }
                }
                else
                {
                  Log.debug(logTag(AnnotationDialog.this), "Send complete (" + (System.currentTimeMillis() - start) + " milliseconds)");
                }
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            if (nullPointer)
            {
              if (AppUtil.isDebug())
                Log.debug(logTag(AnnotationDialog.this), "sendThread fs");
              AppUtil.showMessage(localize(AnnotationDialog.this, 479), localize(AnnotationDialog.this, 528) + "\n" + localize(AnnotationDialog.this, 529), this.document, null, null, logTag(AnnotationDialog.this), false);
            }
            if ((!AppUtil.isQuietMode()) && (!nullPointer))
            {
              try
              {
                // Event 23 is fired on the reference panel only when errors remain, and never in
                // quiet mode or after a null pointer failure.
                if (hasErrors(AnnotationDialog.this))
                  this.reference.fireEvent(new EventFlag(this.document, 23, this.reference.getCurrentState()));
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
            if (!retry)
            {
              // On the final pass, a success message appears only if an earlier pass failed and
              // this one did not. The delayed notifier is started either in that case or when
              // there is no canvas.
              if ((!AppUtil.isQuietMode()) && (!nullPointer) && ((hadErrors && !hasErrors(AnnotationDialog.this)) || (getCanvas(AnnotationDialog.this) == null)))
              {
                if (AppUtil.isDebug())
                  Log.debug(logTag(AnnotationDialog.this), "sendThread rc");
                if ((hadErrors) && (!hasErrors(AnnotationDialog.this)))
                  AppUtil.showMessage(localize(AnnotationDialog.this, 479), localize(AnnotationDialog.this, 480), this.document, null, null, logTag(AnnotationDialog.this), false);
                new NamedThread(logTag(AnnotationDialog.this), new DelayedNotifier(this.target, 300)).start();
              }
              // These references are dropped only when no retry follows, because a retry pass
              // still needs them.
              this.url = null;
              this.title = null;
              this.reference = null;
            }
          }
        }
      }
      finally
      {
        try
        {
          Environment.setStatus(null);
          // Runs however the loop ended, including by an exception, so listeners always receive
          // command 16 and the status line is cleared.
          if (this.target != null)
            this.target.handleEvent(new DocumentCommand(this, 16, ""));
        }
        catch (Exception ignored)
        {
        }
        try
        {
          this.target = null;
          // The document is made non-interactive here, matching the setInteractive(true) at the
          // start of run. document is then nulled in the inner finally even if this call throws.
          this.document.setInteractive(false);
        }
        finally
        {
          this.document = null;
          if (AppUtil.isDebug())
            Log.debug(logTag(AnnotationDialog.this), "Send thread finishing");
          setCurrentText(AnnotationDialog.this, null);
          // The next send starts a thread of its own (sendAnnotations starts one only while none
          // is recorded, and its wait loop runs until the record is cleared).
          sendThread = null;
        }
      }
    }}

  //
  // Annotation text listener.
  // Used to commit text after it's modified.
  //
  class AnnotationTextListener
    implements DialogCallback
  {
    long id = -1L;
    boolean editable = true;
    String text = null;
    boolean multiline = false;
    ColorSelectionListener annotation = null;
    InputDialog field = null;

    public AnnotationTextListener(ColorSelectionListener annotation, long id, boolean editable, String text, boolean multiline)
    {
      this.annotation = annotation;
      this.id = id;
      this.editable = editable;
      this.text = text;
      this.multiline = multiline;
    }

    public void setField(InputDialog field)
    {
      this.field = field;
    }

    public final void focus()
    {
      if (this.field != null)
        this.field.requestFocus();
    }

    public final ColorSelectionListener getAnnotation()
    {
      return this.annotation;
    }

    public final long getId()
    {
      return this.id;
    }

    public final long getItemId()
    {
      return getId();
    }

    public final long getAnnotationId()
    {
      return getId();
    }

    public final ColorSelectionListener getDialog()
    {
      return getAnnotation();
    }

    public final void bringToFront()
    {
      focus();
    }

    public void onInit(InputDialog dialog)
    {
      setField(dialog);
    }

    public void onClose(InputDialog dialog, String text, boolean cancelled)
    {
      commitText(dialog, text, cancelled);
    }

    public void onDispose()
    {
    }

    /**
     * Commits or cancels a text edit on the annotation found by id on the canvas. Nothing but
     * release happens if no annotation has that id.
     */
    public void commitText(InputDialog input, String value, boolean cancelled)
    {
      boolean reopen = false;
      Annotation annotation = null;
      try
      {
        boolean changed = false;
        boolean finish = true;
        annotation = getCanvas(AnnotationDialog.this).getAnnotations().get(String.valueOf(this.id));
        if (annotation != null)
        {
          // Cancelling only restores the saved rectangle when the edit is not direct text. A
          // cancelled direct-text edit takes the commit path.
          if ((cancelled) && (!isDirectText(AnnotationDialog.this)))
          {
            if ((cancelled) && (getPendingRect(AnnotationDialog.this) != null))
            {
              annotation.applyEdit(getCanvas(AnnotationDialog.this), getPendingRect(AnnotationDialog.this));
              setPendingRect(AnnotationDialog.this, null);
            }
          }
          else
          {
            // Text longer than the allowed maximum is reported and the edit stays open.
            if ((AppUtil.getMaxTextLength() > 0) && (value.length() > AppUtil.getMaxTextLength()))
            {
              String message = AppUtil.replace(localize(AnnotationDialog.this, 1090), "<#>", "" + AppUtil.getMaxTextLength());
              AppUtil.showCanvasMessage(Resources.getAppTitle(), message, getCanvas(AnnotationDialog.this), logTag(AnnotationDialog.this));
              finish = false;
              setCurrentText(AnnotationDialog.this, input.getValue());
              // The original text is saved for a later cancel only when no rectangle is already
              // pending.
              if (getPendingRect(AnnotationDialog.this) == null)
                setPendingText(AnnotationDialog.this, this.text);
            }
            changed = setText2(annotation, value, this.text, this.multiline);
          }
          if (finish)
          {
            setPendingRect(AnnotationDialog.this, null);
            getCanvas(AnnotationDialog.this).endEdit(annotation, changed, this.editable);
          }
          else
          {
            reopen = true;
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        // release runs before any reopen, so this listener and its annotation are out of the
        // tracking lists before beginEdit can register new ones.
        release();
      }
      if (reopen)
        getCanvas(AnnotationDialog.this).beginEdit(annotation, this.editable, this.multiline);
      input = null;
    }

    /**
     * Removes only the first matching entry from each list. Errors are swallowed so the second
     * removal still runs after the first fails.
     */
    public final void release()
    {
      try
      {
        if (getListeners(AnnotationDialog.this) != null)
          for (int i = 0; i < getListeners(AnnotationDialog.this).size(); i++)
            if (((AnnotationTextListener)getListeners(AnnotationDialog.this).get(i)).equals(this))
            {
              getListeners(AnnotationDialog.this).remove(i);
              break;
            }
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (getItemMap(AnnotationDialog.this) != null)
          for (int j = 0; j < getItemMap(AnnotationDialog.this).size(); j++)
            if (((ColorSelectionListener)getItemMap(AnnotationDialog.this).get(j)).equals(this.annotation))
            {
              getItemMap(AnnotationDialog.this).remove(j);
              break;
            }
      }
      catch (Exception ignored)
      {
      }
      this.annotation = null;
      this.field = null;
    }

    public void onFocusGained(InputDialog input, FocusEvent event)
    {
      AnnotationDialog.this.focused = true;
    }

    public void onFocusLost(InputDialog input, FocusEvent event)
    {
      AnnotationDialog.this.focused = false;
    }}

  //
  // Worker thread.
  //
  class AnnotationWorker implements Runnable
  {
    Graphics graphics = null;
    Rect bounds = null;
    Component component = null;
    ProgressListener listener = null;
    Annotation request = null;
    long since = 0L;
    Image2 document = null;

    public AnnotationWorker(Graphics graphics, Rect bounds, Component component, Image2 document, ProgressListener listener, Annotation request)
    {
      this.graphics = graphics;
      this.component = component;
      this.document = document;
      this.listener = listener;
      this.request = request;
      this.bounds = bounds;
    }

    public void update(Annotation request, Rect bounds)
    {
      this.request = request;
      this.bounds = bounds;
      setRunning(AnnotationDialog.this, true);
    }

    public void run()
    {
      // Holding the shared lock for the whole run means at most one worker is repainting at a time
      // across all dialogs.
      synchronized (getLock(AnnotationDialog.this))
      {
        try
        {
          setRunning(AnnotationDialog.this, true);
          // The running flag is cleared at the start of each pass. The loop only repeats if
          // something sets it again while the pass is waiting or painting, so a request that
          // arrives mid-pass gets one more pass instead of a second worker.
          while (isRunning(AnnotationDialog.this))
          {
            setRunning(AnnotationDialog.this, false);
            // An annotation counts as settled 250 ms after its last update or move, polled every
            // 100 ms. Example: updated at t=1000, polled at 1200, not settled, so sleep. Polled at
            // 1300, 300 >= 250, so ready once the document has no pending work.
            int settleTime = 250;
            boolean ready = false;
            // Wait until the annotation has settled before repainting.
            if ((AppUtil.quickRefresh && this.request.hitTest(getClickX(AnnotationDialog.this))) || (!this.request.hitTest(getClickY(AnnotationDialog.this), isPointerDown(AnnotationDialog.this))))
            {
              if ((this.request.getUpdateTime() > 0) && (this.request.isPendingUpdate()))
              {
                while (true)
                {
                  if ((this.request.getUpdateTime() <= 0) || (!this.request.isPendingUpdate()))
                    break;
                  if (System.currentTimeMillis() - this.request.getUpdateTime() >= settleTime)
                  {
                    if (this.document.getPendingCount() == 0)
                    {
                      ready = true;
                      break;
                    }
                    AppUtil.sleep(100, 4000, logTag(AnnotationDialog.this));
                  }
                  else
                  {
                    AppUtil.sleep(100, 4000, logTag(AnnotationDialog.this));
                  }
                }
              }
              else if ((this.request.getUpdateTime() <= 0) && (this.request.isPendingUpdate()))
              {
                while (this.request.isPendingUpdate())
                {
                  if (this.document.getPendingCount() == 0)
                  {
                    ready = true;
                    break;
                  }
                  AppUtil.sleep(100, 4000, logTag(AnnotationDialog.this));
                }
              }
            }
            else if ((this.request.getMoveTime() > 0) && (this.request.isPendingUpdate()))
            {
              while (true)
              {
                if ((this.request.getMoveTime() <= 0) || (!this.request.isPendingUpdate()))
                  break;
                // The move-time path marks ready on elapsed time alone and does not consult the
                // document's pending count.
                if (System.currentTimeMillis() - this.request.getMoveTime() >= settleTime)
                {
                  ready = true;
                  break;
                }
                AppUtil.sleep(100, 4000, logTag(AnnotationDialog.this));
              }
            }
            else if ((this.request.getMoveTime() <= 0) && (this.request.isPendingUpdate()))
            {
              while (this.request.isPendingUpdate())
              {
                if (this.document.getPendingCount() == 0)
                {
                  ready = true;
                  break;
                }
                AppUtil.sleep(100, 4000, logTag(AnnotationDialog.this));
              }
            }
            // The request is rechecked because the update may have been cleared while this thread
            // slept.
            if ((ready) && (this.request.isPendingUpdate()))
            {
              setPendingRect(AnnotationDialog.this, this.bounds);
              this.request.clearUpdate();
              this.request.clearMove();
              if (this.document != null)
              {
                // Offscreen painting waits for any render or paint already in progress, so the two
                // never draw into the same buffer together.
                while ((isBusyRendering(AnnotationDialog.this)) || (isBusyPaint(AnnotationDialog.this)))
                  AppUtil.sleep(100, 4001, logTag(AnnotationDialog.this));
                paintCanvas(AnnotationDialog.this, this.document.getOffscreenGraphics(), this.document, this.listener);
                continue;
              }
              paintCanvas(AnnotationDialog.this, this.graphics, this.document, this.listener);
            }
          }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
          // Clearing refreshTask lets a new worker be created for the next request, including when
          // this one ended through an exception.
          AnnotationDialog.this.refreshTask = null;
          this.request = null;
          this.bounds = null;
          this.component = null;
          this.document = null;
          this.listener = null;
          this.graphics = null;
        }
      }
    }}

  //
  // Helpers - Marker management
  //
  class AnnotationMarker
  {
    int width = 0;
    int height = 0;
    String name = null;
    String tooltip = null;
    Rect bounds = new Rect(0L, 0L, 0L, 0L);
    int priority = 0;
    String imageName = null;
    int iconIndex = -1;
    Image image = null;
    Image colorImage = null;
    Image selectedImage = null;
    Image selectedColorImage = null;
    Image grayImage = null;
    int normalIcon = 0;
    int selectedIcon = 0;
    int sizeX = 11;
    int sizeY = 11;
    String imageBase = AppUtil.getResourcePath(4);
    boolean visible = true;
    boolean enabled = true;
    int state = 0;

    public AnnotationMarker(String name, int width, int height, int iconIndex, int normalIcon, String tooltip)
    {
      // With no selected icon given, -1 is passed for it.
      this(name, width, height, iconIndex, normalIcon, -1, tooltip);
    }

    public AnnotationMarker(String name, int width, int height, int iconIndex, int normalIcon, int selectedIcon, String tooltip)
    {
      this.name = name;
      this.width = width;
      this.height = height;
      this.iconIndex = iconIndex;
      this.normalIcon = normalIcon;
      this.selectedIcon = selectedIcon;
      this.tooltip = tooltip;
      setMaxWidth(Math.max(width, this.width));
      setMaxHeight(Math.max(height, this.height));
      // The anchor sits one pixel past the marker size. Example: a 20x16 marker sets the anchor to
      // 21,17.
      setAnchorX(AnnotationDialog.this, width + 1);
      setAnchorY(AnnotationDialog.this, height + 1);
      updateMetrics(AnnotationDialog.this);
    }

    public String getTooltip()
    {
      return this.tooltip;
    }

    public void setVisible(boolean visible)
    {
      this.visible = visible;
    }

    public boolean getVisible()
    {
      return this.visible;
    }

    public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }

    public boolean getEnabled()
    {
      return this.enabled;
    }

    public Image getImage(ProgressListener listener)
    {
      return getImage(listener, null);
    }

    /**
     * A hidden marker is drawn with its gray icon instead of its normal or selected one.
     */
    public Image getImage(ProgressListener listener, Color color)
    {
      if (this.visible)
        return loadImage(listener, color);
      return loadGrayImage(listener);
    }

    public final void setState(int state)
    {
      this.state = state;
    }

    public final int getState()
    {
      return this.state;
    }

    /**
     * Four variants are cached lazily: selected or normal state, each with or without colour. Each
     * is loaded once, so later calls with a different colour return the first one loaded.
     */
    public Image loadImage(ProgressListener listener, Color color)
    {
      try
      {
        if (this.state != 0)
        {
          if (color != null)
          {
            // The alternate path is the image base with ".gif" replaced by ".v1".
            if (this.selectedColorImage == null)
              this.selectedColorImage = ResourceTable.loadIcon(this.selectedIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotationDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, color, logTag(AnnotationDialog.this));
            return this.selectedColorImage;
          }
          if (this.selectedImage == null)
            this.selectedImage = ResourceTable.loadIcon(this.selectedIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotationDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, null, logTag(AnnotationDialog.this));
          return this.selectedImage;
        }
        if (color != null)
        {
          if (this.colorImage == null)
            this.colorImage = ResourceTable.loadIcon(this.normalIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotationDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, color, logTag(AnnotationDialog.this));
          return this.colorImage;
        }
        if (this.image == null)
          this.image = ResourceTable.loadIcon(this.normalIcon, 0, this.sizeX, this.sizeY, getCanvas(AnnotationDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, null, logTag(AnnotationDialog.this));
      }
      catch (Exception ignored)
      {
      }
      // Reached after the normal, uncoloured load, or when a load throws. In the throw case the
      // normal image is returned whatever the state, and it may be null.
      return this.image;
    }

    public Image loadGrayImage(ProgressListener listener)
    {
      try
      {
        // Variant argument 1 selects the gray form, in place of 0 used for the other icons.
        if (this.grayImage == null)
          this.grayImage = ResourceTable.loadIcon(this.normalIcon, 1, this.sizeX, this.sizeY, getCanvas(AnnotationDialog.this), this.imageBase, AppUtil.replace(this.imageBase, ".gif", ".v1"), listener, null, logTag(AnnotationDialog.this));
      }
      catch (Exception ignored)
      {
      }
      return this.grayImage;
    }

    public String getName()
    {
      return this.name;
    }

    public ToolButton createButton(jiPanel panel)
    {
      return new ToolButton(this.width, this.height);
    }

    /**
     * Copies the fields, so later changes to the caller's Rect do not move this marker.
     */
    public void setBounds(Rect rect)
    {
      this.bounds.x = rect.x;
      this.bounds.y = rect.y;
      this.bounds.width = rect.width;
      this.bounds.height = rect.height;
    }

    public Rect getBounds4()
    {
      return this.bounds;
    }

    public Rect getBounds()
    {
      return getBounds4();
    }

    public Image getIcon(ProgressListener listener)
    {
      return getImage(listener);
    }

    public Image getIcon(ProgressListener listener, Color color)
    {
      return getImage(listener, color);
    }

    /** The toggle value (0 off, 1 on) that selects the normal or the selected icon. */
    public final int getValue()
    {
      return getState();
    }

    public final void setValue(int value)
    {
      setState(value);
    }

    /**
     * Checked markers apply to the selected annotation and are laid out and shown; an active
     * marker is drawn with its own icon and can be pressed, an inactive one is gray.
     */
    public boolean isChecked()
    {
      return getEnabled();
    }

    public void setChecked(boolean checked)
    {
      setEnabled(checked);
    }

    public boolean isShown()
    {
      return isChecked();
    }

    public boolean isActive()
    {
      return getVisible();
    }

    public void setActive(boolean active)
    {
      setVisible(active);
    }

    /** The room the marker's icon takes in the tool bar. */
    public Extent measure(jiPanel panel)
    {
      return new Extent(this.width, this.height);
    }

    public void setPriority(int priority)
    {
      this.priority = priority;
    }

    public int getPriority()
    {
      return this.priority;
    }

    public String getKey()
    {
      // String concatenation turns a null image name into "null", so a marker with no name and no
      // icon index still yields a key.
      return resolveImageName() + AnnotationDialog.getSuffix(AnnotationDialog.this);
    }

    /**
     * The localised name is cached on first use, so later changes to the localisation are not
     * picked up.
     */
    private String resolveImageName()
    {
      if (this.imageName != null)
        return this.imageName;
      if (this.iconIndex >= 0)
      {
        this.imageName = localize(AnnotationDialog.this, this.iconIndex);
        return this.imageName;
      }
      return null;
    }}        // AnnotationDialog.ChoiceListener  ==================




  // ------------------------------------------------------------------------------------------
  // Short forms of members of the dialog: each reads or runs the member that holds the value or
  // the work.
  // ------------------------------------------------------------------------------------------

  private String getResourceText(int id)
  {
    return localize(id);
  }

  private String translate(int id)
  {
    return localize(id);
  }

  static String localize(AnnotationDialog d, int id)
  {
    return d.localize(id);
  }

  private final AnnotationSet parseAnnotationLines(DocumentPanel document, ProgressListener listener, String encoding, String[] lines, boolean transformed, boolean useSize, boolean wangSaving) throws Exception
  {
    return parseAnnotations(document, listener, encoding, lines, transformed, useSize, wangSaving);
  }

  private boolean matchesTag(String s, int type)
  {
    return isTypeTag(s, type);
  }

  private String extractParam(String name, boolean flag, String params)
  {
    return getParameterValue(name, flag, params);
  }

  private final boolean setText2(Annotation item, String value, String oldText, boolean createNew)
  {
    return setFieldText(item, value, oldText, createNew);
  }

  private final void paintItem(AnnotationMarker item, Graphics g, DocumentPanel doc, ProgressListener evt, boolean selected, Annotation editWith)
  {
    paintCell(item, g, doc, evt, selected, editWith);
  }

  private final void paintLabel(Graphics g, Component component, ProgressListener progress, Annotation annotation)
  {
    paintOverlayItem(g, component, progress, annotation);
  }

  private final void paintOverlay(Graphics g, Rect area, Component component, Image2 doc, ProgressListener progress, Annotation annotation)
  {
    scheduleRepaint(g, area, component, doc, progress, annotation);
  }

  /** Closes the properties dialog; reset2 takes everything else down itself. */
  private final void close2()
  {
    close();
  }

  /** Leaves the dialog's edit state before close() takes its fields down. */
  private final void stopEditing()
  {
    editing = false;
  }

  /** Shows how far the annotation data has been read (percent) on the status line. */
  private final void reportProgress(DocumentPanel document, int percent)
  {
    Environment.showStatus(percent + "%");
  }

  /**
   * Adding an annotation needs a document, annotations switched on and annotating allowed for
   * this viewer.
   */
  private final boolean canAddAnnotation(DocumentPanel document)
  {
    return document != null && Environment.annotationsEnabled() && AppUtil.canAnnotate(logName);
  }

  /**
   * A stamp whose text reads "image:<name>" shows that image; any other text makes a text stamp.
   */
  private final void applyStampText(DocumentPanel document, Annotation annotation, String text)
  {
    if (text != null && text.toLowerCase().startsWith("image:"))
    {
      annotation.setResource(text.substring(6));
      annotation.setTextStamp(false);
    }
    else
    {
      annotation.setTextStamp(!AppUtil.isEmpty(text));
    }
  }

  /**
   * Content engine data that did not come through the transformation carries no fn rights: the
   * annotation keeps its modify right and takes the server defaults for security and delete.
   */
  private final PermissionSet applyCeSecurity(Annotation item, PermissionSet permissions, DocumentPanel document)
  {
    PermissionSet rights = permissions.copy();
    rights.set(permissions.canModify(), Permission.defaultEditSecurity, Permission.defaultDelete);
    return rights;
  }

  private final P8SecurityDialog createP8SecurityDialog(String logName, DocumentPanel document)
  {
    FilenetSecurity library = loadFilenetSecurity(logName, document);
    return library == null ? null : new P8SecurityDialog(library);
  }

  private final CustomSecurityDialog createCustomSecurityDialog(String logName, DocumentPanel document)
  {
    CustomSecurity library = loadCustomSecurity(logName, document);
    return library == null ? null : new CustomSecurityDialog(library);
  }

  /** The selected pages (index 0 is page 1) as page number strings. */
  private static Vector selectedPageKeys(boolean[] selected)
  {
    Vector keys = new Vector();
    if (selected != null)
      for (int i = 0; i < selected.length; i++)
        if (selected[i])
          keys.addElement(String.valueOf(i + 1));
    return keys;
  }

  // State the inner classes reach through their dialog.

  static String logTag(AnnotationDialog d)
  {
    return d.logName;
  }

  static Image2 getCanvas(AnnotationDialog d)
  {
    return d.canvas;
  }

  /** The sets queued by sendAnnotations. */
  static ItemMap getPendingSets(AnnotationDialog d)
  {
    return d.annotations;
  }

  static boolean hasErrors(AnnotationDialog d)
  {
    return d.sendFailed;
  }

  static void setErrors(AnnotationDialog d, boolean failed)
  {
    d.sendFailed = failed;
  }

  static void setSending(AnnotationDialog d, boolean failed)
  {
    d.sendFailed = failed;
  }

  static String getErrorText(AnnotationDialog d)
  {
    return d.errorText;
  }

  static void setErrorText(AnnotationDialog d, String text)
  {
    d.errorText = text;
  }

  static void setCurrentText(AnnotationDialog d, String text)
  {
    d.statusText = text;
  }

  /** The scroll position the note text dialog reopens at. */
  static void setCurrentText(AnnotationDialog d, int scroll)
  {
    d.scrollOffset = scroll;
  }

  static ItemMap getListeners(AnnotationDialog d)
  {
    return d.bindings;
  }

  static ItemMap getItemMap(AnnotationDialog d)
  {
    return d.dialogs;
  }

  static boolean isDirectText(AnnotationDialog d)
  {
    return d.creating;
  }

  static Rect getPendingRect(AnnotationDialog d)
  {
    return d.pendingRect;
  }

  static void setPendingRect(AnnotationDialog d, Rect r)
  {
    d.pendingRect = r;
  }

  static void setPendingText(AnnotationDialog d, String text)
  {
    d.defaultText = text;
  }

  static Object getLock(AnnotationDialog d)
  {
    return lock;
  }

  static boolean isRunning(AnnotationDialog d)
  {
    return d.refreshing;
  }

  static void setRunning(AnnotationDialog d, boolean running)
  {
    d.refreshing = running;
  }

  static int getClickX(AnnotationDialog d)
  {
    return d.pageWidth;
  }

  static int getClickY(AnnotationDialog d)
  {
    return d.pageHeight;
  }

  static boolean isPointerDown(AnnotationDialog d)
  {
    return d.mouseDown;
  }

  static boolean isBusyRendering(AnnotationDialog d)
  {
    return d.dirty3;
  }

  static boolean isBusyPaint(AnnotationDialog d)
  {
    return d.inPaint;
  }

  static void paintCanvas(AnnotationDialog d, Graphics g, Image2 doc, ProgressListener listener)
  {
    d.paintItems(g, doc, listener);
  }

  static String getSuffix(AnnotationDialog d)
  {
    return d.annotationPrefix;
  }

  static void setAnchorX(AnnotationDialog d, int x)
  {
    d.anchorX = x;
  }

  static void setAnchorY(AnnotationDialog d, int y)
  {
    d.anchorY = y;
  }

  /** Widest marker so far: the callout's column width. */
  static void setMaxWidth(int width)
  {
    textWidth = Math.max(textWidth, width);
  }

  /** Tallest marker so far: the callout's bar height. */
  static void setMaxHeight(int height)
  {
    count = Math.max(count, height);
  }

  /**
   * Called from each marker's constructor, just before initTools adds the marker to cells, so the
   * count takes the new marker in.
   */
  static void updateMetrics(AnnotationDialog d)
  {
    d.itemCount = (d.cells == null ? 0 : d.cells.size()) + 1;
  }

  // Members the viewer panel calls.

  /** Annotations of a page or type, in position (format 1) or creation order. */
  public static Annotation[] collectItems(AnnotationSet set, int format, int type, int page)
  {
    return getSortedAnnotations(set, page, type, format);
  }

  public static Annotation findItemByAuthor(AnnotationSet set, String name)
  {
    return findByName(set, name);
  }

  public final AnnotationSet a(DocumentPanel document, ProgressListener listener, String encoding, String[] lines, boolean transformed, boolean useSize, boolean wangSaving) throws Exception
  {
    return parseAnnotations(document, listener, encoding, lines, transformed, useSize, wangSaving);
  }

  /** Loads and parses the annotation file; a listener that is no ProgressListener is left out. */
  public final AnnotationSet loadAnnotationSet(String docName, DocumentPanel context, Object listener, String title, boolean checkPermissions, boolean checkObjects, boolean checkValues, boolean allPages, boolean preserveDocument) throws Exception
  {
    return parseAnnotations(docName, context, listener instanceof ProgressListener ? (ProgressListener) listener : null, title, checkPermissions, checkObjects, checkValues, allPages, preserveDocument);
  }

  private ButtonConfig[] toolItems = null;

  /** The annotation tool buttons of the panel the annotations are loaded for. */
  public final void attach(ButtonConfig[] items)
  {
    toolItems = items;
  }
}
