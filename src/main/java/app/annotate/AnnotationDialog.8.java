package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import ji.awt.ItemMap;
import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.graphic.DrawUtil;
import app.image.DecodeParams;
import app.image.Image2;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1event.ProgressListener;

/**
 * Keeps the enabled and active state of the annotation edit items for the selected annotation and
 * draws ellipse and arc annotations.
 */
public class AnnotationDialog {
    private static Object lock = new Object();

    private AnnotationContext host;
    private boolean dirty2 = false;
    private boolean editable = false;
    private String title2 = null;
    private int pageWidth;
    private int mode;
    private boolean busy2 = false;
    static int instanceCount = 0;
    private Image2 canvas = null;
    private int arrowLength = 40;
    private double scaleFactor = 0.0D;
    private long offsetX = 0L;
    private long offsetY = 0L;
    private boolean editMode = false;
    private ItemMap cells = null;
    private int itemCount = 0;
    private int selectedIndex = -1;
    private boolean drawBorders = true;
    private boolean paintEnabled = true;
    private AnnotationChoiceListener itemListener = null;
    private CheckboxGroup group = null;
    private String label = null;
    private int fontSize = 0;
    private boolean annotationsVisible = false;
    private AnnotationCallback startHandle = null, endHandle = null,
            clipboard = null, addTool = null;
    private int editMode2 = 0;

