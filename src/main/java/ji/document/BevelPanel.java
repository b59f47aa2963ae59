/*
 * A bordered bar that hosts one SearchPanel and forwards search text, result counts, visibility
 * and suggestion handlers to it, while also keeping the thumbnail zoom state. The constructor
 * creates the child, and each setBounds call places it again, inset by 5 pixels when the bar is
 * wider than tall and by 1 pixel otherwise. Painting draws a light top-left edge and a dark
 * bottom-right edge around a filled background. After releaseResources the child is null, so every
 * method that forwards to it does nothing.
 */
package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionListener;

import ji.awt.ItemMap;
import ji.awt.SearchPanel;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.jiPanel;
import ji.v1event.ValueListener;

public class BevelPanel extends jiPanel 
{

	/** (name) */
	private String				name				= null;
	/** (child) */
	private SearchPanel			child;
	/** (button) */
	private ItemMap				button;

	/** (swing) */
	private boolean				swing				= false;

	/** (context) */
	private DocumentPanel		context				= null;

	/**
	 * The thumbnail zoom the bar shows, in percent: DocumentPanel2.applyZoom sets it and lays the
	 * panel out again when it changes. customZoom is on while a zoom other than the fitting one is
	 * set; fitWidth tells which fitting the thumbnails use.
	 */
	private int					zoomFactor			= 100;
	private boolean				customZoom			= false;
	private boolean				fitWidth			= false;
	private boolean				zoomEnabled			= true;

	/** (constructor) */
	public BevelPanel (String name, DocumentPanel context) 
	{
		super (name);
		this.context = context;

		// If building the child fails, the error is reported and the panel is left without a
		// child; the null checks in the other methods cover that case.
		try 
		{
			this.name = name;

			// layout
			setLayout (null);

			// style
			super.setBorderStyle (0);

			// child
			child = new SearchPanel (name, context);
			add (child);
		}
		catch (Exception x) 
		{
			AppUtil.report (x);
		}

	}

	/** (setLabel) */
	public void setLabel (String s, boolean full) 
	{
		if (child != null) 
			child.searchFor (s, full);
	}

	/** (refresh) */
	public void refresh () 
	{
		if (child != null) 
			child.clearSearch ();
	}

	/** (setSwing) */
	public final void setSwing (boolean swing) 
	{
		this.swing = swing;
	}

	/** (releaseResources) */
	public final void releaseResources () 
	{
		context = null;
		try 
		{
			if (child != null) 
			{
				// The child is detached from the panel before its own release and then nulled, so
				// later calls skip it.
				remove (child);
				child.releaseResources ();
				child = null;
			}
		}
		catch (Exception x) 
		{
		}
		super.releaseResources ();
	}

	/** (removeListener) */
	public final void removeListener (ActionListener c) 
	{
		if (button != null && button.contains (c)) 
			button.remove (c);
	}

	/** (addListener) */
	public final void addListener (ActionListener c) 
	{
		// The map is created on the first add, and a listener that is already present is not added
		// a second time.
		if (button == null) 
			button = new ItemMap ("jiImageButton1", 2);
		if (!button.contains (c)) 
			button.add (c);
	}

	// (paintComponent)
	public void paintComponent (Graphics g) 
	{
		try 
		{
			drawBevel (g);
		}
		catch (Exception x) 
		{
		}
	}

	// (paint)
	public void paint (Graphics g) 
	{
		try 
		{
			super.paint (g);
			// Here the bevel is drawn after super.paint, and only when isSwing is false;
			// paintComponent draws it in every case.
			if (isSwing () == false) 
				drawBevel (g);
		}
		catch (Exception x) 
		{
		}
	}

	/** (drawBevel) */
	public void drawBevel (Graphics g) 
	{
		try 
		{
			Dimension d = getSize ();

			// trap
			if (d.width < 10) 
				return;

			Color cd = null;
			if (Environment.shadowColor != null) 
				cd = Environment.shadowColor;
			else 
				cd = SystemColor.controlShadow;

			Color cl = null;
			if (Environment.highlightColor != null) 
				cl = Environment.highlightColor;
			else 
				cl = SystemColor.controlLtHighlight;

			// light
			g.setColor (cl);
			g.drawLine (0, 0, 0, d.height);
			g.drawLine (0, 0, d.width, 0);

			// dark
			g.setColor (cd);
			g.drawLine (d.width - 1, 0, d.width - 1, d.height);
			g.drawLine (0, d.height - 1, d.width, d.height - 1);

			// reset colors
			Environment.resetShadowColor ();
			Environment.resetHighlightColor ();

			// fill
			g.setColor (getBackground ());
			// The fill starts one pixel in and is two pixels smaller in each direction, so the
			// edges stay visible: a 100 by 40 bar is filled over 98 by 38 starting at (1,1).
			g.fillRect (1, 1, d.width - 2, d.height - 2);
		}
		catch (Exception x) 
		{
		}

	}

