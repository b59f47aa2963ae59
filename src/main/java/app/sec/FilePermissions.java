package app.sec;

import java.io.File;

/**
 * Gives a file the viewer has saved the access its user expects: readable and writable by that
 * user (files copied out of the sandboxed cache may come out read-only).
 */
public class FilePermissions
{
	public static void apply(String fileName, String tag)
	{
		if (fileName == null)
			return;
		File f = new File(fileName);
		if (!f.exists())
			return;
		f.setReadable(true);
		f.setWritable(true);
	}
}
