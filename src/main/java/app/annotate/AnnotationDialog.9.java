package app.annotate;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.awt.ViewOrigin;
import ji.document.DocumentPanel;
import ji.v1event.ProgressListener;
import app.graphic.DrawUtil;
import app.image.Image2;

/**
 * Draw calls share the fields below as scratch state, so one instance draws one selection at a
 * time; hasFocus turns nested drawSelection calls away.
 */
public class AnnotationDialog
{

private AnnotationContext host;

private int mode;

private Rect clipBounds;

private Image2 canvas;

private Rect cursorArea;

private static Object lock = new Object();

//origin point
private ViewOrigin annotationTheme;

private boolean busy3 = false;

private static int handleSize2 = 10;

private static int shadowStyle = 2;

private int arrowLength = 40;

private int labelY = 40;

private int handleSize = 20;

private int defaultHeight = 60;

private int placementIndex = -1;

private int caretOffset = 0;

private int markerWidth = 0;

private int annotationCount = 0;

private static int textWidth = 0;

private static int count = 0;

private int panelWidth = 0;

private int highlightIndex = 0;

private int lineWidth = 0;

private int lineSpacing = 2;

private boolean busy = false;

private long extraY = 0;

private boolean drawBorders = true;

private CheckboxGroup group = null;

private int lastShadowStyle = 0;

private int anchor = 0;

private boolean annotationsVisible = false;

private AnnotationMarker startHandle = null;

private AnnotationMarker endHandle = null;

//don't allow re-entrance
private boolean hasFocus = false;

private boolean dirty3 = false;

AnnotationWorker refreshTask = null;

/***********************************************************************************************************************************/

/**
* Draw the selection handles
* @param graphics the graphics context
* @param annotation the annotation to draw
* @param renderPoints the scaled (render) point collection
* @param component the component to draw to
* @param document the document panel
* @param handleCount not used
* @param dragPoints the points being dragged, if any
* @param drawPoint whether to draw the add-point handle too
* @param progress a progress listener
* @param forceClip if set, clip to the stored clip bounds
* @param forceUpdate if not set, nothing is drawn while a refresh task is pending
* @return the bounds of the add-point handle, or null
*/
protected final ji.awt.Rect drawSelection(Graphics graphics, Annotation annotation, PointList renderPoints, Component component, DocumentPanel document, int handleCount, PointList dragPoints, boolean drawPoint, ProgressListener progress, boolean forceClip, boolean forceUpdate) 
	{
	Rectangle saveClip = null;
	Rect pointRect = null;

// Get out fast if we have no points, no origin, no graphics context, or this is already
// being drawn
	if ((renderPoints == null) || (annotationTheme == null) || (graphics == null) || hasFocus)
		return pointRect;

	 try 
		 {
		 hasFocus = true;

 		boolean drawAnnotation = true;

 		if (!annotation.isVisible())
 			drawAnnotation = false;

 		// Unless forced, drawing is suppressed while a refresh task is pending on a non-empty
 		// canvas. Bounds are still computed and stored below.
 		if (!forceUpdate)
 			{
 			if (canvas.getItemCount() > 0)
 				{
 				if (refreshTask != null)
 					drawAnnotation = false;
 				}
 			}

		annotation.setPoints(renderPoints);
		annotation.setDragPoints(dragPoints);

 		if (forceClip)
 			{
 			if (clipBounds != null)
 				{
 				// Only the first clip seen is saved, so the restore at the end puts back the
 				// caller's clip and not one set here.
 				if (saveClip == null)
 					saveClip = graphics.getClipBounds();

 				graphics.setClip(clipBounds.toRectangle());
 				}
 			}
 		else 
 			{
 			Rectangle origClip = annotation.clipTo(clipBounds);

 			if (origClip != null)
 				{
 				if (graphics.getClipBounds() == null)
 					{
 					if (saveClip == null)
 						saveClip = graphics.getClipBounds();
 					graphics.setClip(origClip);
 					}
 				}
 			}

 		if (drawAnnotation)
 			{
 			if (graphics.getClipBounds() != null)
 				{
 				if (saveClip == null)
 					saveClip = graphics.getClipBounds();

 				graphics.setClip((int)clipBounds.x,(int)clipBounds.y,(int)clipBounds.width,(int)clipBounds.height);
 				}
 			}

		boolean isHidden = annotation.isHidden();
		int ii = renderPoints.size();
		int x1 = (int)annotationTheme.x;
		int y1 = (int)annotationTheme.y;
		int x2 = 0;
		int y2 = 0;
		int i;

		if (drawAnnotation)
			 annotation.setPainting(true) ;

		// For a complex, non-hidden annotation the box is built from the handles below. Otherwise
		// it comes from the raw points. Minimums start at the origin and maximums at 0, so both
		// bound the box.
		if (!annotation.isSimple() && !isHidden)
			 {
			 x1 = (int)annotationTheme.x;
			 y1 = (int)annotationTheme.y;
			 x2 = 0;
			 y2 = 0;
			 }
		else
			 {
			 for (i = 0;i < ii;i++)
				 {
				 PathPoint element = renderPoints.get(i);	
				 x1 = Math.min(x1,(int)element.x);
				 y1 = Math.min(y1,(int)element.y);
				 x2 = Math.max(x2,(int)element.x);
				 y2 = Math.max(y2,(int)element.y);
				 }

			annotation.saveState();

			annotation.restoreState();
			}

		int pointCount = renderPoints.size();
		// With handleSize2 10: handleDimension 12, caretOffset 6, markerWidth 10 and
		// annotationCount 5, so each marker spans x-5 to x+5 and its cell spans x-6 to x+6.
		int handleDimension =  handleSize2 + 2;
		caretOffset = handleDimension / 2;
		markerWidth = handleDimension - 2;

		annotationCount = markerWidth / 2;

		int n = annotation.getActiveIndex();

		// busy3 picks the white rather than pink add-point fill; it is only cleared here, when no
		// point is active.
		if (n < 0)
			busy3 = false;

		annotation.restoreState();

// draw the handle fills

		if (drawBorders)
			graphics.setColor(Color.yellow);

		if (!annotation.isSimple() && !isHidden)
			{
			for (i = 0;i < pointCount;i++)
				{
				PathPoint element = renderPoints.get(i);	
				if (!drawBorders)
					continue;
					
				if (drawBorders)
					{
					if ((i == n) && (canvas.isEditing()))
						{
						Color color = Annotation.colorFor(annotation,document.enabledOnLoad);
							
						if (color == null)
							graphics.setColor(Color.red);
						else
							{
							// The active handle takes the annotation colour, but yellow becomes
							// red so it differs from the yellow inactive handles. A null colour
							// also gives red.
							if (color.equals(Color.yellow))
								color = Color.red;
							
							graphics.setColor(color);
							}
						}
					else
						graphics.setColor(Color.yellow);

					if (drawAnnotation)
						DrawUtil.fillRectangle(graphics,(int)(element.x - annotationCount),(int)(element.y - annotationCount),markerWidth,markerWidth);

					graphics.setColor(Color.black);
					if (drawAnnotation)
					   DrawUtil.drawLineXor(canvas,graphics,(int)(element.x - 1),(int)element.y,(int)(element.x + 1),(int)element.y);
					}
				}
			}

		if (drawBorders)
			graphics.setColor(Color.black);

		int handleIndent = 1;
		boolean drawFrame = true;

		if (!annotation.isSimple() && !isHidden)
			{
			for (i = 0;i < pointCount;i++)
				{
				PathPoint element = renderPoints.get(i);	
				if (drawBorders)
					 {
					 // handleIndent is 1, so only one outline (k = 0) is drawn per handle.
					 if (drawAnnotation)
 						 for (int k = 0;k < handleIndent;k++)
 							 DrawUtil.drawRectangle(graphics,(int)(element.x - annotationCount + k),(int)(element.y - annotationCount + k),markerWidth - (2*k),markerWidth - (2*k));
					 }

				annotation.setCellBounds(element.x - caretOffset,element.y - caretOffset,handleDimension,handleDimension);

				x1 = Math.min(x1,(int)(element.x - caretOffset));
				y1 = Math.min(y1,(int)(element.y - caretOffset));
				x2 = Math.max(x2,(int)(element.x + caretOffset));
				y2 = Math.max(y2,(int)(element.y + caretOffset));
				}
			}

		Rect bounds = annotation.getHighlightBounds();

// extend pathRect by highlight bounds
		if (bounds != null)
			{
			x1 = Math.min(x1,(int)bounds.x);
			y1 = Math.min(y1,(int)bounds.y);
			x2 = Math.max(x2,(int)bounds.x);
			y2 = Math.max(y2,(int)bounds.y);
			}

// extend pathRect by the extent, except for types 9, 8 and 7
		if ((annotation.getType() != 9) && (annotation.getType() != 8) && (annotation.getType() != 7))
			{
			Rect extent = annotation.getExtent();

			if (extent != null)
				{
				// A zero-width extent turns the frame off instead of extending the box.
				if ((extent.width != 0) && (extent.width != 0))
					{
					x1 = Math.min(x1,(int)extent.x);
					y1 = Math.min(y1,(int)extent.y);
					x2 = Math.max(x2,(int)(extent.x + extent.width));
					y2 = Math.max(y2,(int)(extent.y + extent.height));
					}
				else
					drawFrame = false;
				}
			}

		boolean showAddPoint = !annotation.isHidden();

		if (drawPoint && showAddPoint)
			{
			int arrowDimension = 2;
			
			// The add-point handle is 10 by 10 and sits one pixel past the box's bottom-right
			// corner. Its plus sign is centred 5 pixels in, with arms 2 pixels long.
			anchor = (2 * annotationCount);
			pointRect = new Rect(x2 + 1,y2 + 1,anchor,anchor);
			if (drawBorders)
				{
// fill add-point handle
				if (busy3)
					graphics.setColor(Color.white);
				else
					graphics.setColor(Color.pink);

				if (drawAnnotation)
					DrawUtil.fillRectangle(graphics,(int)pointRect.x,(int)pointRect.y,(int)pointRect.width,(int)pointRect.height);

// draw add-point handle
				graphics.setColor(Color.black);

				if (drawAnnotation)
					{
					DrawUtil.drawRectangle(graphics,(int)pointRect.x,(int)pointRect.y,(int)pointRect.width,(int)pointRect.height);

// draw the plus sign
					DrawUtil.drawLineXor(canvas,graphics,(x2 + 1 + annotationCount) - arrowDimension,y2 + 1 + annotationCount,(x2 + 1 + annotationCount) + arrowDimension,y2 + 1 + annotationCount);
					DrawUtil.drawLineXor(canvas,graphics,x2 + 1 + annotationCount,(y2 + 1 + annotationCount) - arrowDimension,x2 + 1 + annotationCount,(y2 + 1 + annotationCount) + arrowDimension);
					}
				}
			}

		annotation.setCached(drawPoint);

		Rect pathRect = new Rect(x1,y1,x2 - x1,y2 - y1);

		// Makes the size include both end pixels, e.g. x1 10 and x2 20 give width 11.
		pathRect.width = pathRect.width + 1;
		pathRect.height = pathRect.height + 1;

		if (drawFrame)
			{
			// Type 7 gets a frame only while highlighted.
			if (annotation.getType() == 7)
				{
				if (annotation.isHighlighted())
					{
					if (drawAnnotation)
						drawBorder(graphics,null,pathRect,Color.gray,component,shadowStyle);
					}
				}
			else
				{
				if (drawAnnotation)
					 drawBorder(graphics,null,pathRect,Color.gray,component,shadowStyle);
				}
			}

		if (!annotation.isHidden())
			{
 			try
 				{
				if (canvas != null)
					{
					if (annotation.isEditable())
 						{
 						initTools(component);
 		
						if (busy)
							{
							int lines = countCheckedItems(annotation);
 				
							panelWidth = lines * 16;
							highlightIndex = lines * 16;

							// With 3 checked items, lineWidth 0 and lineSpacing 2: barWidth = 48 +
							// 4 - 1 + 4 = 55 and columnHeight = 48 + 3 - 1 + 4 = 54. With
							// lineWidth 0 the border term is -1.
							int barWidth = panelWidth + 4 + ((2 * lineWidth) - 1) + (lineSpacing * (lines - 1));
							int barHeight = count + 4 + ((2 * lineWidth) - 1);
							int columnHeight = highlightIndex + 3 + ((2 * lineWidth) - 1) + (lineSpacing * (lines - 1));
							int columnWidth = textWidth + 5 + ((2 * lineWidth) - 1);

 							Rectangle clip = graphics.getClipBounds();
							int placement = 0;
							boolean fitted = false;
							int gap = 3;

// try positions around the frame until the callout fits inside the clip
							try
								{
								// Placements 0 to 3 put a bar-shaped callout above or below the
								// frame at its left or right edge. 4 to 7 put a column-shaped one
								// left or right of it at its top or bottom. 8 to 11 put a bar, and
								// 12 to 15 a column, at the four corners. The first placement
								// whose padded box fits inside the clip wins.
								while (!fitted)
									{  
									switch(placement)
										{
										case 0:
											{
											// In every placement defaultHeight holds the callout
											// width, handleSize its height, arrowLength its x and
											// labelY its y.
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)pathRect.x;
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}
					   
										case 1:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width - defaultHeight);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}
					   
										case 2:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)pathRect.x;
											labelY = (int)(pathRect.y + pathRect.height + gap + 2 + caretOffset);
											placementIndex = placement;
											break;
											}

										case 3:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width - defaultHeight) - 3;
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}

										case 4:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)pathRect.y;
											placementIndex = placement;
											break;
											}

										case 5:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y + pathRect.height - handleSize);
											placementIndex = placement;
											break;
											}

										case 6:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x + pathRect.width + gap + 2 + caretOffset);
											labelY = (int)pathRect.y;
											placementIndex = placement;
											break;
											}
				
										case 7:
											{
											handleSize = columnHeight;
											defaultHeight = columnWidth;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y + pathRect.height - handleSize) - 3;
											placementIndex = placement;
											break;
											}

										case 8:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}	
				
										case 9:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}
										
										case 10:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}
										
										case 11:
											{
											defaultHeight = barWidth;
											handleSize = barHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap + caretOffset) + 2;
											labelY = (int)(pathRect.y + pathRect.height + gap + caretOffset) + 2;
											placementIndex = placement;
											break;
											}
										
										case 12:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}

										case 13:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y - handleSize - gap);
											placementIndex = placement;
											break;
											}

										case 14:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x - defaultHeight - gap);
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}

										case 15:
											{
											defaultHeight = columnWidth;
											handleSize = columnHeight;
											arrowLength = (int)(pathRect.x + pathRect.width + gap);
											labelY = (int)(pathRect.y + pathRect.height + gap);
											placementIndex = placement;
											break;
											}
										
										// Reached only after all 16 placements fail. The callout
										// goes to the corner of the clip bounds clipped to the
										// frame, or above the frame if that throws; both branches
										// end the loop.
										default:
											{
											try
												{
												Rect target = clipBounds.clipTo(pathRect);

												defaultHeight = barWidth;
												handleSize = barHeight;

												arrowLength = (int)target.x;
												labelY = (int)target.y;
												cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
												fitted = true;
												placementIndex = placement;
												}
											catch(Exception e)
												{
												defaultHeight = barWidth;
												handleSize = barHeight;

												arrowLength = (int)pathRect.x;
												labelY = (int)(pathRect.y - handleSize - gap);
												cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
												fitted = true;
												placementIndex = placement;
												}
											break;
											}
										}

									if (!fitted)
										{
										// The fit test pads the candidate by 4 pixels in width and
										// height, so the callout needs that much room inside the
										// clip to be accepted.
										cursorArea = new Rect(arrowLength,labelY,defaultHeight + 4,handleSize + 4);

										Rectangle intersection = clip.intersection(cursorArea.toRectangle());

										if ((intersection.width >= (defaultHeight + 4)) && (intersection.height >= (handleSize + 4)))
											{
											cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
											fitted = true;
											continue;
											}
								
										placement++;
										}
									}
								}
							catch(Exception e)
								{
								}

							// Rebuilt here without the 4-pixel padding. If the graphics has no
							// clip, the intersection throws, the empty catch stops the search, and
							// the values from placement 0 are used.
							cursorArea = new Rect(arrowLength,labelY,defaultHeight,handleSize);
							}

						// When busy is off, the overlay uses whatever cursorArea was stored last.
						paintOverlay(graphics,cursorArea,component,canvas,progress,annotation);
						}
					}
  				} 
				catch(Exception except)
 	   			{
				}
			}

