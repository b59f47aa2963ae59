/*
 * Search entry made of a text field with a search button and a menu button to its right. Button
 * clicks and the Enter, Up and Down keys become ModeEvents, sent to each registered ModeListener
 * in order of registration, while Escape clears the text. While the field has focus, global keys
 * are disabled. dispose detaches the field, the key handler and the listeners, after which
 * addListener and fire do nothing.
 */
package ji.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import ji.document.DocumentPanel;
import app.graphic.BevelBorder;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1event.ModeEvent;
import ji.v1event.ModeListener;

public class SearchField extends Container implements FocusListener,ActionListener
{
    private TextField textField=new TextField();
    private SearchButton searchButton;
    private MenuButton menuButton;
    
    /**
     * Holds the text field in its centre and buttonPanel to the east.
     */
    Panel fieldPanel=new Panel();
    Panel buttonPanel=new Panel();
    KeyHandler keyHandler;
    private DocumentPanel document;
    String name;

    /**
     * ModeListeners without duplicates, set to null by dispose.
     */
    Vector listeners=new Vector();
    
    public SearchField(String name,DocumentPanel document,boolean separateSearchButton)
	{
		this.name=name;
		this.document=document;
		keyHandler=new KeyHandler(this);
		// Used only to tag errors logged from keyReleased.
		keyHandler.searchName=this.name;

		searchButton = new SearchButton(name,1335,document);
		searchButton.addActionListener(this);
		
		textField.addFocusListener(this);
		textField.addKeyListener(keyHandler);

		menuButton = new MenuButton(name,1340,document);
		menuButton.addActionListener(this);
		
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(searchButton,BorderLayout.CENTER);
		buttonPanel.add(menuButton, BorderLayout.EAST);
		
		setLayout(new BorderLayout());
		fieldPanel.setLayout(new BorderLayout());
		fieldPanel.add(textField,BorderLayout.CENTER);
		fieldPanel.add(buttonPanel,BorderLayout.EAST);
		add(fieldPanel,
			BorderLayout.CENTER);
	}

    public void setVisible(boolean mode)
    {
	super.setVisible(mode);
	fieldPanel.setVisible(mode);
	if(mode)
	{
	    if(textField!=null)
		textField.repaint();
	    fieldPanel.repaint();
	}
    }

    public Dimension getPreferredSize()
    {
	Dimension d=textField.getPreferredSize();
	// Height is fixed at 23 whatever the font, and the width comes from the text field.
	d.height=23;
	return d;
    }
    
    public void setBounds(int left,int top,int width,int height)
    {
	super.setBounds(left,top,width,height);
	fieldPanel.setBounds(0,0,width,height);
	// Both start as the same empty rectangle, so a missing button counts as zero width.
	Rectangle sd=new Rectangle(0,0,0,0);
	Rectangle md=sd;
	if(searchButton!=null)
	    sd=searchButton.getBounds();
	if(menuButton!=null)
	    md=menuButton.getBounds();
	// The field gets whatever the buttons' current widths leave: width 200 with a 22-wide search
	// button and a 15-wide menu button gives 163.
	if(textField!=null)
	    textField.setBounds(0,
				0,
				width-sd.width-md.width,
				height);
	Rectangle d=buttonPanel.getBounds();
	
	// The button panel is right-aligned, as wide as both buttons and as tall as the search button,
	// so x is 163 in that example.
	d.width=sd.width+md.width;
	d.height=sd.height;
	d.x=width-d.width;
	buttonPanel.setBounds(d);
	if(searchButton!=null)
	    searchButton.setBounds(sd);
	if(menuButton!=null)
	{
	    // The menu button is placed just right of the search button inside the panel.
	    md.x=sd.x+sd.width;
	    menuButton.setBounds(md);
	}
    }

    public void setText(String text)
    {
	if(textField!=null)
	    textField.setText(text);
    }

    public void clearText()
    {
	if(textField!=null)
	    textField.setText(null);
    }
    
