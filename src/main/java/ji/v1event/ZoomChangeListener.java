package ji.v1event;

import java.util.EventListener;

/**
 * Marks a class that follows the viewer's zoom change notices. No notice of this kind is sent
 * in this version, so the interface has no callback.
 */
public interface ZoomChangeListener extends EventListener
{
}
