package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.SystemColor;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.document.Attachment;
import ji.document.AttachmentSelection;
import ji.v1event.ProgressListener;

/**
 * Opens the viewer's dialogs for one viewer (named by its log name) and receives their results:
 * the colour chooser, the text prompt, the login and page range dialogs hand their result to
 * the ColorSelectionListener they were built with, through colorSelected, onResult,
 * onDialogClosed and selectionCompleted. Each dialog marks a cancel in its own flag (isAccepted,
 * isConfirmed, isDone true), and a cancelled dialog leaves a null result.
 * The file choosers remember the directory and file the user picked.
 */
public class ColorSelectionListener
{
	private String		logName			= null;
	private String		result			= null;
	private boolean		cancelled		= false;
	private int			scrollPosition	= 0;
	private String		directory		= null;
	private String		fileName		= null;
	/** Dialogs opened through this object that are still up. */
	private Vector		open			= new Vector();

	public ColorSelectionListener()
	{
	}

	public ColorSelectionListener(String logName)
	{
		this.logName = logName;
	}

	// ---------------------------------------------------------------- dialog results

	public void colorSelected(ColorChooserDialog dialog, String rgb)
	{
		dialogClosed(dialog, rgb, dialog.isAccepted());
	}

	public void onResult(InputDialog dialog, String text)
	{
		scrollPosition = dialog.getValue();
		dialogClosed(dialog, text, dialog.isConfirmed());
	}

	public void onDialogClosed(LoginDialog dialog, String text)
	{
		dialogClosed(dialog, text, dialog.isConfirmed());
	}

	public void selectionCompleted(PageRangeDialog dialog, String selection)
	{
		dialogClosed(dialog, selection, dialog.isDone());
	}

	/** Stores the result of a dialog that closed. */
	protected synchronized void dialogClosed(Object dialog, String text, boolean cancelled)
	{
		this.cancelled = cancelled;
		this.result = cancelled ? null : text;
		open.removeElement(dialog);
	}

	/** The last result; null when the dialog was cancelled or has not closed yet. */
	public synchronized String getResult()
	{
		return result;
	}

	public synchronized boolean isCancelled()
	{
		return cancelled;
	}

	/** Forgets the last result and keeps the dialog about to open, for dispose(). */
	private synchronized void opening(Object dialog)
	{
		result = null;
		cancelled = false;
		if (dialog != null)
			open.addElement(dialog);
	}

	// ---------------------------------------------------------------- owners

	/** The Frame or Dialog the component sits in, or a shared invisible Frame. */
	static Component windowOf(Component c)
	{
		while (c != null && !(c instanceof Frame) && !(c instanceof Dialog))
			c = c.getParent();
		return c != null ? c : hiddenFrame();
	}

	static Frame frameOf(Component c)
	{
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return c != null ? (Frame) c : hiddenFrame();
	}

	private static Frame sharedFrame = null;

	/**
	 * Owner for dialogs of a component outside any window. It has a background, which the
	 * dialogs' buttons take over: AWT cannot show a button without one.
	 */
	private static synchronized Frame hiddenFrame()
	{
		if (sharedFrame == null)
		{
			sharedFrame = new Frame();
			sharedFrame.setBackground(SystemColor.control);
		}
		return sharedFrame;
	}

	// ---------------------------------------------------------------- dialogs

	/**
	 * Opens a colour chooser over the owner and waits for the choice; null on cancel.
	 */
	public Color chooseColor(String title, Component owner, ProgressListener progress, Color current,
			boolean showCross, boolean custom, boolean simple, boolean compact)
	{
		Component w = windowOf(owner);
		ColorChooserDialog d = w instanceof Frame
				? new ColorChooserDialog((Frame) w, this, title, owner, progress, current, showCross, custom, simple, compact, logName)
				: new ColorChooserDialog((Dialog) w, this, title, owner, progress, current, showCross, custom, simple, compact, logName);
		opening(d);
		// Shown modal, so this returns once a colour was chosen, also on the event thread.
		d.setModal(true);
		d.show();
		return toColor(getResult());
	}