    /**
     * Draws an ellipse, or an arc when the angles differ, and returns the four middle points of
     * its bounding box's edges as handle points; the annotation's bounds and, with a viewOffset,
     * its screen bounds are updated.
     */
    private final PointList buildArcShape(ViewOffset viewOffset, Graphics g2,
            int arcX, int arcY, int arcW, int arcH, int strokeWidth,
            Annotation annotation, Component parentComp, DocumentPanel panel,
            ProgressListener parentProgList, double beginAngle, double endAngle)
    		throws Exception {
    	PointList returnMask = new PointList();
    	int x = arcX;
    	int y = arcY;
    	int w = arcW;
    	int h = arcH;
    	boolean enabledOnLoad = panel.enabledOnLoad;

    	int c;

    	// Half the stroke widens the shape so a thick stroke stays outside the given radii;
    	// strokeWidth 5 moves x and y back by 2 and adds 2 to w and h.
    	if (strokeWidth > 1) {
    		x -= strokeWidth / 2;
    		y -= strokeWidth / 2;
    		w += strokeWidth / 2;
    		h += strokeWidth / 2;
    	}
    	// number of outline points, derived from the circumference
    	c = (int) (2 * 3.1415926535897931D * Math.max(w, h) / 3.0);

    	PointList mask = new PointList();
    	// Full ellipses get 2 to 360 outline points; a radius of 200 would give 418 and is cut to
    	// 360.
    	c = Math.min(Math.max(c, 2), 360);

    	int lb = strokeWidth / 2;
    	if (beginAngle != endAngle) {
    		int x2 = x;
    		int y2 = y;

    		double deltaAngle = 2 * 3.1415926535897931D;
    		// The sweep runs clockwise from beginAngle down to endAngle and always lies in (0,
    		// 2π]; begin 0 and end π/2 give 3π/2.
    		if (endAngle > beginAngle)
    			deltaAngle = beginAngle
    					- (endAngle - 2 * 3.1415926535897931D);
    		else {
    			deltaAngle = beginAngle - endAngle;
    		}


    		// One point per degree of sweep replaces the clamped count, so 3π/2 yields 270 points.
    		c = (int) (360.0D * deltaAngle / (2 * 3.1415926535897931D));
    		// The -100 start differs from any first point with positive coordinates, so the first
    		// such point is always kept.
    		int offX = -100;
    		int offY = -100;
    		for (int i = 0; i < c; i++) {
    			double theta = beginAngle - i * deltaAngle / c;
    			// Every angle is turned half a revolution before the sine and cosine are taken.
    			theta -= 3.1415926535897931D;
    			int y3 = y + lb + (int) (h * Math.sin(theta));
    			int x3 = x + lb + (int) (w * Math.cos(theta));
    			// Consecutive points that round to the same pixel are dropped, and points with x
    			// or y at or below zero are left out but still become the last-seen point.
    			if ((x3 != offX) || (y3 != offY)) {
    				if ((x3 > 0) && (y3 > 0)) {
    					mask.addPoint(x3, y3);
    				}
    				offX = x3;
    				offY = y3;
    			}
    		}

    	} else {
    		for (int i = 0; i < c; i++) {
    			int y3 = y + lb
    					+ (int) (h * Math.sin(i * 2.0D * 3.1415926535897931D / c));
    			mask.addPoint(x
    					+ lb
    					+ (int) (w * Math.cos(i * 2.0D * 3.1415926535897931D
    							/ c)), y3);
    		}
    	}

    	int x2;
		// With g2 null all drawing goes through viewOffset, so one of the two must be non-null.
		if (g2 != null) {
    		if (drawBorders) {
    			g2.setColor(fillColor(annotation, enabledOnLoad));
    		}
    	} else {
    		viewOffset.setColor(fillColor(annotation, enabledOnLoad));
    	}

    	if ((strokeWidth > 2) && (beginAngle == endAngle)) {
    		if (annotation.isFilled()) {
    			PointList imask = new PointList();
    			int halfWith = w - strokeWidth / 2;
    			int halfHeight = h - strokeWidth / 2;
    			for (int i = 0; i < c; ++i) {
    				int y3 = y
    						+ lb
    						+ (int) (halfHeight * Math.sin(i * 2.0D * 3.1415926535897931D
    								/ c));
    				imask.addPoint(x
    						+ lb
    						+ (int) (halfWith * Math.cos(i * 2.0D * 3.1415926535897931D
    								/ c)), y3);
    			}

    			// The inner area, at radius minus half the stroke, is filled with the stroke
    			// colour; the ring drawn next uses the fill colour.
    			if (g2 != null) {
    				if (drawBorders) {
    					g2.setColor(strokeColor(annotation, enabledOnLoad));
    					DrawUtil.fillPolygon(canvas, g2, imask);
    				}
    			} else {
    				viewOffset.setColor(strokeColor(annotation, enabledOnLoad));

    				renderRangeOutline(viewOffset, imask, parentComp);
    			}
    		}
    		if (g2 != null) {
    			if (drawBorders) {
    				g2.setColor(fillColor(annotation, enabledOnLoad));
    			}
    		} else {
    			viewOffset.setColor(fillColor(annotation, enabledOnLoad));
    		}

    		int halfWith = w - strokeWidth;
    		int halfHeight = h - strokeWidth;
    		for (int i = 0; i < c; ++i) {
    			int y3 = y
    					+ lb
    					+ (int) (halfHeight * Math.sin(i * 2.0D * 3.1415926535897931D
    							/ c));
    			mask.addPoint(x
    					+ lb
    					+ (int) (halfWith * Math.cos(i * 2.0D * 3.1415926535897931D
    							/ c)), y3);
    		}

    		if (g2 != null) {
    			if (drawBorders) {
    				DrawUtil.fillPolygon(canvas, g2, mask);
    			}
    		} else {
    			renderRangeOutline(viewOffset, mask, parentComp);
    		}

    		// This strip of strokeWidth-1 by 2 pixels sits at angle zero, covering the join
    		// between the first outer point and the first inner point.
    		y = y - 2 + lb;
    		x = x + lb + w - strokeWidth;
    		int rectWidth = strokeWidth - 1;
    		int rectHeight = 2;
    		if (g2 != null) {
    			if (drawBorders) {
    				DrawUtil.fillRect(g2, x, y, rectWidth, rectHeight);
    			}
    		} else {
    			renderRectClipped(viewOffset, x, y, rectWidth, rectHeight,
    					parentComp);
    		}

    		Rect bounds = new Rect(mask.getBoundingBox());
    		annotation.setBounds(bounds);

    		if (busy2) {
    			bounds = new Rect(mask.getBoundingBox());
    			if (g2 != null) {
    				if (drawBorders) {
    					DrawUtil.drawRect(g2, (int) bounds.x, (int) bounds.y,
    							(int) bounds.width, (int) bounds.height);
    				}
    			} else {
    				renderRectOutline(viewOffset, (int) bounds.x,
    						(int) bounds.y, (int) bounds.width, (int) bounds.height,
    						parentComp);
    			}
    		}

    	} else {
    		if ((annotation.isFilled()) && (beginAngle == endAngle)) {
    			if (g2 != null) {
    				if (drawBorders) {
    					g2.setColor(strokeColor(annotation, enabledOnLoad));
    					DrawUtil.fillPolygon(canvas, g2, mask);
    					g2.setColor(fillColor(annotation, enabledOnLoad));
    				}
    			} else {
    				viewOffset.setColor(strokeColor(annotation, enabledOnLoad));

    				renderRangeOutline(viewOffset, mask, parentComp);
    				viewOffset.setColor(fillColor(annotation, enabledOnLoad));
    			}
    		}

    		if (g2 != null) {
    			if (drawBorders) {
    				if (beginAngle != endAngle) {
    					DrawUtil.drawPolyline(g2, mask.getXPoints(), mask.getYPoints(), mask.getPointCount());
    				} else {
    					DrawUtil.drawPolygon(g2, mask);
    				}

    			}

    		} else if (beginAngle != endAngle) {
    			renderRangeFlagged(viewOffset, mask, false, parentComp);
    		} else {
    			renderRangeFlagged(viewOffset, mask, true, parentComp);
    		}

    		Rect bounds = new Rect(mask.getBoundingBox());
    		annotation.setBounds(bounds);

    		if (busy2) {
    			bounds = new Rect(mask.getBoundingBox());
    			if (g2 != null) {
    				if (drawBorders) {
    					DrawUtil.drawRect(g2, (int) bounds.x, (int) bounds.y,
    							(int) bounds.width, (int) bounds.height);
    				}
    			} else {
    				renderRectOutline(viewOffset, (int) bounds.x,
    						(int) bounds.y, (int) bounds.width, (int) bounds.height,
    						parentComp);
    			}
    		}
    	}

    	Rectangle bounds = mask.getBounds();

    	// top, right, left and bottom extreme points of the shape
    	returnMask.addPoint(bounds.x + bounds.width / 2, bounds.y);
    	returnMask.addPoint(bounds.x + bounds.width, bounds.y + bounds.height
    			/ 2);
    	returnMask.addPoint(bounds.x, bounds.y + bounds.height / 2);
    	returnMask.addPoint(bounds.x + bounds.width / 2, bounds.y
    			+ bounds.height);

    	if (viewOffset != null) {
    		Rect maskRect = new Rect(returnMask.getBoundingBox());

    		x2 = offsetX(viewOffset);
			int y2 = offsetY(viewOffset);
    		// An offset of zero or more counts as -1, so the rectangle moves by at least one pixel
    		// plus this.offsetX; an offset of -50 moves it by 50.
    		if (x2 >= 0)
    			x2 = -1;
    		if (y2 >= 0)
    			y2 = -1;
    		maskRect.x = maskRect.x - x2 + this.offsetX;
    		maskRect.y = maskRect.y - y2 + this.offsetY;

    		annotation.setScreenBounds(maskRect);
    	}
    	return returnMask;
    }

