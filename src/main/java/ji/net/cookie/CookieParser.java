package ji.net.cookie;

import java.util.Hashtable;

/**
 * Splits a cookie header or document.cookie text ("a=1; b=2") into names and values.
 */
public class CookieParser
{
	/**
	 * @param cookies the cookie text
	 * @param into table to add to, or null for a new one
	 * @return name to value, or null when the text holds no cookie
	 */
	public static Hashtable parse(String cookies, Hashtable into)
	{
		Hashtable table = into != null ? into : new Hashtable();
		int found = 0;
		if (cookies != null)
		{
			int start = 0;
			while (start <= cookies.length())
			{
				int end = cookies.indexOf(';', start);
				if (end < 0)
					end = cookies.length();
				String part = cookies.substring(start, end).trim();
				if (part.length() > 0)
				{
					int eq = part.indexOf('=');
					String name = (eq < 0 ? part : part.substring(0, eq)).trim();
					String value = eq < 0 ? "" : part.substring(eq + 1).trim();
					if (name.length() > 0)
					{
						table.put(name, value);
						found++;
					}
				}
				start = end + 1;
			}
		}
		return found == 0 && into == null ? null : table;
	}
}