	/** "r, g, b" to a Color; null for null or empty text. */
	static Color toColor(String rgb)
	{
		if (rgb == null || rgb.trim().length() == 0)
			return null;
		StringTokenizer st = new StringTokenizer(rgb, ", ");
		int r = Integer.parseInt(st.nextToken());
		int g = Integer.parseInt(st.nextToken());
		int b = Integer.parseInt(st.nextToken());
		return new Color(r, g, b);
	}

	/**
	 * Opens an InputDialog over the parent. A modal one returns the entered text (null on
	 * cancel); a modeless one returns null at once and reports through the callback.
	 * defaultValue is handed to the dialog's field as its start position, and getScrollPosition
	 * reads it back after the dialog closed.
	 */
	public String showInputDialog(String title, String label, String initialValue, Component parent,
			boolean multiline, boolean escapable, String tag, int columns, char echoChar, boolean withCancel,
			boolean modal, boolean allowEmpty, DialogCallback callback, boolean cascade, int defaultValue, int height)
	{
		Component w = windowOf(parent);
		if (tag == null)
			tag = logName;
		opening(null);
		InputDialog d = w instanceof Frame
				? new InputDialog((Frame) w, this, title, label, null, initialValue, columns, multiline, escapable, tag,
						echoChar, withCancel, allowEmpty, modal, callback, cascade, defaultValue, height)
				: new InputDialog((Dialog) w, this, title, label, null, initialValue, columns, multiline, escapable, tag,
						echoChar, withCancel, allowEmpty, modal, callback, cascade, defaultValue, height);
		synchronized (this)
		{
			open.addElement(d);
		}
		d.show(false);
		return modal ? getResult() : null;
	}

	public String show(String title, String label, String initialValue, Component parent, boolean multiline,
			boolean escapable, String tag, int columns, char echoChar, boolean withCancel, boolean modal,
			boolean allowEmpty, DialogCallback callback, boolean cascade, int defaultValue, int height)
	{
		return showInputDialog(title, label, initialValue, parent, multiline, escapable, tag, columns, echoChar,
				withCancel, modal, allowEmpty, callback, cascade, defaultValue, height);
	}

	public String showTextDialog(String title, String label, String initialValue, Component parent,
			boolean multiline, boolean escapable, String tag, int columns, char echoChar, boolean withCancel,
			boolean modal, boolean allowEmpty, DialogCallback callback, boolean cascade, int defaultValue, int height)
	{
		return showInputDialog(title, label, initialValue, parent, multiline, escapable, tag, columns, echoChar,
				withCancel, modal, allowEmpty, callback, cascade, defaultValue, height);
	}

	/**
	 * The one-line modal prompt with OK and Cancel: the two label lines are shown above the
	 * field.
	 */
	public String show(String title, String label, String label2, String initialValue, String unused,
			DialogCallback callback, Component parent, String tag)
	{
		String text = label2 == null ? label : (label == null ? label2 : label + "\n" + label2);
		return showInputDialog(title, text, initialValue, parent, false, true, tag, 20, '\0', true, true, false,
				callback, false, 0, 0);
	}

	/**
	 * Shows the message with OK (and Cancel when withCancel is set); true when it was closed
	 * with OK. A modeless question returns false at once.
	 */
	public boolean confirm(String title, String message, Component owner, boolean withCancel, Object listener,
			String tag, Object unused, boolean modal, boolean unused2)
	{
		showInputDialog(title, "", message, owner, true, false, tag, 48, '\0', withCancel, modal, true, null, false, 0, 0);
		return modal && !isCancelled();
	}

	/** The field position the last text dialog reported when it closed. */
	public int getScrollPosition()
	{
		return scrollPosition;
	}

