package ji.adjustment;

import java.util.EventListener;

/**
 * Hears adjustment events: type 0 and 1 switch the adjustment on and off, type 2 carries a new
 * value.
 */
public interface AdjustmentChangeListener extends EventListener
{
	public void handleAdjustmentEvent(AdjustmentEvent event);
}
