package ji.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.awt.Rect;
import ji.awt.Theme;
import ji.document.DocumentPanel;
import app.image.DecodeParams;
import app.image.Image2;
import ji.secure.SecuritySettings;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.TextInput;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

public class AnnotateDialog
{	static private Object lock = new Object();	

	private AnnotationCallback host;

	private boolean dirty2 = false, editable = false;
	private String title2 = null;
	
	private double zoom;
	private int pageWidth;
	private Rect bounds, bounds2;
	
	private int mode;
	private boolean creating = false;

	private boolean dirty5;
	private boolean busy2 = false, busy3 = false;
	static int instanceCount = 0;

	private Theme annotationTheme = null;
	
	private DecodeParams context2 = null;
	
	private static int focusState = 1;
	private static int handleSize2 = 10;
	private int activeHandle = -1;
	private long lastTime = -1;
	private Image2 canvas = null;
	private DocumentPanel document = null;
	private Rect cursorArea = null;
	private int arrowLength = 40, labelY = 40, handleSize = 20, defaultHeight = 60, borderWidth = 4;
	private double scaleFactor = 0.0;
	private int cachedX = 0, cachedY = 0, cachedSize = 0, cachedMargin = 0, cachedExtent = 0;
	private static boolean ready = true;
	private static int sleepInterval = 100;
	private static int textWidth = 0;
	private static int count = 0;
	private int itemCount = 0, panelWidth = 0, highlightIndex = 0, selectedIndex = -1;
	private boolean hovering = false, closed = false;
	private NamedThread tipTask = null, sendThread = null;
	private long pendingTime = 0;
	private ItemMap dialogs = new ItemMap( "jiAnnotateDialogs" );
	private boolean sendFailed = false, releasing = false;
	
	private ItemMap annotations = new ItemMap( "jiAnnotate1" );
	private boolean threaded = true;
	private Rect pendingRect = null;
	private Thread paintThread = null;

	private TextInput context = null;
	private TextInput secondaryInput = null;
	private ActionListener actionListener = null;
	private ChoiceListener itemListener = null;
	private Component activeComponent = null;
	private Button firstButton = null, cancelButton = null;
	private Checkbox highlightBox = null, nilCheckbox = null, optionCheckbox3 = null, listTextCheckbox = null, noneCheckbox = null;
	private CheckboxGroup group = null;
	private Button actionButton1 = null, actionButton = null;
	
	
	private Annotation annotation = null;
	private Label statusLabel = null;
	private Choice colorChoice = null;
	private TextInput commentField = null;

	private boolean autoScroll = true, pressed = false;

	private String initialKey = null;
	private String initialText = null;
	private String label = null;
	private String resultText = null;
	private DeleteTool deleteTool = null;
	
	private boolean painting2 = false;
	private String logName = null;

	private String errorText = null;
	private boolean dirty4 = false;
	private boolean hasFocus = false;
	private boolean dirty3 = false;
	
	private ItemMap bindings = null;
	private Object monitor = new Object();

	private String title = null;
	private int scrollOffset = 0;
	private String defaultText = "";

	/**
	 * Reads the edited fields back into the annotation and closes the dialog. Close runs even when
	 * no annotation is set, but an exception before it skips the close and only prints a stack
	 * trace.
	 */
	private final void commitAnnotation()
	{	try
		{	if( annotation != null )
			{	collectResult();

				ready = false;
				// Each flag compares a current value with the one loaded at open. The key is
				// compared before lowercasing, so a case-only edit still counts as a change.
				boolean updateKey = Environment.differ( annotation.getKey(), context.getText() ),
						updateName = Environment.differ( annotation.getName(), secondaryInput.getText() ), updateLabel = Environment.differ( label, initialKey ), updateResults = Environment.differ( resultText, initialText );
				
				// Null or empty input becomes an empty key; any other input is stored lowercased.
				String s = context.getText();
				if( AppUtil.isEmpty( s ) )
					s = "";
				else
					s = s.toLowerCase();
				if( updateKey )
					annotation.setKey( s.toLowerCase() );
				if( updateName )
					annotation.setName( secondaryInput.getText() );
				// Unchanged label and state are written back from their saved originals, so edits
				// made while the dialog was open are undone.
				if( !updateLabel )
					annotation.setLabel( initialKey );
				if( !updateResults )
					annotation.setState( initialText, document );
				// Only a real change adds the annotation through addEntry; otherwise it is just
				// restored.
				if( updateKey || updateName || updateLabel || updateResults )
				{	if( updateLabel )
						annotation.setLabel( label );
					if( updateResults )
						annotation.setState( resultText, document );
					addEntry( annotation );
				}
			}
			close();
		}
		catch( Exception e1 )
		{	e1.printStackTrace();
		}
	}