    public void search()
    {
	if(textField!=null)
	{
	    // The caret moves to the end of the text first, then the focus request runs on its own
	    // thread, and no event is fired.
	    NamedThread t=new NamedThread(name,new FocusRequester(textField));
	    textField.setCaretPosition(getText().length());
	    t.start();
	}
    }
    
    public String getText()
    {
	if(textField!=null)
	    return textField.getText();
	return null;
    }

    public void dispose()
    {
	document=null;
	if(fieldPanel!=null)
	{
	    fieldPanel.remove(textField);
	    remove(fieldPanel);
	    fieldPanel=null;
	}
	// textField is a TextField, so this holds whenever it is non-null.
	if(textField instanceof Component)
	AppUtil.release(keyHandler);
	if(keyHandler!=null)
	{
	    keyHandler.reset();
	    keyHandler=null;
	}
	if(listeners!=null)
	{
	    listeners.removeAllElements();
	    // With listeners null, addListener and fire do nothing afterwards.
	    listeners=null;
	}
    }

    public void focusGained(FocusEvent event)
    {
	// Keeps typing in the field from triggering the global keys until focus is lost.
	AppUtil.setGlobalKeysEnabled(false);
    }

    public void focusLost(FocusEvent event)
    {
	AppUtil.setGlobalKeysEnabled(true);
    }
    
    public void addListener(ModeListener handler)
    {
	if(listeners!=null)
	    if(!listeners.contains(handler))
		listeners.addElement(handler);
    }
    
    public void actionPerformed(ActionEvent event)
    {
    	ModeEvent e=null;
    	// A menu click sends kind 4 with the button's screen location, and a search click sends
    	// the field's text, the same event Enter fires.
    	if(event.getSource()==menuButton)
    	{
    		e=new ModeEvent(this, 4, menuButton.getLocationOnScreen());
    	}
    	else if(event.getSource()==searchButton)
    	{
    		String s=null;
    		if(textField!=null)
    			s=textField.getText();
    		e=new ModeEvent(this,s);
    	}
    	// Other sources leave e null, which fire ignores.
    	fire(e);
    }
    
    private void fire(ModeEvent event)
    {
	if(event!=null)
	    if(listeners!=null)
	    {
		// Listeners run in order of registration on the calling thread, and an exception from one
		// is not caught here, so it stops the rest.
		for(int i=0;i<listeners.size();i++)
		{
		    ModeListener handler=(ModeListener)listeners.elementAt(i);
		    handler.modeChanged(event);
		}
	    }
    }

    /**
     * Turns keys in the text field into ModeEvents, and each handled key is consumed so the field
     * does not act on it as well.
     */
    class KeyHandler implements KeyListener {
		String searchName;
		SearchField owner;
		
		public KeyHandler(SearchField owner)
		{
		    this.owner=owner;
		}
		
		/**
		 * Does nothing once textField is null; any exception while handling is dropped silently,
		 * while keyReleased logs its own.
		 */
		public void keyPressed(KeyEvent e)
		{
		    if(textField!=null)
			try
			{
			    if(e.getKeyCode()==KeyEvent.VK_ENTER)
			    {
				if(textField!=null)
				    fire(new ModeEvent(owner,textField.getText()));
				e.consume();
			    }
			    else if(e.getKeyCode()==KeyEvent.VK_ESCAPE)
			    {
				// Escape only clears the text and sends no event.
				if(textField!=null)
				    textField.setText(null);
				e.consume();
			    }
			    else if(e.getKeyCode()==KeyEvent.VK_DOWN)
			    {
				// Down sends kind 2 and Up kind 3, with true on press and false on release, so
				// listeners can tell a held key from a released one.
				fire(new ModeEvent(owner,2, true));
				e.consume();
			    }
			    else if(e.getKeyCode()==KeyEvent.VK_UP)
			    {
				fire(new ModeEvent(owner,3, true));
				e.consume();
			    }
			}
		    catch(Exception f){}
		}

