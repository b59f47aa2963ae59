package app.annotate;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Rect;
import app.image.DecodeParams;
import ji.render.ViewOffset;
import ji.util.Environment;
import ji.util.FeatureFlags;

/**
 * Applies handle and whole-shape drags to an annotation. Each annotation type code gets its own
 * rules, and markers 0 to 3 are handles while 999 moves the whole shape.
 */
public class AnnotationDialog {
    private static Object lock = new Object();
    private AnnotationContext host;
    private int mode;
    private boolean busy2 = false;
    private Rect cursorArea = null;
    private boolean busy = false;
    private AnnotationChoiceListener itemListener = null;
    private CheckboxGroup group = null;
    private String label = null;
    private int fontSize = 0;
    private int anchor = 0;
    private boolean dragging = false;
    private boolean annotationsVisible = false;
    private AnnotationCallback startHandle = null;
    private AnnotationCallback endHandle = null;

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
            switch (annotation.getType()) {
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
                    // In this branch right and bottom hold the width and height. They are checked
                    // against minSize and scaled as a pair, so oldW and oldH must be read before
                    // any handle case changes them.
                    long oldW = r.right;
                    long oldH = r.bottom;
                    int minSize = Environment.MIN_SIZE * 2;
                    int minSize2 = Environment.MIN_SIZE * 2;
                    switch (markerIndex) {
                        case 0:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.left = r.left + deltaX;
                                    r.bottom = r.bottom + deltaX;
                                    r.right = r.right + deltaY;
                                    r.top = r.top + deltaY;
                                } else {
                                    r.top = r.top + deltaY;
                                    r.bottom = r.bottom + deltaY;
                                    r.right = r.right + deltaX;
                                    r.left = r.left + deltaX;
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.top = (r.top + deltaY);
                                    r.right = (r.right - deltaY);
                                    r.bottom = (r.bottom + deltaX);
                                    r.left = (r.left + deltaX);
                                } else {
                                    r.top = (r.top + deltaY);
                                    r.bottom = (r.bottom - deltaY);
                                    r.left = (r.left + deltaX);
                                    r.right = (r.right + deltaX);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.right = (r.right + deltaY);
                                    r.top = (r.top + deltaY);
                                    r.left = (r.left + deltaX);
                                    r.bottom = (r.bottom - deltaX);
                                } else {
                                    r.right = (r.right - deltaX);
                                    r.bottom = (r.bottom + deltaY);
                                    r.left = (r.left + deltaX);
                                    r.top = (r.top + deltaY);
                                }
                            } else {
                                r.left = (r.left + deltaX);
                                r.top = (r.top + deltaY);
                                if (ar == 90 || ar == 270) {
                                    r.right = (r.right - deltaY);
                                    r.bottom = (r.bottom - deltaX);
                                } else {
                                    r.right = (r.right - deltaX);
                                    r.bottom = (r.bottom - deltaY);
                                }
                            }
                            // With keep-aspect, the image size sets the ratio. If the width
                            // changed, the height follows it; otherwise the width follows the
                            // height. A 400x200 image with a new width of 150 gives a height of
                            // 75, and the cast drops any fraction.
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.right) {
                                    r.bottom = (int) ((double) r.right * size.height / size.width);
                                } else {
                                    r.right = (int) ((double) r.bottom * size.width / size.height);
                                }
                            }
                            // A box narrower or shorter than twice MIN_SIZE skips setDirty and
                            // resize. The final check after the switch uses the same limit, so the
                            // rect is not stored either.
                            if (r.right < minSize) break;
                            if (r.bottom < minSize) break;
                            annotation.setDirty(true);
                            // When flag 130 is on, handle drags skip the immediate resize.
                            // Whole-shape drags (999) always resize.
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 1:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.top = (r.top + deltaY);
                                    r.right = (r.right + deltaY);
                                    r.bottom = (r.bottom - deltaX);
                                } else {
                                    r.top = (r.top + deltaY);
                                    r.bottom = (r.bottom + deltaY);
                                    r.right = (r.right - deltaX);
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.right = (r.right + deltaY);
                                    r.bottom = (r.bottom + deltaX);
                                    r.left = (r.left + deltaX);
                                } else {
                                    r.left = (r.left + deltaX);
                                    r.bottom = (r.bottom + deltaY);
                                    r.right = (r.right + deltaX);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.right = (r.right - deltaY);
                                    r.left = (r.left + deltaX);
                                    r.bottom = (r.bottom - deltaX);
                                } else {
                                    r.left = (r.left + deltaX);
                                    r.right = (r.right - deltaX);
                                    r.bottom = (r.bottom - deltaY);
                                }
                            } else if (ar == 90 || ar == 270) {
                                r.right = (r.right - deltaY);
                                r.top = (r.top + deltaY);
                                r.bottom = (r.bottom + deltaX);
                            } else {
                                r.right = (r.right + deltaX);
                                r.top = (r.top + deltaY);
                                r.bottom = (r.bottom - deltaY);
                            }
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.right) {
                                    r.bottom = (int) ((double) r.right * size.height / size.width);
                                } else {
                                    r.right = (int) ((double) r.bottom * size.width / size.height);
                                }
                            }
                            if (r.right < minSize) break;
                            if (r.bottom < minSize) break;
                            annotation.setDirty(true);
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 2:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.bottom = (r.bottom - deltaX);
                                    r.right = (r.right - deltaY);
                                } else {
                                    r.right = (r.right - deltaX);
                                    r.bottom = (r.bottom - deltaY);
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.right = (r.right + deltaY);
                                    r.bottom = (r.bottom - deltaX);
                                } else {
                                    r.right = (r.right - deltaX);
                                    r.bottom = (r.bottom + deltaY);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.right = (r.right - deltaY);
                                    r.bottom = (r.bottom + deltaX);
                                } else {
                                    r.right = (r.right + deltaX);
                                    r.bottom = (r.bottom - deltaY);
                                }
                            } else if (ar == 90 || ar == 270) {
                                r.right = (r.right + deltaY);
                                r.bottom = (r.bottom + deltaX);
                            } else {
                                r.right = (r.right + deltaX);
                                r.bottom = (r.bottom + deltaY);
                            }
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.right) {
                                    r.bottom = (int) ((double) r.right * size.height / size.width);
                                } else {
                                    r.right = (int) ((double) r.bottom * size.width / size.height);
                                }
                            }
                            if (r.right < minSize) break;
                            if (r.bottom < minSize) break;
                            annotation.setDirty(true);
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 3:
                            if (br == 180) {
                                if (ar == 90 || ar == 270) {
                                    r.left = (r.left + deltaX);
                                    r.bottom = (r.bottom + deltaX);
                                    r.right = (r.right - deltaY);
                                } else {
                                    r.bottom = (r.bottom - deltaY);
                                    r.right = (r.right + deltaX);
                                    r.left = (r.left + deltaX);
                                }
                            } else if (br == 90) {
                                if (ar == 90 || ar == 270) {
                                    r.bottom = (r.bottom - deltaX);
                                    r.right = (r.right - deltaY);
                                    r.top = (r.top + deltaY);
                                } else {
                                    r.right = (r.right - deltaX);
                                    r.bottom = (r.bottom - deltaY);
                                    r.top = (r.top + deltaY);
                                }
                            } else if (br == 270) {
                                if (ar == 90 || ar == 270) {
                                    r.bottom = (r.bottom + deltaX);
                                    r.right = (r.right + deltaY);
                                    r.top = (r.top + deltaY);
                                } else {
                                    r.right = (r.right + deltaX);
                                    r.bottom = (r.bottom + deltaY);
                                    r.top = (r.top + deltaY);
                                }
                            } else if (ar == 90 || ar == 270) {
                                r.left = (r.left + deltaX);
                                r.right = (r.right + deltaY);
                                r.bottom = (r.bottom - deltaX);
                            } else {
                                r.left = (r.left + deltaX);
                                r.right = (r.right - deltaX);
                                r.bottom = (r.bottom + deltaY);
                            }
                            if (annotation.isKeepAspect()) {
                                if (oldW != r.right) {
                                    r.bottom = (int) ((double) r.right * size.height / size.width);
                                } else {
                                    r.right = (int) ((double) r.bottom * size.width / size.height);
                                }
                            }
                            if (r.right < minSize) break;
                            if (r.bottom < minSize) break;
                            annotation.setDirty(true);
                            if (!FeatureFlags.isEnabled(130))
                                this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                        case 999:
                            if (ar == 90 || ar == 270) {
                                r.right = (r.right + deltaY);
                                r.bottom = (r.bottom + deltaX);
                            } else {
                                r.right = (r.right + deltaX);
                                r.bottom = (r.bottom + deltaY);
                            }
                            // Whole-shape drag always keeps the original aspect ratio
                            if (oldW != r.right) {
                                // Here the ratio comes from the old box, not the image. A 200x100
                                // box whose width grows to 260 gets a height of 130.
                                r.bottom = (int) ((double) r.right * oldH / oldW);
                            } else {
                                r.right = (int) ((double) r.bottom * oldW / oldH);
                            }
                            if (r.right < minSize) break;
                            if (r.bottom < minSize) break;
                            annotation.setDirty(true);
                            this.resize(annotation, 1.0D, 1.0D, gfx, vo, dp, 0, 0);
                            break;
                    }
                    // The new box is stored, and the cached point list dropped, only for auto-size
                    // annotations that meet the minimum on both sides.
                    if (r.right >= minSize && r.bottom >= minSize && annotation.isAutoSize()) {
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
                            r.left = (r.left + deltaX);
                            r.right = (r.right - deltaX);
                            r.top = (r.top + deltaY);
                            r.bottom = (r.bottom - deltaY);
                            annotation.setDirty(true);
                            break;
                        case 1:
                            r.right = (r.right + deltaX);
                            r.top = (r.top + deltaY);
                            r.bottom = (r.bottom - deltaY);
                            annotation.setDirty(true);
                            break;
                        case 2:
                            r.right = (r.right + deltaX);
                            r.bottom = (r.bottom + deltaY);
                            annotation.setDirty(true);
                            break;
                        case 3:
                            r.left = (r.left + deltaX);
                            r.right = (r.right - deltaX);
                            r.bottom = (r.bottom + deltaY);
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
                    if (r.right < Environment.MIN_SIZE || r.bottom < Environment.MIN_SIZE || markerIndex == 999)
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
                    // Type 7 is handled entirely by the host. With no host the drag changes
                    // nothing, but commit and addEntry still run.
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
}
