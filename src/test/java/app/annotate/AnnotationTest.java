/*
 * Checks the annotation geometry that AnnotationDialog works on. hitTest returns a corner or end
 * handle index, 999 for a press that moves the whole shape, or -1 for a miss. resize scales about
 * the centre, applyDrag moves a handle, contains follows the shape's outline, and collectItems
 * orders items across pages. It also checks the name-to-code table used by typeName, typeOf,
 * getTypeId and isValidType.
 */
package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.image.DecodeParams;
import ji.awt.PointList;
import ji.awt.Rect;

/**
 * The annotation model under AnnotationDialog's hit testing, resizing and dragging, and the type
 * table the script API and the file format name types by.
 */
class AnnotationTest {

    /**
     * Builds an annotation named after its own type code and sets its bounds from x, y, width and
     * height.
     */
    private static Annotation box(int type, int x, int y, int w, int h) {
        Annotation a = new Annotation(Annotation.typeName(type), "t", 0, "doc");
        a.setBounds(type, x, y, w, h);
        return a;
    }

    /**
     * Gives only the page size that resize and applyDrag check the new geometry against.
     */
    private static DecodeParams page(int w, int h) {
        DecodeParams p = new DecodeParams();
        p.width = w;
        p.height = h;
        return p;
    }

    @Test
    void hitTestFindsCornerHandlesTheBodyAndTheMiddleOfALine() {
        AnnotationDialog dialog = new AnnotationDialog("t", 0, false, null);
        Annotation rect = box(1, 100, 100, 80, 40);
        // For the box 100,100,80,40, bottom-right (180,140) is handle 2. A point one pixel off the
        // top-left corner, (101,99), still hits handle 0, so handles have some tolerance.
        assertEquals(2, dialog.hitTest(180, 140, rect));
        assertEquals(0, dialog.hitTest(101, 99, rect));
        // inside, away from the handles: the whole shape moves
        assertEquals(999, dialog.hitTest(140, 120, rect));
        assertEquals(-1, dialog.hitTest(300, 300, rect));

        Annotation line = box(4, 0, 0, 100, 100);
        // A line's far end (100,100) is handle 1, and a point on its middle moves it.
        assertEquals(1, dialog.hitTest(100, 100, line));
        assertEquals(999, dialog.hitTest(50, 50, line));
        // a line has no body: a point beside it is a miss
        assertEquals(-1, dialog.hitTest(80, 20, line));
    }

    @Test
    void aLockedAnnotationCannotBeMovedButItsHandlesStillHit() {
        AnnotationDialog dialog = new AnnotationDialog("t", 0, false, null);
        Annotation rect = box(1, 100, 100, 80, 40);
        rect.getPermissions().setModify(false);
        // With modify off, the body press that gave 999 above is a miss, yet the bottom-left
        // corner (100,140) still returns handle 3.
        assertEquals(-1, dialog.hitTest(140, 120, rect));
        assertEquals(3, dialog.hitTest(100, 140, rect));
    }

    @Test
    void containsFollowsTheShape() {
        Annotation oval = box(2, 0, 0, 100, 50);
        assertTrue(oval.contains(50, 25));
        // (2,2) lies inside the 100x50 bounds but outside the ellipse.
        assertFalse(oval.contains(2, 2));
        Annotation polygon = new Annotation("Polygon", "t", 0, "doc");
        PointList p = new PointList();
        p.addPoint(0, 0);
        p.addPoint(100, 0);
        p.addPoint(0, 100);
        polygon.setPolygon(3, p);
        assertTrue(polygon.contains(10, 10));
        // The triangle's hypotenuse runs from (100,0) to (0,100). (10,10) is on the origin side
        // and (90,90) beyond it.
        assertFalse(polygon.contains(90, 90));
    }

