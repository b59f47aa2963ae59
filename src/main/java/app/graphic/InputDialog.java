/*
 * Builds an AWT input dialog that shows one of three editors above an OK button and an optional
 * Cancel button: a single-line field, a resizable multi-line text area, or a field placed between
 * two label groups. init picks the editor from bottomDesc and the remote flag, packs the dialog,
 * positions it (optionally in a cascade driven by static position state shared by all instances),
 * and then fires the callback's onInit. Each way out (buttons, Enter, Escape, Insert, window
 * close, or a text change after Alt) sets confirmed and goes through close. close saves the value,
 * records the window location, passes the text to the result listener and the callback, and then
 * disposes. Dispose nulls the panel references, so a later getValue returns the value saved in
 * close.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.awt.NamedThread;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.BaseDialog;
import ji.v1base.DocumentBinding;
import ji.v1base.InputField;
import ji.v1base.jiPanel;

/**
 * Registers itself as the focus listener of the active editor, so focus changes on the inner field
 * reach the callback's onFocusGained and onFocusLost.
 */
public class InputDialog extends BaseDialog implements FocusListener
{
	private static int padding = 18;

	private DocumentBinding okButton;
	/**
	 * Holds the resource-looked-up OK label. The Enter-key handler also searches for this text
	 * inside a button's label to tell the OK button from the others.
	 */
	private String filterText = "";
	private DocumentBinding cancelButton;
	/**
	 * Each exit path sets this before close. It is true for Cancel, Escape, window close and Enter
	 * on a non-OK button, and for OK or Enter when the text is empty and empty input is not
	 * allowed. Insert, a text change after Alt, and OK with text or with empty input allowed set
	 * it false.
	 */
	private boolean confirmed;
	/**
	 * True only when remote is set and bottomDesc is null, which is exactly when the text-area
	 * editor is built. close and the key handlers use it to choose which panel to read.
	 */
	private boolean multiline = false;
	private boolean usePasswordPanel = false;
	private boolean open = true;

	private java.awt.Panel buttonPanel = new java.awt.Panel();
	private FieldPanel fieldPanel;
	private TextAreaPanel textPanel;
	private PasswordPanel secretPanel;

	// listener called upon dialog button click
	private ColorSelectionListener resultListener = null;

	private NamedThread bridge = null;
	/**
	 * Copied from remoteSet. Only when this is set does an Alt key release arm textChanged.
	 */
	private boolean escapable = false;
	/**
	 * Once set by an Alt release, it is never cleared in this class. From then on, the next change
	 * in the text area closes the dialog.
	 */
	private boolean textChanged = false;
	private boolean hasCancel = true;
	private boolean emptyAllowed = false;
	private DialogCallback callback = null;

	/**
	 * Static, so each cascaded dialog steps one offset further from the centre across all
	 * instances, until the index wraps to 0.
	 */
	static int cascadeIndex = 0;

	private String title = null;
	/**
	 * Snapshot of getValue taken in close before dispose nulls the panels. getValue falls back to
	 * it afterwards.
	 */
	private int result = 0;
	/**
	 * Holds defaultResult, not the initial text. positionWindow reuses the last position only when
	 * this is positive.
	 */
	private int initialValue = 0;
	private boolean cascade = false;

	// used to position windows in a relational cascade
	private static int lastX = 0;
	/**
	 * close also overwrites these from the dialog's real location. A dialog the user moved
	 * therefore becomes the reuse point for the next cascaded one.
	 */
	private static int lastY = 0;
	
	/**
	 * Single-line editor with the description lines as left-aligned labels before the field.
	 * Focus, listener and value calls are forwarded to the inner field.
	 */
	class FieldPanel extends jiPanel
	{
		private InputField field = null;
		private InputDialog owner = null;
		private java.awt.Label[] labels = null;
		private java.awt.Panel labelPanel = null;

		private boolean editable;

