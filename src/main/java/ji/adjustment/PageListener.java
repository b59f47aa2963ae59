package ji.adjustment;

import java.util.EventListener;

import ji.v1event.PageEvent;

/**
 * Hears the page events the image view sends while its page, rotation or layout changes.
 */
public interface PageListener extends EventListener
{
	public void pageChanged(PageEvent event);
}
