/*
 * Paints one of eight border styles, selected by an int code, around an AWT component and reports
 * the matching interior area and insets. Callers set the style, thickness, offset, colours and
 * raised-edge flags, then call paintBorder from the component's paint. The interior-bounds and
 * fill methods use the same per-style geometry as the drawing code, so content lines up with the
 * painted lines. Insets are recomputed whenever the style or thickness changes. lastStyle is
 * written at the end of each paintBorder, so the NONE style can erase an old border on the first
 * paint after a style change.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

import ji.util.AppUtil;
import ji.util.Environment;

/**
 * A simple border that can be a 3D double-line border or
 * a single line border.
 *
 */
public class BevelBorder {

	/**
	 * Style codes run from 0 to 7; setStyle accepts a value only if it lies between NONE and
	 * RAISED_LINE_2, so a new style must be placed inside that range to be accepted.
	 */
	private static final int NONE = 0;
	private static final int SIMPLE = 1;
	private static final int INVERTED = 2;
	private static final int LINE3 = 3;
	private static final int OUTLINE = 4;
	private static final int OUTLINE_2 = 5;
	private static final int RAISED_LINE = 6;
	private static final int RAISED_LINE_2 = 7;

	private int style;
	private Insets insets;
	private Color shadow;
	private Color highlight;
	private boolean topRaised;
	private boolean bottomRaised;
	private boolean leftRaised;
	private boolean rightRaised;
	private int thickness;
	private int offsetX;
	private int offsetY;
	private int lastStyle;
	private Color outlineColor = null;

	public BevelBorder() {
		// 3 is LINE3, the default two-pixel bevel.
		style = 3;
		insets = new Insets( 0, 0, 0, 0 );
		topRaised = false;
		bottomRaised = false;
		leftRaised = false;
		rightRaised = false;
		thickness = 3;
		offsetX = 0;
		offsetY = 0;
		// -1 matches no style, so if the first paint uses NONE, that paint still calls
		// fillCorners.
		lastStyle = -1;
		outlineColor = null;
		// Gives the default LINE3 style insets of 2 on every side.
		updateInsets();
	}

	/**
	 * Optionally sets the color to be used in painting the line
	 * when style = RAISED_LINE or RAISED_LINE_2.  This overrides the shadow color.
	 */
	public final void setOutlineColor( Color clr ) { outlineColor = clr; }

	/**
	 *  Sets the insets for this border.
	 *
	 * @param  top     top inset
	 * @param  left    left inset
	 * @param  bottom  bottom inset
	 * @param  right   right inset
	 */
	public final void setInsets( int top, int left, int bottom, int right ) {
		// Writes into the existing Insets object rather than replacing it, so a reference taken
		// from getInsets sees later changes; updateInsets overwrites these values whenever the
		// style or thickness changes.
		insets.top = top;
		insets.left = left;
		insets.bottom = bottom;
		insets.right = right;
	}

	/**
	 *  Returns the border's current insets.
	 *
	 * @return    The insets
	 */
	public final Insets getInsets() {
		// Returns the live object, so a caller that modifies it changes this border's insets.
		return insets;
	}

	/**
	 *  Sets the style for this border.
	 *
	 * @param  s  a style from the defined set
	 */
	public final void setStyle( int s ) {
		// Out-of-range codes are ignored, leaving the style and insets unchanged.
		if( s >= BevelBorder.NONE && s <= BevelBorder.RAISED_LINE_2 ) {
			style = s;
			updateInsets();
		}
	}

	/**
	 *  Returns the border's current style.
	 *
	 * @return    The style
	 */
	public final int getStyle() {
		return style;
	}


	/**
	 * The offset shifts every painted line, fill and interior rectangle but does not change the
	 * insets.
	 */
	public final void setOffset( int xoffset, int yoffset ) {
		offsetX = xoffset;
		offsetY = yoffset;
	}