    /**
     * Draws an ellipse annotation when its box is in view, and assigns handles and selection
     * bounds when it is selected.
     */
    private final void paintAnnotation(DecodeParams params,
            ViewOffset viewOffset, Graphics g2, Annotation annotation,
            Component parentComp, DocumentPanel parentPanel,
            ProgressListener parentProgList, boolean useHeight)
    		throws Exception {
    	PathPoint shapeOffset = annotation.getCenter();
    	PathPoint topLeft = toViewPosition(annotation.getOrigin(), g2, viewOffset);
    	long shapeWidth = annotation.getRadiusX();
    	long shapeHeight = annotation.getRadiusY();
    	long xms = scaleLength(shapeWidth, annotation, params);
    	long yms = scaleLength(shapeHeight, annotation, params);

    	// At pageWidth 90 or 270 the scaled horizontal and vertical radii swap.
    	if ((pageWidth == 90) || (pageWidth == 270)) {
    		xms = scaleLength(shapeHeight, annotation, params);
    		yms = scaleLength(shapeWidth, annotation, params);
    	}

    	// Visibility is tested on unscaled document units: centre (100, 80) with radii 30 and 20
    	// gives a box at (70, 60) of 60 by 40.
    	Rect bounds = new Rect(shapeOffset.x - shapeWidth, shapeOffset.y
    			- shapeHeight, 2 * shapeWidth, 2 * shapeHeight);

    	if (isInView(bounds, annotation, g2, viewOffset, params)) {
    		// Edit mode leaves visibility as it was; an annotation out of view is always hidden.
    		if (!editMode) {
    			annotation.setVisible(true);
    		}
    		if (annotation.isSelected()) {
    			annotation.resetHandles();
    		}

    		PointList mask = buildArcShape(viewOffset, g2, (int) topLeft.x,
    				(int) topLeft.y, (int) xms, (int) yms, AnnotationLoader
    						.lineWidth(annotation, params, scaleFactor, editMode),
    				annotation, parentComp, parentPanel, parentProgList, 0.0D,
    				0.0D);

    		if (annotation.isSelected()) {
    			int pointsCount = mask.getPointCount();
    			for (int i = 0; i < pointsCount; i++) {
    				annotation.setHandle(i, i);
    			}

    			Rect maskBounds = computeItemBounds(
    					g2,
    					annotation,
    					mask,
    					parentComp,
    					parentPanel,
    					AnnotationLoader.scaledLineWidth(1, annotation, params,
    							scaleFactor, editMode), parentProgList);

    			// Selection bounds change only when useHeight is set and bounds were computed.
    			if ((maskBounds != null) && (useHeight)) {
    				annotation.setSelectionBounds(maskBounds.x, maskBounds.y, maskBounds.width,
    						maskBounds.height);
    			}
    		}
    	} else {
    		annotation.setVisible(false);
    	}
    }

