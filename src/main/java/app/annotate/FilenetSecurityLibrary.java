package app.annotate;

/**
 * A server security library's dialog: it edits the security XML of an annotation.
 */
public interface FilenetSecurityLibrary {

    /** The XML for an annotation that has none yet, or null when nothing was chosen. */
    String showNewDialog(String documentId, String annotationId, String requestUrl, boolean show) throws Exception;

    /** The edited XML, or null when nothing changed. */
    String showExistingDialog(String documentId, String annotationId, String requestUrl, String xml) throws Exception;

    /** Tells the library it is no longer needed. */
    void close() throws Exception;
}