    @Test
    void resizeScalesABoxAboutItsCentreAndRefusesToLeaveThePage() {
        AnnotationDialog dialog = new AnnotationDialog("t", 0, false, null);
        Annotation rect = box(1, 100, 100, 100, 50);
        dialog.resize(rect, 1.2, 1.2, null, null, page(1000, 1000), 0, 0);
        // The 100x50 box centred at (150,125), scaled by 1.2, becomes 120x60, so x = 150-60 = 90
        // and y = 125-30 = 95.
        assertEquals(new Rect(90, 95, 120, 60).toString(), rect.getRect().toString());
        // the scale applies to the first geometry, so the second resize is from 100x50 again
        dialog.resize(rect, 0.5, 0.5, null, null, page(1000, 1000), 0, 0);
        // Scaling 100x50 by 0.5 gives 50x25, so x = 150-25 = 125 and y = 125-12.5, truncated to
        // 112.
        assertEquals(new Rect(125, 112, 50, 25).toString(), rect.getRect().toString());

        Annotation edge = box(1, 10, 10, 100, 100);
        dialog.resize(edge, 1.5, 1.5, null, null, page(1000, 1000), 0, 0);
        // At 1.5 the box would be 150x150 centred on (60,60), starting at -15, off the page. The
        // resize is refused and the bounds stay as they were.
        assertEquals(new Rect(10, 10, 100, 100).toString(), edge.getRect().toString());
    }

    @Test
    void draggingTheBottomRightHandleGrowsARectangleAndTheWholeShapeMovesAPolygon() {
        AnnotationDialog dialog = new AnnotationDialog("t", 0, false, null);
        Annotation rect = box(1, 100, 100, 100, 50);
        dialog.applyDrag(2, 10, 5, rect, 0, 0, null, null, page(1000, 1000));
        // Handle 2 moved by (10,5) keeps the origin and grows the box to 110x55.
        assertEquals(new Rect(100, 100, 110, 55).toString(), rect.getRect().toString());
        dialog.applyDrag(0, 10, 10, rect, 0, 0, null, null, page(1000, 1000));
        // Handle 0 moved by (10,10) shifts the origin, and the bottom-right stays at (210,155), so
        // the size becomes 100x45.
        assertEquals(new Rect(110, 110, 100, 45).toString(), rect.getRect().toString());

        Annotation polygon = new Annotation("Polygon", "t", 0, "doc");
        PointList p = new PointList();
        p.addPoint(100, 100);
        p.addPoint(200, 100);
        p.addPoint(150, 200);
        polygon.setPolygon(3, p);
        dialog.applyDrag(1, 5, -5, polygon, 0, 0, null, null, page(1000, 1000));
        // Handle 1 on a polygon is its second vertex, which moves by (5,-5) from (200,100).
        assertEquals(205, polygon.getPolygon().xpoints[1]);
        assertEquals(95, polygon.getPolygon().ypoints[1]);
    }

    @Test
    void aScaledImageStampTakesTheBoundsItIsGiven() {
        Annotation stamp = new Annotation("Stamp", "t", 0, "doc");
        stamp.setContent(null, 9, 1, "stamps/approved.png", 400, 500, false);
        stamp.setStampSize(120, 40);
        stamp.setScale(2);
        stamp.setBounds(new Rect(300, 200, 100, 60));
        // The stamp's size and scale of 2 do not alter bounds set directly.
        assertEquals(new Rect(300, 200, 100, 60).toString(), stamp.getBounds().toString());
    }

    @Test
    void annotationsInPositionOrderComePageByPage() {
        AnnotationSet set = new AnnotationSet("t");
        Annotation[] made = { box(1, 10, 10, 20, 20), box(1, 10, 300, 20, 20), box(1, 10, 100, 20, 20) };
        made[0].setPage(10);
        made[1].setPage(2);
        made[2].setPage(2);
        for (Annotation a : made)
            set.add(a);
        // Page 2 comes before page 10, so pages compare as numbers. Within a page, y 100 comes
        // before y 300.
        Annotation[] sorted = AnnotationDialog.collectItems(set, 1, -1, -1);
        assertEquals(3, sorted.length);
        assertTrue(sorted[0] == made[2] && sorted[1] == made[1] && sorted[2] == made[0], "page 2 from the top, then page 10");
    }

    @Test
    void typeNamesOfTheFileFormatAndTheScriptApiGiveTheTypeCodes() {
        for (int t = 1; t <= 18; t++) {
            // Each of the codes 1 to 18 survives the round trip through its lower-cased bracketed
            // file-format header.
            assertEquals(t, Annotation.typeOf("[" + Annotation.typeName(t).toLowerCase() + "]"));
        }
        assertEquals(6, Annotation.getTypeId("OPENPOLY"));
        assertEquals(14, Annotation.getTypeId("HIGHLIGHTPOLY"));
        // An unknown name gives -2.
        assertEquals(-2, Annotation.typeOf("bogus"));
        assertTrue(Annotation.isValidType("RULER"));
        assertTrue(Annotation.isValidType("STAMPMENU3"));
        assertFalse(Annotation.isValidType("Document"));
    }
}