// grow the render bounds by the handles, the callout and the dragged points
		pathRect.x = pathRect.x - caretOffset;
		pathRect.y = pathRect.y - caretOffset;

		// Shifted 6 left and grown by 19, the right edge moves 13 past its old position to cover
		// the handle half and the add-point handle.
		pathRect.width = pathRect.width + 1 + (3 * caretOffset);
		pathRect.height = pathRect.height + 1 + (3 * caretOffset);

		if (cursorArea != null)
			{
			x1 = (int)Math.min(pathRect.x,cursorArea.x);
			y1 = (int)Math.min(pathRect.y,cursorArea.y);
			x2 = Math.max((int)(pathRect.x + pathRect.width),(int)(cursorArea.x + cursorArea.width));
			y2 = Math.max((int)(pathRect.y + pathRect.height),(int)(cursorArea.y + cursorArea.height));
			// The result keeps a 2-pixel margin on the top and left and a 12-pixel margin on the
			// bottom and right of the union of frame and callout.
			pathRect.x = x1 - 2;
			pathRect.y = y1 - 2;
			pathRect.width = x2 - pathRect.x + 6 + 6;
			pathRect.height = y2 - pathRect.y + 6 + 6;
			}

		// Left and top move out to the drag box. Width and height are only raised to at least the
		// drag box's size.
		if (dragPoints != null)
			{
			Rectangle dragRect = dragPoints.getBounds();
			if (dragRect.x < pathRect.x)
				{
				pathRect.width += pathRect.x - dragRect.x;
				pathRect.x = dragRect.x;
				}
				
			if (dragRect.y < pathRect.y)
				{
				pathRect.height += pathRect.y - dragRect.y;
				pathRect.y = dragRect.y;
				}
				
			pathRect.width = Math.max(pathRect.width,dragRect.width);
			pathRect.height = Math.max(pathRect.height,dragRect.height);
			}

		pathRect.x = pathRect.x - 1;
		pathRect.y = pathRect.y - 1;
		pathRect.width = pathRect.width + 2;
		pathRect.height = pathRect.height + 2;

		bounds = annotation.getExtent();

		if ((bounds != null) && ((bounds.width > 0) && (bounds.height > 0)))
			{
			// The bounding box of the four corner points is the union of the extent and the render
			// bounds.
			Polygon bigPoints = new PointList();
			bigPoints.addPoint((int)bounds.x,(int)bounds.y);
			bigPoints.addPoint((int)(bounds.x + bounds.width),(int)(bounds.y + bounds.height));
			bigPoints.addPoint((int)pathRect.x,(int)pathRect.y);
			bigPoints.addPoint((int)(pathRect.x + pathRect.width),(int)(pathRect.y + pathRect.height));
			pathRect = new Rect(bigPoints.getBounds());
			}
		// Set even when drawing was suppressed. An exception before this point leaves the previous
		// render bounds in place.
		annotation.setRenderBounds(pathRect);

	 	} // end of try

   catch(Exception e)
	   {
	   }

	finally
		 {
		 // Cleared in finally so an exception cannot leave later draws locked out.
		 hasFocus = false;
		 }

