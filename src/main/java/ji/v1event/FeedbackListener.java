package ji.v1event;

import java.util.EventListener;

/**
 * Receives the feedback of a server exchange, one FeedbackEvent per call.
 */
public interface FeedbackListener extends EventListener
{
    public void feedbackReceived(FeedbackEvent e);
}
