/*
 * Builds the burn request from the set's annotations: drawn() keeps those not marked special, and
 * burnable() narrows that to the ones Annotation.isBurnable accepts for the document. isValid,
 * needsWarning and canSave answer from these two lists, which are rebuilt on every call. getStream
 * encodes each burnable annotation with AnnotationEncoder and turns the encoded lines into XML
 * attributes. Only the latest stream is kept open; close() or release() ends it.
 */
package app.annotate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.document.DocumentPanel;

/**
 * A request to burn a document's annotations into its image on the server. The annotations that
 * may be burned are sent as XML: one annotation element per annotation, with the type and the
 * keys of the annotation text format as attributes (the form AnnotationLoader2 reads back).
 */
public class BurnRequest {

    private DocumentPanel document;
    private AnnotationSet annotations;
    private InputStream stream = null;

    public BurnRequest(DocumentPanel document, AnnotationSet annotations) {
        this.document = document;
        this.annotations = annotations;
    }

    /**
     * Non-special annotations in drawing order, bottom first; empty when the set is null.
     */
    private Vector drawn() {
        Vector v = new Vector();
        if (annotations != null) {
            for (int i = 0; i < annotations.count(); i++) {
                Annotation a = annotations.getAt(i);
                if (!a.isSpecial()) {
                    v.addElement(a);
                }
            }
        }
        return v;
    }

    private Vector burnable() {
        Vector v = drawn();
        // Walks backwards so removing an element does not shift the next one to be checked.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (!Annotation.isBurnable((Annotation) v.elementAt(i), false, document)) {
                v.removeElementAt(i);
            }
        }
        return v;
    }

    /** True when at least one annotation can be burned. */
    public boolean isValid() {
        return burnable().size() > 0;
    }

    public boolean canBurn() {
        return isValid();
    }

    /** True when some annotations will stay unburned. */
    public boolean needsWarning() {
        // burnable() is a subset of drawn(), so a smaller count means some drawn annotation cannot
        // be burned.
        return burnable().size() < drawn().size();
    }

    /** True when there is something left to save: no annotations, or some not burned yet. */
    public boolean canSave() {
        if (annotations == null) {
            return false;
        }
        Vector v = drawn();
        // An empty set still counts as something to save, for example after every annotation was
        // deleted.
        if (v.size() == 0) {
            return true;
        }
        for (int i = 0; i < v.size(); i++) {
            if (!((Annotation) v.elementAt(i)).isBurned()) {
                return true;
            }
        }
        return false;
    }

    public String getFileName() {
        return "annotations.xml";
    }

    /** The XML of the annotations to burn. */
    public InputStream getStream() throws UnsupportedEncodingException {
        // Closes the stream of an earlier call first, so only one stream is held at a time.
        close();
        // The bytes are UTF-8, matching the encoding named in the XML declaration.
        stream = new ByteArrayInputStream(toXml().getBytes("UTF-8"));
        return stream;
    }

    String toXml() {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<annotations>\n");
        AnnotationEncoder encoder = new AnnotationEncoder();
        Vector v = burnable();
        for (int i = 0; i < v.size(); i++) {
            StringBuffer text = new StringBuffer();
            encoder.encode(text, (Annotation) v.elementAt(i), document, 0);
            // An annotation the encoder writes nothing for gets no element at all.
            if (text.length() == 0) {
                continue;
            }
            xml.append("  <annotation");
            Hashtable seen = new Hashtable();
            StringTokenizer lines = new StringTokenizer(text.toString(), "\r\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                String key;
                String value;
                // A header line such as "[Line]" becomes type="Line".
                if (line.startsWith("[")) {
                    key = "type";
                    value = line.substring(1, line.indexOf(']'));
                } else {
                    int p = line.indexOf('=');
                    // Skips lines with no '=' and lines whose key would be empty.
                    if (p <= 0) {
                        continue;
                    }
                    key = line.substring(0, p);
                    value = line.substring(p + 1);
                }
                // Only the first value of a key is kept, because an XML element may not repeat an
                // attribute: "color=1" then "color=2" gives color="1".
                if (!seen.containsKey(key)) {
                    seen.put(key, key);
                    xml.append(' ').append(key).append("=\"").append(escape(value)).append('"');
                }
            }
            xml.append("/>\n");
        }
        return xml.append("</annotations>\n").toString();
    }

    /**
     * Escapes the characters that cannot appear as-is in a double-quoted XML attribute value.
     */
    private static String escape(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                default:
                    b.append(c);
            }
        }
        return b.toString();
    }

    public void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        stream = null;
    }

    public void release() {
        close();
        // After release, drawn() is empty, so isValid() and canSave() return false.
        document = null;
        annotations = null;
    }
}
