package app.annotate;

/**
 * Asks the server security library for the security XML of an annotation, without or with
 * showing its dialog.
 */
public class P8SecurityDialog {

    private FilenetSecurityLibrary library;

    public P8SecurityDialog(FilenetSecurityLibrary library) {
        this.library = library;
    }

    /** The XML for a new annotation (annotationId null) or an existing one. */
    public String getSecurityXml(String documentId, String annotationId, String requestUrl, boolean show) throws Exception {
        return library.showNewDialog(documentId, annotationId, requestUrl, show);
    }

    public void dispose() throws Exception {
        if (library != null) {
            library.close();
            library = null;
        }
    }
}
