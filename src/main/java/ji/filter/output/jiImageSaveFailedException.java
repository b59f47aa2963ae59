package ji.filter.output;

/**
* Thrown when an image could not be saved.
*/
public class jiImageSaveFailedException extends Exception {

	/** The reason is unknown. */
	public static final int UNKNOWN = 0;

	/** The writer does not support multi-page output. */
	public static final int WRITER_NO_MULTI_PAGE_SUPPORT = 1;

	private int reason;

	public jiImageSaveFailedException(String message) {
		// Passes 0, which equals UNKNOWN.
		this(message, 0);
	}

	public jiImageSaveFailedException(String message, int reason) {
		super(message);
		// Any int is kept as given; it is not checked against the constants.
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}

}