	/**
	 *  Gets the interior bounds of a component which have room to display
	 *  contents or nested components.
	 *
	 * @param comp The component to query
	 *
	 * @return A Rectangle which has room
	 */
	public final Rectangle getInteriorBounds( Component comp ) {
		// This 10x10 rectangle at the origin is returned if reading the size throws, for example
		// when comp is null.
		Rectangle rc = new Rectangle( 10, 10 );
		try {
			Dimension dim = comp.getSize();
			if( style == BevelBorder.LINE3 ) {
				// Example: a 100x50 component with zero offset gives (2,2,96,46).
				rc = new Rectangle( offsetX + 2, offsetY + 2, dim.width - 4, dim.height - 4 );
			} else
				if( style == BevelBorder.OUTLINE ) {
					// With thickness 3 on a 100x50 component this gives (1,1,95,45), leaving out
					// the drop shadow drawn along the right and bottom.
					rc = new Rectangle( offsetX + 1, offsetY + 1, dim.width - 2 - thickness, dim.height - 2 - thickness );
				} else
					if( style == BevelBorder.OUTLINE_2 ) {
					// Integer division: thickness 3 adds 1, giving (2,2,95,45) on a 100x50
					// component.
					rc = new Rectangle( offsetX + 1 + thickness / 2, offsetY + 1 + thickness / 2, dim.width - 2 - thickness, dim.height - 2 - thickness );
				} else if( style == BevelBorder.NONE ) {
				rc = new Rectangle( offsetX, offsetY, dim.width, dim.height );
			} else {
				// SIMPLE, INVERTED, RAISED_LINE and RAISED_LINE_2 share this one-pixel margin.
				rc = new Rectangle( offsetX + 1, offsetY + 1, dim.width - 2, dim.height - 2 );
			}
		} catch( Exception ex ) {}

		return rc;
	}

	/**
	 * Same geometry as getInteriorBounds, but a failure returns an empty rectangle at the origin
	 * instead of 10x10.
	 */
	public final Rectangle getSafeInteriorBounds( Component comp ) {
		try {
			Dimension dim = comp.getSize();
			if( style == BevelBorder.LINE3 ) {
				return new Rectangle( offsetX + 2, offsetY + 2, dim.width - 4, dim.height - 4 );
			} else
				if( style == BevelBorder.OUTLINE ) {
				return new Rectangle( offsetX + 1, offsetY + 1, dim.width - 2 - thickness, dim.height - 2 - thickness );
			} else
				if( style == BevelBorder.OUTLINE_2 ) {
				return new Rectangle( offsetX + 1 + thickness / 2, offsetY + 1 + thickness / 2, dim.width - 2 - thickness, dim.height - 2 - thickness );
			} else if( style == BevelBorder.NONE ) {
				return new Rectangle( offsetX, offsetY, dim.width, dim.height );
			} else {
				return new Rectangle( offsetX + 1, offsetY + 1, dim.width - 2, dim.height - 2 );
			}
		} catch( Exception ex ) {
			return new Rectangle( 0, 0, 0, 0 );
		}
	}


	/**
	 * Fills the interior of a component (inside the border) with the color
	 * specified the color property of the component, if available.
	 *
	 * @param comp The component to be filled
	 */
	public final void fillInterior( Component comp, Graphics g ) {
		// Fills the same per-style interior as getInteriorBounds with the component's background,
		// then restores the caller's colour.
		try {
			Color sv = g.getColor();
			g.setColor( comp.getBackground() );
			Dimension dim = comp.getSize();
			if( style == BevelBorder.LINE3 ) {
				g.fillRect( offsetX + 2, offsetY + 2, dim.width - 4, dim.height - 4 );
			} else
				if( style == BevelBorder.OUTLINE ) {
				g.fillRect( offsetX + 1, offsetY + 1, dim.width - 2 - thickness, dim.height - 2 - thickness );
			} else
				if( style == BevelBorder.OUTLINE_2 ) {
				g.fillRect( offsetX + 1 + thickness / 2, offsetY + 1 + thickness / 2, dim.width - 2 - thickness, dim.height - 2 - thickness );
			} else if( style == BevelBorder.NONE ) {
				g.fillRect( offsetX, offsetY, dim.width, dim.height );
			} else {
				g.fillRect( offsetX + 1, offsetY + 1, dim.width - 2, dim.height - 2 );
			}
			g.setColor( sv );
			AppUtil.afterPaint();
		} catch( Exception ex ) {}
	}

