package ji.util;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ji.io.Log;

/**
 * The local installation of the viewer's modules and message files for one code base: a
 * directory under the user's home, named after the code base's host, port and path, that the
 * applet reads from before it asks the server.
 */
public class LocalInstall
{
	/** Root of all local installations. */
	static File root()
	{
		return new File(new File(Environment.getValue("user.home") + "", ".jiviewer"), "install");
	}

	/** The directory of the installation for codeBase. */
	public static File directory(URL codeBase)
	{
		StringBuffer name = new StringBuffer();
		if (codeBase != null)
		{
			String s = codeBase.getHost() + "_" + codeBase.getPort() + codeBase.getPath();
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				name.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
			}
		}
		if (name.length() == 0)
			name.append("local");
		return new File(root(), name.toString());
	}

	/** Whether an installation with at least one file exists for codeBase. */
	public static boolean isInstalled(URL codeBase, Applet applet, String tag)
	{
		File dir = directory(codeBase);
		String[] files = null;
		try
		{
			files = dir.isDirectory() ? dir.list() : null;
		}
		catch (SecurityException e)
		{
			// a sandboxed applet sees no local installation
		}
		boolean installed = files != null && files.length > 0;
		if (FeatureFlags.isEnabled(83))
			Log.debug(tag, "Local install " + dir + ": " + installed);
		return installed;
	}

	/**
	 * Reads a file of the installation whole.
	 *
	 * @throws FileNotFoundException when there is no installation or no such file in it
	 */
	public static byte[] readFile(URL codeBase, String name, Applet applet, String tag) throws IOException
	{
		File f = new File(directory(codeBase), name);
		if (!f.isFile())
			throw new FileNotFoundException(f.getPath());
		byte[] data = new byte[(int) f.length()];
		InputStream in = new FileInputStream(f);
		try
		{
			int off = 0;
			while (off < data.length)
			{
				int n = in.read(data, off, data.length - off);
				if (n < 0)
					break;
				off += n;
			}
		}
		finally
		{
			in.close();
		}
		return data;
	}

	/** Deletes the installation for codeBase. */
	public static void remove(URL codeBase, Applet applet, String tag)
	{
		File dir = directory(codeBase);
		if (FeatureFlags.isEnabled(83))
			Log.debug(tag, "Removing local install " + dir);
		delete(dir);
	}

	/**
	 * Lets go of the installation before a restart. Files are read whole and closed at once, so
	 * nothing stays open.
	 */
	public static void release(URL codeBase, String tag)
	{
		if (FeatureFlags.isEnabled(83))
			Log.debug(tag, "Local install released: " + directory(codeBase));
	}

	static boolean delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		return f.delete();
	}
}
