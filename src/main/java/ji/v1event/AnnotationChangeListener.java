package ji.v1event;

import java.util.EventListener;

/**
 * Marks a class that follows the viewer's annotation change notices. No notice of this kind is sent
 * in this version, so the interface has no callback.
 */
public interface AnnotationChangeListener extends EventListener
{
}
