package ji.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ji.io.Log;

/**
 * The error a server sent with a failed request.
 */
public class ConnectionErrors
{
    private static boolean reportable = true;

    /** Whether connection errors are shown to the user (they always are logged). */
    public static boolean isReportable()
    {
        return reportable;
    }

    public static void setReportable(boolean on)
    {
        reportable = on;
    }

    /**
     * The status line and the error text the server sent, or "" when there is none.
     */
    public static String readError(URLConnection connection, String tag)
    {
        if (!(connection instanceof HttpURLConnection))
            return "";
        HttpURLConnection http = (HttpURLConnection) connection;
        StringBuffer sb = new StringBuffer();
        String status = http.getHeaderField(0);
        if (status != null)
            sb.append(status);
        InputStream err = http.getErrorStream();
        if (err != null)
        {
            try
            {
                Reader r = new InputStreamReader(err, "UTF-8");
                try
                {
                    char[] buf = new char[1024];
                    int n;
                    if (sb.length() > 0)
                        sb.append('\n');
                    while ((n = r.read(buf)) > 0)
                        sb.append(buf, 0, n);
                }
                finally
                {
                    r.close();
                }
            }
            catch (IOException e)
            {
                Log.debug(tag, "Error text not read: " + e);
            }
        }
        return sb.toString();
    }
}