	/**
	 * Ignores the style and fills the whole component area, shifted by the offset.
	 */
	public final void fillBackground( Component comp, Graphics g ) {
		try {
			Color sv = g.getColor();
			g.setColor( comp.getBackground() );
			Dimension dim = comp.getSize();
			g.fillRect( offsetX, offsetY, dim.width, dim.height );
			g.setColor( sv );
			AppUtil.afterPaint();
		} catch( Exception ex ) {}
	}


	/**
	 * Erases a band of the current border width along all four edges in the background colour.
	 * Example with a 100x50 component and inset 2: top (0,0,99,2), left (0,0,3,49), right
	 * (97,0,3,50), bottom (0,47,99,3).
	 */
	public final void fillCorners( Component comp, Graphics g ) {
		try {
			Dimension dim = comp.getSize();
			int wdt = dim.width - 1;
			int hgt = dim.height - 1;
			int inset = 2;
			if( style == BevelBorder.OUTLINE || style == BevelBorder.OUTLINE_2 ) {
				// The OUTLINE styles use a band as wide as their thickness instead of the fixed 2
				// pixels.
				inset = thickness;
			}
			// A null Graphics skips the fills, but AppUtil.afterPaint is still called.
			if( g != null ) {
				g.setColor( comp.getBackground() );
				g.fillRect( offsetX, offsetY, wdt, inset );
				g.fillRect( offsetX, offsetY, inset + 1, hgt );
				g.fillRect( offsetX + wdt - inset, offsetY, inset + 1, hgt + 1 );
				g.fillRect( offsetX, offsetY + hgt - inset, wdt, inset + 1 );
			}
			AppUtil.afterPaint();
		} catch( Exception ex ) {}
	}


	public final void setTopRaised( boolean b ) { topRaised = b; }
	public final boolean isTopRaised() { return topRaised; }
	public final void setBottomRaised( boolean b ) { bottomRaised = b; }
	public final boolean isBottomRaised() { return bottomRaised; }
	public final void setLeftRaised( boolean b ) { leftRaised = b; }
	public final boolean isLeftRaised() { return leftRaised; }
	public final void setRightRaised( boolean b ) { rightRaised = b; }
	public final boolean isRightRaised() { return rightRaised; }

	public final Color getShadow() { return shadow; }
	public final void setShadow( Color color ) { shadow = color; }
	public final Color getHighlight() { return highlight; }
	public final void setHighlight( Color color ) { highlight = color; }

