package ji.net;

import java.io.InputStream;

import ji.v1event.FeedbackListener;

/**
 * Sends a document to a servlet that reports its progress back while it works on it.
 */
public interface jiFeedbackServletCommunication
{
    public void addFeedbackListener(FeedbackListener listener);

    public void removeFeedbackListener(FeedbackListener listener);

    /**
     * Sends the data and reports the servlet's progress to the listeners.
     * @return whether the servlet took the data and finished
     */
    public boolean sendToServer(InputStream data, Object owner, String fileName, String contentType);

    /** The error of the last failed send, or "". */
    public String getLastError();

    public void releaseResources();
}
