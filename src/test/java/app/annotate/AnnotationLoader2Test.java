/*
 * Tests two XML paths for annotations. AnnotationLoader2.parseAnnotations reads annotation
 * elements for one page, or for every page when given -1, and records each page element's
 * checksum. BurnRequest streams the burnable annotations of a set as XML, and that output is fed
 * back through parseAnnotations to check what survived.
 */
package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

import ji.document.DocumentPanel;

/**
 * Annotations as XML: AnnotationLoader2 turns annotation elements into the text format for the
 * viewer's parser, and a burn request sends the burnable annotations in that XML.
 */
class AnnotationLoader2Test {

    /**
     * One page element carries a checksum for page 1. Two annotation elements sit on page 1 and an
     * oval on page 2, so the page filter has something to drop.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<annotations>\n"
            + "<page number=\"1\" CRC32checksumFile=\"12345\"/>\n"
            + "<annotation type=\"rectangle\" page=\"1\" x=\"10\" y=\"20\" width=\"30\" height=\"40\" color=\"255,0,0\"/>\n"
            + "<annotation type=\"line\" page=\"1\" x1=\"1\" y1=\"2\" x2=\"3\" y2=\"4\"/>\n"
            + "<annotation type=\"oval\" page=\"2\" x=\"5\" y=\"5\" width=\"9\" height=\"9\"/>\n" + "</annotations>\n";

    @Test
    void annotationElementsOfThePageBecomeAnnotationsLastElementFirst() throws Exception {
        AnnotationLoader2 loader = new AnnotationLoader2(new DocumentPanel(), null);
        // Page 1 keeps the rectangle and the line and drops the oval. The result is reversed
        // against document order, so the line (type 4) is at index 0 and its end y of 4 comes from
        // y2.
        AnnotationSet set = loader.parseAnnotations(1, XML);
        assertEquals(2, set.count());
        assertEquals(4, set.getAt(0).getType());
        assertEquals(4, set.getAt(0).getEnd().y);
        Annotation rect = set.getAt(1);
        assertEquals(1, rect.getType());
        // The bounds come from x, y, width and height, and the color attribute "255,0,0" is read
        // as Color.red.
        assertEquals("Rect[10,20,30,40]", rect.getBounds().toString());
        assertEquals(Color.red, rect.getLineColor());
        // The checksum is taken from the page element's CRC32checksumFile attribute. Page 2 has no
        // page element, so it reads as 0.
        assertEquals(12345L, loader.getChecksum(1));
        assertEquals(0L, loader.getChecksum(2));

        // With page -1 no annotation is filtered out, so all three come back.
        assertEquals(3, new AnnotationLoader2(new DocumentPanel(), null).parseAnnotations(-1, XML).count());
    }

    @Test
    void aBurnRequestSendsTheBurnableAnnotationsAsXmlTheLoaderReads() throws Exception {
        DocumentPanel doc = new DocumentPanel();
        AnnotationSet set = new AnnotationSet("t");
        // After the round trip Color.green comes back as the fill color.
        Annotation rect = new Annotation("Rectangle", true, Color.green, "t", 0, "doc");
        rect.setBounds(1, 10, 20, 30, 40);
        rect.setPage(1);
        set.add(rect);
        Annotation kept = new Annotation("Line", "t", 0, "doc");
        kept.setBounds(4, 0, 0, 50, 50);
        kept.setPage(1);
        // This line is not burnable, so it is left out of the request XML, and only two
        // annotations come back.
        kept.setBurnable(false);
        set.add(kept);
        Annotation note = new Annotation("Note", true, Color.yellow, "t", 0, "doc");
        // The ampersand and angle brackets must be escaped in the XML and come back unchanged
        // after parsing.
        note.setNote(8, 100, 100, 20, 20, "a & b <c>", true);
        note.setPage(1);
        set.add(note);

        BurnRequest request = new BurnRequest(doc, set);
        assertTrue(request.isValid());
        assertTrue(request.needsWarning());
        InputStream in = request.getStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is read one byte at a time until read returns -1. The request is released
        // only after the whole stream is consumed.
        for (int c = in.read(); c >= 0; c = in.read()) {
            bytes.write(c);
        }
        request.release();

        // The parsed order is note then rectangle, the reverse of the order added, which matches
        // the last-element-first order of the first test.
        AnnotationSet back = new AnnotationLoader2(doc, null).parseAnnotations(-1, bytes.toString("UTF-8"));
        assertEquals(2, back.count());
        assertEquals(8, back.getAt(0).getType());
        assertEquals("a & b <c>", back.getAt(0).getText());
        assertEquals("Rect[10,20,30,40]", back.getAt(1).getBounds().toString());
        assertEquals(Color.green, back.getAt(1).getFillColor());
        // A request built from an empty set is reported as not valid.
        assertFalse(new BurnRequest(doc, new AnnotationSet("t")).isValid());
    }
}
