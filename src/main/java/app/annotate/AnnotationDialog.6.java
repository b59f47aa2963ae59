package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Polygon;
import java.awt.Rectangle;

import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.image.DecodeParams;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.v1event.ProgressListener;

public class AnnotationDialog {
  private static Object lock = new Object();
  private AnnotationContext host;
  private boolean dirty2 = false;
  private double zoom;
  private int pageWidth;
  private Rect clipBounds;
  private int mode;
  private boolean dirty5;
  private boolean cached = false;
  private int arrowLength = 40;
  private int borderWidth = 4;
  private double scaleFactor = 0.0D;
  private int cachedY = 0;
  private int cachedX = 0;
  private int cachedSize = 0;
  private int cachedMargin = 0;
  private int cachedExtent = 0;
  private boolean layoutPending = false;
  private int anchorX = 0;
  private int anchorY = 0;
  private boolean editMode = false;
  private CheckboxGroup checkboxGroup = null;
  private Label statusLabel = null;
  private String statusText = null;
  private int textIndex = 0;
  private int textLength = 0;
  private boolean textChanged = false;
  private boolean annotationsVisible = false;
  private NoteEditor activeEditor = null;
  private NoteEditor previousEditor = null;
  private String labelText = null;
  private double opacity = 1.0D;
  private boolean showHandles = false;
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

      annotation.setBounds(bounds);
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
      annotation.setBounds(extent);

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
        annotation.setBounds(lineBounds);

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
      annotation.setBounds(bounds);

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
}
