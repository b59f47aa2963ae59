package ji.io;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * The viewer's log. Every call takes the instance tag and a message or an exception; whether a
 * line is wanted at all is decided by the caller's guard (debug, trace and timing switches).
 * Lines go to System.out, or to the log file once one is set; errors and exceptions go to
 * System.err when no file is set.
 */
public class Log
{
	private static PrintStream file = null;
	private static String fileName = null;
	private static boolean enabled = true;
	/** Tags attached by applet instances, and panels registered for auditing, by tag. */
	private static final Hashtable attached = new Hashtable();

	static final int DEBUG = 0;
	static final int INFO = 1;
	static final int WARN = 2;
	static final int ERROR = 3;

	private static final String[] PREFIX = { "", "", "WARNING ", "ERROR " };

	/** Writes one line for tag at the given level. */
	static void log(int level, String tag, String msg)
	{
		if (!enabled)
			return;
		String line = PREFIX[level] + (tag == null ? "" : tag) + ": " + msg;
		PrintStream out = stream(level);
		synchronized (Log.class)
		{
			out.println(line);
			out.flush();
		}
	}

	/** Writes an exception for tag with its stack trace. */
	static void log(String tag, Throwable t)
	{
		if (!enabled)
			return;
		PrintStream out = stream(ERROR);
		synchronized (Log.class)
		{
			out.print((tag == null ? "" : tag) + ": ");
			t.printStackTrace(out);
			out.flush();
		}
	}

	private static PrintStream stream(int level)
	{
		PrintStream f = file;
		if (f != null)
			return f;
		return level >= ERROR ? System.err : System.out;
	}

	/**
	 * Sends the log to the named file (appending), or back to the console for null or "".
	 */
	public static synchronized void setLogFile(String name)
	{
		PrintStream old = file;
		file = null;
		fileName = null;
		if (old != null)
			old.close();
		if (name == null || name.length() == 0)
			return;
		try
		{
			file = new PrintStream(new FileOutputStream(name, true), true);
			fileName = name;
		}
		catch (Exception e)
		{
			System.err.println("Log file " + name + " cannot be opened: " + e);
		}
	}

	public static String getLogFile()
	{
		return fileName;
	}

	public static void setEnabled(boolean on)
	{
		enabled = on;
	}

	/** Notes an applet instance's tag. */
	public static void attach(String tag)
	{
		if (tag != null)
			attached.put(tag, tag);
	}

	/** Notes a panel writing under tag (audit). */
	public static void register(Object owner, String tag)
	{
		if (tag != null && owner != null)
			attached.put(tag, owner);
	}

	public static void debug(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void d(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void write(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void trace(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void print(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void timing(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void writeTiming(String tag, String msg)
	{
		log(DEBUG, tag, msg);
	}

	public static void info(String tag, String msg)
	{
		log(INFO, tag, msg);
	}

	public static void log(String tag, String msg)
	{
		log(INFO, tag, msg);
	}

	public static void logMessage(String tag, String msg)
	{
		log(INFO, tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		log(WARN, tag, msg);
	}

	public static void warning(String tag, String msg)
	{
		log(WARN, tag, msg);
	}

	public static void error(String tag, String msg)
	{
		log(ERROR, tag, msg);
	}

	public static void e(String tag, String msg)
	{
		log(ERROR, tag, msg);
	}

	public static void error(String tag, Throwable t)
	{
		log(tag, t);
	}

	public static void exception(String tag, Throwable t)
	{
		log(tag, t);
	}

	public static void logException(String tag, Throwable t)
	{
		log(tag, t);
	}

	public static void writeException(String tag, Throwable t)
	{
		log(tag, t);
	}
}
