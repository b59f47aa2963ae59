package ji.util;

import java.io.File;
import java.net.URL;

import ji.io.Log;

/**
 * The local module cache (see Environment.getCacheUrl): where it is, how big it is, and removing
 * it.
 */
public class CacheManager
{
	/** The cache directory named by a file URL, or null. */
	static File directory(URL url)
	{
		if (url == null || !"file".equalsIgnoreCase(url.getProtocol()))
			return null;
		try
		{
			return new File(url.toURI());
		}
		catch (Exception e)
		{
			return new File(url.getPath());
		}
	}

	/** Whether the cache exists and may be changed by this user. */
	public static boolean canEdit(URL url, Object owner, String tag)
	{
		File dir = directory(url);
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/** Deletes the cache. */
	public static void remove(URL url, Object owner, String tag)
	{
		File dir = directory(url);
		if (dir == null)
			return;
		if (!LocalInstall.delete(dir))
			Log.debug(tag, "Cache " + dir + " not fully removed");
	}

	/** The cache's path, or null when the URL names no local directory. */
	public static String getCachePath(URL url, Object home, String tag)
	{
		File dir = directory(url);
		return dir == null ? null : dir.getPath();
	}

	/** Total bytes of the files in the cache. */
	public static long getCacheSize(URL url, Object owner, String tag)
	{
		File dir = directory(url);
		return dir == null ? 0 : size(dir);
	}

	private static long size(File f)
	{
		if (f.isFile())
			return f.length();
		long total = 0;
		File[] children = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				total += size(children[i]);
		return total;
	}
}
