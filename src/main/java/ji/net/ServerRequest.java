package ji.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import ji.io.Log;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;

/**
 * One request to the viewer's server whose reply comes back as feedback. The reply is text: a
 * line "n:message" starts a FeedbackEvent of type n with that message (null when empty), and the
 * lines after it, up to the next such line, are its data. A failed request gives one event of
 * type 1 with the error as its message.
 */
public class ServerRequest
{
    private final URL url;
    private final String tag;
    private final Vector listeners = new Vector();
    private volatile boolean cancelled = false;
    private URLConnection connection;

    public ServerRequest(URL url, String tag)
    {
        this.url = url;
        this.tag = tag;
    }

    public final void addFeedbackListener(FeedbackListener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public final void removeFeedbackListener(FeedbackListener listener)
    {
        listeners.removeElement(listener);
    }

    /** Stops the request; no more feedback is given. */
    public final void cancelRequest()
    {
        cancelled = true;
        URLConnection c = connection;
        if (c instanceof HttpURLConnection)
            ((HttpURLConnection) c).disconnect();
    }

    /**
     * Sends the request (a GET, or a POST of body when there is one) and reports the reply.
     * @param owner not used
     * @param wait  not used: the call returns when the reply is read
     * @param arg   not used
     * @return whether the server answered
     */
    public final boolean sendToServer(InputStream body, Object owner, boolean wait, Object arg)
    {
        cancelled = false;
        try
        {
            connection = url.openConnection();
            connection.setUseCaches(false);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                try
                {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = body.read(chunk)) > 0)
                        out.write(chunk, 0, n);
                }
                finally
                {
                    out.close();
                }
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try
            {
                int type = -1;
                String message = null;
                Vector data = new Vector();
                String line;
                while (!cancelled && (line = in.readLine()) != null)
                {
                    int colon = line.indexOf(':');
                    int t = colon > 0 ? parseType(line.substring(0, colon)) : -1;
                    if (t >= 0)
                    {
                        if (type >= 0)
                            fire(type, message, data);
                        type = t;
                        message = colon + 1 < line.length() ? line.substring(colon + 1) : null;
                        data = new Vector();
                    }
                    else if (type >= 0)
                    {
                        data.addElement(line);
                    }
                }
                if (type >= 0 && !cancelled)
                    fire(type, message, data);
            }
            finally
            {
                in.close();
            }
            return !cancelled;
        }
        catch (IOException e)
        {
            Log.debug(tag, "Request failed: " + url + ": " + e);
            if (!cancelled)
                fire(1, e.getMessage(), new Vector());
            return false;
        }
    }

    private static int parseType(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private void fire(int type, String message, Vector data)
    {
        String[] lines = new String[data.size()];
        data.copyInto(lines);
        FeedbackEvent event = new FeedbackEvent(this, type, message, lines);
        Object[] to = listeners.toArray();
        for (int i = 0; i < to.length && !cancelled; i++)
            ((FeedbackListener) to[i]).feedbackReceived(event);
    }
}