	/**
	 * Returns false only when all four hold: flag 228 is on with signatures enabled, the document
	 * has unsaved changes, display mode is 0, and the provider is "(NONE)".
	 */
	public final boolean isSignatureAllowed( DocumentPanel d )
	{	return( !FeatureFlags.isEnabled( 228 ) || !AppUtil.signaturesEnabled() ) || !d.hasUnsavedChanges() || ( d.getDisplayMode() != 0 ) || !SecuritySettings.provider.equals( "(NONE)" );
	}

	/**
	 * Releases the canvas on its own thread named logName, so the caller does not wait for it.
	 */
	private final void startWatcher()
	{	new NamedThread( logName, new CanvasReleaser() ).start();
	}

	class DialogCloseListener extends WindowAdapter
	{	public void windowClosing( WindowEvent w )
		{	close();
		}
	}

	class CanvasReleaser implements Runnable
	{	public void run()
		{	try{	canvas.release( false, false );	}catch( Exception e ){}
		}
	}

	class ButtonActionListener implements ActionListener
	{	public void actionPerformed( ActionEvent ae )
		{	try
			{	if( ae.getSource().equals( firstButton ) )
					commitAnnotation();
				else if( ae.getSource().equals( cancelButton ) )
				{	close();
				}
				else if( ae.getSource().equals( actionButton1 ) )
				{	if( autoScroll )
						resultText = document.getStateSnapshot();
					else
						resultText = null;
					// With autoScroll off, the state is set from null rather than from a document
					// snapshot.
					annotation.setState( resultText, document );
					refreshFields( annotation, document );
				}
				else if( ae.getSource().equals( actionButton ) )
				{	document.runCollection( annotation.getCollectionId() );
					// The canvas is released after the collection run has been started.
					startWatcher();
				}
			}
			catch( Exception e ){}
		}
	}

	class MousePressListener extends MouseAdapter
	{	public void mousePressed( MouseEvent me )
		{	try
			{	if( me.getSource().equals( actionButton1 ) || me.getSource().equals( actionButton ) )
					activeComponent = ( Component )me.getSource();
			}
			catch( Exception e ){}
			// Set even when the source check throws, so it keeps tracking press and release.
			pressed = true;
		}
		public void mouseReleased( MouseEvent me ){	pressed = false;	}
	}

	class DialogKeyListener extends KeyAdapter
	{	public void keyPressed( KeyEvent ke )
		{	try
			{	if( ke.getKeyCode() == KeyEvent.VK_ESCAPE )
				{	close();
				}
				else if( ( ke.getKeyCode() == KeyEvent.VK_ENTER ) && ( firstButton != null ) )
				{	if( ke.getSource().equals( firstButton ) )
						commitAnnotation();
					else
						close();
				}
			}
			catch( Exception e ){}
		}
	}

	class FieldFocusListener extends FocusAdapter
	{	public void focusGained( FocusEvent fe )
		{	try{	activeComponent = ( Component )fe.getSource();	}catch( Exception e ){}
		}
	}

	class ChoiceListener implements ItemListener
	{	public void itemStateChanged( ItemEvent ie )
		{	try
			{	try
				{	if( commentField != null )
						commentField.setText( "" );
				}
				catch( Exception ex ){}
				try
				{	if( colorChoice != null )
					{	if( ie.getSource().equals( highlightBox ) || ie.getSource().equals( optionCheckbox3 ) || ie.getSource().equals( listTextCheckbox ) || ie.getSource().equals( noneCheckbox ) )
							colorChoice.removeAll();
						// nilCheckbox may be absent, so it is null-checked apart from the other
						// boxes.
						if( ( nilCheckbox != null ) && ie.getSource().equals( nilCheckbox ) )
							colorChoice.removeAll();
					}
				}
				catch( Exception ex ){}

				// Any option change re-reads the fields and updates the label at once. Failures
				// here are printed, while the clearing steps above fail silently.
				collectResult();
				annotation.setLabel( label );
				refreshFields( annotation, document );
			}
			catch( Exception e )
			{	e.printStackTrace();
			}
		}
	}

	class DelayedNotifier implements Runnable
	{	ProgressListener target;
		int delay = 2000;
		public DelayedNotifier( ProgressListener eventListener, int delay )
		{	this.target = eventListener;
			this.delay = delay;
		}
		/**
		 * Runs once. It waits delay milliseconds, then sends command 10 before 16.
		 */
		public final void run()
		{	try
			{	AppUtil.sleep( delay, 41, logName );
				target.dispatch( new DocumentCommand( this, 10, "" ) );
				target.dispatch( new DocumentCommand( this, 16, "" ) );
				Environment.cleanUp( null );
			}
			catch(Exception e){}
			finally{	target = null;	}
		}
	}

}
