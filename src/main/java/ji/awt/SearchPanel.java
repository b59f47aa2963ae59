/*
 * Search area that stacks, top to bottom, the search field, a 20-pixel count box and a results
 * list with a clear button at its top right; at first only the field shows. ModeEvents from the
 * field are relayed unchanged, and the clear and cancel buttons become events of kind 5 and 1. All
 * of these go to the registered listeners, the document first. Heights follow which parts are
 * visible, and setResultsVisible resizes the panel itself.
 */
package ji.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import ji.document.DocumentPanel;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.jiPanel;
import ji.v1event.ModeEvent;
import ji.v1event.ModeListener;
import ji.v1event.ValueListener;

public class SearchPanel extends jiPanel implements ActionListener, ModeListener {
	private SearchField searchField;
	private SearchBox searchBox;
	private ResultsPanel suggestions;
	private ClearButton clearButton;
	private String name;
	private DocumentPanel document;
	/**
	 * When false, computeHeight leaves out the field's preferred height, while setBounds still
	 * gives the field the leftover height.
	 */
	private boolean fullHeight=true;
	
	private Vector listeners=new Vector();
	
	public SearchPanel(String name,DocumentPanel document)
	{
		super(name,null);
		this.name=name;
		this.document=document;
		

		searchField=new SearchField(name,document,document.isFeatureEnabled());
		searchField.addListener(this);
		
		searchBox=new SearchBox(document,name);
		// The count box, the results and the clear button start hidden.
		searchBox.setVisible(false);
		searchBox.addActionListener(this);
		
		
		suggestions=new ResultsPanel(name,document);
		suggestions.setVisible(false);
		
		clearButton=new ClearButton(name,1343,document);
		clearButton.setVisible(false);
		clearButton.addActionListener(this);

		setBorderStyle(0);

		add(searchField);
		add(searchBox);
		add(suggestions);
		add(clearButton);
		// the document runs the searches the field asks for
		addListener(document);
	}
	
	public void releaseResources()
	{
		// Each child is hidden, removed and then released; an exception skips the remaining steps,
		// including super.releaseResources, and goes to AppUtil.handleException.
		try
		{
			if(searchField!=null)
			{
				remove(searchField);
				searchField.dispose();
				searchField=null;
			}
			if(searchBox!=null)
			{
				searchBox.setVisible(false);
				remove(searchBox);
				searchBox.releaseResources();
				searchBox=null;
			}
			if(suggestions!=null)
			{
				suggestions.setVisible(false);
				remove(suggestions);
				suggestions.dispose();
				suggestions=null;
			}
			if(clearButton!=null)
			{
				clearButton.setVisible(false);
				remove(clearButton);
				clearButton.releaseResources();
				clearButton=null;
			}
			if(listeners!=null)
			{
				listeners.removeAllElements();
				listeners=null;
			}
			super.releaseResources();
		}
		catch(Exception e){AppUtil.handleException(e);}
	}
	  

	/**
	 * Fills in the text, and with search set it also focuses the field, but it sends no search
	 * event itself.
	 */
	public void searchFor(String text,boolean search)
	{
		if(searchField!=null)
		{
			searchField.setText(text);
			if(search)
				searchField.search();
		}
	}
	
	  
	public void clearSearch()
	{
		if(searchField!=null)
			searchField.clearText();
	}
	  
	public void setFullHeight(boolean mode)
	{
		this.fullHeight=mode;
	}
	  
	/**
	 * Unlike setResultsVisible, this does not resize the panel.
	 */
	public void setSearchBoxVisible(boolean mode)
	{
		searchBox.setVisible(mode);
	}
	  
	public void setResultsVisible(boolean mode)
	{
		// Showing results hides the count box, and the clear button follows the results'
		// visibility; the panel then takes the new height, keeping x, y and width.
		if (mode && searchBox.isVisible())
			searchBox.setVisible(false);
		suggestions.setVisible(mode);
		clearButton.setVisible(mode);
		
    	int h=computeHeight();
    	Rectangle r=getBounds();
    	r.height=h;
    	setBounds(r);
	}
	
	  
	public void addSuggestion(ValueListener suggestion)
	{
		suggestions.addValueListener(suggestion);
	}
	  
	public void removeSuggestion(ValueListener suggestion)
	{
		suggestions.removeValueListener(suggestion);
	}

