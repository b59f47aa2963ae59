/*
 * Writes a temporary annotation file in the bracketed-section text format, with a line on page 1
 * and a note on page 2. It loads that file into a set that already holds a rectangle, then repeats
 * the same call with a path that does not exist.
 */
package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ji.document.DocumentPanel;

/**
 * Loading an annotation file into the document's set, and the report of a file that is not
 * there.
 */
class AnnotationLoaderTest {

    @Test
    void anAnnotationFileIsAddedToTheSetAndAMissingOneReported() throws Exception {
        DocumentPanel doc = new DocumentPanel();
        File file = File.createTempFile("annotations", ".ant");
        file.deleteOnExit();
        // Each entry opens with its type name in brackets, followed by CRLF-ended key=value lines.
        // A blank line separates the two entries.
        Files.write(file.toPath(), ("[line]\r\npage=1\r\nx1=1\r\ny1=2\r\nx2=30\r\ny2=40\r\n\r\n"
                + "[note]\r\npage=2\r\nx=5\r\ny=5\r\nwidth=20\r\nheight=20\r\ntext=Hello\r\n").getBytes("UTF-8"));
        AnnotationSet set = new AnnotationSet("t");
        Annotation existing = new Annotation("Rectangle", "t", 0, "doc");
        existing.setPage(1);
        // The rectangle already in the set stays at index 0, and loaded entries are appended after
        // it, so the count goes from 1 to 3.
        set.add(existing);

        assertTrue(AnnotationLoader.a(file.getPath(), false, true, -1, false, null, false, doc, doc, "t", 0, false, null,
                "UTF-8", null, set, true, false, null, false, false, false));
        assertNull(AnnotationLoader.b());
        assertEquals(file.getPath(), AnnotationLoader.a());
        assertEquals(3, set.count());
        // The loaded entries keep file order: the line (type 4) at index 1 and the note with its
        // text at index 2.
        assertEquals(4, set.getAt(1).getType());
        assertEquals("Hello", set.getAt(2).getText());
        assertEquals(1, set.countOnPage(2));

        File missing = new File(file.getPath() + ".gone");
        // The call returns false for the missing path and adds nothing to the set, so the count
        // stays 3.
        assertFalse(AnnotationLoader.a(missing.getPath(), false, true, -1, false, null, false, doc, doc, "t", 0, false,
                null, "UTF-8", null, set, true, false, null, false, false, false));
        assertNotNull(AnnotationLoader.b());
        assertEquals(3, set.count());
    }
}
