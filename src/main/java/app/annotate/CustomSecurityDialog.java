package app.annotate;

/**
 * Asks the custom security library for the security data of an annotation, without or with
 * showing its dialog.
 */
public class CustomSecurityDialog {

    private CustomSecurityLibrary library;

    public CustomSecurityDialog(CustomSecurityLibrary library) {
        this.library = library;
    }

    public String getSecurityData(String documentId, String annotationId, String requestUrl, boolean show) throws Exception {
        return library.showNewDialog(documentId, annotationId, requestUrl, show);
    }

    public void dispose() throws Exception {
        if (library != null) {
            library.close();
            library = null;
        }
    }
}