//restore previous clip
	if ((saveClip != null) && (graphics != null))
		{
		try
			{
			graphics.setClip(saveClip.x,saveClip.y,saveClip.width,saveClip.height);
			}
		catch(Exception e) {e.printStackTrace();}
		} // end of if valid clip

	return pointRect;
	}

/**  
* Show or remove the shadow
* @param graphics the graphics context
* @param annotation the annotation to draw
* @param component the component to draw to
* @param forceClip if set, show the shadow, otherwise remove it
* @param progress a progress listener
* @param type shadow type flags
*/
private final void updateShadow(Graphics graphics, Annotation annotation, Component component, boolean forceClip, ProgressListener progress, int type) 
	{
	if (graphics != null)
		 {
        // Bit 4 paints its pass directly, whatever the shadow state, and skips the show/remove
        // bookkeeping.
        if ((type & 4) > 0)
 				paintShadowPass(graphics,annotation,component,forceClip,progress,type,4);
		else if (forceClip)
			 {
		    if (!annotation.isShadowOn())
 		 			{
					// Remembered so that removal repaints with the same passes that showed the
					// shadow.
					lastShadowStyle = type;

					// setShadowOn comes after paintShadow so pass 1 still sees the old state: off
					// draws the border, on repaints the component under it. Swapping the order
					// would invert show and remove.
					paintShadow(graphics,annotation,component,forceClip,progress,type);

					annotation.setShadowOn(true);
				 	}
			 }
		else
			 {
			 if (annotation.isShadowOn())
				{
				paintShadow(graphics,annotation,component,forceClip,progress,lastShadowStyle);
				annotation.setShadowOn(false);
				}
			 }
		}
	}

