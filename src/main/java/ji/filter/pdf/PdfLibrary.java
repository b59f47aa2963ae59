package ji.filter.pdf;

/**
 * The version of the PDF library the viewer asks for, set from the applet parameter
 * pdfLibraryVersion.
 */
public class PdfLibrary {

    private static int version = 0;

    private PdfLibrary() {
    }

    public static void setVersion(String logTag, int version) {
        PdfLibrary.version = version;
    }
}