	public void setBounds(int left, int top, int width, int height)
	{
		super.setBounds(left,top,width,height);

		// Laid out top down: height 120 with the box shown and 60-pixel results gives the field
		// 40, the box y 40..59 and the results from 60.
		int sx=0,sy=0,searchboxheight=height;
		// adjust search height if the search box is visible
		if(searchBox.isVisible())
			searchboxheight-=20;
		// adjust search height if the results list is visible
		if(suggestions.isVisible())
			searchboxheight-=suggestions.getHeight();
		
		// resize the search field
		searchField.setBounds(0,0,width,searchboxheight);
		sy+=searchboxheight;
		
		// resize search box if visible  
		if(searchBox.isVisible()){
			searchBox.setBounds(0,sy,width,20);
			sy+=20;
		}
		
		if(suggestions.isVisible())
		{
		    Dimension d=suggestions.getPreferredSize();
		    // Results are never shrunk below their current size.
		    if(d.height< suggestions.getHeight())d.height= suggestions.getHeight();
		    if(d.width< suggestions.getWidth())d.width= suggestions.getWidth();
		    Environment.setComponentBounds(suggestions,new Rectangle(sx,sy,d.width,d.height));
		    // resize clear button
		    Rectangle r=new Rectangle();
		    // An 18x18 clear button sits at the right end of the results' top row, over the
		    // results.
		    r.width=18;
		    r.height=18;
		    r.x=width-r.width;
		    r.y=sy;
		    Environment.setComponentBounds(clearButton,r);
		}
	}

	  
	public Dimension getPreferredSize()
	{
		// field preferred size
		Dimension d=searchField.getPreferredSize();
		// set height to be the full height of the search box
		d.height=computeHeight();
		return d;
	}

	
	private int computeHeight()
	{
		// A field 23 high, the box shown and results 60 high give 103, or 80 with fullHeight
		// false.
		Dimension d=searchField.getPreferredSize();
		if(!fullHeight)
			d.height=0;
		// add search box  height if visible
		if(searchBox.isVisible())
			d.height+=20;
		// add suggestion height if visible
		if(suggestions.isVisible())
			d.height+= suggestions.getHeight();
		// return sum of the field and the search box, or suggestions box
		return d.height;
	}
	  
	public void setResultCount(int count)
	{
		// Counts 0 to 98 show the count and hide the results; 99 and up, or negative counts, only
		// clear the count and leave visibility as it is.
		if(count< 99 && count>=0)
		{
			searchBox.setVisible(true);
			searchBox.setCount(count);
			setResultsVisible(false);
		}
		else
			searchBox.clearCount();
	}
	  
	public boolean isSearchBoxVisible()
	{
		return searchBox.isVisible();
	}
	  
	public void actionPerformed(ActionEvent event)
	{
		// Besides the clear button, this panel listens only to the count box's cancel button.
		if(event.getSource()==clearButton)
			notifyListeners(new ModeEvent(this, 5));
		else
			notifyListeners(new ModeEvent(this, 1));
	}
	  
	public void addListener(ModeListener handler)
	{
		if(listeners!=null)
			if(!listeners.contains(handler))
				listeners.addElement(handler);
	}
	
	public void modeChanged(ModeEvent event)
	{
		// Relayed unchanged, so the source of these events stays the search field.
		notifyListeners(event);
	}

	private void notifyListeners(ModeEvent event)
	{
		if(event!=null)
			if(listeners!=null)
				for(int i=0;i< listeners.size();i++)
					((ModeListener)listeners.elementAt(i)).modeChanged(event);
	}

	  
	class ClearButton extends SearchButtonBase
	{
	    protected final void paintContent(Graphics g)
	    {
	    	super.paintContent(g);
	    }

	    
	    public ClearButton(String name,int helpID,DocumentPanel document)
	    {
	    	super("clearsearchbutton",name,helpID,document);
	    }

	    private Image drawClearIcon(Color buttonColor,
	    							boolean straddle)
	    {
	    	Dimension d=getButtonSize();
	      int w=d.width;
	      int h=d.height;

	      Image i=createOffscreenImage(w,h);
	      Graphics g=i.getGraphics();
	      AppUtil.prepareGraphics(g);
	      int x=2,y=2,s;
	      try
	      {
		// For 16x16, s=10, giving a cross from (2,2) to (12,12) and from (2,12) to (12,2), each
		// line doubled one pixel to the right.
		s=w-x*3;
		// red square with a black outline
		g.setColor(Color.red);
		// The whole square is red, so the key removes nothing unless the background color matches
		// it.
		g.fillRect(0,0,w,h);
		g.setColor(Color.black);
		g.drawRect(0,0,w-1,h-1);
		// white cross, two pixels wide
		g.setColor(Color.white);
		g.drawLine(x,y,x+s,y+s);
		g.drawLine(x+1,y,x+1+s,y+s);
		g.drawLine(x,y+s,x+s,y);
		g.drawLine(x+1,y+s,x+1+s,y);
	      }
	      catch(Exception e)
	      { }
	      finally
	      { g.dispose(); }
	      // The Graphics is disposed even if drawing failed, and the image is returned either way.
	      return i;
	    }

	    protected Image createIcon()
	    {
	    	Image a=drawClearIcon(AppUtil.backgroundColor,false);
	    	a=tintImage(a,AppUtil.backgroundColor);
	    	return a;
	    }
	}
}
