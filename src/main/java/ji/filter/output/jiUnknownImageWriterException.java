package ji.filter.output;

/**
 * Thrown when no image writer is known for a requested output.
 */
public class jiUnknownImageWriterException extends Exception {
    /**
     * Makes a new exception with message.
     * 
     * @param m
     *            a string.
     */
    public jiUnknownImageWriterException(String m) {
	super(m);
    }

    /**
     * Only returns the inherited message, so behaviour matches Exception's own.
     */
    public String getMessage() {
	return super.getMessage();
    }

}
