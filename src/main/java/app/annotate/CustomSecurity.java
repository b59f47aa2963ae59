/*
 * Adapts a library class to CustomSecurityLibrary. The constructor wraps it in one
 * SecurityLibraryClass, and each method passes its arguments unchanged to that wrapper, which
 * calls the library's same-named method by reflection.
 */
package app.annotate;

/**
 * The custom security library named by the document, loaded as a class.
 */
public class CustomSecurity implements CustomSecurityLibrary {

    private final SecurityLibraryClass library;

    public CustomSecurity(Class c, String logName) throws Exception {
        // This fails with the reflection exception when the class has no accessible no-argument
        // constructor.
        library = new SecurityLibraryClass(c, logName);
    }

    public String showNewDialog(String documentId, String annotationId, String requestUrl, boolean show) throws Exception {
        return library.showNewDialog(documentId, annotationId, requestUrl, show);
    }

    public String showExistingDialog(String documentId, String annotationId, String requestUrl, String data) throws Exception {
        return library.showExistingDialog(documentId, annotationId, requestUrl, data);
    }

    public void close() throws Exception {
        library.close();
    }
}
