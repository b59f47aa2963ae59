package app.annotate;

/**
 * A failure to load or save annotations; wraps the exception that caused it.
 */
public class AnnotationException extends Exception {

    private Exception wrapped = null;

    public AnnotationException(String message) {
        super(message);
    }

    /**
     * @param logName log context
     * @param cause the exception behind the failure
     * @param source the file or URL of the annotations
     */
    public AnnotationException(String logName, Exception cause, String source) {
        super(source + ": " + cause, cause);
        this.wrapped = cause;
    }

    public Exception getWrappedException() {
        return wrapped;
    }
}
