/*
 * Checks that annotations survive a round trip through the text format. AnnotationEncoder writes a
 * set to UTF-8 bytes, the bytes are split into CRLF lines, and AnnotationDialog's parser rebuilds
 * a set that is compared field by field with the original. One test covers every drawing type plus
 * a custom section. Others cover a fractional stamp scale and a polygon too short to keep. A last
 * test checks that commit, called after encode on the same encoder, marks as saved only what that
 * encode wrote.
 */
package app.annotate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import ji.awt.PointList;
import ji.awt.Rect;
import ji.document.DocumentPanel;

/**
 * The annotation text format: a set holding every annotation type is written by
 * AnnotationEncoder and read back by AnnotationDialog's own parser.
 */
class AnnotationEncoderTest {

    /**
     * Distinct fill and line colours, so a fill and line swapped on read-back fails the colour
     * assertions.
     */
    private static final Color FILL = new Color(10, 20, 30);
    private static final Color LINE = new Color(200, 0, 100);

    /**
     * Expects an even number of values taken as x,y pairs: points(10, 10, 60, 15) adds (10,10) and
     * (60,15).
     */
    private static PointList points(int... xy) {
        PointList p = new PointList();
        for (int i = 0; i < xy.length; i += 2) {
            p.addPoint(xy[i], xy[i + 1]);
        }
        return p;
    }

    /**
     * Shared setup for shape types: filled ones take the constructor that carries FILL, and all
     * get LINE, width 3 and page 2, so the round trip checks these attributes on every shape.
     */
    private static Annotation shape(String name, boolean filled) {
        Annotation a = filled ? new Annotation(name, true, FILL, "t", 0, "doc") : new Annotation(name, "t", 0, "doc");
        a.setColor(LINE);
        a.setLineWidth(3);
        a.setPage(2);
        return a;
    }

    /** One annotation of each of the types 1 to 14, and a custom section. */
    private static AnnotationSet everyType() {
        AnnotationSet set = new AnnotationSet("t");
        Annotation rect = shape("Rectangle", true);
        rect.setBounds(1, 10, 20, 100, 50);
        rect.setLabel("first box");
        // Modify, delete and print are turned off while read is left alone, so the read-back can
        // check each flag on its own; read is expected true afterwards.
        rect.getPermissions().setModify(false);
        rect.getPermissions().setDelete(false);
        rect.getPermissions().setPrint(false);
        rect.getPermissions().setOwner("Alice");
        rect.getPermissions().setModifyPassword("secret");
        // A GMT calendar cleared first, so no current milliseconds or local zone get in; the later
        // assertion compares epoch milliseconds.
        GregorianCalendar created = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        created.clear();
        created.set(2024, 0, 12, 10, 11, 12);
        rect.setCreated(created, "Alice", false);
        set.add(rect);
        Annotation oval = shape("Oval", false);
        oval.setBounds(2, 200, 40, 80, 60);
        set.add(oval);
        Annotation polygon = shape("Polygon", true);
        // Three points are kept on read-back, while the two-point polygon in a later test is left
        // out.
        polygon.setPolygon(3, points(10, 10, 60, 15, 30, 70));
        set.add(polygon);
        Annotation line = shape("Line", false);
        line.setBounds(4, 5, 6, 305, 206);
        line.setRulerTool(true);
        set.add(line);
        Annotation arrow = shape("Arrow", false);
        arrow.setBounds(5, 300, 200, 20, 30);
        arrow.setArrowHeadSize(12);
        arrow.setHeadColor(Color.blue);
        set.add(arrow);
        Annotation open = shape("OpenPolygon", false);
        open.setPolygon(6, points(1, 2, 3, 4, 5, 6, 7, 8));
        set.add(open);
        Annotation text = new Annotation("Text", new Font("SansSerif", Font.PLAIN, 12), Color.darkGray, "t", 0, "doc");
        // The embedded newline checks that multi-line text survives a line-based format whose
        // output is split on CRLF.
        text.setContent(null, 7, 0, "Hello\nWorld", 50, 60, false);
        text.setFontHeight(14);
        text.setBorder(false);
        text.setPage(1);
        set.add(text);
        Annotation note = new Annotation("Note", true, Color.yellow, "t", 0, "doc");
        note.setNote(8, 120, 130, 40, 30, "Check this", true);
        note.setPage(1);
        set.add(note);
        Annotation stamp = new Annotation("Stamp", "t", 0, "doc");
        stamp.setContent(null, 9, 1, "stamps/approved.png", 400, 500, false);
        stamp.setStampSize(120, 40);
        stamp.setScale(2);
        stamp.setPage(3);
        set.add(stamp);
        Annotation freehand = shape("freehand", false);
        freehand.setPolygon(10, points(0, 0, 5, 5, 10, 3, 15, 8));
        set.add(freehand);
        Annotation redact = shape("Redact", true);
        redact.setBounds(11, 30, 30, 10, 10);
        set.add(redact);
        Annotation redactPolygon = shape("RedactPolygon", true);
        redactPolygon.setPolygon(12, points(40, 40, 80, 40, 60, 90));
        set.add(redactPolygon);
        Annotation highlight = new Annotation("Highlight", true, Color.yellow, "t", 0, "doc");
        highlight.setBounds(13, 70, 80, 90, 20);
        highlight.setTransparent(true);
        highlight.setPage(2);
        set.add(highlight);
        Annotation highlightPolygon = shape("HighlightPolygon", true);
        highlightPolygon.setPolygon(14, points(100, 100, 150, 100, 150, 140, 100, 140));
        set.add(highlightPolygon);
        Annotation custom = new Annotation("Custom", "t", 0, "doc");
        // Type 16 is a custom section carried as key=value strings; the customproperty value
        // itself holds an '=', which must survive as one custom property.
        custom.setProperties(16, new String[] { "label=extra", "page=1", "customproperty=Reviewer=Bob" });
        set.add(custom);
        return set;
    }

