/*
 * Turns an annotation XML string into the flat line list that DocumentPanel.annotateFromNames
 * consumes, and records per-page CRC32 checksums found along the way. parseAnnotations stores the
 * requested page in a field, runs the inner handler through jiParser, then takes the handler's
 * lines. The handler reads that page field to filter elements and writes into the shared checksums
 * table, which getChecksum later reads. A page of -1 accepts every page. The checksum table is
 * created when first needed and never cleared, so entries from earlier calls stay.
 */
package app.annotate;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import ji.document.DocumentPanel;
import ji.util.AppUtil;
import ji.v1event.ProgressListener;
import ji.xml.jiParser;
import ji.xml.jiXMLDocHandler;

public class AnnotationLoader2 {

    private DocumentPanel document = null;
    private ProgressListener listener;
    private Hashtable checksums = null;
    private int page;

    public AnnotationLoader2(DocumentPanel dp, ProgressListener pl) {
        document = dp;
        listener = pl;
    }

    public AnnotationSet parseAnnotations(int p, String annotationXML) throws Exception {

        if (annotationXML == null) return null;

        // Set before parsing because the handler callbacks compare each element's page against
        // this field.
        page = p;

        AnnotationHandler handler = new AnnotationHandler();
        // The string is turned into bytes with the platform default charset and read back through
        // a reader.
        jiParser.parse(handler, new InputStreamReader(new ByteArrayInputStream(annotationXML.getBytes())));

        String[] rawLines = handler.getLines();

        // Lines arrive last annotation first; see getLines.
        return document.annotateFromNames(rawLines, page, listener);
    }

    // checksum recorded for a page, or 0 if none
    public long getChecksum(long page) {
        if (checksums != null) {
            // Lookup uses a boxed Long key, the same type the handler stores, so equal page
            // numbers match.
            Object cs = checksums.get(new Long(page));
            if (cs != null)
                return (Long) cs;
        }
        return 0L;
    }

    private class AnnotationHandler implements jiXMLDocHandler {

        private ArrayList lines;  // need to reverse  order

        public AnnotationHandler() {
            lines = new ArrayList();
        }

        // callbacks
        public void startElement(String element, Hashtable properties) throws Exception {

            // see is this page being checksummed
            if (element.equalsIgnoreCase("page")) {
                try {
                    // A missing number attribute makes parseInt throw NumberFormatException,
                    // caught below, so the element adds nothing.
                    int current = Integer.parseInt((String) properties.get("number"));
                    if (current == page || page == -1) {
                        try {
                            // A missing or non-numeric checksum throws and leaves the table
                            // unchanged for this page; a repeated page element overwrites the
                            // earlier value.
                            long crc = Long.parseLong((String) properties.get("CRC32checksumFile"));
                            if (checksums == null)
                                checksums = new Hashtable();

                            checksums.put(new Long(current), new Long(crc));
                        } catch (NumberFormatException nfe) {
                            // no 'checksum' set (safe to ignore)
                        }
                    }

                } catch (NumberFormatException nfe) {
                    // no 'number' set
                }
            }

            if (element.equalsIgnoreCase("annotation")) {

                ArrayList annotation = new ArrayList();

                long annoPage = AppUtil.parseLongOr((String) properties.get("page"), 0);

                if (page == -1 || annoPage == page) { // only process this page

                    Long checksum = null;
                    if (checksums != null)
                        checksum = (Long) checksums.get(new Long(annoPage));

                    // The annotation's own checksum is only a fallback: a value already recorded
                    // for the page, from a page element or an earlier annotation, wins.
                    if (checksum == null) {
                        try {
                            Long cs = Long.valueOf((String) properties.get("CRC32checksumFile"));
                            if (checksums == null)
                                checksums = new Hashtable();

                            checksums.put(new Long(annoPage), cs);
                        } catch (NumberFormatException nfe) {
                        }
                    }

                    String type = (String) properties.get("type");
                    // Each annotation becomes a block: a "[type]" header, which reads "[null]" if
                    // type is absent, one key=value line per other attribute, then an empty line
                    // as separator.
                    annotation.add("[" + type + "]");

                    // Attributes come out in the table's enumeration order, which need not match
                    // their order in the XML.
                    Enumeration keys = properties.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        // The checksum attribute is kept out of the lines because it is stored in
                        // the table instead.
                        if (!key.equals("type") && !key.equals("CRC32checksumFile"))
                            annotation.add(key + "=" + properties.get(key));
                    }

                    annotation.add("");
                    lines.add(annotation);
                }
            }
        }

        public void endElement(String element) throws Exception {
        }

        public void startDocument() throws Exception {
        }

        public void endDocument() throws Exception {

        }

        public void text(String text) throws Exception {
        }

        public String[] getLines() {

            // Blocks are emitted last-first while lines inside a block keep their order;
            // annotations A then B give B's header, attributes and blank line, then A's.
            ArrayList lines2 = new ArrayList();

            // add annotations in reverse order in lines array (add last one first)
            for (int i = lines.size() - 1; i >= 0; i--) {
                ArrayList next = (ArrayList) lines.get(i);
                for (int j = 0; j < next.size(); j++)
                    lines2.add(next.get(j));
            }

            String[] list = new String[lines2.size()];

            for (int i = 0; i < list.length; i++)
                list[i] = (String) lines2.get(i);

            return list;
        }
    }
}