		public void requestFocus()
		{
			if (field != null)
			{
				Environment.forceFocus(field);
			}
		}
		/**
		 * Registers on the inner field rather than the panel, so the dialog sees focus events of
		 * the component the user actually types in. It is a no-op if the field was never built.
		 */
		public void addFocusListener(java.awt.event.FocusListener listener)
		{
			if (field != null)
			{
				field.addFocusListener(listener);
			}
		}
		public void removeFocusListener(java.awt.event.FocusListener listener)
		{
			if (field != null)
			{
				field.removeFocusListener(listener);
			}
		}
		public void setValue(int value)
		{
			if (field != null)
			{
				AppUtil.setFieldValue(field, value);
			}
		}
		/**
		 * Returns 0 when there is no field, otherwise whatever AppUtil.getFieldValue reads from
		 * it.
		 */
		public int getValue()
		{
			if (field != null)
			{
				return AppUtil.getFieldValue(field);
			}
			return 0;
		}
		/**
		 * A zero columns value lets InputField use its own width. An echoChar above zero turns the
		 * field into a masked field.
		 */
		public FieldPanel(String tag, InputDialog owner, String description, String initialText, int columns, char echoChar, boolean editable)
		{
			super(tag);

			int i;
			
			this.owner = owner;
			this.editable = editable;

			setBorderStyle(0);
			// Under Swing a FlowLayout places the labels and the field side by side. Otherwise the
			// jiPanel default layout is kept.
			if (isSwing())
			{
				setLayout(new java.awt.FlowLayout());
			}
			try
			{
				if (description != null)
				{
					// StringTokenizer skips empty tokens. For example, "Name\n\nAge" yields 2
					// labels, not 3.
					java.util.StringTokenizer st = new java.util.StringTokenizer(description, "\n");
					int count = st.countTokens();

					// A description with no tokens, such as an empty string, leaves labels null,
					// so no label panel is added.
					if (count > 0)
					{
						labels = new java.awt.Label[count];
					}

					i = 0;

					while (st.hasMoreTokens())
					{
						labels[i++] = new java.awt.Label(st.nextToken(), Label.LEFT);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (labels != null)
			{
				labelPanel = new java.awt.Panel(new java.awt.GridLayout(labels.length, 1));
				for (i = 0; i < labels.length; i++)
				{
					labelPanel.add(labels[i]);
				}
				add(labelPanel);
			}

			if (initialText != null)
			{
				if (columns != 0)
				{
					field = new InputField(tag, initialText, columns);
				}
				else
				{
					field = new InputField(tag, initialText);
				}
			}
			else
			{
				if (columns != 0)
				{
					field = new InputField(tag, columns);
				}
				else
				{
					field = new InputField(tag);
				}
			}
			if (echoChar > ((char)0))
			{
				field.setEchoChar(echoChar);
			}
			field.setEditable(editable);
			field.addKeyListener(new KeyHandler());
			add(field);
			field.setFont(new Font("TimesRoman", Font.PLAIN, 14));
			field.addActionListener(new EnterListener());

			// When Environment forces focus, the field is focused as soon as it is built, before
			// the dialog is shown.
			if (Environment.isFocusForced())
			{
				Environment.forceFocus(field);
			}

			setBackground(Environment.getPanelBackground());
		}
		public InputField getField() { return field; }
		public java.awt.Insets getInsets() { return new Insets(5, 5, 5, 5); }
		/**
		 * Also colours every label, since AWT labels keep their own background. Any exception is
		 * ignored.
		 */
		public void setBackground(Color color) { 
			try
			{
				super.setBackground(color);
				if (labels != null)
				{
					for (int i = 0; i < labels.length; i++)
					{
						labels[i].setBackground(color);
					}
				}
			}
			catch (java.lang.Exception e)
			{
			}
		}
		
		/**
		 * Pressing Enter in the field fires this action. It applies the same empty-text rule as
		 * the OK button and then closes.
		 */
		class EnterListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				if ((InputDialog.this.fieldPanel.getField().getText().length() == 0) && (!InputDialog.this.emptyAllowed))
				{
					InputDialog.this.confirmed = true;
				}
				else
				{
					InputDialog.this.confirmed = false;
				}
				InputDialog.this.close();
			}
		}
	}

