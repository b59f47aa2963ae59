package ji.res;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

/**
 * A hidden frame that owns dialogs which have no window of their own to belong to.
 */
public class FrameProvider
{
    private static Frame frame = null;

    /** The shared hidden frame, or null without a display. */
    public static synchronized Frame getFrame()
    {
        if (frame == null && !GraphicsEnvironment.isHeadless())
            frame = new Frame(Resources.getProductName());
        return frame;
    }
}