	public final void paintBorder( Component comp, Graphics g ) {
		try {
			Color shd, hli;
			Dimension dim = comp.getSize();
			// These are the last pixel coordinates, because drawLine and drawRect include both end
			// points.
			int wdt = dim.width - 1;
			int hgt = dim.height - 1;
			// Each colour falls back in turn: this border's own colour first, then the shared
			// Environment colour, then the system control colour.
			if( this.shadow != null ) shd = this.shadow;
			else if( Environment.shadowColor != null ) shd = Environment.shadowColor;
			else shd = SystemColor.controlShadow;
			if( this.highlight != null ) hli = this.highlight;
			else if( Environment.highlightColor != null ) hli = Environment.highlightColor;
			else hli = SystemColor.controlLtHighlight;

			switch( style ) {
				case NONE:
					// NONE draws nothing; it only clears the edges when the style differs from the
					// one painted last time.
					if( lastStyle != style ) {
						fillCorners( comp, g );
					}
					break;


				// Shadow on the top and left with highlight on the right and bottom gives a sunken
				// edge; INVERTED swaps the two colours.
				case SIMPLE:
					g.setColor( shd );
					g.drawLine( offsetX, offsetY, offsetX + wdt - 1, offsetY );
					g.drawLine( offsetX, offsetY, offsetX, offsetY + hgt - 1 );
					g.setColor( hli );
					g.drawLine( offsetX + wdt, offsetY, offsetX + wdt, offsetY + hgt );
					g.drawLine( offsetX, offsetY + hgt, offsetX + wdt, offsetY + hgt );
					break;


				case INVERTED:
					g.setColor( hli );
					g.drawLine( offsetX, offsetY, offsetX + wdt - 1, offsetY );
					g.drawLine( offsetX, offsetY, offsetX, offsetY + hgt - 1 );
					g.setColor( shd );
					g.drawLine( offsetX + wdt, offsetY, offsetX + wdt, offsetY + hgt );
					g.drawLine( offsetX, offsetY + hgt, offsetX + wdt, offsetY + hgt );
					break;


				// Draws a two-pixel bevel: outer shadow and inner highlight on the top and left,
				// inner shadow and outer highlight on the right and bottom. The raised flags move
				// line ends and add single corner pixels.
				case LINE3:
					// top shadow
					g.setColor( shd );
					g.drawLine( offsetX, offsetY, offsetX + wdt - 1, offsetY );
					g.setColor( hli );
					if( leftRaised )
						g.drawLine( offsetX - 1, offsetY + 1, offsetX + wdt - 1, offsetY + 1 );
					else
						g.drawLine( offsetX, offsetY + 1, offsetX + wdt - 1, offsetY + 1 );
					if( topRaised )
						g.drawLine( offsetX + wdt, offsetY, offsetX + wdt, offsetY );
					if( rightRaised ) {
						g.setColor( shd );
						// With rightRaised, the top shadow is redrawn at full width, covering the
						// top-right pixel.
						g.drawLine( offsetX, offsetY, offsetX + wdt, offsetY );
					}
					// left shadow
					g.setColor( shd );
					if( leftRaised )
						g.drawLine( offsetX, offsetY + 2, offsetX, offsetY + hgt - 1 );
					else
						g.drawLine( offsetX, offsetY + 1, offsetX, offsetY + hgt - 1 );
					g.setColor( hli );
					if( bottomRaised )
						g.drawLine( offsetX + 1, offsetY + 1, offsetX + 1, offsetY + hgt );
					if( topRaised )
						g.drawLine( offsetX + 1, offsetY, offsetX + 1, offsetY + hgt - 1 );
					else
						g.drawLine( offsetX + 1, offsetY + 1, offsetX + 1, offsetY + hgt - 1 );
					// right shadow
					g.setColor( shd );
					if( rightRaised )
						g.drawLine( offsetX + wdt - 1, offsetY + 2, offsetX + wdt - 1, offsetY + hgt - 1 );
					else
						g.drawLine( offsetX + wdt - 1, offsetY + 1, offsetX + wdt - 1, offsetY + hgt - 1 );
					// right highlight
					g.setColor( hli );
					g.drawLine( offsetX + wdt, offsetY + 1, offsetX + wdt, offsetY + hgt - 1 );
					g.setColor( hli );
					if( leftRaised )
						g.drawLine( offsetX, offsetY + hgt, offsetX + wdt, offsetY + hgt );
					else
						g.drawLine( offsetX + 1, offsetY + hgt, offsetX + wdt, offsetY + hgt );
					if( bottomRaised ) {
						g.setColor( shd );
						g.drawLine( offsetX + wdt - 1, offsetY + hgt, offsetX + wdt - 1, offsetY + hgt );
					}
					g.setColor( shd );
					if( rightRaised )
						g.drawLine( offsetX + 1, offsetY + hgt - 1, offsetX + wdt, offsetY + hgt - 1 );
					else
						if( bottomRaised )
						g.drawLine( offsetX + 2, offsetY + hgt - 1, offsetX + wdt - 1, offsetY + hgt - 1 );
					else g.drawLine( offsetX + 1, offsetY + hgt - 1, offsetX + wdt - 1, offsetY + hgt - 1 );
					if( bottomRaised ) {
						g.drawLine( offsetX, offsetY + hgt, offsetX, offsetY + hgt );
					}
					break;


				// Draws a shadow rectangle shrunk by thickness, then a darker block thickness wide
				// along the right and bottom. With thickness 3 on 100x50, the rectangle spans x
				// 0..96, and the right block covers x 97..99 from y 3.
				case OUTLINE:
					g.setColor( shd );
					g.drawRect( offsetX, offsetY, wdt - thickness, hgt - thickness );
					g.setColor( shd.darker().darker() );
					g.fillRect( offsetX + wdt - thickness + 1, offsetY + thickness, thickness, hgt + 1 - thickness );
					g.fillRect( offsetX + thickness, offsetY + hgt - thickness + 1, wdt - thickness, thickness );
					break;


				// Same as OUTLINE, but shifted into the component by thickness/2.
				case OUTLINE_2:
					g.setColor( shd );
					g.drawRect( offsetX + thickness / 2, offsetY + thickness / 2, wdt - thickness, hgt - thickness );
					g.setColor( shd.darker().darker() );
					g.fillRect( offsetX + wdt - thickness + 1 + thickness / 2, offsetY + thickness, thickness, hgt + 1 - thickness / 2 );
					g.fillRect( offsetX + thickness, offsetY + hgt - thickness + 1 + thickness / 2, wdt - thickness, thickness );
					break;


				case RAISED_LINE:
					// A set outlineColor takes precedence over the resolved shadow colour.
					if( this.outlineColor != null ) g.setColor( this.outlineColor );
					else g.setColor( shd );
					g.drawRect( offsetX, offsetY, wdt, hgt );
					break;


				case RAISED_LINE_2:
					if( this.outlineColor != null ) g.setColor( this.outlineColor );
					else g.setColor( shd );
					g.drawRect( offsetX, offsetY, wdt, hgt );
					// A second rectangle one pixel inside the first makes a two-pixel line.
					g.drawRect( offsetX + 1, offsetY + 1, wdt - 2, hgt - 2 );
					break;

			}
		} catch( Throwable ex ) {}
		// Written even when painting threw, so the NONE case compares against the style of the
		// most recent paint call.
		lastStyle = style;
	}