	/**
	 * Multi-line editor with the text area in the centre and the description lines as centred
	 * hints below it. It is the only editor that gets a text-change listener.
	 */
	class TextAreaPanel extends jiPanel
	{
		private ji.v1base.TextAreaField textArea;
		private InputDialog owner = null;
		private java.awt.Label[] hintLabels = null;
		private java.awt.Panel hintPanel = null;

		private boolean editable;

		public void requestFocus()
		{
			if (textArea != null)
			{
				Environment.forceFocus(textArea);
			}
		}
		public void addFocusListener(java.awt.event.FocusListener listener)
		{
			if (textArea != null)
			{
				textArea.addFocusListener(listener);
			}
		}
		public void removeFocusListener(java.awt.event.FocusListener listener)
		{
			if (textArea != null)
			{
				textArea.removeFocusListener(listener);
			}
		}
		public void setValue(int value)
		{
			if (textArea != null)
			{
				AppUtil.setFieldValue(textArea, value);
			}
		}
		public int getValue()
		{
			if (textArea != null)
			{
				return AppUtil.getFieldValue(textArea);
			}
			return 0;
		}
		public TextAreaPanel(String tag, InputDialog owner, String description, String initialText, boolean editable, int height)
		{
			super(tag);

			int i;
			// Defaults passed to TextAreaField are 9 and 40, or 8 and 25 under Swing. The height
			// argument is passed through unchanged.
			int cols = 9;
			int rows = 40;
			
			this.owner = owner;
			this.editable = editable;

			setBorderStyle(0);
			try
			{
				if (description != null)
				{
					java.util.StringTokenizer st = new java.util.StringTokenizer(description, "\n");
					int count = st.countTokens();

					if (count > 0)
					{
						hintLabels = new java.awt.Label[count];
					}

					i = 0;

					while (st.hasMoreTokens())
					{
						hintLabels[i++] = new java.awt.Label(st.nextToken(), Label.CENTER);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			setLayout(new BorderLayout());

			if (isSwing())
			{
				cols = 8;
				rows = 25;
			}
			
			if (initialText != null)
			{
				textArea = new ji.v1base.TextAreaField(initialText, cols, rows, height);
			}
			else
			{
				textArea = new ji.v1base.TextAreaField("", cols, rows, height);
			}
			textArea.setEditable(editable);
			textArea.addKeyListener(new KeyHandler());
			// Lets an Alt-armed text change close the dialog (see TextChangeListener).
			textArea.addTextListener(new TextChangeListener());
			add("Center", textArea);

			if (hintLabels != null)
			{
				hintPanel = new java.awt.Panel();
				hintPanel.setLayout(new java.awt.GridLayout(hintLabels.length, 1));
				for (i = 0; i < hintLabels.length; i++)
				{
					hintPanel.add(hintLabels[i]);
				}
				add("South", hintPanel);
			}

			if (Environment.isFocusForced())
			{
				Environment.forceFocus(textArea);
			}

			setBackground(Environment.getPanelBackground());
		}
		public ji.v1base.TextAreaField getField() { return textArea; }
		public java.awt.Insets getInsets() { return new Insets(5, 5, 5, 5); }
		public void setBackground(Color color) { 
			try
			{
				super.setBackground(color);
				if (hintLabels != null)
				{
					for (int i = 0; i < hintLabels.length; i++)
					{
						hintLabels[i].setBackground(color);
					}
				}
				if (hintPanel != null)
				{
					hintPanel.setBackground(color);
				}
			}
			catch (java.lang.Exception e)
			{
			}
		}
	}
	
	/**
	 * Masked or plain input between two label groups. Labels from bottomDesc sit above (North).
	 * Labels from topDesc share one flow row with the field at the bottom (South).
	 */
	class PasswordPanel extends jiPanel
	{
		private InputField passwordField = null;
		private InputDialog owner = null;
		private java.awt.Label[] topLabels = null;
		private java.awt.Label[] bottomLabels = null;
		private java.awt.Panel topPanel = null;
		private java.awt.Panel bottomPanel = null;

		private boolean editable;

		public void requestFocus()
		{
			if (passwordField != null)
			{
				Environment.forceFocus(passwordField);
			}
		}
		public void addFocusListener(java.awt.event.FocusListener listener)
		{
			if (passwordField != null)
			{
				passwordField.addFocusListener(listener);
			}
		}
		public void removeFocusListener(java.awt.event.FocusListener listener)
		{
			if (passwordField != null)
			{
				passwordField.removeFocusListener(listener);
			}
		}
		public void setValue(int value)
		{
			if (passwordField != null)
			{
				AppUtil.setFieldValue(passwordField, value);
			}
		}
		public int getValue()
		{
			if (passwordField != null)
			{
				return AppUtil.getFieldValue(passwordField);
			}
			return 0;
		}
		/**
		 * The bottomDesc labels go North. The topDesc labels and the field share the South flow
		 * row, so a one-line prompt sits directly before the field.
		 */
		public PasswordPanel(String tag, InputDialog owner, String topDesc, String bottomDesc, String initialText, int columns, char echoChar, boolean editable)
		{
			super(tag);

			int i;
			Panel container = null;

			this.owner = owner;
			this.editable = editable;

			setBorderStyle(0);
			setLayout(new java.awt.BorderLayout());

			// The flow container keeps the topDesc labels and the field side by side in one row.
			container = new Panel(new FlowLayout());
			
			try
			{
				if (topDesc != null)
				{
					java.util.StringTokenizer st = new java.util.StringTokenizer(topDesc, "\n");
					int count = st.countTokens();

					if (count > 0)
					{
						topLabels = new java.awt.Label[count];
					}
					i = 0;
					while (st.hasMoreTokens())
					{
						topLabels[i++] = new java.awt.Label(st.nextToken(), Label.CENTER);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (topLabels != null)
			{
				topPanel = new java.awt.Panel(new java.awt.GridLayout(topLabels.length, 1));
				for (i = 0; i < topLabels.length; i++)
				{
					topPanel.add(topLabels[i]);
				}
				container.add(topPanel);
			}


			try
			{
				if (bottomDesc != null)
				{
					java.util.StringTokenizer st = new java.util.StringTokenizer(bottomDesc, "\n");
					int count = st.countTokens();

					if (count > 0)
					{
						bottomLabels = new java.awt.Label[count];
					}

					i = 0;
					while (st.hasMoreTokens())
					{
						bottomLabels[i++] = new java.awt.Label(st.nextToken(), Label.CENTER);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (bottomLabels != null)
			{
				bottomPanel = new java.awt.Panel(new java.awt.GridLayout(bottomLabels.length, 1));
				for (i = 0; i < bottomLabels.length; i++)
				{
					bottomPanel.add(bottomLabels[i]);
				}
				add(bottomPanel, "North");
			}

			// create the inner text field
			if (initialText != null)
			{
				if (columns != 0)
				{
					passwordField = new InputField(tag, initialText, columns);
				}
				else
				{
					passwordField = new InputField(tag, initialText);
				}
			}
			else
			{
				if (columns != 0)
				{
					passwordField = new InputField(tag, columns);
				}
				else
				{
					passwordField = new InputField(tag);
				}
			}

			// make it into a password field if requested
			if (echoChar > ((char)0))
			{
				passwordField.setEchoChar(echoChar);
			}
			passwordField.setEditable(editable);
			passwordField.addKeyListener(new KeyHandler());
			container.add(passwordField);
			
			// Added last, so the container holds both the topDesc label grid and the field when it
			// is laid out.
			add(container, "South");


			passwordField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
			passwordField.addActionListener(new EnterListener());

			if (Environment.isFocusForced())
			{
				Environment.forceFocus(passwordField);
			}

			setBackground(Environment.getPanelBackground());
		}
		public InputField getField() { return passwordField; }
		public java.awt.Insets getInsets() { return new Insets(5, 5, 5, 5); }
		public void setBackground(Color color) { 
			try
			{
				super.setBackground(color);
				int i;
				if (bottomLabels != null)
				{
					for (i = 0; i < bottomLabels.length; i++)
					{
						bottomLabels[i].setBackground(color);
					}
				}
				if (topLabels != null)
				{
					for (i = 0; i < topLabels.length; i++)
					{
						topLabels[i].setBackground(color);
					}
				}
			}
			catch (java.lang.Exception e)
			{
			}
		}

		/**
		 * Same rule as the single-line Enter action, but reads the text from secretPanel.
		 */
		class EnterListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				if ((InputDialog.this.secretPanel.getField().getText().length() == 0) && (!InputDialog.this.emptyAllowed))
				{
					InputDialog.this.confirmed = true;
				}
				else
				{
					InputDialog.this.confirmed = false;
				}
				InputDialog.this.close();
			}
		}
	}


    /**
     * Builds the dialog for a Frame owner. The Dialog overload below is identical, and both
     * delegate all setup to init.
     */
    public InputDialog(Frame parent, ColorSelectionListener resultTarget, String title, String topDesc, String bottomDesc, 
    	String initialValue, int fieldLen, boolean remote, boolean remoteSet, String origTitle, char echoChar, boolean withCancel, 
    	boolean allowEmpty, boolean modal, DialogCallback callBack, boolean cascadePositioned, int defaultResult, int height)
    {
		super(parent, title, modal);
		this.init(parent, resultTarget, title, topDesc, bottomDesc, initialValue, 
			fieldLen, remote, remoteSet, origTitle, echoChar, withCancel, allowEmpty, callBack, cascadePositioned, defaultResult, height);
    }
    public InputDialog(Dialog parent, ColorSelectionListener resultTarget, String title, String topDesc, String bottomDesc, 
    	String initialValue, int fieldLen, boolean remote, boolean remoteSet, String origTitle, char echoChar, boolean withCancel, 
    	boolean allowEmpty, boolean modal, DialogCallback callBack, boolean cascadePositioned, int defaultResult, int height)
    {
		super(parent, title, modal);
		this.init(parent, resultTarget, title, topDesc, bottomDesc, initialValue, 
			fieldLen, remote, remoteSet, origTitle, echoChar, withCancel, allowEmpty, callBack, cascadePositioned, defaultResult, height);
    }
    /**
     * All setup runs inside one try. An exception is printed and leaves a partly built dialog
     * instead of failing the constructor.
     */
    public void init(Component parent, ColorSelectionListener resultTarget, String title, String topDesc, String bottomDesc, 
    	String initialValue, int fieldLen, boolean remote, boolean remoteSet, String origTitle, char echoChar, 
    	boolean withCancel, boolean allowEmpty, DialogCallback callBack, boolean cascadePositioned, int defaultResult, int height)
    {
		try
		{
			// origTitle, not title, is kept, and it also serves as the tag for both buttons and
			// the editor panel.
			this.title = origTitle;
			AppUtil.setDialogClosed(false);
	
			Environment.push(parent);
			resultListener = resultTarget;
			cascade = cascadePositioned;
			this.initialValue = defaultResult;
			callback = callBack;
			escapable = remoteSet;
			hasCancel = withCancel;
			emptyAllowed = allowEmpty;
			filterText = AppUtil.getResourceString(232, origTitle);
			okButton = new DocumentBinding(origTitle, filterText);
			// cancelButton is always created, even without withCancel, so setBackground can colour
			// it unconditionally. It is only added to the panel and given listeners when
			// withCancel is set.
			cancelButton = new DocumentBinding(origTitle, AppUtil.getResourceString(235, origTitle));
	
			buttonPanel.add(okButton);
			if (withCancel)
			{
				buttonPanel.add(cancelButton);
			}
	
			getContentPane().setLayout(new BorderLayout());
	
			multiline = remote && (bottomDesc == null);
			
			// bottomDesc takes priority: with bottomDesc present, the split-label panel is used
			// even when remote is set.
			if (bottomDesc != null)
			{
				usePasswordPanel = true;
				secretPanel= new PasswordPanel(origTitle, this, topDesc, bottomDesc, initialValue, fieldLen, echoChar, withCancel);
				secretPanel.addFocusListener(this);
				getContentPane().add("Center", secretPanel);
				getContentPane().add("South", buttonPanel);
				setResizable(false);
			}
			else if (remote)
			{
				textPanel = new TextAreaPanel(origTitle, this, topDesc, initialValue, withCancel, height);
				textPanel.addFocusListener(this);
				getContentPane().add("Center", textPanel);
				getContentPane().add("South", buttonPanel);
				setResizable(true);
			}
			else
			{
				fieldPanel = new FieldPanel(origTitle, this, topDesc, initialValue, fieldLen, echoChar, withCancel);
				fieldPanel.addFocusListener(this);
				getContentPane().add("Center", fieldPanel);
				getContentPane().add("South", buttonPanel);
				setResizable(false);
			}
	
			// pack must come before positionWindow, which centres the dialog using the packed
			// size.
			this.pack();
	
			addWindowListener(new WindowCloseListener());
			okButton.addActionListener(new OkListener());
			okButton.addKeyListener(new KeyHandler());
			if (withCancel)
			{
				cancelButton.addActionListener(new CancelListener());
				cancelButton.addKeyListener(new KeyHandler());
			}
	
			positionWindow();
			setBackground(Environment.getDialogBackground());
	
			// Only a positive defaultResult is written into the editor, through the same AppUtil
			// field setter that getValue reads back.
			if (defaultResult > 0)
			{
				if (secretPanel != null){secretPanel.setValue(defaultResult);} else if (textPanel != null){textPanel.setValue(defaultResult);} else if (fieldPanel != null){fieldPanel.setValue(defaultResult);}
			}

			// onInit runs last, so the callback sees a fully built and positioned dialog.
			if (callBack != null)
			{
				callBack.onInit(this);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	/**
	 * Reads from whichever panel still exists. After dispose all three are null, and the value
	 * saved by close is returned instead.
	 */
	public int getValue()
	{
		if (secretPanel != null){return secretPanel.getValue();}
		else if (textPanel != null){return textPanel.getValue();}
		else if (fieldPanel != null){return fieldPanel.getValue();}
		else
		{
			return result;
		}
	}
	public final void requestFocus()
	{
		if (secretPanel != null){secretPanel.requestFocus();}
		else if (textPanel != null){textPanel.requestFocus();}
		else if (fieldPanel != null){fieldPanel.requestFocus();}
	}
	public void focusGained(FocusEvent event)
	{
		if (callback != null)
		{
			callback.onFocusGained(this, event);
		}
	}
	public void focusLost(FocusEvent event)
	{
		if (callback != null)
		{
			callback.onFocusLost(this, event);
		}
	}
	/**
	 * Closes programmatically with confirmed set to true, the same state Cancel produces.
	 */
	public void confirm()
	{
		confirmed = true;
		close();
	}
	
	/**
	 * Each focus-listener removal sits in its own try, so a failure on one panel does not stop the
	 * others or the callback cleanup.
	 */
	public void dispose()
	{
		try
		{
			if (fieldPanel != null)
			{
				fieldPanel.removeFocusListener(this);
			}
		}
		catch (Exception e) {}
	
		try
		{
			if (secretPanel != null)
			{
				secretPanel.removeFocusListener(this);
			}
		}
		catch (Exception e) {}
	
		try
		{
			if (textPanel != null)
			{
				textPanel.removeFocusListener(this);
			}
		}
		catch (Exception e) {}
	
		try
		{
			if (callback != null)
			{
				callback.onDispose();
				// Nulled after onDispose, so a repeated dispose does not notify the callback
				// twice.
				callback = null;
			}
		}
		catch (Exception e) {}
	
		resultListener = null;
		okButton = null;
		cancelButton = null;
		buttonPanel = null;
		fieldPanel = null;
		textPanel = null;
		secretPanel = null;
		bridge = null;
		
		// Nulling the references first means a later close or getValue cannot reach the panels and
		// relies on result.
		hide();
		super.dispose();
	}
	/**
	 * Centres the packed size on the screen. For example, a 300×150 dialog on a 1920×1080 screen
	 * becomes 300×155, with x=(1920-300)/2=810 and y=(1080-155)/2=462.
	 */
	private void positionWindow()
	{
		int i = 0;
		Dimension d = getSize();
		d.height += 5;

		Dimension s = getToolkit().getScreenSize();
		int x = (s.width - d.width)/2;
		int y = (s.height - d.height)/2;

		if (cascade)
		{
			// reuse the last position when a default value is set and a previous position is known
			if ((initialValue > 0) && (lastX > 0) && (lastY > 0))
			{
				x = lastX;
				y = lastY;
			}
			else
			{
				cascadeIndex++;
		
				// cascadeIndex is incremented before this check. If cascadeCount were 3,
				// successive dialogs would get indexes 1, 2, 0, 1 and so on.
				if (cascadeIndex >= AppUtil.cascadeCount)
				{
					cascadeIndex = 0;
				}
	
				// Shifts the dialog diagonally by cascadeIndex offsets. If cascadeOffset were 20,
				// index 2 would move the centred 810,462 to 850,502.
				for (i = 0; i < cascadeIndex; i++)
				{
					x += AppUtil.cascadeOffset;
					y += AppUtil.cascadeOffset;
				}
			}
		}
		else
		{
			// A non-cascaded dialog restarts the cascade, so the next cascaded one steps out from
			// the centre again.
			cascadeIndex = 0;
		}
		
		lastX = x;
		lastY = y;
		setBounds(x, y, d.width, d.height);
	}
	
	
	/**
	 * For a visible show, the background is refreshed first and focus is then forced into the
	 * editor chosen by the same multiline and password flags used in close.
	 */
	public void show(boolean hideSide)
	{
		setBackground(Environment.getDialogBackground());
		if (!hideSide)
		{
			super.show();
												 
			// Focus is forced only after super.show(), once the window is visible. A modal dialog
			// returns from show() only when it has closed, and then there is nothing to focus.
			if (Environment.isFocusForced() && isVisible())
			{
				// force focus in the field panel
				if (multiline)
				{
					Environment.forceFocus(textPanel.getField());
				}
				else if (usePasswordPanel)
				{
					Environment.forceFocus(secretPanel.getField());
				}
				else
				{
					Environment.forceFocus(fieldPanel.getField());
				}
			}
		}
		else
		{
			super.show(hideSide);
		}
	}
	public boolean isConfirmed()
	{
	    return confirmed;
	}
	/**
	 * The order matters. The value is saved before dispose clears the panels, the location is
	 * recorded for cascade reuse, and both listeners run inside their own try so that dispose
	 * always follows.
	 */
	private void close()
	{
		open = false;
		AppUtil.setDialogClosed(true);
		result = getValue();

		// get the screen position so we can preserve window positioning if relational
		try
		{
			java.awt.Point p = getLocation(); // position of the dialog on screen

			lastX = p.x;
			lastY = p.y;
		}
		catch (java.lang.Exception e)
		{
		}
		// The result listener receives only the text. The callback below also receives confirmed.
		if (resultListener != null)
		{
			try
			{
				 if (multiline)
				 {
				 	textPanel.getField().getText();
				 	resultListener.onResult(this, textPanel.getField().getText());
				 }
				 else if (usePasswordPanel)
				 {
				 	resultListener.onResult(this, secretPanel.getField().getText());
				 }
				 else
				 {
				 	resultListener.onResult(this, fieldPanel.getField().getText());
				 }
			}
			catch (java.lang.Exception e)
			{
			}
		}
		if (callback != null)
		{
			try
			{
				 if (multiline)
				 {
				 	textPanel.getField().getText();
				 	callback.onClose(this, textPanel.getField().getText(), confirmed);
				 }
				 else if (usePasswordPanel)
				 {
				 	callback.onClose(this, secretPanel.getField().getText(), confirmed);
				 }
				 else
				 {
				 	callback.onClose(this, fieldPanel.getField().getText(), confirmed);
				 }
			}
			catch (java.lang.Exception e)
			{
			}
		}
		dispose();
	}
	/**
	 * Colours the dialog, then every existing panel and both buttons. After dispose, buttonPanel
	 * is null and the resulting exception is printed.
	 */
	public void setBackground(Color color)
	{
		try
		{
			super.setBackground(color);
			if (fieldPanel != null)
			{
				fieldPanel.setBackground(color);
			}
			if (textPanel != null)
			{
				textPanel.setBackground(color);
			}
			if (secretPanel != null)
			{
				secretPanel.setBackground(color);
			}
			buttonPanel.setBackground(color);
			okButton.setBackground(color);
			cancelButton.setBackground(color);
		}
		catch (java.lang.Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ignores every edit until an Alt release has set textChanged. After that, any text change
	 * closes the dialog with confirmed set to false.
	 */
	class TextChangeListener implements TextListener
	{
		public void textValueChanged(TextEvent event)
		{
			if (textChanged)
			{
				confirmed = false;
				close();
			}
		}
	}

	/**
	 * Checks the text of the editor picked by the multiline and password flags. confirmed becomes
	 * true only for empty text when empty input is not allowed.
	 */
	class OkListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (multiline)
			{
				if ((textPanel.getField().getText().length() == 0) && (!emptyAllowed))
				{
					confirmed = true;
				}
				else
				{
					confirmed = false;
				}
			}
			else if (usePasswordPanel)
			{
				if ((secretPanel.getField().getText().length() == 0) && (!emptyAllowed))
				{
					confirmed = true;
				}
				else
				{
					confirmed = false;
				}
			}
			else
			{
				if ((fieldPanel.getField().getText().length() == 0) && (!emptyAllowed))
				{
					confirmed = true;
				}
				else
				{
					confirmed = false;
				}
			}
			close();
		}
	}

	class CancelListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			confirmed = true;
			close();
		}
	}

	/**
	 * Closing from the window frame counts as confirmed. AppUtil.afterDialogClosed runs only on
	 * this path, after close has disposed the dialog.
	 */
	class WindowCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			confirmed = true;
			close();
			AppUtil.afterDialogClosed();
		}
	}

	/**
	 * Attached to the editor field and to both buttons, so Enter, Escape and Insert act the same
	 * wherever focus is. Exceptions are swallowed.
	 */
	class KeyHandler extends KeyAdapter
	{
		public void keyReleased(KeyEvent e)
		{
			try
			{
				 if (escapable)
				 {
				 	// Only when escapable is set does releasing Alt arm the text-change close.
				 	if (e.getKeyCode() == KeyEvent.VK_ALT)
				 	{
				 		textChanged = true;
				 	}
				 }
			}
			catch (java.lang.Exception ee)
			{
			}
		}
		public void keyPressed(KeyEvent e)
		{					 
			try
			{
				 if (e.getKeyCode() == KeyEvent.VK_ENTER)
				 {
				 	// Both sides are normalised and lower-cased and then compared by containment.
				 	// A source label that contains the OK text, in any case, counts as OK.
				 	String filter = AppUtil.normalizeLabel(filterText.toLowerCase());
				 	String label = AppUtil.normalizeLabel(((DocumentBinding)e.getSource()).getLabel()).toLowerCase();
				 	// Enter on the OK button accepts, on any other button cancels
				 	if (label.indexOf(filter) >= 0)
				 	{
						if (multiline)
						{
							if ((textPanel.getField().getText().length() == 0) && (!emptyAllowed))
							{
								confirmed = true;
							}
							else
							{
								confirmed = false;
							}
						}
						else if (usePasswordPanel)
						{
							if ((secretPanel.getField().getText().length() == 0) && (!emptyAllowed))
							{
								confirmed = true;
							}
							else
							{
								confirmed = false;
							}
						}
						else
						{
							if ((fieldPanel.getField().getText().length() == 0) && (!emptyAllowed))
							{
								confirmed = true;
							}
							else
							{
								confirmed = false;
							}
						}
						close();
				 	}
					else
					{
						confirmed = true;
						close();
					}
				 }
				 else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				 {
				 	confirmed = true;
					close();
				 }
				 else if (e.getKeyCode() == KeyEvent.VK_INSERT)
				 {
					confirmed = false;
					close();
				 }
			}
			catch (java.lang.Exception ee)
			{
			}
		}
	}



}
