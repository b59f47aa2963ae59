/*
 * Stand-in for netscape.javascript.JSException, the error a page script call raises; it goes with the
 * JSObject stand-in beside it (see there).
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
	public JSException()
	{
	}

	public JSException(String message)
	{
		super(message);
	}
}
