/*
 * Panel that shows a count summary with a small cancel button at its right edge. With a null
 * layout, setBounds places both children by hand. Action listeners added to the panel are attached
 * to the cancel button. The cancel icon is drawn offscreen over the background color, which
 * tintImage then turns transparent.
 */
package ji.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;

import ji.document.DocumentPanel;
import app.graphic.PageDecoder;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.jiPanel;

public class SearchBox extends jiPanel
{
  private PageDecoder summary;
  private CancelButton cancelButton;
  private String panelName;
  private boolean dirty=false;
  
  /**
   * Listeners go onto the cancel button, so they hear its clicks.
   */
  public final void addActionListener(ActionListener l)
  {
     cancelButton.addActionListener(l);
  }
  
  public SearchBox(DocumentPanel document,String panelName)
	  {
	  super(panelName,null);
	  this.panelName=panelName;
	  summary=
	  	new PageDecoder(document.isModalShown(),
	  			Environment.getSummaryStyle(),
	  			panelName,
	  			false,true);
 
	  cancelButton=new CancelButton(panelName,1298,document);
	  
	  setBorderStyle(0);
	  // No layout manager, so the children get their places only in setBounds.
	  setLayout(null);
	  add(summary);
	  add(cancelButton);
  }
  
  public final void setCount(int count)
  {
  	summary.setValue(count);
  }
  
  public final void clearCount()
  {
  	summary.reset();
  }
  
  public void setBounds(int left,
		                       int top,
		                       int width,
		                       int height)
  {
	  super.setBounds(left,top,width,height);
	  // The summary fills all but the rightmost 18 pixels, and the button is 16 wide in that
	  // strip, 4 pixels down; width 200 gives the summary 0..181 and the button 182..197.
	  summary.setBounds(0,0,width-18,height);
	  cancelButton.setBounds(width-18,4,16,height-4);
  }
  
  public int getSummaryWidth()
  {
	// Sums the preferred widths, while setBounds reserves a fixed 18 pixels for the button.
	return summary.getPreferredWidth()+cancelButton.getPreferredSize().width;
  }
  
  public int getSummaryHeight()
  {
	  return summary.getPreferredHeight();
  }
  
  public Dimension getPreferredSize()
  {
    Dimension  d=new Dimension();
	d.width=getSummaryWidth();
	d.height=getSummaryHeight();  
	return d;
  }
  
  class CancelButton  extends SearchButtonBase
    {
      public CancelButton(String name,int helpID,DocumentPanel document)
	{
	  super("searchcancel",name,helpID,document);
	}
	
	private Image drawCancelIcon(Color straddleColor)
	  {
	    int 
	      w=getButtonSize().width,
	      h=getButtonSize().height;
	    
	    Image i=createOffscreenImage(w,h);
	    Graphics g=i.getGraphics();
	    
	    g.setColor(straddleColor);
	    g.fillRect(0,0,w,h);
	    
	    // For a 16x16 button the red frame runs 1..13, the white frame 2..12 and the solid fill
	    // 3..11, leaving the outer pixels in the background color.
	    int b=1;
	    int x1=b;
	    int x2=w-x1-1-b;
	    int y1=b;
	    int y2=h-y1-1-b;
	    int ix1=x1+2;
	    int ix2=x2-2;
	    int iy1=y1+2;
	    int iy2=y2-2;
	    // red outer frame
	    g.setColor(Color.red);
	    g.drawLine(x1,y1,x2,y1);
	    g.drawLine(x2,y1,x2,y2);
	    g.drawLine(x1,y2,x2,y2);
	    g.drawLine(x1,y1,x1,y2);
	    // white inner frame
	    g.setColor(Color.white);
	    x1++;
	    x2--;
	    y1++;
	    y2--;
	    g.drawLine(x1,y1,x2,y1);
	    g.drawLine(x2,y1,x2,y2);
	    g.drawLine(x1,y2,x2,y2);
	    g.drawLine(x1,y1,x1,y2);
	    // solid center
	    g.setColor(Color.red);
	    x1++;
	    y1++;
	    g.fillRect(x1,y1,x2-x1,y2-y1);
	    return i;
	  }
	
	public Image createIcon()
	  {
	    // The fill and the key use the same color, so everything outside the red frame turns
	    // transparent.
	    Image a=drawCancelIcon(AppUtil.backgroundColor);
	    a=tintImage(a,AppUtil.backgroundColor);
	    return a;
	  }
    }
}