		public void keyReleased(KeyEvent e)
		{
			try
			{
			   if(e.getKeyCode()==KeyEvent.VK_DOWN)
			    {
				fire(new ModeEvent(owner,2, false));
				e.consume();
			    }
			    else if(e.getKeyCode()==KeyEvent.VK_UP)
			    {
				fire(new ModeEvent(owner,3, false));
				e.consume();
			    }
			}
		    catch(Exception f)
			{
			    Log.error(searchName,f);
			}
		}
		
		public void keyTyped(KeyEvent e)
		{
	    }	
	    public void reset()
	    {
	    }
	}
    
    class SearchButton extends SearchButtonBase
    {
    	private String searchName;
    
    	private BevelBorder painter = new BevelBorder();
    	
    	public SearchButton(String name, int helpID, DocumentPanel document)
    	{
    		super("searchbutton",name, helpID,document);
    		this.searchName=name;
    	}
    
    	public Dimension getPreferredSize()
    	{
    		// Fixed at 22x20 whatever the base class reports.
    		return new Dimension(22,20);
    	}
    
    	public void paint(Graphics g)
    	{
    		super.paint(g);
    	}
    
    	public void setBounds(Rectangle r)
    	{
    		super.setBounds(r);
    	}
    
    	public void setBounds(int x, int y, int width, int height)
    	{
    		super.setBounds(x, y, width, height);
    	}
    
    	private Image drawSearchIcon(Color buttonColor,
    								 Color iconColor,
    								 boolean tint)
    	{
    		int w=getSize().width;
    		int h=getSize().height;
    		// Sized to the component's current size rather than to getButtonSize.
    		Image i=createOffscreenImage(w,h);
    
    		Graphics g=i.getGraphics();
    		int x=w;
    		int y=h;
    		AppUtil.prepareGraphics(g);
    
    		// Only in opaque mode is the image filled first, with the color that the final tint
    		// keys out.
    		if (AppUtil.isOpaqueMode())
    		{
    			g.setColor(AppUtil.backgroundColor);
    			g.fillRect(0, 0, x, y);
    		}
    		// magnifier: a lens of diameter s and a handle towards the lower left
    		int d=x/4;
    		// For 22x20: d=5 and s=12, so the lens box sits at (6,2) with size 12 and centre
    		// (12,8), and the handle runs from the centre to (4,16), two pixels thick.
    		int s=x-d*2;
    		int top=0;
    		int diameter=s;
    		int xs=d+1;
    		int ys=top+(h-s)/2-2;
    		int cx=xs+s/2;
    		int cy=ys+s/2;
    		int mx=d-1;
    		int my=y-4;
    		g.setColor(Color.black);
    		g.drawLine(cx,cy,mx,my);
    		g.drawLine(cx,cy-1,mx,my-1);
    		g.setColor(Color.black);
    		// The lens is painted after the handle, so the handle shows only outside the lens.
    		g.fillOval(xs,ys,s,s);
    		g.setColor(Color.lightGray);
    		g.fillOval(xs+2,ys+2,s-4,s-4);
    
    		return tintImage(i, AppUtil.backgroundColor);
    	}
    
    	protected Image createIcon()
    	{
    		return drawSearchIcon(Environment.getButtonColor(),SystemColor.windowText,true);
    	}
   	
    }

    class MenuButton extends SearchButtonBase
    {
    	public MenuButton(String name, int helpID, DocumentPanel document)
    	{
    		super("searchmenubutton",name, helpID, document);
    	}
    	
    	public java.awt.Dimension getPreferredSize()
    	{
    		// Keeps the base height but forces the width to 15.
    		Dimension dim = super.getPreferredSize();
    		dim.width=15;
    		return dim;
    	}
    	
    	protected Image createIcon()
    	{
    		// A downward arrow without the bar.
    		return drawArrow(Environment.getButtonColor(),
   					 SystemColor.windowText,
    				 180,false,true);
    	}
    }
    
    /**
     * search() hands this to a new thread.
     */
    private class FocusRequester implements
	Runnable
	{
	    private Component target;

	    FocusRequester(Component target)
	    {
		this.target=target;
	    }

	    public void run()
	    {
		Environment.focusComponent(target);
	    }
	}    
}