	// ---------------------------------------------------------------- files

	private String chooseFile(int awtMode, String title, String dir, String file, Component parent)
	{
		AwtFileChooser chooser = new AwtFileChooser(frameOf(parent));
		try
		{
			chooser.intialise();
			chooser.setTitle(title == null ? "" : title);
			chooser.setMode(awtMode);
			if (dir != null && dir.length() > 0)
				chooser.setDirectory(dir);
			if (file != null)
				chooser.setFile(file);
			chooser.show();
			fileName = chooser.getFile();
			directory = fileName == null ? null : chooser.getDirectory();
		}
		finally
		{
			chooser.dispose();
		}
		if (fileName == null)
			return null;
		return directory == null ? fileName : new java.io.File(directory, fileName).getPath();
	}

	/** File dialog to open a document; the picked path, or null on cancel. */
	public String showOpenDialog(String title, String dir, String file, Component parent, String tag)
	{
		return chooseFile(0, title, dir, file, parent);
	}

	/** Asks where to put a file; the folder and name are read back with getChosenDirectory/Name. */
	public String chooseFile(int mode, String dir, String file, boolean unused, Component parent, String tag)
	{
		return chooseFile(2, null, dir, file, parent);
	}

	/**
	 * Asks for the folder to save a document's attachments in; every attachment is offered. A
	 * cancelled dialog gives a selection with no folder.
	 */
	public AttachmentSelection chooseAttachments(Attachment[] attachments, String dir, String title, Component parent, String tag)
	{
		chooseFile(2, title, dir, null, parent);
		return new AttachmentSelection(attachments, getDirectory());
	}

	/** Save dialog for a document; the chosen path, or null on cancel. */
	public String chooseSaveFile(int pageOrder, String dir, String file, boolean unused, Component parent, String tag)
	{
		return chooseFile(2, null, dir, file, parent);
	}

	public String getDirectory()
	{
		return directory;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getChosenDirectory()
	{
		return getDirectory();
	}

	public String getChosenName()
	{
		return getFileName();
	}

	// ---------------------------------------------------------------- colour change notices

	/** Records a new foreground colour as the result, as colorSelected does. */
	public void foregroundColorChanged(Color color, Object source)
	{
		dialogClosed(source, color == null ? null : color.getRed() + ", " + color.getGreen() + ", " + color.getBlue(), color == null);
	}

	public void backgroundColorChanged(Color color, Object source)
	{
		foregroundColorChanged(color, source);
	}

	/** Records a quick start switch as the result. */
	public void fireQuickStartChanged(boolean on, Object source)
	{
		dialogClosed(source, String.valueOf(on), false);
	}

	// ---------------------------------------------------------------- progress windows

	/** A busy window over the panel that follows the work in progress. */
	public static DocumentListener create(Component panel, String logName)
	{
		ProgressDialog d = new ProgressDialog(frameOf(panel), panel, logName);
		d.setVisible(true);
		return d;
	}

	/** A status window over the panel showing status text and percent done. */
	public static StatusDisplay a(Component panel, String logName)
	{
		StatusDisplay d = new StatusDisplay(frameOf(panel), logName);
		d.setVisible(true);
		return d;
	}

	// ---------------------------------------------------------------- teardown

	/** Closes every dialog opened through this object that is still up. */
	public void dispose()
	{
		Vector v;
		synchronized (this)
		{
			v = (Vector) open.clone();
			open.removeAllElements();
		}
		for (int i = 0; i < v.size(); i++)
		{
			try
			{
				((java.awt.Window) v.elementAt(i)).dispose();
			}
			catch (Exception e)
			{
			}
		}
	}

	public void detach()
	{
		dispose();
	}

	public void stop()
	{
		dispose();
	}

	/** Forgets the last result and the chosen file. */
	public synchronized void clear()
	{
		result = null;
		cancelled = false;
		directory = null;
		fileName = null;
	}
}
