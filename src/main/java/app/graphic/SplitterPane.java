/*
 * Draws a splitter bar and turns mouse presses, drags and releases on it into EventFlag
 * notifications for registered BorderListener split bars. The bar's look is built in software:
 * paintBar picks a cursor, then draws a cached image made from a pixel array holding a background,
 * two arrow heads, striped grip regions and edge lines. The cache is rebuilt whenever setBounds
 * sees a new size. An inner SplitterListener updates the pane's pressed, hovered and dragging
 * state, repaints the bar, and sends begin and end events. releaseResources unregisters the
 * listener and drops the split bars and images.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1event.BorderListener;
import ji.v1event.EventFlag;

public class SplitterPane extends ComponentBase
{
	// instance data
	boolean						pressed					= false;
	/**
	 * Set by mouseEntered and mouseExited. It only changes the cursor chosen in paintBar, not the
	 * image.
	 */
	boolean						hovered					= false;
	/**
	 * Changed only by setHorizontal and read only in mouseDragged. The drawn orientation comes
	 * from isHorizontal() instead.
	 */
	boolean						horizontal				= false;
	boolean						dragging				= false;
	/**
	 * Pairs begin and end events: endSplit sends its event only while this is true.
	 */
	boolean						splitStarted			= false;
	/**
	 * Keeps the motion listener from being added twice, or removed when it was never added.
	 */
	boolean						motionListening			= false;
	int							barWidth				= 3;	// pixels deep
	/**
	 * The hover pair of images is built and drawn for bars wider than tall, the normal pair for
	 * the rest. In each pair the second image is the pressed look.
	 */
	Image						normalImage				= null;
	Image						normalActiveImage		= null;
	Image						hoverImage				= null;
	Image						hoverActiveImage		= null;
	/**
	 * Each pixel array is sized to width*height at creation and is cleared together with its
	 * image, so a rebuild after a resize gets a fresh array of the new size.
	 */
	int[]						normalPixels			= null;
	int[]						normalActivePixels		= null;
	int[]						hoverPixels				= null;
	int[]						hoverActivePixels		= null;
	/**
	 * Screen point of the last press or drag, null when no press is pending. Drags forward a move
	 * only when it is non-null.
	 */
	Point						lastPoint				= null;
	String						name					= null;
	DocumentPanel						document				= null;
	SplitterListener			listener				= null;
	/**
	 * Created on the first addSplitBar call. Holds the receivers of forwarded events.
	 */
	ItemMap						splitBars				= null;
	/**
	 * Last size seen by setBounds. It starts at 0x0, so the first non-empty bounds clear the image
	 * cache.
	 */
	Dimension					size					= new Dimension ( 0, 0 );

	// class data
	static final Cursor			defaultCursor			= new Cursor ( Cursor.DEFAULT_CURSOR );
	/**
	 * Each active cursor uses the same cursor type as its inactive counterpart.
	 */
	static final Cursor			resizeCursor			= new Cursor ( Cursor.N_RESIZE_CURSOR );
	static final Cursor			activeResizeCursor		= new Cursor ( Cursor.N_RESIZE_CURSOR );
	static final Cursor			eastResizeCursor		= new Cursor ( Cursor.E_RESIZE_CURSOR );
	static final Cursor			eastResizeActiveCursor	= new Cursor ( Cursor.E_RESIZE_CURSOR );
	///////////////////////////////////////////////////////////////////////////////////
	// ** SplitterPane ** //
	///////////////////////////////////////////////////////////////////////////////////
	public SplitterPane ( String nameText, DocumentPanel documentHandle )
	{
		super ( nameText );
	
		name			= nameText;
		document		= documentHandle;
		setBorderStyle ( 0 );
		// The listener's component is this pane, so presses, entries and exits from other sources
		// are ignored. It is registered through AppUtil rather than on the pane, so
		// releaseResources must remove it.
		listener		= new SplitterListener ( this );
		AppUtil.addMouseListener ( ( MouseListener )listener );
	}
	public final void		setBarWidth ( int newWidth )
	{
		barWidth		= newWidth;
	}
	public final void		setHorizontal ( boolean newHorizontal )
	{
		horizontal		= newHorizontal;
	}
	public void				paintComponent ( Graphics graphics )
	{
		// Exceptions from painting are swallowed, so a failed paint leaves whatever super had
		// already drawn.
		try
		{
			// perform normal painting
			super.paintComponent ( graphics );
			// paint our bar
			paintBar ( graphics );
		}
		catch ( Exception e ) {}
	}
	public void				paint ( Graphics graphics )
	{
		try
		{
			// perform normal painting
			super.paint ( graphics );
			// paint our bar
			if ( !isSwingComponent () )
			{
				// Skipped when isSwingComponent() is true, leaving the bar to paintComponent.
				paintBar ( graphics );
			}
		}
		catch ( Exception e ) {}
	}
	/**
	 * Chooses the cursor for the current state, builds any missing pixel arrays and images for the
	 * current orientation, then draws the image matching the pressed state. Painting calls it, and
	 * SplitterListener.paintOwner calls it on every state change.
	 */
	public void				paintBar ( Graphics graphics )
	{
		try
		{
			boolean	isHorizontal			= isHorizontal ();
			// This local size shadows the field, so images are built from the component's current
			// size. Pressed or dragging takes precedence over hovered, and with none of them the
			// default cursor returns.
			Dimension   size					= getSize ();

			// choose correct cursor
			if ( pressed || dragging )
			{
				// choose cursor
				if ( isHorizontal )
				{
					setCursor ( activeResizeCursor );
				}
				else
				{
					setCursor ( eastResizeActiveCursor );
				}
			}
			else if ( hovered )
			{
				if ( isHorizontal )
				{
					setCursor ( resizeCursor );
				}
				else
				{
					setCursor ( eastResizeCursor );
				}
			}
			else
			{
				setCursor ( defaultCursor );
			}

			// check if horizontal and create images if needed
			if ( isHorizontal )
			{
				// create pixel arrays if they don't already exist
				if ( hoverPixels == null )
				{
					hoverPixels = new int[ size.width * size.height ];

				}
				if ( hoverActivePixels == null )
				{
					hoverActivePixels = new int[ size.width * size.height ];
				}
				// create images if they don't already exist
				if ( hoverImage == null )
				{
					// A zero or negative dimension makes the builder return null, so nothing is
					// drawn and the image is retried on the next paint.
					hoverImage = createHorizontalBarImage ( false, size, hoverPixels );
				}
				if ( hoverActiveImage == null )
				{
					hoverActiveImage = createHorizontalBarImage ( true, size, hoverActivePixels );
				}

				// paint correct image for state
				if ( pressed )
				{
					// Only pressed selects the active image. Dragging and hovering leave the
					// picture unchanged.
					if ( hoverActiveImage != null )
					{
						graphics.drawImage ( hoverActiveImage, 0, 0, null );
					}
				}
				else
				{

					if ( hoverImage != null )
					{
						graphics.drawImage ( hoverImage, 0, 0, null );
					}
				}
			}
			else
			{
				// create pixel arrays if they don't already exist
				if ( normalPixels == null )
				{
					normalPixels = new int[ size.width * size.height ];
				}
				if ( normalActivePixels == null )
				{
					normalActivePixels = new int[ size.width * size.height ];
				}
				// create images if they don't already exist
				if ( normalImage == null )
				{
					normalImage = createVerticalBarImage ( false, size, normalPixels );
				}
				if ( normalActiveImage == null )
				{
					normalActiveImage = createVerticalBarImage ( true, size, normalActivePixels );
				}

				// paint correct image for state
				if ( pressed )
				{

					if ( normalActiveImage != null )
					{
						graphics.drawImage ( normalActiveImage, 0, 0, null );
					}
				}
				else
				{
					if ( normalImage != null )
					{
						graphics.drawImage ( normalImage, 0, 0, null );
					}
				}
			}
		}
		catch ( Exception e ) {}
	}
	/**
	 * Fills the caller's pixel array and returns an image of it, or null when a dimension is not
	 * positive or a step throws. It fills the background, draws two opposed arrow heads near the
	 * top centre, stripes grip regions on either side of them, then writes an edge line along the
	 * top and bottom rows. The array must hold at least width*height entries, which paintBar
	 * allocates.
	 */
	private final Image		createHorizontalBarImage ( boolean active, Dimension size, int[] pixels )
	{
		Image					result					= null;

		try
		{
			// if size invalid, return
			if ( size.width > 0 && size.height > 0 )
			{
				// create image
				int				stripeSize				= 4;
				Color			divot					= Environment.shadowColor;
				Color			barHilite				= Environment.highlightColor;

				if ( divot == null )
				{
					divot = SystemColor.controlShadow;
				}
				if ( barHilite == null )
				{
					barHilite = SystemColor.controlLtHighlight;
				}

				int				length					= size.width * size.height;
				Color			fillColor				= getBackground ();
				int				fillRgb					= fillColor.getRGB ();

				// fill array with background
				if ( active && FeatureFlags.isEnabled ( 7 ) && Environment.supportsShading () && AppUtil.isShadingEnabled () )
				{
					// set pixels
					for ( int i = 0; i < length; i++ )
					{
						pixels[ i ] = fillRgb;
					}
					// In the active look with feature flag 7 and both shading checks on, the arrow
					// colour becomes the background darkened three times instead of the shadow
					// colour. The background fill is the same in both branches.
					divot			= fillColor.darker ().darker ().darker ();
				}
				else
				{
					// set pixels
					for ( int i = 0; i < length; i++ )
					{
						pixels[ i ] = fillRgb;
					}
				}

				// fill in double arrow
				int				dotStart				= 2;
				int				dotRadius				= 8;
				int				sepWidth				= 3;
				int				iterHeight				= dotStart;
				int				divotColor				= divot.getRGB ();
				// Worked example for a 100x10 bar: centerX = (100-16-3)/2 = 40, leftX = 29, rightX
				// = 48 and leftEndX = 37. dotEnd is 10, so rows 2 to 9 are visited.
				int				centerX					= ( size.width - dotRadius * 2 - sepWidth ) / 2;
				int				leftX					= centerX - dotRadius - sepWidth;
				int				rightX					= centerX + dotRadius;
				int				leftEndX				= leftX + dotRadius;
				int				dotEnd					= iterHeight + dotRadius;

				// draw the two arrow heads row by row
				try
				{
					// Each pass narrows both spans by one pixel at each end. For the 100x10 bar
					// the right head fills rows 2 to 6 with spans 40-48, 41-47 and so on down to
					// 44 alone, pointing down. The left head fills rows 6 back to 2 with spans
					// 29-37 down to 33, pointing up. Later passes have empty spans.
					for ( int i = iterHeight; i < dotEnd; i++ )
					{
						int				rowOffset				= i * size.width;

						// do on right arrow
						for ( int j = centerX; j <= rightX; j++ )
						{
							// The bounds check drops rows past the bar's height, so a short bar
							// gets clipped arrow heads.
							int				pixelIndex				= rowOffset + j;

							// in bounds ?
							if ( pixelIndex < length && pixelIndex > 0 )
							{
								pixels[ pixelIndex ] = divotColor;
							}
						}

						// do on left arrow
						rowOffset = ( dotEnd - i - 2 ) * size.width;
						// In late passes dotEnd - i - 2 goes negative; the > 0 check discards
						// those writes.
						for ( int j = leftX; j <= leftEndX; j++ )
						{
							int				pixelIndex				= rowOffset + j;

							// in bounds ?
							if ( pixelIndex < length && pixelIndex > 0 )
							{
								pixels[ pixelIndex ] = divotColor;
							}
						}
						// adjust
						centerX++;
						leftX++;
						rightX--;
						leftEndX--;
					}
				}
				catch ( Exception e ) {}

				// create gray divot
				Rectangle		divotRegion1;
				Rectangle		divotRegion2;
				// The stripes alternate between the background darkened three times and the
				// environment highlight. Without a highlight, the second colour is the brightened
				// background lightened twice more. AppUtil.toPixel converts each colour to a pixel
				// value.
				int				prodivotColor			= AppUtil.toPixel ( fillColor.darker ().darker ().darker () );
				int				prolightColor;
	
				if ( Environment.highlightColor != null )
				{
					prolightColor		= AppUtil.toPixel ( Environment.highlightColor );
	
				}
				else
				{
					prolightColor = AppUtil.toPixel ( Environment.lighten ( Environment.lighten ( fillColor.brighter () ) ) );
	
				}

				// set pixels in divot regions
				divotRegion1 = new Rectangle ( 1, 1, leftX - dotRadius - 3, size.height - 2 );
				// After the loop the 100x10 bar has leftX 37 and centerX 48, so the grips cover x
				// 1-26 and x 51-97 over rows 1-8, leaving a gap around the arrows.
				fillPattern ( divotRegion1, size, stripeSize, pixels, prodivotColor, prolightColor );
				divotRegion2 = new Rectangle ( centerX + 3, 1, size.width - centerX - 5, size.height - 2 );
				fillPattern ( divotRegion2, size, stripeSize, pixels, prodivotColor, prolightColor );

				// begin edges
				Color			edgeColor				= Environment.shadowColor;
				if ( edgeColor == null )
				{
					edgeColor = SystemColor.controlShadow;
				}
				int				edgeRgb					= edgeColor.getRGB ();
				// Start index of the last row. The edges are written after the grips, so they
				// overwrite any stripe on those rows.
				int				offset					= ( size.height - 1 ) * size.width;

				// set top pixels
				for ( int i = 0; i < size.width; i++ )
				{
					pixels[ i ] = edgeRgb;
				}

				// set bottom pixels
				for ( int i = 0; i < size.width; i++ )
				{
					pixels[ i + offset ] = edgeRgb;
				}
				
				// create image from pixels
				result		= createImage ( new MemoryImageSource ( size.width, size.height,
							ColorModel.getRGBdefault (), pixels, 0, size.width ) );
			}
		}
		catch ( Exception e ) {}

		// finished
		return result;
	}
	/**
	 * Same steps as createHorizontalBarImage turned a quarter turn. The arrow heads sit in columns
	 * 2 to 6 around the vertical centre, the grips lie above and below them, and edge lines run
	 * down the first and last columns.
	 */
	private final Image		createVerticalBarImage ( boolean active, Dimension size, int[] pixels )
	{
		Image					result					= null;

		try
		{
			// if size invalid, return
			if ( size.width > 0 && size.height > 0 )
			{
				// create image
				int				stripeSize				= 4;
				Color			divot					= Environment.shadowColor;
				Color			barHilite				= Environment.highlightColor;

				if ( divot == null )
				{
					divot = SystemColor.controlShadow;
				}
				if ( barHilite == null )
				{
					barHilite = SystemColor.controlLtHighlight;
				}

				// The loops use the array's own length here, which paintBar makes equal to
				// width*height.
				int				length					= pixels.length;
				Color			fillColor				= getBackground ();
				int				fillRgb					= fillColor.getRGB ();

				// fill array with background
				if ( active && FeatureFlags.isEnabled ( 7 ) && Environment.supportsShading () && AppUtil.isShadingEnabled () )
				{
					// set pixels
					for ( int i = 0; i < length; i++ )
					{
						pixels[ i ] = fillRgb;
					}
					divot			= fillColor.darker ().darker ().darker ();
				}
				else
				{
					// set pixels
					for ( int i = 0; i < length; i++ )
					{
						pixels[ i ] = fillRgb;
					}
				}

				// fill in double arrow
				int				dotStart				= 2;
				int				dotRadius				= 8;
				int				sepWidth				= 3;
				int				iterWidth				= dotStart;
				int				divotColor				= divot.getRGB ();
				// Worked example for a 10x100 bar: centerY = (100-16-3)/2 = 40, topY = 29, bottomY
				// = 48 and topY2 = 37, with columns 2 to 9 visited.
				int				centerY					= ( size.height - dotRadius * 2 - sepWidth ) / 2;
				int				topY					= centerY - dotRadius - sepWidth;
				int				bottomY					= centerY + dotRadius;
				int				topY2					= topY + dotRadius;
				int				dotEnd					= iterWidth + dotRadius;

				// draw the two arrow heads column by column
				try
				{
					// For the 10x100 bar the bottom head fills columns 6 back to 2 with row spans
					// 40-48 down to 44, pointing left. The top head fills columns 2 to 6 with
					// spans 29-37 down to 33, pointing right.
					for ( int i = iterWidth; i < dotEnd; i++ )
					{
						// do on bottom arrow
						for ( int j = centerY; j <= bottomY; j++ )
						{
							int				pixelIndex				= j * size.width + ( dotEnd - i - 2 );

							// in bounds ?
							if ( pixelIndex < length && pixelIndex > 0 )
							{
								pixels[ pixelIndex ] = divotColor;
							}
						}

						// do on top arrow
						for ( int j = topY; j <= topY2; j++ )
						{
							int				pixelIndex				= j * size.width + i;

							// in bounds ?
							if ( pixelIndex < length && pixelIndex > 0 )
							{
								pixels[ pixelIndex ] = divotColor;
							}
						}

						// adjust
						centerY++;
						topY++;
						bottomY--;
						topY2--;
					}
				}
				catch ( Exception e ) {}

				// create gray divot
				Rectangle		divotRegion1;
				Rectangle		divotRegion2;
				int				prodivotColor			= AppUtil.toPixel ( fillColor.darker ().darker ().darker () );
				int				prolightColor;
	
				if ( Environment.highlightColor != null )
				{
					prolightColor		= AppUtil.toPixel ( Environment.highlightColor );
	
				}
				else
				{
					prolightColor = AppUtil.toPixel ( Environment.lighten ( Environment.lighten ( fillColor.brighter () ) ) );
	
				}

				// set pixels in divot regions
				divotRegion1 = new Rectangle ( 1, 1, size.width - 2, topY - dotRadius - 5 );
				// After the loop topY is 37 and centerY 48, so the grips cover rows 1-24 and 51-97
				// across columns 1-8.
				fillPattern ( divotRegion1, size, stripeSize, pixels, prodivotColor, prolightColor );
				divotRegion2 = new Rectangle ( 1, centerY + 3, size.width - 2, size.height - centerY - 5 );
				fillPattern ( divotRegion2, size, stripeSize, pixels, prodivotColor, prolightColor );

				// begin edges
				Color			edgeColor				= Environment.shadowColor;
				if ( edgeColor == null )
				{
					edgeColor = SystemColor.controlShadow;
				}
				int				edgeRgb					= edgeColor.getRGB ();
				// Index of the last column within each row, used for the right edge line.
				int				offset					= size.width - 1;

				// set left pixels
				for ( int i = 0; i < size.height; i++ )
				{
					pixels[ i * size.width  ] = edgeRgb;
				}

				// set right pixels
				for ( int i = 0; i < size.height; i++ )
				{
					pixels[ i * size.width + offset ] = edgeRgb;
				}
				
				// create image from pixels
				result		= createImage ( new MemoryImageSource ( size.width, size.height,
							ColorModel.getRGBdefault (), pixels, 0, size.width ) );
			}
		}
		catch ( Exception e ) {}

		// finished
		return result;
	}
	/**
	 * Paints diagonal stripes inside bounds. In each row every stripeSize-th pixel is set,
	 * starting one pixel further right than in the row above and wrapping after stripeSize rows,
	 * and the colour switches each row, starting with prolight. With stripeSize 4 and bounds.x 1,
	 * row 1 sets x 1, 5, 9 and so on in prolight, row 2 sets x 2, 6, 10 in prodivot, and row 5
	 * starts at x 1 again. An empty or negative region writes nothing. An out-of-range index ends
	 * the pattern early, keeping what was already written.
	 */
	private final void		fillPattern ( Rectangle bounds, Dimension size, int stripeSize, int[] pixels, int prodivot, int prolight )
	{
		try
		{
			// diagonal stripes alternating between the two colours row by row
			int				offset					= 0;
			int				divot					= prolight;

			// set pixels
			for ( int i = bounds.y; i < bounds.y + bounds.height; i++ )
			{
				int				row			= i * size.width;

				for ( int j = offset + bounds.x; j < bounds.x + bounds.width; j += stripeSize )
				{
					pixels[ row + j ] = divot;
				}
				offset++;
				if ( offset == stripeSize )
				{
					offset = 0;
				}
				if ( divot == prodivot )
				{
					divot = prolight;
				}
				else
				{
					divot = prodivot;	
				}
			}
		}
		catch ( Exception e ) {}
	}
	private final boolean	isHorizontal ()
	{
		// Wider than tall counts as horizontal, and square or taller as vertical. A failure while
		// reading the size gives horizontal.
		boolean					result					= true;

		try
		{
			Dimension				size					= getSize ();
			if ( size.width > size.height )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch ( Exception e )
		{
			result = true;
		}

		return result;
	}
	public final void		removeSplitBar ( BorderListener target )
	{
		// Does nothing when no bar was ever added or the target is not registered.
		if ( splitBars != null && splitBars.contains ( target ) )
		{
			splitBars.remove ( target );
		}
	}
	public final void		addSplitBar ( BorderListener target )
	{
		// The ItemMap is created on first use, and duplicates are skipped, so a bar registered
		// twice gets each event once.
		if ( splitBars == null )
		{
			splitBars = new ItemMap ( "koSplitbar1", 2 );
		}

		if ( !splitBars.contains ( target ) )
		{
			splitBars.add ( target );
		}
	}
	public final void		forwardEvent ( EventFlag event )
	{
		try
		{
			// Hands the event to each bar in index order, skipping the rest once one consumes it.
			// The count is read once before the loop. An exception from any bar stops delivery to
			// the remaining bars and is swallowed.
			ItemMap					bars			= splitBars;

			if ( bars != null )
			{
				int						count			= bars.size ();

				for ( int i = 0; i < count; i++ )
				{
					if ( !event.isConsumed () )
					{
						( ( BorderListener )bars.elementAt ( i ) ).handleEvent ( event );
					}
				}
			}
		}
		catch ( Exception e ) {}
	}
	/**
	 * Press, enter and exit events count only when their source equals component. A release acts
	 * whenever a press is pending, so releasing outside the bar still ends the split. Motion
	 * events reach it only between press and release, because mousePressed registers it for motion
	 * and mouseReleased removes it.
	 */
	class SplitterListener implements MouseListener, MouseMotionListener
	{
		// instance data
		Component				component				= null;
		// private
		private final			SplitterPane owner		= SplitterPane.this;
		// constructor
		public SplitterListener ( Component theComponent )
		{
			component		= theComponent;
		}
		// clear our component pointer
		public final void		clearComponent ()
		{
			// Called from releaseResources. With component null the source checks fail, so
			// presses, entries and exits are ignored from then on.
			component		= null;
		}
		// compute screen point
		private final Point		screenPoint ( MouseEvent me )
		{
			// Adds the source's on-screen origin to the event point, so points from different
			// sources compare in one coordinate space. Returns null when the source is not showing
			// or the conversion fails.
			Point				screen					= null;

			try
			{
				Component			source					= ( Component )me.getSource ();
				Point					sourceTL				= source.getLocationOnScreen ();
				Point					local					= me.getPoint ();
				screen = new Point ( sourceTL.x + local.x, sourceTL.y + local.y );
			}
			catch ( Exception e )
			{
				screen		= null;
			}

			return screen;
		}
		// || MouseMotionListener || //
		public void	mouseDragged ( MouseEvent me )
		{
			// A move event carrying the current screen point goes out only when the horizontal
			// field is false and an earlier point exists. It uses code 46 when the pane is
			// currently wider than tall and 45 otherwise. lastPoint is updated afterwards.
			try
			{
				// pressed ?
				if ( owner.pressed )
				{
					// set dragging state
					owner.dragging = true;

					// track motion
					if ( !owner.horizontal && owner.lastPoint != null )
					{
						Point					point					= screenPoint ( me );

						// send move event
						if ( owner.isHorizontal () )
						{
							owner.forwardEvent ( new EventFlag ( component, 46, point ) );
						}
						else
						{
							owner.forwardEvent ( new EventFlag ( component, 45, point ) );
						}
					}

					owner.lastPoint = screenPoint ( me );
				}
			}
			catch ( Exception e ) {}
		}
		public void	mouseMoved ( MouseEvent me )
		{
		}
		// || MouseListener || //
		public void	mouseClicked ( MouseEvent me )
		{
		}
		public void	mousePressed ( MouseEvent me )
		{
			try
			{
				// event came from our component ?
				if ( me.getSource ().equals ( component ) )
				{
					// record point and state
					owner.lastPoint = screenPoint ( me );
					// pressed must be set before paintOwner so the pressed image is drawn. The
					// begin event, code 43, is sent last.
					owner.pressed = true;
					// paint the bar
					paintOwner ();

					// start motion tracking
					if ( !owner.motionListening )
					{
						// Guarded by motionListening so repeated presses never register the motion
						// listener twice.
						AppUtil.addMouseMotionListener ( ( MouseMotionListener )owner.listener );
						owner.motionListening = true;
					}

					// start tracking for splitting
					beginSplit ();
				}
			}
			catch ( Exception e ) {}
		}
		public void	mouseReleased ( MouseEvent me )
		{
			// State is cleared before repainting so the normal image returns. endSplit sends code
			// 44 only if a begin was sent.
			try
			{
				// was a press detected ?
				if ( owner.pressed )
				{
					// reset press and dragging state
					owner.lastPoint = null;
					owner.dragging = false;
					owner.pressed = false;

					// paint the bar
					paintOwner ();

					// stop motion tracking
					if ( owner.motionListening )
					{
						AppUtil.removeMouseMotionListener ( ( MouseMotionListener )owner.listener );
						owner.motionListening = false;
					}

					// split is complete
					endSplit ();
				}
			}
			catch ( Exception e ) {}
		}
		private final void paintOwner ()
		{
			// Paints straight onto a fresh Graphics instead of going through repaint, and disposes
			// it even if painting throws. If getGraphics returns null, paintBar swallows the
			// resulting exception.
			Graphics			g						= owner.getGraphics ();
			try
			{
				owner.paintBar ( g );
			}
			finally
			{
				if ( g != null )
				{
					g.dispose ();
				}
			}
		}
		private final void beginSplit ()
		{
			try
			{
				// Set before forwarding, so every begin event is matched by one end event on
				// release.
				owner.splitStarted = true;
				owner.forwardEvent ( new EventFlag ( component, 43, 0 ) );
			}
			catch ( Exception e ) {}
		}
		private final void endSplit ()
		{
			try
			{
				// has the split started ??
				if ( owner.splitStarted )
				{
					// Cleared before sending, so a second release cannot send the end event again.
					owner.splitStarted = false;
					// send a 'split is finished' event
					owner.forwardEvent ( new EventFlag ( component, 44, 0 ) );
				}
			}
			catch ( Exception e ) {}
		}
		public void	mouseEntered ( MouseEvent me )
		{
			try
			{
				// event came from our component ?
				if ( me.getSource ().equals ( component ) )
				{
					// record state and paint the bar
					owner.hovered = true;
					// hovered only changes the cursor in paintBar, and repainting applies the new
					// cursor at once.
					paintOwner ();
				}
			}
			catch ( Exception e ) {}
		}
		public void	mouseExited ( MouseEvent me )
		{
			try
			{
				// event came from our component ?
				if ( me.getSource ().equals ( component ) )
				{
					// record state and paint the bar
					owner.hovered = false;
					paintOwner ();
				}
			}
			catch ( Exception e ) {}
		}
	}
	// release component resources
	public final void		releaseResources ()
	{
		// Unregisters the mouse and motion listeners, empties the split bars, drops the cached
		// images and arrays, clears the document reference, then lets the superclass release.
		// Afterwards listener is null and the pane no longer reacts to the mouse.
		try
		{
			if ( listener != null )
			{
				AppUtil.removeMouseListener ( ( MouseListener )listener );
				if ( motionListening )
				{
					AppUtil.removeMouseMotionListener ( ( MouseMotionListener )listener );
					motionListening = false;
				}

				listener.clearComponent ();
				listener = null;
			}
		}
		catch ( Exception e ) {}

		// release split bars
		try
		{
			if ( splitBars != null )
			{
				splitBars.removeAll ();
			}
		}
		catch ( Exception e ) {}

		// release bar images
		hoverPixels = null;
		hoverActivePixels = null;
		clearImageCache ();

		// free component handles
		document = null;

		// now free superclass
		super.releaseResources ();
	}
	/**
	 * Flushes and drops all four images and drops all four pixel arrays, so the next paintBar
	 * rebuilds them at the current size. Each flush has its own try, so a failure in one still
	 * lets the others be released.
	 */
	private final void		clearImageCache ()
	{
		try
		{
			// release old images
			try
			{
				if ( normalImage != null )
				{
					normalImage.flush ();
					normalImage = null;
				}
			}
			catch ( Exception e ) {}
			try
			{
				if ( normalActiveImage != null )
				{
					normalActiveImage.flush ();
					normalActiveImage = null;
				}
			}
			catch ( Exception e ) {}
			try
			{
				if ( hoverImage != null )
				{
					hoverImage.flush ();
					hoverImage = null;
				}
			}
			catch ( Exception e ) {}
			try
			{
				if ( hoverActiveImage != null )
				{
					hoverActiveImage.flush ();
					hoverActiveImage = null;
				}
			}
			catch ( Exception e ) {}

			// release pixels
			hoverPixels = null;
			hoverActivePixels = null;
			normalPixels = null;
			normalActivePixels = null;
		}
		catch ( Exception e ) {}
	}
	public final void		setBounds ( Rectangle bounds )
	{
		// Only a changed width or height clears the cache and repaints; a pure move keeps the
		// images. Resizing from 100x6 to 120x6 rebuilds them, but 100x6 at a new x does not.
		super.setBounds ( bounds );

		// different size ?
		if ( size.width != bounds.width || size.height != bounds.height )
		{
			// record new height and width
			size.width = bounds.width;
			size.height = bounds.height;

			// release old images
			clearImageCache ();

			// trigger repaint
			repaint ();
		}
	}
	public final void		setBounds ( int x, int y, int width, int height )
	{
		// Same rule as the Rectangle form: only a change of width or height clears the images and
		// repaints.
		super.setBounds ( x, y, width, height );

		// different size ?
		if ( size.width != width || size.height != height )
		{
			// record new height and width
			size.width = width;
			size.height = height;

			// release old images
			clearImageCache ();

			// trigger repaint
			repaint ();
		}
	}
}