    private static AnnotationSet roundTrip(AnnotationSet set, DocumentPanel doc) throws Exception {
        // Encodes with a null page selection and most options off, splits the UTF-8 output on CRLF
        // and hands the lines to AnnotationDialog's parser.
        byte[] bytes = new AnnotationEncoder().encode("t", set, null, doc, false, null, "UTF-8", false, false, 0, false,
                null, false, false);
        String[] lines = new String(bytes, "UTF-8").split("\r\n");
        return new AnnotationDialog("t", 0, false, null).parseAnnotations(doc, null, "UTF-8", lines, false, true, false);
    }

    private static void assertSameRect(Rect expected, Rect actual) {
        // Rects are compared by their string form, so any field toString prints must match.
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    void everyTypeReadsBackWithTheSameGeometryColoursTextAndPermissions() throws Exception {
        DocumentPanel doc = new DocumentPanel();
        AnnotationSet set = everyType();
        AnnotationSet back = roundTrip(set, doc);
        assertNotNull(back);
        assertEquals(set.count(), back.count());
        // Positions line up because the read-back keeps the written order; entries whose isSpecial
        // is true, here the custom section, are compared only by their properties.
        for (int i = 0; i < set.count(); i++) {
            Annotation a = set.getAt(i);
            Annotation b = back.getAt(i);
            String what = a.toString();
            assertEquals(a.getType(), b.getType(), what);
            if (a.isSpecial()) {
                assertArrayEquals(a.getProperties(), b.getProperties(), what);
                continue;
            }
            assertEquals(a.getPage(0), b.getPage(0), what);
            assertSameRect(a.getBounds(), b.getBounds());
            assertArrayEquals(a.getPolygon().getXPoints(), b.getPolygon().getXPoints(), what);
            assertArrayEquals(a.getPolygon().getYPoints(), b.getPolygon().getYPoints(), what);
            assertEquals(a.getLineColor(), b.getLineColor(), what);
            assertEquals(a.isFilled(), b.isFilled(), what);
            if (a.isFilled()) {
                assertEquals(a.getFillColor(), b.getFillColor(), what);
            }
            assertEquals(a.getLineWidth(), b.getLineWidth(), what);
            assertEquals(a.getText(), b.getText(), what);
            assertEquals(a.isTransparent(), b.isTransparent(), what);
        }
        // Indexes 3, 4, 6 and 8 are the line, arrow, text and stamp in everyType's order; their
        // type-specific fields are not compared by the loop above.
        Annotation line = back.getAt(3);
        assertEquals(5, line.getStart().x);
        assertEquals(206, line.getEnd().y);
        assertTrue(line.isRulerTool());
        assertEquals(12, back.getAt(4).getHeadSize());
        assertEquals(Color.blue, back.getAt(4).getHeadColor());
        assertEquals(14, back.getAt(6).getFontHeight());
        assertFalse(back.getAt(6).hasBorder());
        assertEquals("stamps/approved.png", back.getAt(8).getResource());
        // setScale(2) comes back as the double 2.0.
        assertEquals(2.0, back.getAt(8).getScale());

        Annotation rect = back.getAt(0);
        assertEquals("first box", rect.getLabel());
        assertEquals("Alice", rect.getCreator());
        assertEquals(set.getAt(0).getCreatedDate().getTimeInMillis(), rect.getCreatedDate().getTimeInMillis());
        assertTrue(rect.getPermissions().getRead());
        assertFalse(rect.getPermissions().getModify());
        assertFalse(rect.getPermissions().getDelete());
        assertFalse(rect.getPermissions().getPrint());
        assertEquals("Alice", rect.getPermissions().getOwner());
        assertEquals("secret", rect.getPermissions().getModifyPassword());
        // Index 14 is the custom section; the customproperty= prefix is removed and the remaining
        // string is kept whole.
        assertArrayEquals(new String[] { "Reviewer=Bob" }, back.getAt(14).getCustomProperties());
    }

    @Test
    void aStampScaleWithAFractionReadsBack() throws Exception {
        AnnotationSet set = new AnnotationSet("t");
        Annotation stamp = new Annotation("Stamp", "t", 0, "doc");
        stamp.setContent(null, 9, 1, "stamps/draft.png", 10, 10, false);
        stamp.setScale(1.5);
        stamp.setPage(1);
        set.add(stamp);
        AnnotationSet back = roundTrip(set, new DocumentPanel());
        assertNotNull(back);
        // A fractional scale must keep its fraction through the text format rather than be cut to
        // an integer.
        assertEquals(1.5, back.getAt(0).getScale());
    }

    @Test
    void aPolygonWithTooFewPointsIsLeftOutSoTheRestStillLoads() throws Exception {
        AnnotationSet set = new AnnotationSet("t");
        Annotation twoPoints = shape("Polygon", false);
        twoPoints.setPolygon(3, points(1, 1, 9, 9));
        set.add(twoPoints);
        Annotation rect = shape("Rectangle", false);
        rect.setBounds(1, 1, 2, 3, 4);
        set.add(rect);
        AnnotationSet back = roundTrip(set, new DocumentPanel());
        // The two-point polygon is left out without failing the load, leaving only the rectangle,
        // type 1.
        assertEquals(1, back.count());
        assertEquals(1, back.getAt(0).getType());
    }

    @Test
    void commitMarksSavedOnlyTheAnnotationsThatWereWritten() throws Exception {
        AnnotationSet set = new AnnotationSet("t");
        Annotation rect = shape("Rectangle", false);
        rect.setBounds(1, 1, 2, 3, 4);
        rect.setPage(1);
        set.add(rect);
        Annotation otherPage = shape("Oval", false);
        otherPage.setBounds(2, 1, 2, 3, 4);
        set.add(otherPage);
        Annotation twoPoints = shape("Polygon", false);
        twoPoints.setPolygon(3, points(1, 1, 9, 9));
        twoPoints.setPage(1);
        set.add(twoPoints);
        AnnotationEncoder encoder = new AnnotationEncoder();
        // The page array selects only page 1: the rectangle is written, the oval on page 2 is
        // skipped and the two-point polygon is left out, so exactly one annotation counts as
        // written.
        encoder.encode("t", set, null, new DocumentPanel(), false, new boolean[] { true, false }, "UTF-8", false, false,
                0, false, null, false, false);
        // commit works from the record kept by the preceding encode on the same encoder, so it
        // must follow encode.
        encoder.commit(set, 0);
        assertEquals(1, encoder.getCount());
        assertEquals(1, encoder.getCommitted());
        assertFalse(rect.isChanged());
        assertTrue(otherPage.isChanged(), "page 2 was not sent");
        assertTrue(twoPoints.isChanged(), "the polygon was left out");
    }
}
