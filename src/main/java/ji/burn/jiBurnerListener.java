package ji.burn;

import java.util.EventListener;

/**
 * Listens to the burning of annotations into page images.
 */
public interface jiBurnerListener extends EventListener {
}
