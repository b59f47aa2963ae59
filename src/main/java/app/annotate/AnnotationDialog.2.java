package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;

import ji.awt.AwtHelper;
import ji.awt.DisplayTheme;
import ji.awt.ItemMap;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.image.DecodeParams;
import app.image.Image2;
import ji.net.UrlLoader;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.EditField;
import ji.v1event.ProgressListener;

public class AnnotationDialog {
  /**
   * Shared by every instance and used to serialize host rendering of render types 7 and 9.
   */
  private static Object lock = new Object();

  private ShapeRenderer host;

  private boolean dirty2 = false;

  private boolean editable = false;

  private String title2 = null;

  private double zoom;

  private int pageWidth;

  private int pageHeight;

  private Rect bounds;

  private Rect hoverStyle;

  private Rect bounds2;

  private Rect clipBounds;

  private int mode;

  private boolean dirty5;

  private boolean cached = false;

  private boolean busy3 = false;

  static int instanceCount = 0;

  private DisplayTheme annotationTheme = null;

  private DecodeParams context2 = null;

  private int activeHandle = -1;

  private long lastTime = -1;

  private Image2 canvas = null;

  private DocumentPanel document = null;

  private Rect cursorArea = null;

  private int arrowLength = 40;

  private int handleSize = 20;

  private int borderWidth = 4;

  private double scaleFactor = 0.0d;

  private int pendingCount = 0;

  private long offsetX = 0L;

  private boolean autoScale = false;

  private int caretOffset = 0;

  private boolean editMode = false;

  private boolean painting = false;

  private int highlightIndex = 0;

  private boolean busy = false;

  private boolean dirty = false;

  private int offsetX2 = 0;

  private int offsetY2 = 0;

  private boolean drawBorders = true;

  private boolean drawing = false;

  private Thread paintThread = null;
  // -----------------------------
  // ui components
  // -----------------------------
  private ChoiceListener itemListener = null;
  private Checkbox highlightBox = null;
  private CheckboxGroup group = null;
  private Button actionButton = null;
  private Label statusLabel = null;
  private Choice modeChoice = null;

  private EditField commentField = null;
  // -----------------------------

  private boolean autoScroll = true;

  private String label = null;

  private int fontSize = 0;

  private int lastRow = 0;

  private int anchor = 0;

  /** set when an item's size had to be laid out while drawing */
  private boolean dragging = false;

  private boolean annotationsVisible = false;

  private AnnotationMarker startHandle = null;

  private AnnotationMarker endHandle = null;

  private AnnotationMarker clipboard = null;

  private AnnotationMarker addTool = null;

  private String logName = null;

  private boolean pendingUpdate = false;

  private boolean enabled = false;

  private double opacity = 1.0d;

  private int editMode2 = 0;

  private ItemMap pending = null;

  private boolean previewMode = false;

  private boolean hasFocus = false;

  private boolean dirty3 = false;

  private ItemMap bindings = null;

  private String title = null;


  public static final Annotation[] getSortedAnnotations(DocumentSet set, int page, int kind, int sortMode) {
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
    ItemMap sorted = new ItemMap("sortdItems");
    for (int index = 0; index < matches.size(); index++) {
      Annotation an = (Annotation)matches.itemAt(index);
      if (sortMode == 1) {
        // Each number is left-padded to 10 characters so that string order of the keys matches
        // numeric order for non-negative ints. For example, serial 42 becomes "0000000042". Ten
        // digits hold any int.
        String pageText = "0000000000".concat(String.valueOf(String.valueOf(an.isVisibleAt(1))));
        pageText.substring(pageText.length() - 10, pageText.length());
        String xText = "0000000000".concat(String.valueOf(String.valueOf(an.getPosition().x)));
        String xKey = xText.substring(xText.length() - 10, xText.length());
        String yText = "0000000000".concat(String.valueOf(String.valueOf(an.getPosition().y)));
        String yKey = yText.substring(yText.length() - 10, yText.length());
        String serialText = "0000000000".concat(String.valueOf(String.valueOf(an.getSerial())));
        String serialKey = serialText.substring(serialText.length() - 10, serialText.length());
        // The trailing name and match index keep every key unique, so no match overwrites another
        // and result below is filled exactly.
        sorted.put(String.valueOf(String.valueOf(new StringBuffer("").append(an.isVisibleAt(1)).append(yKey).append(xKey)
            .append(serialKey).append(":").append(an.getName()).append(":").append(index))), an);
      } else {
        String serialText = "0000000000".concat(String.valueOf(String.valueOf(an.getSerial())));
        String serialKey = serialText.substring(serialText.length() - 10, serialText.length());
        sorted.put(String.valueOf(String.valueOf(new StringBuffer("").append(serialKey).append(":").append(an.getName())
            .append(":").append(index))), an);
      }
    }
    Annotation[] result = new Annotation[matches.size()];
    AwtHelper keys = sorted.keys();
    int index = 0;
    while (keys.hasNext()) {
      result[index++] = (Annotation)sorted.get(keys.next());
    }
    return result;
  }

  public static Annotation findByName(DocumentSet set, String name) {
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

  public void layoutAll(Component target, ProgressListener progress, DocumentSet set, DecodeParams context, int page, DocumentPanel document) {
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

  public final void drawAnnotationSet(DecodeParams context, ViewOffset view, Graphics g, DocumentSet list, double zoomLevel, int pageW, int pageH, boolean autoScaleFlag, Rect bounds, Rect hoverStyle, int mode, boolean isCached, Component target, DocumentPanel document, Rect clipBounds, DisplayTheme theme, Rect offscreenBounds, boolean drawPrimary, boolean drawSpecial, boolean drawOverlay, boolean drawHighlight, int offsetX, int offsetY, int currentPage, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex, boolean autoScale) throws Exception {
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

  public final void renderItem(DecodeParams context, ViewOffset view, Graphics g, Annotation an, DocumentSet set, double zoomLevel, int pageW, int pageH, boolean autoScaleFlag, Rect bound, Rect bound2, int pmode, boolean isCached, Component target, DocumentPanel document, Rect clipBounds, DisplayTheme theme, Rect offscreenBounds, boolean drawPrimary, boolean drawSpecial, boolean drawOverlay, boolean drawHighlight, int offsetX, int offsetY, int currentPage, ProgressListener progress, UrlLoader name, boolean async, boolean forceRedraw, int frameIndex, boolean autoScale) throws Exception {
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
            Dimension oridinal = context.getDefaults().getDefaultSize();
            if (oridinal.equals(currentSize) == false) {
              ann.setSizeLevel(oridinal, pageNumber);
            }
            ann.setScaleSize(currentSize, context.scaleX, context.scaleY, context.origin);
            ann.setResized(true);
            if (oridinal.equals(currentSize) == false) {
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

}