/**
* Paint the first and the second shadow pass
* @param graphics the graphics context
* @param annotation the annotation to draw
* @param component the component to draw to
* @param forceClip if set, the shadow is being shown
* @param progress a progress listener
* @param type shadow type flags
*/
private final void paintShadow(Graphics graphics, Annotation annotation, Component component, boolean forceClip, ProgressListener progress, int type) 
	{
	paintShadowPass(graphics,annotation,component,forceClip,progress,type,1);
	paintShadowPass(graphics,annotation,component,forceClip,progress,type,2);
	}

private final void paintShadowPass(Graphics graphics, Annotation annotation, Component component, boolean forceClip, ProgressListener progress, int type, int pass) 
	{    
   if (annotation.isPaintable() && annotation.isVisible()) 
		{
		// All colour, clip and paint-mode changes go to this copy, so the caller's graphics keeps
		// its state.
		Graphics saveGraphics = graphics.create();
		
       Color color = Color.white;

	 	Rect calloutRect = annotation.getBoundsRect();
			
		// pass is a single bit, so a case runs only when type has that bit set. For example, type
		// 1 with pass 2 gives 0 and falls to default, which draws nothing.
		switch (type & pass)
			   {
		    case 1:
	      		{
	      		int frameWeight = 1;
	      		int innerMargin = 1;

				Rect callout = new Rect(calloutRect.toRectangle());

// outer border to cover annotation border
	      	callout.x = callout.x - innerMargin - frameWeight;
	         callout.y = callout.y - innerMargin - frameWeight;
	         callout.width = callout.width + (2 * (innerMargin + frameWeight));
	         callout.height = callout.height + (2 * (innerMargin + frameWeight));

	      	DrawUtil.resetPaintMode(saveGraphics);

	      	Color borderColor = Color.gray;

	      	saveGraphics.setColor(borderColor);

	      	if (annotation.isShadowOn())
					{
					Rectangle shadowClip;

					shadowClip = saveGraphics.getClipBounds();

	      		saveGraphics.setClip(callout.toRectangle());
					canvas.getComponent().paint(saveGraphics);
	      		saveGraphics.setClip(shadowClip);
			   	annotation.setRepaintNeeded(false);
					}
      		else
      			{
					// draw callout border
					drawBorder(saveGraphics,null,callout,borderColor,component,shadowStyle);
					}
				}
	      break;

		case 2:
			{
	      		DrawUtil.setXorColor(saveGraphics,Color.black);

			int radius = 12;
			int nin = 4;
			int midPointOffset = 5;
			int minSize = (2 * nin) + (2 * radius) + 4;

			// minSize is 36. A 20-wide callout gives (36 - 20) / 4 = 4, so the offset stays 5. An
			// 8-wide one gives 7, pushing the brackets further out.
			if (calloutRect.width < minSize)
				midPointOffset = (int)Math.max(midPointOffset,(minSize - calloutRect.width) / 4);
				
			if (calloutRect.height < minSize)
				midPointOffset = (int)Math.max(midPointOffset,(minSize - calloutRect.height) / 4);
				
// white corner brackets around the bounds
			Rectangle calloutRect2  = new Rectangle(calloutRect.toRectangle());

			calloutRect2.x = calloutRect2.x - midPointOffset - nin;
			calloutRect2.y = calloutRect2.y - midPointOffset - nin;

			// With the default offset the brackets sit 9 pixels outside the bounds on each side,
			// plus 1 pixel of width and height.
			calloutRect2.width = 1 + calloutRect2.width + (2 * (midPointOffset + nin));
			calloutRect2.height = 1 + calloutRect2.height + (2 * (midPointOffset + nin));
			
			saveGraphics.setColor(color);
			
			// top left, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y,radius,nin);
			// bottom left, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y + calloutRect2.height - nin,radius,nin);
			// top right, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - radius,calloutRect2.y,radius,nin);
			// bottom right, horizontal
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - radius,calloutRect2.y + calloutRect2.height - nin,radius,nin);
			// top left, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y + nin,nin,radius - nin);
			// top right, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - nin,calloutRect2.y + nin,nin,radius - nin);
			// bottom left, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x,calloutRect2.y + calloutRect2.height - radius,nin,radius - nin);
			// bottom right, vertical
			DrawUtil.fillRectangle(saveGraphics,calloutRect2.x + calloutRect2.width - nin,calloutRect2.y + calloutRect2.height - radius,nin,radius - nin);

			DrawUtil.resetPaintMode(saveGraphics);

			break;
			}

 	   case 4:
	      	{
	      	int frameWeight = 1;
	      	int innerMargin = 4;

				Rect callout = new Rect(calloutRect.toRectangle());

// outer border to cover annotation border
	     	   callout.x = callout.x - innerMargin - frameWeight;
	     	   callout.y = callout.y - innerMargin - frameWeight;
	     	   callout.width = callout.width + (2 * (innerMargin + frameWeight));
	     	   callout.height = callout.height + (2 * (innerMargin + frameWeight));

	     		DrawUtil.resetPaintMode(saveGraphics);

	     		Color borderColor = Color.blue;

	     		saveGraphics.setColor(borderColor);

				// A detached annotation gets a blue border in style 0. Otherwise the component is
				// repainted under that area.
				if (annotation.isDetached())
					drawBorder(saveGraphics,null,callout,borderColor,component,0);
     			else
					{
					Rectangle shadowClip;

					shadowClip = saveGraphics.getClipBounds();

	     			saveGraphics.setClip(callout.toRectangle());
					canvas.getComponent().paint(saveGraphics);
	     			saveGraphics.setClip(shadowClip);
			   	annotation.setRepaintNeeded(false);
					}
				}
	     	break;

		default:
			break;
	     	}
		}
	}
	
public final void paintOverlayItem(Graphics graphics, Component component, ProgressListener progress, Annotation annotation) 
   {
	// Repaints with the callout area and canvas from the last drawSelection call.
	paintOverlay(graphics,cursorArea,component,canvas,progress,annotation);
	}
}