	/** (setBounds) */
	public final void setBounds (Rectangle r) 
	{
		super.setBounds (r);
		layoutChild ();
	}

	/** (setBounds) */
	public final void setBounds (int x, int y, int width, int height) 
	{
		super.setBounds (x, y, width, height);
		layoutChild ();
	}

	/** (isLandscape) */
	private final boolean isLandscape () 
	{
		try 
		{
			Dimension d = getSize ();
			return d.width > d.height;
		}
		catch (Exception x) 
		{
		}
		// If the size cannot be read, the bar counts as landscape.
		return true;
	}

	/** (layoutChild) */
	private final void layoutChild () 
	{
		try 
		{
			Dimension d = getSize ();
			boolean landscape = isLandscape ();
			if (landscape) 
			{
				// The child sits 5 pixels in from the top-left and 6 pixels from the right edge,
				// so a 200-pixel-wide bar gives it 189 pixels of width at its preferred height.
				int x = 5;
				int y = 5;
				if (child != null) 
					Environment.placeComponent (child, x, y, d.width - x - 6, child.getPreferredSize ().height);
			} 
			else 
			{
				// Otherwise the child gets a 1-pixel inset, for a width of d.width - 2.
				int x = 1;
				int y = 1;
				if (child != null) 
					Environment.placeComponent (child, y, x, d.width - 2, child.getPreferredSize ().height);
			}
		}
		catch (Exception x) 
		{
		}
	}

	/** (getChildHeight) */
	public int getChildHeight () 
	{
		int i = 0;
		if (child != null) 
		{
			i += child.getPreferredSize ().height;
			// A child that wants no height yields 0, with no insets added; a preferred height of
			// 20 gives 30.
			if (i > 0) 
			{
				int inset = 5;
				i = i + inset + inset;
			}
		}
		return i;
	}

	/** (setPosition) */
	public void setPosition (double d) 
	{
		if (child != null) 
			child.setResultCount ((int) d);
	}

	/** (setChildEnabled) */
	public final void setChildEnabled (boolean b) 
	{
		if (child != null) 
			child.setFullHeight (b);
	}

	/** (setChildVisible) */
	public final void setChildVisible (boolean b) 
	{
		if (child != null) 
			child.setSearchBoxVisible (b);
	}

	/** (setChildSelected) */
	public final void setChildSelected (boolean b) 
	{
		if (child != null) 
			child.setResultsVisible (b);
	}

	/** (addChildHandler) */
	public final void addChildHandler (ValueListener handler) 
	{
		if (child != null) 
			child.addSuggestion (handler);
	}

	/** (removeChildHandler) */
	public final void removeChildHandler (ValueListener handler) 
	{
		if (child != null) 
			child.removeSuggestion (handler);
	}

	/** (isChildActive) */
	public final boolean isChildActive () 
	{
		if (child != null) 
			return child.isSearchBoxVisible ();
		return false;
	}


	/** (setDocument) */
	public final void setDocument (DocumentPanel context)
	{
		this.context = context;
	}

	/** The zoom in percent, rounded; a mode of -1 (back to fitting) leaves it as it was. */
	public final void setZoom (double zoom)
	{
		// Only positive values count: 149.6 is stored as 150 and marks the zoom as custom.
		if (zoom > 0)
		{
			zoomFactor = (int) Math.round (zoom);
			customZoom = true;
		}
	}

	public final int getZoomFactor ()
	{
		return zoomFactor;
	}

	public final void setCustomZoom (boolean custom)
	{
		customZoom = custom;
	}

	public final boolean isCustomZoom ()
	{
		return customZoom;
	}

	public final void setFitWidth (boolean fit)
	{
		fitWidth = fit;
	}

	public final boolean isFitWidth ()
	{
		return fitWidth;
	}

	/** Off while the view shows no thumbnails to zoom (view mode 6). */
	public final void setZoomEnabled (boolean enabled)
	{
		zoomEnabled = enabled;
	}

	public final boolean isZoomEnabled ()
	{
		return zoomEnabled;
	}

	/** Back to the fitting zoom and an empty search. */
	public final void reset ()
	{
		// zoomEnabled is left as it is.
		zoomFactor = 100;
		customZoom = false;
		fitWidth = false;
		refresh ();
	}

	/** The height the bar needs (getChildHeight). */
	public final int b ()
	{
		return getChildHeight ();
	}

	/** Whether the search box is shown (isChildActive). */
	public final boolean c ()
	{
		return isChildActive ();
	}
}
