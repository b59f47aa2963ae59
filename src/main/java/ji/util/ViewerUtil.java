package ji.util;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.io.Log;

/**
 * Applet-wide settings read while the parameters are parsed (cache path, archives, security
 * dialog, parameter-file mode) and the message boxes shown before the viewer panel exists.
 */
public class ViewerUtil
{
	/** The ARCHIVE (or CABBASE) parameter, for checking that needed jars are listed. */
	public static String archiveList = null;
	public static String dotNetSecurityErrorUrl = null;
	public static String dotNetSecurityErrorText = null;
	public static String dotNetSecurityErrorFile = null;
	/** Whether the parameters came encrypted (encConfig). */
	public static boolean encryptedConfig = false;

	private static String cachePath = null;
	private static boolean parameterFileMode = false;
	private static String lastRequestUrl = null;
	private static Object sharedState = null;

	public static void setCachePath(String path, Applet applet, String tag)
	{
		cachePath = path;
	}

	public static void setParameterFileMode(boolean on)
	{
		parameterFileMode = on;
	}

	/** Set by the resource loader with each request it makes. */
	public static void setLastRequestUrl(String url)
	{
		lastRequestUrl = url;
	}

	/** The last URL a resource was requested from, or null. */
	public static String getLastRequestUrl()
	{
		return lastRequestUrl;
	}

	public static void setArchives(String archive, String cabBase)
	{
		archiveList = archive != null ? archive : cabBase;
	}

	public static void setSharedState(Object state)
	{
		sharedState = state;
	}

	/** The text of a parameter file (null for no data). */
	public static String toParameterString(byte[] data)
	{
		if (data == null)
			return null;
		return new String(data);
	}

	public static String getResourceString(int id, String tag)
	{
		return AppUtil.getString(id, tag);
	}

	public static boolean isDebug()
	{
		return AppUtil.isDebug();
	}

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isMac(String tag)
	{
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	/** Whether page scripting (LiveConnect) can be reached from this VM. */
	public static boolean supportsScripting(String tag)
	{
		try
		{
			Class.forName("netscape.javascript.JSObject");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** Repository systems 3 and 4 bring their own security dialog. */
	public static boolean usesSecurityDialog(int systemId)
	{
		return systemId == 3 || systemId == 4;
	}

	/** Shows an error message and waits until it is closed. */
	public static void showError(Object owner, String message, Object parent, Object listener, Object extra,
			String tag, boolean exit)
	{
		showBox(owner, parent, message, tag);
	}

	/** Shows a message and waits until it is closed. */
	public static void showMessage(Object owner, String message, Object parent, int width, Object listener,
			Object extra, String tag)
	{
		showBox(owner, parent, message, tag);
	}

	private static Frame frameOf(Object o)
	{
		if (o instanceof Frame)
			return (Frame) o;
		for (Component c = o instanceof Component ? (Component) o : null; c != null; c = c.getParent())
			if (c instanceof Frame)
				return (Frame) c;
		return null;
	}

	private static void showBox(Object owner, Object parent, String message, String tag)
	{
		Log.debug(tag, message);
		if (GraphicsEnvironment.isHeadless())
			return;
		Frame frame = frameOf(owner);
		if (frame == null)
			frame = frameOf(parent);
		boolean ownFrame = frame == null;
		if (ownFrame)
			frame = new Frame();
		final Dialog box = new Dialog(frame, "", true);
		box.setLayout(new BorderLayout());
		TextArea text = new TextArea(message, 6, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
		text.setEditable(false);
		box.add("Center", text);
		Panel buttons = new Panel(new FlowLayout());
		Button ok = new Button(String.valueOf(getResourceString(232, tag)));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				box.dispose();
			}
		});
		buttons.add(ok);
		box.add("South", buttons);
		box.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				box.dispose();
			}
		});
		box.pack();
		box.setLocationRelativeTo(frame.isShowing() ? frame : null);
		box.setVisible(true);
		if (ownFrame)
			frame.dispose();
	}
}
