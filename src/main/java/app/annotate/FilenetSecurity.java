/*
 * Adapts a library class to FilenetSecurityLibrary. The constructor wraps it in one
 * SecurityLibraryClass, and each method passes its arguments unchanged to that wrapper, which
 * calls the library's same-named method by reflection.
 */
package app.annotate;

/**
 * The server security library named by the document, loaded as a class.
 */
public class FilenetSecurity implements FilenetSecurityLibrary {

    private final SecurityLibraryClass library;

    public FilenetSecurity(Class c, String logName) throws Exception {
        library = new SecurityLibraryClass(c, logName);
    }

    public String showNewDialog(String documentId, String annotationId, String requestUrl, boolean show) throws Exception {
        return library.showNewDialog(documentId, annotationId, requestUrl, show);
    }

    public String showExistingDialog(String documentId, String annotationId, String requestUrl, String xml) throws Exception {
        // The XML reaches the library as the fourth argument of its showExistingDialog, exactly as
        // given.
        return library.showExistingDialog(documentId, annotationId, requestUrl, xml);
    }

    public void close() throws Exception {
        library.close();
    }
}
