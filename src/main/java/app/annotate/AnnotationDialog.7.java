package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.awt.PathPoint;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.graphic.DrawUtil;
import app.image.Image2;
import app.image.DecodeParams;
import ji.render.ViewOffset;
import ji.util.AppUtil;

/**
 * Paints annotation shapes and decides which ones fall inside the area being repainted.
 */
public class AnnotationDialog
{
    private static Object lock = new Object();

    private AnnotationContext host;
    private boolean dirty2 = false;
    private boolean editable = false;
    private String title2 = null;
    private Rect clipBounds;
    private boolean busy2 = false;
    private boolean cached = false;
    private DecodeParams context2 = null;
    private Image2 canvas = null;
    private int borderWidth = 4;
    private long offsetX = 0;
    private long offsetY = 0;
    private long extraY = 0;
    /**
     * When false, nothing is drawn through a Graphics, but geometry, point mapping and bounds are
     * still worked out. The ViewOffset path does not check it.
     */
    private boolean drawBorders = true;
    private boolean inPaint = false;
    private Rect clipArea = null;
    private boolean drawing = false;
    private boolean hasCursor = false;
    private AnnotationChoiceListener itemListener = null;
    private CheckboxGroup checkboxGroup = null;
    private String selectedLabel = null;
    private int selectedIndex = 0;
    private Section firstSection = null;
    private Section secondSection = null;
    private boolean enabled = false;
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

        // An explicit colour wins over the item's fill colour in both drawing paths, adjusted for
        // selection.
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
                    graphics.setColor(fillColor(item, enabled0));
                }
            }
            else
            {
                view.setColor(fillColor(item, enabled0));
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
                            // instead of joining round to the first one. The first and last
                            // indices are mapped to each other and the first point is appended to
                            // the result.
                            if (!closed)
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

            int extra0 = viewOffsetX(view);
            int extra1 = viewOffsetY(view);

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

}
