package app.annotate;

/**
 * A custom security library's dialog: it edits the security data of an annotation.
 */
public interface CustomSecurityLibrary {

    String showNewDialog(String documentId, String annotationId, String requestUrl, boolean show) throws Exception;

    String showExistingDialog(String documentId, String annotationId, String requestUrl, String data) throws Exception;

    void close() throws Exception;
}
