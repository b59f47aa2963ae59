/*
 * Base for the small search image buttons. A subclass supplies createIcon, and its icon is built
 * once and reused for the normal, pressed, highlight and disabled states. Construction registers
 * the document's overlay as tip listener, and releaseResources removes it and flushes the icon.
 * Helpers draw arrows into pixel buffers, make offscreen images and key out the shared background
 * color, so only the drawn shape stays opaque.
 */
package ji.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;

import ji.document.DocumentPanel;
import ji.font.FontFactory;
import app.graphic.jiImageButton;
import ji.util.AppUtil;
import ji.v1event.TipListener;

public abstract class SearchButtonBase
extends jiImageButton
{
	private String buttonName;
	private DocumentPanel document;
	/**
	 * The overlay registered for tips, kept so releaseResources can remove it.
	 */
	TipListener handler=null;
	
	private Image icon=null;
	
	protected Image getNormalImage()
	{
		return getIcon();
	}
	
	protected Image getPressedImage()
			throws Exception
	{
		return getIcon();
	}
	
	protected Image getHighlightImage()
			throws Exception
	{
		return getIcon();
	}
	
	protected Image getDisabledImage()
			throws Exception
	{
		return getIcon();
	}
	
	// every button state shares one lazily created icon
	private Image getIcon()
	{
		// If createIcon returns null, the field stays null and the next call tries again.
		if(icon==null)
			icon=createIcon();
		return icon;
	}
	
	protected abstract Image createIcon();
	
	public SearchButtonBase(String s, String name, int helpID, DocumentPanel document)
	{
		super(s,
				1,
				-1,
				-1,
				false,
				true,
				false,
				true,
				2,
				helpID+"",
				helpID+"",
				1,
				false,
				null,
				null,
				true,
				null,
				0,
				name, true);	
		buttonName=name;
		this.document=document;
		useCustomImages=true;
		attachHandler();
	}
	
	private final void attachHandler()
	{
		// Registers at most once, and only when a document with an overlay exists.
		if(handler==null)
			if(document!=null)
			{
				handler=document.getOverlay();
				if(handler!=null)
					addTipListener(document.getOverlay());
			}
	}
	
	public void releaseResources()
	{
		// A failed removal is ignored, so the icon and document are still released.
		try
		{
			if(handler!=null)
				removeTipListener(handler);
		}
		catch(Exception e){}
		if(icon!=null)
			icon.flush();
		icon=null;
		document=null;
		super.releaseResources();
	}
	
	
	public Dimension getPreferredSize()
	{
		return super.getPreferredSize();
	}

	// draws a small arrow; kind selects the orientation (0, 90, 180 or 270)
	protected final Image drawArrow(Color backgroundColor,
			Color lineColor,
			int kind,
			boolean line,
			boolean antialias)
	{
		try
		{
			// Returns null for a non-positive button size or on any exception.
			int width=getButtonSize().width;
			int height=getButtonSize().height;
			if(width<=0||height<=0)
				return null;

			Object ref=null;
			validateSize();
			int[] bg=new int[width*height];
			// Every pixel starts in the shared background color, which the tint at the end keys
			// out, leaving only the arrow.
			int c=AppUtil.toPixel(AppUtil.backgroundColor);
			for(int i=0;i<bg.length;i++)
				bg[i]=c;
			c=AppUtil.toPixel(lineColor);
			int border=4,
			x1,y1,
			x2,y2,
			sx1,sx2;
			switch(kind)
			{
				// Upward triangle whose rows widen by one pixel per side; for 16x16, rows 6..9
				// span x 7..8, 6..9, 5..10 and 4..11, and the optional bar goes on row 5 over x
				// 4..11.
				case 0:
					x1=width/2-1;
					y1=(height-border)/2;
					x2=x1+2;
					y2=y1+border;
					for(int yl=y1;yl<y2;yl++)
					{
						int l=yl*width;
						for(int x=x1;x<x2;x++)
						{
							bg[x+l]=c;
						}

						x1=Math.max(x1-1,0);
						x2=Math.min(x2+1,width);
					}

					if(line)
						for(int x=x1+1;x<x2-1;x++)
						{
							bg[x+(y1-1)*width]=c;
						}
					break;

				case 90:
					// Right-pointing triangle whose columns narrow by one pixel top and bottom;
					// for 16x16, columns 7..10 go from y 4..11 down to 7..8, and the bar fills
					// column 11.
					y1=(height-border-4)/2;
					y2=y1+border+4;
					sx1=1+(width-border)/2;
					sx2=sx1+border;
					for(int x=sx1;x<sx2;x++)
					{
						for(int y=y1;y<y2;y++)
						{
							bg[x+y*width]=c;
						}
						y1=Math.min(y1+1,height);
						y2=Math.max(y2-1,0);
					}
					// Reset because the loop narrowed y1 and y2.
					y1=(height-border-4)/2;
					y2=y1+border+4;
					if(line)
						for(int y=y1;y<y2;y++)
							bg[sx2+y*width]=c;
					break;

				// Downward: the same widening rows, built from y2 upward, so the tip is at the
				// bottom and the bar goes below it on row y2+1.
				case 180:
					x1=width/2-1;
					y1=(height-border)/2-1;
					x2=x1+2;
					y2=y1+border;
					for(int yl=y2;yl>y1;yl--)
					{
						int l=yl*width;
						for(int x=x1;x<x2;x++)
						{
							bg[x+l]=c;
						}
						x1=Math.max(x1-1,0);
						x2=Math.min(x2+1,width);
					}

					if(line)
						for(int x=x1+1;x<x2-1;x++)
						{
							bg[x+(y2+1)*width]=c;
						}
					break;
				// Left-pointing: columns from sx1+border down to sx1+1 narrow as they go left, and
				// the bar fills column sx1.
				case 270:
					y1=(height-border-4)/2;
					y2=y1+border+4;
					sx1=(width-border)/2-1;
					for(int x=sx1+border;x>sx1;x--)
					{
						for(int y=y1;y<y2;y++)
						{
							bg[x+y*width]=c;
						}
						y1=Math.min(y1+1,height);
						y2=Math.max(y2-1,0);
					}
					y1=(height-border-4)/2;
					y2=y1+border+4;
					if(line)
						for(int y=y1;y<y2;y++)
							bg[sx1+y*width]=c;
					break;
				// Any other kind leaves only background, which becomes a fully transparent image.
				default:
					break;
			}
			return tintImage(createImage(new MemoryImageSource(width,height,
					ColorModel.getRGBdefault(),bg,0,width)), AppUtil.backgroundColor);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	protected Image createOffscreenImage(int xs, int ys)
	{
		// off screen image from the font factory, falling back to the document
		Object ref=null;
		Image i;
		// Outside opaque mode the image comes from FontFactory, or from the document when that
		// gives null; in opaque mode the button makes it.
		if(!AppUtil.isOpaqueMode())
		{
			i=FontFactory.createImage(xs,ys,2);
			if(i==null)
			{
				i=document.createImage(xs,ys);	
			}
		}
		else
			i=createImage(xs,ys);

		return i;
	}
	
	
	
    public Image tintImage(Image img, Color toTint) {
     
      // Pixels whose RGB equals toTint lose their alpha, and the filter runs as the new image's
      // pixels are produced.
      ColorKeyFilter filter= new ColorKeyFilter(toTint);

      FilteredImageSource fis=new FilteredImageSource(
                    img.getSource( ),filter );
      return Toolkit.getDefaultToolkit().createImage(fis);
    }
}
