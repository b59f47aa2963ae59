/*
 * Owns one TooltipPanel placed in a host panel and shows or hides it in answer to tip events
 * passed to onTip. Type 1 events go through scheduleHelp to showHelp, which takes help text from
 * the event source, sizes the panel and positions it near the source. Type 2 events, and type 4
 * events while armed, go through refreshLater to refresh, which hides it. A type 4 event also
 * clears armed, so later shows are dropped until a type 3 event sets it again. Showing and hiding
 * change the tip's z-order through Invoker when AppUtil reports support, and otherwise move the
 * panel into or out of the host's bounds.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.StringTokenizer;

import app.annotate.Annotation;
import app.image.Image2;
import ji.document.DocumentPanel;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.Invoker;
import ji.v1base.ComponentBase;
import ji.v1base.jiPanel;
import ji.v1event.AppEvent;
import ji.v1event.TipListener;

// This class controls whether a TooltipPanel component can display itself.
//
public class TooltipController implements TipListener
{
	private boolean attached = false;
	/**
	 * Starts true; a type 4 event clears it, a type 3 event sets it, and showHelp does nothing
	 * while it is false.
	 */
	private boolean armed = true;
	private Color background = null;
	private TooltipPanel tip = null;
	private boolean autoAttach = false;
	/**
	 * Lets refresh and showHelp change z-order through Invoker when AppUtil.supportsZOrder also
	 * holds.
	 */
	private boolean useZOrder = true;
	/**
	 * Makes setText add extra spacing between tooltip lines.
	 */
	private boolean overlayMode = false;
	private boolean hideWhenHidden = false;
	private jiPanel host = null;
	/**
	 * Passed to the Environment and AppUtil checks and to the tip panel's superclass.
	 */
	private String resourceKey = null;

	/**
	 * Creates the tip disabled and unable to take focus, then attaches it unless autoAttach is
	 * set; any failure is printed and leaves the controller partly built.
	 */
	public TooltipController(String name, jiPanel hostPanel,
		boolean enableZOrder, boolean doOverlay, String resourceKey)
	{
		super();
		try
		{
			host = hostPanel;
			overlayMode = doOverlay;
			this.resourceKey = resourceKey;
			
			tip = new TooltipPanel(this.resourceKey);
			tip.setEnabled(false);
			tip.setAcceptFocus(false);
			
			if(!autoAttach)
				attach(host);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Ignores events while tooltips are off or when the source is null. Other event types do
	 * nothing, and exceptions are swallowed.
	 */
	public void onTip(AppEvent event)
	{
		if(!Environment.tooltipsEnabled(resourceKey))
			return;

		try {
			if(event.getSource()==null)
				return;
			
			switch(event.getType())
			{
				case 1: 
					scheduleHelp(event);
					break;
				case 2:
					refreshLater(event.getSource());
					break;
				case 3: 
					armed = true;
					break;
				case 4: 
					if(armed)
					{
						armed = false;
						refreshLater(event.getSource());
					}
					break;
				default: break;
			}
		}
		catch(Exception ex) { }
	}

	/**
	 * Inserts the tip at index 0 of the host, the top of AWT z-order, and records this so that
	 * further calls do nothing until detach; does nothing once release has cleared tip.
	 */
	public final void attach(jiPanel c)
	{
		try
		{
			if(attached || tip==null)
				return;
			c.add(tip, 0);
			attached = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// Set the color of the shadow
	public void setShadow(Color shade)
	{
		try
		{
			if(tip!=null)
				tip.setDarkShade(shade);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The colour is kept in background, which paintComponent may use to fill the tip, and is
	 * applied to the panel at once.
	 */
	public void setBackgroundColor(Color c)
	{
		try
		{
			background = c;
			if(tip!=null)
				tip.setBackground(c);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Hides the tooltip, on the event thread when so configured.
	public final void refreshLater(final Object o)
	{
		// o is captured so the runnable can pass it to refresh whether it runs now or later.
		Runnable r = new Runnable() {
			public void run() { refresh(o); } };
		if(FeatureFlags.isSet(142))
			Environment.invokeLater(r, resourceKey);
		else
			r.run();
	}
	
	// Moves the tooltip out of sight, or behind the other components
	// when the z-order can be changed.
	private final void refresh(Object o)
	{
		try {
			if(o instanceof Image2)
				((Image2)o).finishLoading();
			else if(o instanceof DocumentPanel)
				((DocumentPanel)o).refreshPage2();

			AppUtil.flushPending();

			if(tip == null)
				return;

			boolean hideIt = true;
			if(AppUtil.supportsZOrder(resourceKey))
			{
				if(useZOrder)
				{
					try {
						// count is the last z-order index, the bottom of AWT stacking, so moving
						// the tip there puts every other component in front of it; the move is
						// skipped when the tip is already there.
						int count = host.countComponents()-1;
						Invoker z = new Invoker(host);
						Integer index = (Integer)z.invoke("getComponentZOrder",tip);
						if(index.intValue() != count)
						{
							z.invoke(
								"setComponentZOrder",tip,new Integer(count));
						}
						AppUtil.setTooltipShown(false);
						hideIt = false;
					}
					catch(Exception ex) { }
				}
			}

			if(hideIt)
			{
				// An x below 0 means the tip is already off-screen, so it is not moved or hidden
				// again.
				if(tip.getLocation().x >= 0)
				{
					Dimension sz = tip.getSize();
					// Moves the tip up and left by three times its own size; a 120x30 tip goes to
					// (-360, -90).
					tip.setLocation(-3 * sz.width,-3 * sz.height);
					if(hideWhenHidden && tip.isVisible())
						tip.setVisible(false);
				
					AppUtil.setTooltipShown(false);
					AppUtil.refreshDisplay();
					
					if(autoAttach)
						detach();
				}
			}
		}
		catch(Exception ex) { }
	}

	/**
	 * After release, tip and host are null, so later shows, hides and attaches do nothing.
	 */
	public void release() 
	{
		try
		{
			if(tip!=null)
			{
				// detach needs host, so it runs before host is cleared below.
				detach();
				tip.releaseResources();
				tip = null;
			}
			host = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
		
	public void dispose()
	{
		release();
	}

	/**
	 * Removes the tip from the host only if attach put it there.
	 */
	private final void detach()
	{
		try
		{
			if(!attached || tip == null)
				return;
		
			host.remove(tip);
			attached = false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// Tells whether tooltips are enabled.
	public boolean isActive()
	{
		return Environment.tooltipsEnabled(resourceKey);
	}

	// Shows the tooltip for the event, on the event thread when so configured.
	private final void scheduleHelp(final AppEvent event)
	{
		// Because the runnable may run later, showHelp checks armed and the tooltip setting again
		// rather than relying on onTip's checks.
		Runnable r = new Runnable() {
			public void run() { showHelp(event); } };

		if(FeatureFlags.isSet(142))
			Environment.invokeLater(r, resourceKey);
		else
			r.run();
	}

	
	// An internal method called by scheduleHelp that actually
	// determines if the event was still armed.
	// 
	private final void showHelp(AppEvent event)
	{
		// No tip is shown while a text editor is present and text is being edited.
		if(AppUtil.hasTextEditor(resourceKey)
			&& AppUtil.isEditingText())
			return;
		try {
			String text = null;
	
			if(!armed) // Ooops. too late. reactivation already over
			{	
				return;
			}
			if(!isActive())
				return;

			if(event.getSource() instanceof Image2)
				((Image2)event.getSource()).finishLoading();

			Object source = event.getSource();
			// Sources of type ExcludedSource get a tip only when AppUtil.showExcludedTips allows
			// it.
			if(source instanceof ExcludedSource
				&& !AppUtil.showExcludedTips())
			{
				return;
			}
										
			AppUtil.flushPending();
			if(tip != null)
			{
				// Help text depends on the source type. A jiImageButton in state 2 gives its
				// raised text and in any other state its inset text. A ColorSlider with help off,
				// or a disabled ComponentBase, shows nothing. Image2 and Annotation sources use
				// the event's own text.
				if(source instanceof jiImageButton)
				{
					if(((jiImageButton)source).getState()==2)
						text = ((jiImageButton)source).getHelpTextRaised();
					else
						text = ((jiImageButton)source).getHelpTextInset();
				}
				else if(source instanceof ColorSlider)
				{
					if(!((ColorSlider)source).isHelpEnabled())
						return;
					text = ((ColorSlider)source).getHelpText();
				}
				else if(source instanceof ComponentBase)
				{
					if(!((ComponentBase)source).isEnabled()) // Disabled?
						return;
					text = 
					((ComponentBase)source).getHelpText(resourceKey);
				}
				else if(source instanceof Image2)
				{
					text = event.getText();
				}
				else if(source instanceof Annotation)
				{
					text = event.getText();
				}
				// Null and empty text are treated alike, so neither shows a tip.
				if(text==null)
					text=null;
				else if(text.length()<1)
					text=null;
			}
			
			// Text longer than FeatureFlags.getLimit(4) is cut to that many characters plus "...";
			// with a limit of 5, "Rotate page" becomes "Rotat...".
			if(text!=null) // check again before re-activating component
			{
				// Ensure that tip not too long
				if(text.length()>FeatureFlags.getLimit(4))
					text = text.substring(0,FeatureFlags.getLimit(4))+"...";
					
				if(autoAttach)
					attach(host);
				Dimension size = host.getSize();
				Point parentPt = event.getScreenLocation();
				Point hostPt = host.getLocationOnScreen();
				Dimension eventSize = event.getSourceSize();
				Graphics g = host.getGraphics();
				// Without a screen position or a graphics context, the tip can be neither placed
				// nor measured, so nothing is shown.
				if(hostPt==null || parentPt==null || text==null || g==null)
					return;
					
				Dimension estimated = new Dimension(size.width, size.height);
				
				// Convert screen entries to local pixels
				parentPt.x -= hostPt.x;
				parentPt.y -= hostPt.y;
					
				// The tip is limited to nine tenths of the host in each direction; an 800x600 host
				// allows at most 720x540.
				estimated.width = Math.min(
					estimated.width, 9 * size.width/10);
				estimated.height= Math.min(
					estimated.height,9 * size.height/10);
				tip.setText(text, g, event.isCentered(), estimated);

				Dimension tipSize = tip.getSize();
					
				// Places the tip below the source, starting at its horizontal midpoint. For
				// example, a host 800x600 at screen (100,100) and an event at screen (300,400)
				// give local (200,300); with a 40x20 source and a 120x30 tip, x is 220 and y is
				// 320, which fit.
				int x = Math.max(parentPt.x+eventSize.width/2,1);
				int y = Math.max(parentPt.y+ eventSize.height,1);

				// A tip too low to fit with a 2-pixel gap flips above the source: at local y 580
				// it would end at 632, past 600, so y becomes 580 - 30 - 2 = 548.
				if(y + tipSize.height + 2 > size.height)
					y = parentPt.y - tipSize.height - 2;

				// A tip past the right edge is pulled left to end 3 pixels inside the host.
				if(x + tipSize.width+ 3 > size.width)
					x = size.width - tipSize.width - 3;

				// Clamping to 1 keeps the tip's corner inside the host even when the tip is larger
				// than the host.
				x = Math.max(x,1);
				y = Math.max(y,1);
				
				if(x<0 || y<0)	// Not enough room for a tooltip
					return;

				// With z-order support the tip is moved to index 0, the front; if that throws, the
				// plain setBounds path below runs instead.
				boolean applySetBounds = true;
				if(AppUtil.supportsZOrder(resourceKey) && useZOrder)
				{
					try
					{
						Environment.setBounds(tip, x, y, tipSize.width, tipSize.height);
						Invoker z = new Invoker(host);
						Integer index = (Integer) z.invoke("getComponentZOrder",tip);
						if(index.intValue() != 0)
						{
							z.invoke(
								"setComponentZOrder",tip,new Integer(0));
						}
						applySetBounds = false;
					}
					catch(Exception ex)
					{
					}
				}
				if(applySetBounds)
				{
					Environment.setBounds(tip, x, y, tipSize.width, tipSize.height);
					if(hideWhenHidden && !tip.isVisible())
						tip.setVisible(true);
				}
			
				// refresh clears this same flag when it hides the tip.
				AppUtil.setTooltipShown(true);
				AppUtil.refreshDisplay();
			}
		}
		catch(Exception ex) {}
	}
	// -------------------------------------------------------------

	// A bordered panel that shows the tooltip text.
	//
	class TooltipPanel extends jiPanel
	{
		/**
		 * Layout cached by the last setText: the split lines, their measured width and total
		 * height, and whether each line is centred.
		 */
		String text;
		String [] lines;
		int textWidth;
		int textHeight;
		int lineCount;
		int lineHeight;
		boolean wrap;
		
		/**
		 * Starts with no text, one line and centring on, with a black shade and a pale yellow
		 * background.
		 */
		public TooltipPanel(String resourceKey)
		{
			super(resourceKey);
			
			text = null;
			lines = null;
			textWidth = 0;
			textHeight = 0;
			lineCount = 1;
			lineHeight = 0;
			wrap = true;
			
			setOpaque(true);
			setAcceptFocus(false);
			setBorderStyle(6);
			setDarkShade(Color.black);
			background  = new Color(255, 255, 225);	// tooltip background
			setBackground(background);
		}
		
		/**
		 * Recomputes layout only when the text changes, so the same text with a new doWrap or
		 * maxSize keeps the old size. Lines are split on newlines, skipping empty ones. Width is
		 * the widest line plus 6 pixels, and height is lineHeight times the line count. With a
		 * 15-pixel font in overlay mode, outside large-font or tall-line mode, lineHeight is 17,
		 * so three lines need 51 pixels before clamping.
		 */
		public void setText(String str, Graphics g, 
			boolean doWrap, Dimension maxSize)
		{
			try {
				// A null string or graphics clears text, so nothing is drawn and the next non-null
				// text counts as a change.
				if(str!=null && g!=null)
				{
					if(Environment.differs(text,str))
					{
						text = str;
						wrap = doWrap;
						StringTokenizer st = 
							new StringTokenizer(text, "\n");
						// At least one line even when the text has no tokens; lines[0] then stays
						// null, which paintComponent skips.
						lineCount = Math.max(1,st.countTokens());
						lines = new String[lineCount];
						textWidth = 0;
						int i = 0;
						while(st.hasMoreTokens())
						{
							lines[i++] = st.nextToken();
							textWidth = Math.max(
								textWidth, 
								6 + g.getFontMetrics().stringWidth(lines[i-1]));
						}
						if(overlayMode)
						{
							if(AppUtil.isLargeFontMode()
								|| AppUtil.useTallTipLines(resourceKey))
							{
								lineHeight = g.getFontMetrics().getHeight() + 4;
								textHeight = lineHeight * lineCount;
							}
							else
							{
								lineHeight = g.getFontMetrics().getHeight() + 2;
								textHeight = lineHeight * lineCount;
							}
						}
						else
						{
							lineHeight = g.getFontMetrics().getHeight();
							textHeight = lineHeight * lineCount;
						}
						// Non-positive limits in maxSize mean no limit in that direction.
						if(maxSize != null)
						{
							if(maxSize.width > 0)
								textWidth = Math.min(maxSize.width, textWidth);
							if(maxSize.height > 0)
								textHeight= Math.min(maxSize.height,textHeight);
						}
						setSize(textWidth, textHeight);
						repaint();
					}
				}
				else
					text = null;
			}
			catch(Exception ex) { }
		}
			
		// Paints only the tip contents unless the tip is attached on demand.
		public void paint(Graphics g) 
		{
			if(autoAttach)	
			{
					super.paint(g);
			}
			else
					paintComponent(g);
		}
		
		// Paints the background and the lines of text.
		public void paintComponent(Graphics g)
		{
			Dimension s = getSize();
			// Publishes the current bounds to AppUtil.tooltipBounds on every paint.
			AppUtil.tooltipBounds = getBounds();
			
			int x, y;
			if(background != null && autoAttach && g != null)
			{
				g.setColor(background);
				g.fillRect(0, 0, s.width, s.height);
			}

			if(g!=null)
				super.paintComponent(g);

			if(getDarkShade() != null)
				g.setColor(getDarkShade());

			if(text != null)
			{
				x = 2;
				// Lines start 5 pixels plus half a line down and advance by lineHeight. With wrap
				// set, each line is centred, so an 80-pixel line in a 120-pixel tip starts at x =
				// 20; otherwise lines start at x = 2.
				y = 5 + lineHeight/2;
				for(int i = 0; i < lines.length; i++)
				{
					if(wrap && lines[i]!=null)
						x = (s.width - 
							g.getFontMetrics().stringWidth(lines[i]))/2;
					if(lines[i]!=null)
						g.drawString(lines[i], x, y);
					y += lineHeight;
				}
			}
		}
			
		/**
		 * Outside auto-attach mode, update goes straight to paintComponent, as paint does.
		 */
		public final void update(Graphics g)
		{
			if(autoAttach)
				super.update(g);
			else
				paintComponent(g);
		}
	}
}