	/**
	 * Thickness changes the geometry only for OUTLINE and OUTLINE_2, but the insets are recomputed
	 * for every style.
	 */
	public final void setThickness( int th ) {
		thickness = th;
		updateInsets();
	}

	public final int getThickness() {
		return thickness;
	}

	/**
	 * Maps the style to insets. Example with thickness 3: OUTLINE gives top/left 1 and
	 * bottom/right 4; OUTLINE_2 gives 3/2+1 = 2 on top/left and 3 on bottom/right.
	 */
	private void updateInsets() {
		int style = getStyle();
		int i = 0;
		switch( style ) {
			case NONE:
				setInsets( i, i, i, i );
				break;
			case SIMPLE:
				setInsets( i + 1, i + 1, i + 1, i + 1 );
				break;
			case INVERTED:
				setInsets( i + 1, i + 1, i + 1, i + 1 );
				break;
			case LINE3:
				setInsets( i + 2, i + 2, i + 2, i + 2 );
				break;
			case OUTLINE:
				i = getThickness();
				setInsets( 1, 1, i + 1, i + 1 );
				break;
			case OUTLINE_2:
				i = getThickness();
				setInsets( i / 2 + 1, i / 2 + 1, i / 2 + 2, i / 2 + 2 );
				break;
			case RAISED_LINE:
				setInsets( i + 1, i + 1, i + 1, i + 1 );
				break;
			case RAISED_LINE_2:
				setInsets( i + 2, i + 2, i + 2, i + 2 );
				break;
		}
	}
}
