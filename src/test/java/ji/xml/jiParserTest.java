package ji.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parser as AnnotationLoader2 uses it: elements with their attributes in document order, and
 * the handler's own exceptions coming out unchanged.
 */
class jiParserTest {

    static class Recorder implements jiXMLDocHandler {
        final List<String> events = new ArrayList<>();
        Exception failOn = null;

        public void startDocument() { events.add("start"); }
        public void endDocument() { events.add("end"); }
        public void startElement(String element, Hashtable attributes) throws Exception {
            if (failOn != null) throw failOn;
            events.add("<" + element + " " + new java.util.TreeMap(attributes) + ">");
        }
        public void endElement(String element) { events.add("</" + element + ">"); }
        public void text(String text) { if (text.trim().length() > 0) events.add(text.trim()); }
    }

    @Test
    void elementsAttributesAndTextArriveInDocumentOrder() throws Exception {
        Recorder r = new Recorder();
        jiParser.parse(r, new StringReader(
                "<?xml version=\"1.0\"?><annotations><page number=\"2\" CRC32checksumFile=\"99\"/>"
                + "<annotation page=\"2\" type=\"rectangle\" text=\"a &amp; b\">note</annotation></annotations>"));
        assertEquals(List.of("start", "<annotations {}>",
                "<page {CRC32checksumFile=99, number=2}>", "</page>",
                "<annotation {page=2, text=a & b, type=rectangle}>", "note", "</annotation>",
                "</annotations>", "end"), r.events);
    }

    @Test
    void handlerExceptionsAndMalformedInputFailTheParse() {
        Recorder r = new Recorder();
        r.failOn = new NumberFormatException("bad");
        Exception e = assertThrows(Exception.class, () -> jiParser.parse(r, new StringReader("<a/>")));
        assertSame(r.failOn, e);
        assertThrows(Exception.class, () -> jiParser.parse(new Recorder(), new StringReader("<a><b></a>")));
    }
}
