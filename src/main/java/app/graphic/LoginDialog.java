/*
 * Shows a modal AWT dialog with a user field, a masked password field and OK and Cancel buttons,
 * and hands the entered text to a ColorSelectionListener when it closes. init builds the
 * components and must run before show or setBackground, which use them. init also disables
 * application input until submit turns it back on. Every close path (OK, Cancel, Return in a
 * field, window closing, confirm) sets confirmed and then calls submit, which stops the watchdog,
 * calls the callback and hides the dialog. While the dialog is shown, a low-priority watchdog
 * thread polls the volatile keepRunning flag and may bring the dialog to the front.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.awt.NamedThread;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.BaseDialog;
import ji.v1base.jiPanel;

public class LoginDialog extends BaseDialog
{
	// When the dialog closes, the callback receives the entered text.
	private ColorSelectionListener callback;
	private Button okButton;
	private Button cancelButton;
	private Panel buttonPanel = new Panel();
	
	/**
	 * Set by each close path just before submit: true for Cancel, window closing and confirm, and
	 * for OK or Return only when both fields are empty; any typed text leaves it false.
	 */
	private boolean confirmed;
	/**
	 * Volatile because show and submit write it on the caller's thread while the watchdog thread
	 * reads it between pauses.
	 */
	private volatile boolean keepRunning = true;
	private CredentialsPanel creds;
	static private int margin = 20;
	/**
	 * Copy of resId from init, read by the CredentialsPanel constructor, centerOnScreen, the
	 * watchdog thread's name and its pauses.
	 */
	private String language = null;


	/**
	 * Builds a modal dialog over a frame and fills it at once through init.
	 */
	public LoginDialog(Frame parent, ColorSelectionListener c, String title, 
						String usernameLabel, String passwordLabel,
				String toolTip, String defaultUsername,
				String defaultPassword, 
				int cols, String resId)
	{
		super(parent, title, true);
		init(parent,c,title, usernameLabel, passwordLabel,
					toolTip, defaultUsername, defaultPassword, cols, resId);
	}

	/**
	 * Creates the modal dialog without components; init must be called before show, setBackground
	 * or any listener uses creds or the buttons.
	 */
	public LoginDialog(Dialog parent, String title, boolean modal)
	{
		super(parent, title, true);
	}

	public LoginDialog(Dialog parent, ColorSelectionListener c,
				String title, String usernameLabel, String passwordLabel,
				String toolTip, String defaultUsername,
				String defaultPassword, int cols,
				String resId)
	{
		// The three-argument constructor supplies the empty modal dialog, and init then fills it
		// as the Frame constructor does.
		this(parent, title, true);
		init(parent,c,title, usernameLabel, passwordLabel,
					toolTip, defaultUsername, defaultPassword, cols, resId);
	}

	public void init(Component parent, ColorSelectionListener c, 
		String title, String usernameLabel, String passwordLabel,
				String toolTip, String defaultUsername, 
				String defaultPassword, int cols, String resId)
	{
		// Stored first because the CredentialsPanel constructor below passes language to its
		// superclass, and centerOnScreen reads it.
		language = resId;
		// Application input stays off from here until submit turns it back on, so every path out
		// of the dialog has to go through submit.
		AppUtil.setInputEnabled(false);
		Environment.applyStyle(parent);
		callback = c;
		
		// Button captions are looked up by numeric id in the resources chosen by resId.
		okButton = new Button(AppUtil.getString(232, resId));
		cancelButton = new Button(AppUtil.getString(235, resId));
		Environment.applyStyle(okButton);
		Environment.applyStyle(cancelButton);
	
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		setLayout(new BorderLayout());
		creds = new CredentialsPanel(this, usernameLabel, passwordLabel,
								toolTip, defaultUsername, defaultPassword,
								cols);
		add(BorderLayout.NORTH, creds);
		add(BorderLayout.CENTER, buttonPanel);

		// pack must come before centerOnScreen, which works out the position from the packed size.
		pack();

		addWindowListener(new WindowCloseListener());
		okButton.addActionListener(new OkListener());
		cancelButton.addActionListener(new CancelListener());
		
		centerOnScreen();
		setResizable(false);
		
		setBackground(Environment.getDialogBackground());
	}

	/**
	 * Adds 5 pixels to the packed height, and 30 to the width when wide dialogs apply, then
	 * centres the result; for example, 300x150 widened to 330x155 on a 1280x1024 screen lands at
	 * (475, 434).
	 */
	private void centerOnScreen()
	{
		Dimension panelSize = getSize();

		panelSize.height += 5;
		if(AppUtil.useWideDialogs(language))
			panelSize.width += 30;
		Dimension theScreen = this.getToolkit().getScreenSize();
		
		setBounds((theScreen.width - panelSize.width) / 2,
			(theScreen.height - panelSize.height) / 2, 
			panelSize.width, panelSize.height);
	}

	public void show()
	{
		// Reset so that a dialog shown again after submit keeps its new watchdog running.
		keepRunning = true;
		// A new watchdog starts only when this field is null, which the previous thread sets as it
		// exits.
		if(watchdog==null)
		{
			watchdog = new NamedThread(language, 
								new WatchdogRunnable());
			watchdog.setPriority(Thread.MIN_PRIORITY);
			watchdog.start();
		}

		setBackground(Environment.getDialogBackground());

		if(Environment.shouldFocusFirstField())
			Environment.requestFocus(creds.getUserField());	

		// For a modal dialog this call returns only once the dialog is hidden, which submit does.
		super.show();
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	// Set all components in the dialog to this style of background.
	public void setBackground(Color c)
	{
		super.setBackground(c);
	
		// Requires init to have run, since creds and both buttons are dereferenced here.
		creds.getUserField().setBackground(c);
		creds.getPasswordField().setBackground(c);
		creds.setBackground(c);
		buttonPanel.setBackground(c);
		okButton.setBackground(c);
		cancelButton.setBackground(c);
	}

	/**
	 * Closes the dialog as confirmed, the same outcome as Cancel or closing the window.
	 */
	public void confirm()
	{
		confirmed = true;
		submit();
	}

	/**
	 * Clears keepRunning so the watchdog exits within one pause and re-enables input. It then
	 * passes the callback the user text, a hyphen and the password text, and hides the dialog:
	 * "bob" and "x1" give "bob-x1", and two empty fields give just "-".
	 */
	private void submit()
	{
		keepRunning = false;
		AppUtil.setInputEnabled(true);

		if(callback!=null)
		{
			// Exceptions from the callback are swallowed so that hide below still runs and the
			// modal show returns.
			try {
				callback.onDialogClosed(this,  
				""+creds.getUserField().getText()
				+"-"+creds.getPasswordField().getText()
				);
			}
			catch(Exception nnex) { }
		}
		hide();
	}
	
	// --------------------------------------------------------------
	
	// Panel holding the labels and the two text fields.
	class CredentialsPanel extends jiPanel
	{
		private TextField userField;
		private TextField passwordField;
		private LoginDialog owner;
		private Label userLabel = null;
		private Label passwordLabel = null;
		private Label captionLabel = null;
		
		/**
		 * Adds the user label, password label, user field, caption and password field in that
		 * order. With a nonzero cols, a field with a default gets cols columns, an empty user
		 * field gets 3*cols (30 for cols 10) and an empty password field gets cols. A cols of 0
		 * leaves the sizing to TextField.
		 */
		public CredentialsPanel(LoginDialog d,
			String usernameLabel, String passwordText, String toolTip,
			String defaultUsername, String defaultPassword,
			int cols)
		{
			// Reads the outer dialog's language, which init sets before constructing this panel.
			super(language);
			owner = d;
			userLabel = null;
			passwordLabel = null;
			captionLabel = null;
			
			setBorderStyle(0);
			
			// Add the username and password fields.
			//
			userLabel = new Label(usernameLabel);
			passwordLabel = new Label(passwordText);
			// The caption is indented by six leading spaces.
			captionLabel = new Label("      "+toolTip);
			
			add(userLabel);
			add(passwordLabel);
			if(defaultUsername != null)
			{
				if(cols!=0)
					add(userField = new TextField(defaultUsername, cols));
				else
					add(userField = new TextField(defaultUsername));
			}
			else
			{
				if(cols!=0)
					add(userField = new TextField(3*cols));
				else
					add(userField = new TextField());
			}
			add(captionLabel);
			if(defaultPassword != null)
			{
				if(cols!=0)
					add(passwordField = new TextField(defaultPassword, cols));
				else
					add(passwordField = new TextField(defaultPassword));
			}
			else
			{
				if(cols!=0)
					add(passwordField = new TextField(cols));
				else
					add(passwordField = new TextField());
			}
			userField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
			userField.addActionListener(new FieldListener());
			// Masks the password so that each typed character shows as an asterisk.
			passwordField.setEchoChar('*');
			passwordField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
			passwordField.addActionListener(new FieldListener());

			if(Environment.shouldFocusFirstField())
				Environment.requestFocus(userField);
		}

		public TextField getUserField()
		{
			return userField;
		}
		
		public TextField getPasswordField()
		{
			return passwordField;
		}
		/**
		 * Gives the panel a fixed 5-pixel margin on every side.
		 */
		public Insets getInsets()
		{
			return new Insets(5,5,5,5);
		}
				
		public void setBackground(Color c)
		{
			super.setBackground(c);
			
			// Exceptions are swallowed so this can run while the fields and labels are still null,
			// as they are until the constructor assigns them.
			try {
				userField.setBackground(c);
				passwordField.setBackground(c);
				userLabel.setBackground(c);
				passwordLabel.setBackground(c);
				captionLabel.setBackground(c);
			}
			catch(Exception ex) { }
		}
				
		// Also accept the Return command
		class FieldListener implements ActionListener
		{
			/**
			 * Reaches the dialog's state through owner, the LoginDialog passed to the panel
			 * constructor.
			 */
			public void actionPerformed(ActionEvent e)
			{
				// As with the OK button, confirmed is set only when both fields are empty.
				if(owner.creds.getUserField().getText().length()!=0
					|| owner.creds.getPasswordField().getText().length()!=0)
				{
					owner.confirmed = false;
				}
				else
				{
					owner.confirmed = true;
				}
				// submit hides the dialog and notifies the callback whatever the value of
				// confirmed.
				owner.submit();
			}
		}
	}
	
	class WindowCloseListener extends WindowAdapter
	{
		/**
		 * Closing the window counts as confirmed; this path alone also calls AppUtil.flushPending
		 * after submit.
		 */
		public void windowClosing(WindowEvent e)
		{
			confirmed = true;
			submit();
			AppUtil.flushPending();
		}
	}
	
	class OkListener implements ActionListener
	{
		/**
		 * For example, user "bob" with an empty password gives false, and the callback still
		 * receives "bob-".
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(creds.getUserField().getText().length()==0
				&& creds.getPasswordField().getText().length()==0)
			{
				confirmed = true;
			}
			else
			{
				confirmed = false;
			}
			submit();
		}
	}
	
	class CancelListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Cancel always sets confirmed to true before closing.
			confirmed = true;
			submit();
		}
	}
	
	/**
	 * Null while no watchdog runs; show starts one, and the thread resets this field in its
	 * finally block.
	 */
	private NamedThread watchdog = null;
	// Background thread that brings the dialog to the front while it is open.
	//
	class WatchdogRunnable implements Runnable 
	{
		/**
		 * Each cycle makes up to 100 AppUtil.pause calls and tests keepRunning before each, so
		 * submit stops the thread within one pause. A full cycle ends with toFront when AppUtil
		 * asks for dialogs to stay in front. Exceptions inside a cycle are swallowed and the loop
		 * goes on.
		 */
		public final void run() 
		{
			try {
				int decisecs;
				for(;;) 
				{
					try {
						for(decisecs = 0; 
							decisecs < 100 && keepRunning; 
							decisecs++) 
						{
							AppUtil.pause(10, 109, language);
						}
					
						// Breaking here ends the thread once keepRunning is false.
						if(!keepRunning)
							break;
							
						if(AppUtil.keepDialogsInFront())
						{
							toFront();
						}
					}
					catch(Exception ex) { }
				}
			}
			catch(Exception e)
			{
			}
			finally { watchdog = null; }
		}
	}
}
