package ji.clip;

/**
 * Text access to the system clipboard; the implementation (jiJ2Clipboard) is loaded by name
 * where the Java 2 clipboard exists.
 */
public interface ClipboardAccess
{
	void setClipboardText(String text) throws Exception;

	/** The clipboard's text, or null when it holds none. */
	String getClipboardText() throws Exception;
}
