package app.graphic;

import java.util.EventListener;

/**
 * Shows what a viewer is doing: a status line, the page being worked on and the position of
 * the page cursor.
 */
public interface DocumentListener extends EventListener
{
	public void setStatus(String text);

	public void showPage(int page);

	public void setCursorIndex(int index);
}
