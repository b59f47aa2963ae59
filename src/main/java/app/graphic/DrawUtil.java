/*
 * Thin static wrappers over Graphics drawing calls, plus XOR drawing that can work through an
 * offscreen copy of an image. setXorColor records the colour in a static field and switches the
 * Graphics to XOR mode, and resetPaintMode clears the field and restores paint mode. While a
 * colour is recorded and feature flag 282 is on, fillPolygonXor and drawLineXor XOR onto a buffer
 * that holds the matching part of the source's display image, then paint that buffer opaquely.
 * Otherwise they draw directly. The short aliases forward to the same methods.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import app.image.Image2;
import ji.util.FeatureFlags;

///////////////////////////////////////////////////////////////////////////////////
// ** DrawUtil ** //
///////////////////////////////////////////////////////////////////////////////////
/**
 *	Utility class for drawing shapes and lines using XOR to show a selection
 */
public class DrawUtil
{
	/**
	 * Static, so it is shared by every caller: the last setXorColor wins until resetPaintMode,
	 * whichever Graphics each call used.
	 */
	static Color				xorColor					= null;
	///////////////////////////////////////////////////////////////////////////////////
	// ** drawText ** //
	///////////////////////////////////////////////////////////////////////////////////
	public static final void    drawText( Graphics graphics, String buffer, int left, int top ) {
		graphics.drawString ( buffer, left, top );
	}
	public static final void    drawRectangle( Graphics graphics, int left, int top, int width, int height ) {
		graphics.drawRect ( left, top, width, height );
	}
	public static final void    fillRectangle( Graphics graphics, int left, int top, int width, int height ){
		graphics.fillRect ( left, top, width, height );
	}
	public static final void    drawImage( Graphics graphics, Image picture, 
										int left, int top, ImageObserver observer )
	{
		graphics.drawImage ( picture, left, top, observer );
	}
	public static final void	setXorColor( Graphics graphics, Color xorcolor )
	{
		xorColor		= xorcolor;
		graphics.setXORMode ( xorColor );
	}
	public static final void	resetPaintMode( Graphics graphics )
	{
		xorColor		= null;
		graphics.setPaintMode ();
	}
	/**
	 * The buffered path runs only after setXorColor. Without a recorded colour, or with the flag
	 * off, the polygon is filled in the Graphics' current mode and colour.
	 */
	public static final void	fillPolygonXor( Image2 source, Graphics graphics, Polygon polygon )
	{
		if ( xorColor != null && FeatureFlags.isEnabled ( 282 ) )
		{
			// xor the polygon against a copy of the underlying image
			graphics.setPaintMode ();
			Rectangle		bounds			= new Rectangle ( polygon.getBoundingBox () );
			// A polygon with zero height or width still gets a buffer at least one pixel in each
			// direction, so createImage always receives a positive size.
			bounds.height	= Math.max ( bounds.height, 1 );
			bounds.width	= Math.max ( bounds.width, 1 );
			Image			buffer			= source.createImage ( bounds.width, bounds.height );
			Graphics		bufferGraphics	= buffer.getGraphics ();
			bufferGraphics.setColor ( graphics.getColor () );
			Rectangle		imageBounds		= source.getImageBounds ();
			// Shifting the display image by the image origin minus the buffer origin lines its
			// pixels up with the view. With bounds at (50,40) and the image at (10,10), the image
			// is drawn at (-40,-30), so view pixel (50,40) lands on buffer pixel (0,0).
			bufferGraphics.drawImage ( source.getDisplayImage (), -bounds.x + imageBounds.x, -bounds.y + imageBounds.y, null );
			bufferGraphics.setXORMode ( xorColor );
			// Polygon.translate changes the caller's polygon in place, so it is moved into buffer
			// coordinates for the fill and moved back straight afterwards.
			polygon.translate ( -bounds.x, -bounds.y );
			bufferGraphics.fillPolygon ( polygon );
			polygon.translate ( bounds.x, bounds.y );
			bufferGraphics.dispose ();
			// Drawn in paint mode, so the XOR result replaces that area of the view instead of
			// being XORed a second time.
			graphics.drawImage ( buffer, bounds.x, bounds.y, null );
			buffer.flush ();
			buffer			= null;
			// Restores XOR mode on the caller's Graphics after the paint-mode switch at the start
			// of this branch, so later drawing continues in XOR.
			graphics.setXORMode ( xorColor );
		}
		else
		{
			graphics.fillPolygon ( polygon );
		}
	}
	public static final void    fillPolygon( Graphics graphics, int[] xpoints, int[] ypoints, int count )
	{
		graphics.fillPolygon ( xpoints, ypoints, count );
	}
	// names the annotation drawing code uses for the methods above
	public static final void	setXorMode( Graphics graphics, Color xorcolor ) { setXorColor ( graphics, xorcolor ); }
	public static final void	setPaintMode( Graphics graphics ) { resetPaintMode ( graphics ); }
	public static final void    drawRect( Graphics graphics, int left, int top, int width, int height ) { drawRectangle ( graphics, left, top, width, height ); }
	public static final void    fillRect( Graphics graphics, int left, int top, int width, int height ) { fillRectangle ( graphics, left, top, width, height ); }
	public static final void	fillPolygon( Image2 source, Graphics graphics, Polygon polygon ) { fillPolygonXor ( source, graphics, polygon ); }
	// the outline pass drawn under a shape's stroke and fill (the closed outline, not filled)
	public static final void	drawShadow( Image2 source, Graphics graphics, Polygon polygon ) { graphics.drawPolygon ( polygon ); }
	public static final void    fillPoints( Graphics graphics, Polygon polygon ) { graphics.fillPolygon ( polygon ); }
	public static final void    drawPolygon( Graphics graphics, Polygon polygon )
	{
		graphics.drawPolygon ( polygon );
	}
	public static final void    drawPolyline( Graphics graphics, int[] xpoints, int[] ypoints, int count )
	{
		graphics.drawPolyline ( xpoints, ypoints, count );
	}
	/**
	 * In the buffered path the whole bounding box of the line is XORed, not just the line. A line
	 * from (10,5) to (30,5) has bounds 20 wide and 0 high, clamped to 1, so a 20x1 block at (10,5)
	 * is inverted.
	 */
	public static final void	drawLineXor( Image2 source, Graphics graphics, int fromX, int fromY, int toX, int toY )
	{
		if ( xorColor != null && FeatureFlags.isEnabled ( 282 ) )
		{
			// xor the line's bounding box against a copy of the underlying image
			graphics.setPaintMode ();
			Polygon			line			= new Polygon ();
			line.addPoint ( fromX, fromY );
			line.addPoint ( toX, toY );
			Rectangle		bounds			= line.getBoundingBox ();
			bounds.height	= Math.max ( bounds.height, 1 );
			bounds.width	= Math.max ( bounds.width, 1 );
			Image			buffer			= source.createImage ( bounds.width, bounds.height );
			Graphics		bufferGraphics	= buffer.getGraphics ();
			bufferGraphics.setColor ( graphics.getColor () );
			Rectangle		imageBounds		= source.getImageBounds ();
			bufferGraphics.drawImage ( source.getDisplayImage (), -bounds.x + imageBounds.x, -bounds.y + imageBounds.y, null );
			bufferGraphics.setXORMode ( xorColor );
			bufferGraphics.fillRect ( 0, 0, bounds.width, bounds.height );
			bufferGraphics.dispose ();
			graphics.drawImage ( buffer, bounds.x, bounds.y, null );
			buffer.flush ();
			buffer			= null;
			graphics.setXORMode ( xorColor );
		}
		else
		{
			graphics.drawLine ( fromX, fromY, toX, toY );
		}
	}
}
