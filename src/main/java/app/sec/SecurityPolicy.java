package app.sec;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

/**
 * The local name of a document source: a path stays a path, a file URL becomes its path, and
 * escaped characters in a name are decoded.
 */
public class SecurityPolicy
{
	private final String source;

	public SecurityPolicy(String source, String tag)
	{
		this.source = source;
	}

	/** The file the source names: the path of a file URL, else the source as it is. */
	public String resolve()
	{
		if (source == null)
			return null;
		if (source.regionMatches(true, 0, "file:", 0, 5))
		{
			try
			{
				return new File(new URL(source).toURI()).getPath();
			}
			catch (Exception e)
			{
				return decode(source.substring(5));
			}
		}
		return source;
	}

	/** The source with %xx escapes decoded (a '+' stays a '+'). */
	public String decode()
	{
		return decode(source);
	}

	private static String decode(String s)
	{
		if (s == null || s.indexOf('%') < 0)
			return s;
		try
		{
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}
}
