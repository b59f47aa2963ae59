package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import ji.awt.PointList;
import ji.awt.PathPoint;
import ji.awt.Rect;
import app.image.DecodeParams;
import ji.render.ViewOffset;
import ji.util.Environment;
import ji.v1event.ProgressListener;

public class AnnotationDialog
{
  private AnnotationContext host;
  /**
   * Static, so the proportional setting is shared by every dialog.
   */
  private static boolean proportional = true;
  
  private int fontSize = 0;
  private int anchor = 0;
  private boolean dragging = false;
  
  private boolean busy = false;
  private boolean busy3 = false;
  
  private AnnotationMarker startHandle = null;
  private AnnotationMarker endHandle = null;
  private double zoom;
  private Rect clipBounds;
  private DecodeParams context2 = null;
  private Rect cursorArea = null;
  
  private int arrowLength = 40;
  private boolean annotationsVisible = false;
  private CheckboxGroup group = null;
  private String label = null;
  private static Object lock = new Object();
  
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


}
