package app.graphic;

import java.awt.event.FocusEvent;

/**
 * Follows an InputDialog through its life: built, focus in and out of its field, closed with the
 * entered text (cancelled tells whether the user cancelled) and disposed.
 */
public interface DialogCallback
{
	public void onInit(InputDialog dialog);

	public void onFocusGained(InputDialog dialog, FocusEvent event);

	public void onFocusLost(InputDialog dialog, FocusEvent event);

	public void onClose(InputDialog dialog, String text, boolean cancelled);

	public void onDispose();
}