    private final int countCheckedItems(Annotation annotation) {
        int c = 0;
        // updateButtonStates runs first so the count reflects the current rules; an exception ends
        // the count early.
        try {
            updateButtonStates(annotation);
            for (int i = 0; i < this.itemCount; i++) {
                AnnotationCallback item = (AnnotationCallback) this.cells
                        .itemAt(i);
                if (item.isChecked()) {
                    ++c;
                }
            }
        } catch (Exception ignored) {}

        return c;
    }

    public final void updateButtonStates(Annotation annotation) {
    	// A null annotation leaves every item unchanged.
    	if (annotation == null) {
    		return;
    	}
    	// Every item is checked first and the rules below only uncheck or re-check; an exception
    	// part-way leaves the states applied so far.
    	try {
    		for (int i = 0; i < this.itemCount; i++) {
    			AnnotationCallback item = (AnnotationCallback) this.cells
    					.itemAt(i);
    			item.setChecked(true);
    		}

    		setItemChecked("annedittext", false);
    		// Security editing needs unrestricted mode or security rights, plus permission from
    		// the annotation and security level 2.
    		if ((!AppUtil.isSecurityRestricted(this.editMode2))
    				|| (Environment.hasSecurityRights())) {
    			setItemChecked("anneditsecurity",
    					(annotation.canEditSecurity(this.title2, this.editable)) && (annotation.getSecurityLevel() == 2));
    		} else {
    			setItemChecked("anneditsecurity", false);
    		}
    		setItemActive("annfont", true);
    		setItemActive("annlinewidthmore", true);
    		setItemActive("annlinewidthmore2", true);
    		setItemActive("annlinewidthless", true);
    		// The second shrink item stays active until the annotation reaches its minimum size on
    		// this canvas.
    		setItemActive("annlinewidthless2", !annotation.isAtMinimumSize(this.canvas));

    		setItemChecked("annfont", false);

    		setItemChecked("annlinewidthmore2", false);
    		setItemChecked("annlinewidthless2", false);
    		setItemChecked("anntransparent", false);
    		setItemChecked("annalignment", false);
    		setItemChecked("annheadmore", false);
    		setItemChecked("annheadless", false);
    		setItemChecked("annrotatel", false);
    		setItemChecked("annrotater", false);
    		setItemChecked("anndelete", annotation.canDelete(this.title2, this.editable));

    		setItemChecked("anntxColor", false);

    		setItemChecked("annangleflip", false);

    		setItemChecked("annstrikethrough", false);

    		boolean rotation = (canvas.getPageRotation() == 0)
    				&& (canvas.getViewRotation() == 0);
    		// Only types 1 and 3 reach the subtype switch after this block; every other case,
    		// including default, leaves typeRules with a labeled break and skips it.
    		typeRules: {
    			switch (annotation.getType()) {
    			case 1:
    				break;
    			case 3:
    				switch (annotation.getSubType()) {
    				case 8:
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annlinecolor", false);
    					setItemChecked("annedittext", true);
    					if (AppUtil.isRestrictedMode()) {
    						setItemChecked("annfillcolor", false);
    					}
    					break;
    				case 14:
    					setItemChecked("annedittext", false);
    					break;
    				default:
    					break;
    				}
    				break;
    			case 4:
    				setItemChecked("annfillcolor", false);
    				if (annotation.hasFixedLineWidth()) {
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    				}
    				break typeRules;
    			case 5:
    				setItemChecked("annfillcolor", false);
    				setItemChecked("annheadmore", true);
    				setItemChecked("annheadless", true);
    				break typeRules;
    			case 6:
    				setItemChecked("annfillcolor", false);
    				if (annotation.hasAngle()) {
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annangleflip", true);
    				}
    				break typeRules;
    			case 7:
    				setItemChecked("annlinewidthmore", false);
    				setItemChecked("annlinewidthless", false);
    				setItemChecked("annlinewidthmore2", true);
    				setItemChecked("annlinewidthless2", true);

    				if (FeatureFlags.isEnabled(247)) {
    					setItemChecked("annfont", true);
    				}
    				setItemChecked("anntransparent", true);
    				if (FeatureFlags.isEnabled(150)) {
    					setItemChecked("annalignment", true);
    				}
    				setItemChecked("annstrikethrough", true);

    				if (!AppUtil.isRestrictedMode()) {
    					setItemChecked("annrotatel", true);
    					setItemChecked("annrotater", true);
    				} else if ((annotation.getType() == 9)
    						|| (annotation.isRotatable())) {
    					setItemChecked("annrotatel", true);
    					setItemChecked("annrotater", true);
    				}
    				break typeRules;
    			case 9:
    				switch (annotation.getSubType()) {
    				case 7:
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annlinewidthmore2", true);
    					setItemChecked("annlinewidthless2", true);

    					if (FeatureFlags.isEnabled(247)) {
    						setItemChecked("annfont", true);
    					}
    					setItemChecked("anntransparent", true);
    					if (FeatureFlags.isEnabled(150)) {
    						setItemChecked("annalignment", true);
    					}
    					setItemChecked("annrotatel", true);
    					setItemChecked("annrotater", true);
    					setItemChecked("annstrikethrough", true);
    					break;
    				case 9:
    					setItemChecked("annlinewidthmore", false);
    					setItemChecked("annlinewidthless", false);
    					setItemChecked("annlinecolor", false);
    					setItemChecked("annfillcolor", false);
    					setItemChecked("annedittext", false);

    					if (!AppUtil.isRestrictedMode()) {
    						setItemChecked("annrotatel", rotation);
    						setItemChecked("annrotater", rotation);
    					}
    					break;
    				default:
    					break;
    				}
    				break typeRules;
    			default:
    				break typeRules;
    			}

    			switch (annotation.getSubType()) {
    			case 9:
    				setItemChecked("annlinewidthmore", false);
    				setItemChecked("annlinewidthless", false);
    				setItemChecked("annlinecolor", false);
    				setItemChecked("annfillcolor", false);
    				setItemChecked("annedittext", false);

    				if (!AppUtil.isRestrictedMode()) {
    					setItemChecked("annrotatel", rotation);
    					setItemChecked("annrotater", rotation);
    				}
    				break;
    			case 11:
    				setItemChecked("annedittext", false);
    				break;
    			case 13:
    				setItemChecked("annedittext", false);
    				break;
    			default:
    				break;
    			}
    		}

		ItemMap masks = null;

		if (canvas.getSettings() != null) {
			masks = canvas.getSettings().getButtonRestrictions();
		}

		// Restrictions map an item key to type names; an empty list turns the item off for every
		// type, otherwise a case-insensitive match with this subtype's type name turns it off.
		if ((masks != null) && (masks.size() > 0)) {
			String maskValue = annotation.getTypeName(annotation.getSubType(), false)
					.toLowerCase();

			for (int i = 0; i < this.itemCount; i++) {
				AnnotationCallback item = (AnnotationCallback) this.cells
						.itemAt(i);
				String[] stack = (String[]) masks.lookup(item.getKey());
				if (stack != null) {
					if (stack.length == 0) {
						setItemChecked(item.getName(), false);
					} else {
						for (int j = 0; j < stack.length; j++) {
							if (stack[j].toLowerCase().equals(maskValue)) {
								setItemChecked(item.getName(), false);
							}
						}
					}
				}
			}

			// paintEnabled is recomputed only when restrictions exist: it stays true if any item
			// is still checked after them.
			this.paintEnabled = false;

			for (int i = 0; i < this.itemCount; i++) {
				AnnotationCallback item = (AnnotationCallback) this.cells
						.itemAt(i);
				if (item.isChecked()) {
					this.paintEnabled = true;
					return;
				}
			}
			return;
		}
		} catch (Exception ignored) {
		}
    }

