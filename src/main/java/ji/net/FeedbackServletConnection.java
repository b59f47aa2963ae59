/*
 * sendToServer streams the data as a POST body, then checks the status and reads the reply line by
 * line. parse turns each line into a FeedbackEvent, and fire hands it to every listener in order.
 * A failure stores a text in lastError and returns false. releaseResources drops the listeners and
 * disconnects the last connection, which the connection field keeps for that purpose.
 */
package ji.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import ji.io.Log;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;

/**
 * Posts a document to a servlet and reads its progress. The reply is text, one report a line:
 * "percent,state,status", state 0 meaning the work has ended; any other line is a status with no
 * percent. When the reply ends without a report of state 0, one is given (status "", 100 %).
 */
public class FeedbackServletConnection implements jiFeedbackServletCommunication
{
    private final URL url;
    private final String tag;
    /**
     * Null and duplicate listeners are refused on add, so each registered listener receives an
     * event once.
     */
    private final Vector listeners = new Vector();
    private String lastError = "";
    private HttpURLConnection connection;

    public FeedbackServletConnection(URL url, String tag)
    {
        this.url = url;
        this.tag = tag;
    }

    public void addFeedbackListener(FeedbackListener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removeFeedbackListener(FeedbackListener listener)
    {
        listeners.removeElement(listener);
    }

    public String getLastError()
    {
        return lastError;
    }

    /**
     * @param owner not used
     */
    public boolean sendToServer(InputStream data, Object owner, String fileName, String contentType)
    {
        // Cleared at the start of each send, so getLastError reflects only the latest call.
        lastError = "";
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/octet-stream");
            if (fileName != null)
                connection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + fileName.replace('"', '_') + "\"");
            OutputStream out = connection.getOutputStream();
            try
            {
                byte[] chunk = new byte[8192];
                int n;
                // data is read to its end and not closed here; the caller owns it.
                while ((n = data.read(chunk)) > 0)
                    out.write(chunk, 0, n);
            }
            finally
            {
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 stops before the reply is read, and the server's
            // status line and error text become lastError.
            if (code < 200 || code > 299)
            {
                lastError = ConnectionErrors.readError(connection, tag);
                return false;
            }
            boolean ended = false;
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    FeedbackEvent report = parse(line);
                    // Once a state-0 report is seen, ended stays true and the closing event below
                    // is not added; every later line is still fired.
                    ended = ended || report.getState() == 0;
                    fire(report);
                }
            }
            finally
            {
                in.close();
            }
            if (!ended)
                fire(new FeedbackEvent(this, "", 100, 0));
            return true;
        }
        catch (IOException e)
        {
            // Failures while opening, writing or reading all end here, and events already fired
            // stand.
            lastError = e.toString();
            Log.debug(tag, "Send failed: " + url + ": " + e);
            return false;
        }
    }

    private FeedbackEvent parse(String line)
    {
        int c1 = line.indexOf(',');
        // Examples: "40,1,Converting" gives percent 40, state 1 and status "Converting";
        // "50,0,a,b" gives status "a,b", since only the first two commas split the line; "Done" or
        // "x,1,y" becomes a status of the whole line with percent 0 and state 1.
        int c2 = c1 < 0 ? -1 : line.indexOf(',', c1 + 1);
        if (c2 > 0)
        {
            try
            {
                int percent = Integer.parseInt(line.substring(0, c1).trim());
                int state = Integer.parseInt(line.substring(c1 + 1, c2).trim());
                return new FeedbackEvent(this, line.substring(c2 + 1), percent, state);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return new FeedbackEvent(this, line, 0, 1);
    }

    private void fire(FeedbackEvent event)
    {
        // The listeners are copied first, so a listener may add or remove listeners while it is
        // being notified.
        Object[] to = listeners.toArray();
        for (int i = 0; i < to.length; i++)
            ((FeedbackListener) to[i]).feedbackReceived(event);
    }

    public void releaseResources()
    {
        listeners.removeAllElements();
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }
}
