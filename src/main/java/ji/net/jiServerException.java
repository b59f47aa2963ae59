package ji.net;

import java.io.IOException;

/**
 * A server refused or failed a request.
 */
public class jiServerException extends IOException
{
    public jiServerException(String message)
    {
        super(message);
    }
}