    /**
     * Names match case-insensitively and every item with the name is set; a null name does
     * nothing.
     */
    private final void setItemChecked(String string, boolean value) {
        if (string == null) {
            return;
        }
        try {
            String name = string.toLowerCase();
            for (int i = 0; i < this.itemCount; i++) {
                AnnotationCallback cell = (AnnotationCallback) this.cells
                        .itemAt(i);

                String itemName = cell.getName();
                if ((itemName != null) && (itemName.toLowerCase().equals(name))) {
                    cell.setChecked(value);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the index of the last matching item, or -1 when none matches or the name is null.
     */
    private final int setItemActive(String itemName, boolean value) {
        int itemIndex = -1;

        if (itemName == null) {
            return itemIndex;
        }
        try {
            String name = itemName.toLowerCase();

            for (int i = 0; i < this.itemCount; i++) {
                AnnotationCallback cell = (AnnotationCallback) this.cells
                        .itemAt(i);

                String cellName = cell.getName();
                if ((cellName != null) && (cellName.toLowerCase().equals(name))) {
                    itemIndex = i;
                    cell.setActive(value);
                    // Deactivating the selected item clears the selection, and any inactive item
                    // is reset to state 0.
                    if (value) {
                        continue;
                    }
                    if (i == this.selectedIndex) {
                        this.selectedIndex = -1;
                    }
                    if (cell.getState() != 0)
                        cell.setState(0);
                }
            }
        } catch (Exception ignored) {}

        return itemIndex;
    }

    public final void refreshItem(Annotation annotation, Graphics g2,
                                  DocumentPanel parentPanel, ProgressListener parentProgList) {
        try {
        	// No selected item means nothing to refresh.
        	if (this.selectedIndex < 0) {
        		return;
        	}
			AnnotationCallback cell = (AnnotationCallback) this.cells
                    .itemAt(this.selectedIndex);

			// The start item shows transparency for types 7 and 9, and for type 7 addTool also
			// mirrors strikethrough; items repaint only when their value changes.
			if ((this.startHandle != null) && (cell.equals(this.startHandle))) {
				if ((annotation.getType() == 7)
						|| (annotation.getType() == 9)) {
					int varia = 0;
					if (annotation.isTransparent()) {
						varia = 1;
					}
					if (this.startHandle.getValue() != varia) {
						this.startHandle.setValue(varia);
						paintItem(cell, g2, parentPanel, parentProgList, false,
								annotation);
					}
				}

				if (annotation.getType() == 7) {
					int varia = 0;
					if (annotation.isStrikethrough()) {
						varia = 1;
					}

					if (this.addTool.getValue() != varia) {
						this.addTool.setValue(varia);
						paintItem(cell, g2, parentPanel, parentProgList, false,
								annotation);
					}
				}
			}

			if ((this.endHandle != null) && (cell.equals(this.endHandle))
					&& ((annotation.getType() == 7) || (annotation.getType() == 9))) {
				syncTextItem(g2, annotation, parentPanel, parentProgList);
			}

			// The clipboard item shows 1 when a type 6 annotation's angle is flipped.
			if ((this.clipboard != null) && (cell.equals(this.clipboard))
					&& (annotation.getType() == 6)) {
				int varia = 0;

				if (annotation.isAngleFlipped()) {
					varia = 1;
				}

				if (this.clipboard.getValue() != varia) {
					this.clipboard.setValue(varia);
					paintItem(cell, g2, parentPanel, parentProgList, false, annotation);
				}
			}
        } catch (Exception ignored) {}
    }

    public final void refreshAllItems(boolean active, Graphics g2,
            DocumentPanel parentPanel, ProgressListener parentProgList) {
        try {
            for (int i = 0; i < this.itemCount; i++) {
                AnnotationCallback cell = (AnnotationCallback) this.cells
                        .itemAt(i);
                String itemName = cell.getName();
                if (itemName == null) {
                    continue;
                }
                // items whose name ends in "2" keep their own active state
                if (!itemName.endsWith("2")) {
                    cell.setActive(active);
                }
                // Inactive items drop to state 0; the selected active item is raised to state 2
                // and painted as selected.
                if (!cell.isActive()) {
                    if (cell.getState() != 0)
                        cell.setState(0);
                } else if ((i == this.selectedIndex)
                        && (cell.getState() != 2)) {
                    cell.setState(2);
                }

                Annotation annotation = canvas
                        .getSelectedAnnotation();
                if (i == this.selectedIndex)
                    paintItem(cell, g2, parentPanel, parentProgList, true,
                            annotation);
                else
                    paintItem(cell, g2, parentPanel, parentProgList, false,
                            annotation);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the active flag of the first item with this name, compared case-insensitively, and
     * true when no item matches, the name is null or lookup fails.
     */
    private final boolean hasStyle(String string) {
        try {
            if (string != null) {
                String name = string.toLowerCase();
                for (int i = 0; i < this.itemCount; i++) {
                    AnnotationCallback cell = (AnnotationCallback) this.cells
                            .itemAt(i);
                    String itemName = cell.getName();
                    if ((itemName != null) && (itemName.toLowerCase().equals(name))) {
                        return cell.isActive();
                    }
                }
            }
        } catch (Exception ignored) {}

        return true;
    }

    /**
     * index is passed on to drawSelection as given; paintAnnotation supplies a one-unit scaled
     * line width here.
     */
    protected final Rect computeItemBounds(Graphics g2, Annotation annotation,
                                           PointList points, Component parentComp, DocumentPanel parentPanel, int index, ProgressListener parentProgList) {
        return drawSelection(g2, annotation, points, parentComp, parentPanel,
                index, null, true, parentProgList, false, false);
    }

}
