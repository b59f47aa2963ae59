/*
 * Lays out a string with a bitmap font into per-character boxes and can paint it into an 8-bit
 * raster image whose palette is built here. drawText forwards to layoutAndDrawText and hands any
 * failure to the application handler. A layout pass fills the caller's x, y, width and height
 * arrays. It wraps words against a page clip or an area limit and can right-align lines. A drawing
 * pass renders single glyphs or whole runs through the font, gathers each text line and writes it
 * into the image. Positions are then zoomed, the image is transformed, bounds and labels are
 * filled in, and new images get a palette.
 */
package ji.font;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import app.annotate.Annotation;
import ji.awt.Extent;
import ji.awt.ItemMap;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.image.RasterImage;
import ji.io.Log;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**<p>Name: TextRenderer</p>
 * <p>Description: creates bitmap text.</p>
*/
public class TextRenderer
{
	/**
	 * Divisor and floor for the padding around the text: padding = max(font size / scale, scale).
	 * A size 24 font gets 6 pixels and a size 12 font gets 4. The field is public and mutable, so
	 * changing it changes every later layout.
	 */
	public static int scale = 4;
	/**
	 * Packed RGB handed to the font as the highlight colour for the selected part of a run. The
	 * font is reset to no selection right after each successful run render.
	 */
	static final int highlightRgb = (new Color(23,63,109)).getRGB();

	/** @throws Exception */
	public static final RasterImage drawText(RasterImage image, String text, BitmapFont fonts, boolean antialias, boolean removeAntialias, Color foreground, Color background, int rotate, int flip, boolean float_, double scale, Dimension dim, Dimension scaledDim, Rectangle rbounds, Rectangle rimage, boolean bounding, int[] xArray, int[] yArray, int[] widthArray, int heightArray[], String labelArray[], int blockStart, int blockEnd, boolean buildBitmap, ProgressListener progress, DocumentPanel page, String baseName, boolean editable, int imageColorModel, boolean removeFg, boolean grayscale, Dimension dimSize0, Rect actualscaled, double docScaleX, Extent area, double maxWidth, double maxHeight, Extent maxRect, double cutoffaspect, Annotation annotation, int textBoxWidth, int totalTextBoxWidth, double screenDocscalex, double screenDocScaley, boolean centerAxis, boolean area8bpp, int align) throws Exception
	{
		// An empty string is laid out as one space, so a caret slot and a line height still exist.
		if (AppUtil.isEmpty(text)) text = " ";
		RasterImage result = null;
		try {
			result = layoutAndDrawText(image, text, fonts, rotate, flip, float_, scale, dim, scaledDim, rbounds, rimage, foreground, background, antialias, removeAntialias, bounding, xArray, yArray, widthArray, heightArray, labelArray, blockStart, blockEnd, buildBitmap, progress, page, baseName, editable, imageColorModel, removeFg, grayscale, dimSize0, actualscaled, docScaleX, area, maxWidth, maxHeight, maxRect, cutoffaspect, annotation, textBoxWidth, totalTextBoxWidth, screenDocscalex, screenDocScaley, centerAxis, area8bpp, align);
		} catch (Exception exc) {
			// Any failure goes to the application handler and null is returned instead, although
			// the method declares Exception.
			AppUtil.handleException(exc);
		}
		return result;
	}

	/**
	 * Always asks for the masked palette. At the end of layoutAndDrawText this is called with
	 * antialias as floatMode, removeAntialias as flipV, float_ as index, removeFg as cache and
	 * editable in the float_ slot, so the names on the two sides differ.
	 */
	public static final ColorModel createColorModel(boolean floatMode, boolean flipV, Color foreground, Color background, boolean index, boolean cache, boolean float_, boolean grayscale)
	{
		return createIndexColorModel(floatMode, flipV, foreground, background, index, true, cache, float_, grayscale);
	}


	/** @throws Exception */
	public static final RasterImage layoutAndDrawText(RasterImage image, String text, BitmapFont fonts, int rotate, int flip, boolean float_, double zoom, Dimension dim, Dimension scaledDim, Rectangle rbounds, Rectangle rimage, Color foreground, Color background, boolean antialias, boolean removeAntialias, boolean bounding, int[] xArray, int yArray[], int widthArray[], int heightArray[], String labelArray[], int blockStart, int blockEnd, boolean buildBitmap, ProgressListener progress, DocumentPanel page, String baseName, boolean editable, int imageColorModel, boolean removeFg, boolean grayscale, Dimension dimSize0, Rect actualscaled, double docScaleX, Extent area, double maxWidth, double maxHeight, Extent maxRect, double cutoffaspect, Annotation annotation, int textBoxWidth, int totalTextBoxWidth, double screenDocscalex, double screenDocScaley, boolean centerAxis, boolean area8bpp, int align) throws Exception
	{
		// progressFlag turns on per-row progress events, create records that the image needs a
		// palette at the end, and cutHorizontally gates a status report after drawing.
		int	progressFlag = 1,
			cutHorizontally = 0,
			create = 0;
		String becomesText = text;
		long maxSize = 1048576L;
		// Run mode draws each line segment as one string instead of glyph by glyph; either the
		// resource name or the font can turn it on.
		boolean runMode = Resources.prefersRuns(baseName);
		double scaleAdjusted = FontFactory.getScaleFactor();
		if (fonts.prefersRuns()) runMode = true;
		// quarter turns exchange the width and height limits
		switch (rotate) {
			case 90:
			case 270:
				// The swap is made on the caller's own Extent objects, so after a 90 or 270 degree
				// call they come back with width and height exchanged.
				if (area != null) {
					long swap = area.width;
					area.width = area.height;
					area.height = swap;
				}
				if (maxRect != null) {
					long swap = maxRect.width;
					maxRect.width = maxRect.height;
					maxRect.height = swap;
				}
				break;
			default:
				break;
		}
		// A non-positive factory factor leaves the zoom as given; zoom 1.5 with factor 2 becomes
		// 3.
		if (scaleAdjusted > 0.0) zoom *= scaleAdjusted;
		GlyphResult result = new GlyphResult();
		if (AppUtil.isEmpty(becomesText)) becomesText = " ";
		boolean visibleArray[] = null;
		if (!AppUtil.isEmpty(becomesText)) {
			// One slot more than the text: the extra slot is the caret position after the last
			// character, filled after the layout loop.
			visibleArray = new boolean[becomesText.length() + 1];
		}
		if (!AppUtil.isEmpty(becomesText) && fonts != null) {
			int mirrorX = 0;
			int reverseLines = 0;
			int flipV = (flip & 1) > 0 ? 1 : 0;
			char[] c = becomesText.toCharArray();
			int length = c.length;
			// With line reversal the text is split at every \n or \r, so a \r\n pair yields an
			// empty line between. The lines are joined back in reverse order with \n and the
			// character array is rebuilt from the result.
			if (reverseLines != 0) {
				ItemMap lines = new ItemMap("jiUtil9"); //-- reverse line order
				String a = "";
				for (int i = 0; i < length; i++) {
					if (c[i] != '\n' && c[i] != '\r') {
						a += String.valueOf(c[i]);
					} else {
						lines.add(a);
						a = "";
					}
				}
				if (!a.equals("")) {
					lines.add(a);
				}
				becomesText = "";

				for (int i = 0; i < lines.size(); i++) {
					if (!becomesText.equals("")) becomesText += "\n";
					becomesText += (String) lines.get(lines.size() - i - 1);
				}
				c = becomesText.toCharArray();
				lines.clear();
			}

			int lineWidth = 0;
			int maxLineWidth = 0;
			int padding = Math.max(fonts.getSize() / TextRenderer.scale, TextRenderer.scale);
			// The height starts at one line plus padding, and each later line adds one font
			// height. The pen starts half the padding in from the top-left, for example at 3,3 for
			// padding 6.
			int totalHeight = fonts.getHeight() + padding;
			int xt = padding / 2;
			int yt = padding / 2;
			boolean autowrap = FeatureFlags.isEnabled(42);
			// marks characters where a wrapped line begins
			boolean[] sel = new boolean[c.length];
			int lineBreaks = 0;
			// Wrap slack is a quarter of the width of "W" less its 4 extra pixels, and a quarter
			// of the line height less 4. A "W" 28 wide gives 6.
			int wrapMarginX = (fonts.textWidth(page, "W", false, progress) - 4) / 4;
			int wrapMarginY = (fonts.getHeight() - 4) / 4;
			// bring the angle to a non-negative value
			int angle;
			// For example, textBoxWidth 0 and an annotation rotation of 90 give -90, which becomes
			// 270.
			for (angle = textBoxWidth - (annotation != null ? annotation.getRotation() : 0); angle < 0; angle += 360) {}
			// Without an area limit, wrapping is kept only for text with no rotation, no box angle
			// and no transform flags.
			if (area == null) {
				if (annotation != null && annotation.getRotation() != 0.0) autowrap = false;
				if (angle != 0) autowrap = false;
				if (annotation != null && annotation.getTransformFlags() != 0) autowrap = false;
			}
			Rect visibleRect = null;
			if (actualscaled != null) visibleRect = new Rect(actualscaled);
			Rect clipRect = null;
			// The clip rectangle is the page size in screen pixels, anchored at 0,0; the
			// clip-based wrap test compares candidate lines against it.
			if (dimSize0 != null) clipRect = new Rect(0L, 0L, (int)(dimSize0.width * screenDocscalex), (int)(dimSize0.height * screenDocScaley));

			// Layout pass: every character gets its box before any drawing. A wrap can move i back
			// to the start of a word, so that word is laid out again on the new line.
			for (int i = 0; i < length; i++) {
				visibleArray[i] = true;
				// Each write is guarded by that array's own length, so short arrays are simply not
				// filled past their end.
				if (i < heightArray.length) heightArray[i] = fonts.getHeight();
				if (i < xArray.length) xArray[i] = xt;
				if (i < yArray.length) yArray[i] = yt;

				// With option 26, a character is marked hidden when its scaled y passes the limit
				// height. It is also hidden when its scaled x plus the annotation origin passes
				// the page width, which is tested only when not flipped vertically. Any exception
				// here leaves the character visible.
				if (page != null && page.hasOption(26)) {
					try {
						if (area != null && maxRect != null && maxWidth > 0.0 && maxHeight > 0.0 && annotation != null) {
							if ((int)Math.ceil(yt * docScaleX) > maxRect.height)
								visibleArray[i] = false;
							else if (flipV == 0 && (int)(Math.ceil(xt * docScaleX) + annotation.getOrigin().x) > dimSize0.width)
								visibleArray[i] = false;
						}
					} catch (Exception exc) {}
				}

				if (c[i] != '\n' && c[i] != '\r') {
					// Each font width carries 4 extra pixels that are removed here and again when
					// drawing, so layout and drawing advance the pen by the same amount.
					int padRight = fonts.textWidth(page, "" + c[i], runMode, progress) - 4;
					// Clip-based wrap. The line so far, plus this character, plus the margin, and
					// one more line height are scaled to document pixels and placed at the visible
					// origin. If clipping to the page changes its x, y or width, the line
					// overflows; a height change alone does not count. The first character is
					// never tested.
					if (autowrap && actualscaled != null && dimSize0 != null && i > 0) {
						int overflow = 0;
						Rect vr = new Rect(visibleRect.x, visibleRect.y,
								(long)(docScaleX * (lineWidth + padRight + wrapMarginX)),
								(long)(docScaleX * (totalHeight + fonts.getHeight() + wrapMarginY)));
						Rect vr2 = clipRect.intersection(vr);
						if (vr2.x != vr.x) overflow = 1;
						if (vr2.y != vr.y) overflow = 1;
						if (vr2.width != vr.width) overflow = 1;
						if (overflow != 0) {
							int cutAt = -1;
							// Searches back for a space or NUL to break after, stopping at a
							// newline or an earlier wrap start, so a break stays inside the
							// current line. Index 0 is never a break point.
							for (int j2 = i - 1; j2 > 0; j2--) {
								if (c[j2] == ' ' || c[j2] == '\0') {
									cutAt = j2 + 1;
									break;
								}
								if (sel[j2] || c[j2] == '\n') {
									break;
								}
							}
							// i moves to the first letter of the last word, which is laid out
							// again at the start of the new line; its width is measured again
							// first.
							if (cutAt > 0) {
								i = cutAt;
								padRight = fonts.textWidth(page, "" + c[i], runMode, progress) - 4;
							}
							// In run mode a line with no space is broken only when there is no
							// maxRect; otherwise it keeps running past the edge.
							if (!runMode || cutAt > 0 || maxRect == null) {
								lineWidth = 0;
								yt += fonts.getHeight();
								xt = padding / 2;
								yArray[i] = yt;
								xArray[i] = xt;
								sel[i] = true;
								// With maxRect, a new line above its height is marked visible and
								// counted in totalHeight; a line below it is counted only when
								// flag 247 is off. Without maxRect the line is always counted, and
								// flag 247 also marks it visible.
								if (maxRect != null) {
									if (yt < maxRect.height) {
										visibleArray[i] = true;
										totalHeight += fonts.getHeight();
									} else if (!FeatureFlags.isEnabled(247)) {
										totalHeight += fonts.getHeight();
									}
								} else if (FeatureFlags.isEnabled(247)) {
									visibleArray[i] = true;
									totalHeight += fonts.getHeight();
								} else {
									totalHeight += fonts.getHeight();
								}
								lineBreaks++;
							}
						}
					}
					// Area-based wrap, compared in zoomed units against area.width. For lineWidth
					// 100, padRight 10, wrapMarginX 6, offset 0 and zoom 2, (int)(2 * 113) = 226
					// wraps when area.width is 220. Flag 247 subtracts a sixteenth of the
					// character width.
					if (autowrap && area != null && maxWidth > 0.0 && i > 0) {
						int offset;
						if (FeatureFlags.isEnabled(247)) {
							offset = padRight / 16;
						} else {
							offset = 0;
						}
						if ((int)(zoom * (lineWidth + padRight + wrapMarginX / 2 - offset)) > (int)area.width) {
							int cutAt = -1;
							// Same backward search as the clip-based wrap, but only a space counts
							// as a break point here.
							for (int j2 = i - 1; j2 > 0; j2--) {
								if (c[j2] == ' ') {
									cutAt = j2 + 1;
									break;
								}
								if (sel[j2] || c[j2] == '\n') {
									break;
								}
							}
							if (cutAt > 0) {
								i = cutAt;
								padRight = fonts.textWidth(page, "" + c[i], runMode, progress) - 4;
							}
							// Under flag 247 a run-mode line with no space found is still broken,
							// at the current character.
							if (!runMode || cutAt > 0 || FeatureFlags.isEnabled(247)) {
								lineWidth = 0;
								yt += fonts.getHeight();
								xt = padding / 2;
								yArray[i] = yt;
								xArray[i] = xt;
								if (maxRect != null) {
									if (yt < maxRect.height) {
										visibleArray[i] = true;
										totalHeight += fonts.getHeight();
									} else if (!FeatureFlags.isEnabled(247)) {
										totalHeight += fonts.getHeight();
									}
								} else {
									if (FeatureFlags.isEnabled(247)) {
										visibleArray[i] = true;
									}
									totalHeight += fonts.getHeight();
								}
								sel[i] = true;
								lineBreaks++;
							}
						}
					}
					// The pen and the line width advance by the trimmed width; a character moved
					// by a wrap has already been placed at padding / 2 on the new line.
					if (i < widthArray.length) widthArray[i] = padRight;
					xt += padRight;
					lineWidth += padRight;
				} else {
					// A \n or \r ends the line with zero width, so \r\n counts as two breaks and
					// adds two heights.
					lineWidth = 0;
					totalHeight += fonts.getHeight();
					yt += fonts.getHeight();
					xt = padding / 2;
					if (i < widthArray.length) widthArray[i] = 0;
				}
				// maxLineWidth is the widest line in unzoomed pixels; it feeds alignment and the
				// image width.
				maxLineWidth = Math.max(maxLineWidth, lineWidth);
			}
			try {
				// The trailing slot at xArray.length - 1 gets the pen position after the last
				// character with zero width. If the arrays are too short the exception is printed,
				// not thrown.
				xArray[xArray.length - 1] = xt;
				yArray[xArray.length - 1] = yt;
				heightArray[xArray.length - 1] = fonts.getHeight();
				widthArray[xArray.length - 1] = 0;
			} catch (Exception exc) { exc.printStackTrace(); }
			try {
				if (area != null && maxRect != null && maxWidth > 0.0 && maxHeight > 0.0 && yt > maxRect.height)
					visibleArray[xArray.length - 1] = false;
			} catch (Exception exc) { exc.printStackTrace(); }

			int halfLeading = padding / 2;
			int justify = 0;
			// Only align 1 changes anything; every other value leaves lines starting at padding /
			// 2.
			switch (align) {
				case 1:
					justify = 1;
					break;
				default:
					break;
			}
			int boxWidth = 0;
			// The area width is converted back to unzoomed pixels. When it is known, lines align
			// to it instead of to the widest line.
			if (area != null && area.width != 0 && zoom != 0) {
				boxWidth = (int)(area.width / zoom);
			}
			// right-align every line against the widest line or the box width
			if (justify != 0) {
				if (boxWidth > 0) {
					maxLineWidth = boxWidth;
				}
				int line_begin = 0;
				for (int i = 0; i < xArray.length - 1; i++) {
					int newline = c[i] != '\n' && c[i] != '\r' ? 0 : 1;
					// A line ends at a newline, where e is the newline itself, or just before a
					// wrap start. The shift is maxLineWidth minus the line's right edge minus
					// halfLeading: 200, 150 + 10 and 3 give 37. A space as the very last character
					// gets zero width, and that width joins the shift. Positions are clamped at 0.
					if (newline != 0 || sel[i]) {
						int e = i;
						if (sel[i]) e = i - 1;
						int left = maxLineWidth - (xArray[e] + widthArray[e]) - halfLeading;
						int trailingChecked = 0;
						for (int b = e; b >= line_begin; b--) {
							if (trailingChecked == 0 && c[b] == ' ') {
								left += widthArray[b];
								widthArray[b] = 0;
								trailingChecked = 1;
							} else {
								trailingChecked = 1;
							}
							xArray[b] += left;
							if (xArray[b] < 0) xArray[b] = 0;
						}
						// The next line begins at the wrap start itself, or after the newline.
						line_begin = i;
						if (newline != 0) line_begin++;
					}
				}
				// The last line has no terminator, so it is shifted using the trailing caret slot
				// as its right edge.
				if (xArray != null && xArray.length > 0) {
					int lineHorizontal = maxLineWidth - xArray[xArray.length - 1] - halfLeading;
					for (int b = xArray.length - 1; b >= line_begin; b--) {
						xArray[b] += lineHorizontal;
						if (xArray[b] < 0) xArray[b] = 0;
					}
				}
			}
			// Drawing starts at the first character's x after alignment, so right-aligned text
			// starts indented.
			int originX = 0;
			int horizontal;
			if (xArray.length > 0)
				horizontal = originX + xArray[0];
			else
				horizontal = originX + halfLeading;
			// The image width adds the padding and 2 more pixels to the widest line.
			int counterRightEdge = maxLineWidth + padding + 2;
			int counterBottomEdge = totalHeight;
			// Flag 247 builds an area from the zoomed text size when none was given, and widens
			// the image by the font size.
			if (area == null && FeatureFlags.isEnabled(247)) {
				maxWidth = (int)(counterRightEdge * zoom);
				maxHeight = (int)(totalHeight * zoom);
				area = new Extent((int)maxWidth, (int)maxHeight);
				counterRightEdge += fonts.getSize();
			} else if (FeatureFlags.isEnabled(247)) {
				counterRightEdge += fonts.getSize();
			}
			// The row stride is taken before the clamp below, so line buffers keep the full width
			// even when the image is narrower.
			int rowStride = counterRightEdge;
			// Clamps to the area in unzoomed pixels and never below 1: an area 300 wide at zoom 2
			// allows at most 150.
			if (area != null && maxWidth > 0.0 && maxHeight > 0.0) {
				counterRightEdge = Math.max(Math.min(counterRightEdge, (int)(area.width / zoom)), 1);
				Math.min(maxLineWidth, (int)(area.width / zoom));
				counterBottomEdge = Math.max(Math.min(totalHeight, (int)(area.height / zoom)), 1);
				totalHeight = counterBottomEdge;
			}
			// rimage receives the unzoomed image size.
			rimage.width = counterRightEdge;
			rimage.height = totalHeight;
			// A supplied image is kept and nothing is drawn into it. If a bitmap was requested, it
			// still gets a new palette at the end.
			if (image != null) {
				if (buildBitmap) {
					create = 1;
				}
				result.image = image;
				buildBitmap = false;
			}
			if (buildBitmap) {
				if (result.image == null) {
					result.image = new RasterImage(totalHeight, counterRightEdge, page, maxSize, baseName, editable, 1);
					create = 1;
				}
				result.image.clear();
				// Clipped is reset here and set again only by a flush that cuts a line at the
				// bottom edge.
				if (annotation != null) {
					annotation.setClipped(false);
				}
			}
			if (result.image != null) {
				result.image.setBounding(bounding);
			}
			result.width = counterRightEdge;
			result.height = totalHeight;
			result.text = becomesText;
			// dim receives the unzoomed size; scaledDim is filled after zooming.
			dim.width = result.width;
			dim.height = result.height;

			int penX = horizontal;
			int rowY = 0;
			RasterImage glyphImage = null;
			int rowExtent = 0;
			// buf holds one text line, rowStride bytes per row for one font height, and blank is
			// an all-zero copy used to clear it after each flush. Under flag 247 no buffer is
			// made, and glyph images are written to the raster directly.
			int offset = rowStride * fonts.getHeight();
			byte buf[] = null;
			byte blank[] = null;
			if (!FeatureFlags.isEnabled(247)) {
				buf = new byte[offset];
				blank = new byte[offset];
			}

			// Drawing pass. Characters with negative positions are skipped, and in run mode the
			// inner loop advances ic over the whole segment.
			for (int ic = 0; ic < length; ic++) {
				if (xArray[ic] >= 0 && yArray[ic] >= 0) {
					int selFlag;
					// The selection includes both blockStart and blockEnd.
					if (ic >= blockStart && ic <= blockEnd) {
						selFlag = 1;
					} else {
						selFlag = 0;
					}
					char ch;
					if (ic >= length) {
						ch = ' ';
					} else {
						int newline = c[ic] != '\n' && c[ic] != '\r' ? 0 : 1;
						if (newline == 0 && !sel[ic]) {
							ch = c[ic];
						} else {
							// For right-aligned text, the pen for the next line is read from the
							// layout: the character after a newline, or the wrap start itself.
							if (justify != 0) {
								if (newline != 0) {
									if (ic == xArray.length) {
										horizontal = boxWidth - xArray[ic];
									} else {
										horizontal = xArray[ic + 1];
									}
								} else if (sel[ic]) {
									if (ic == xArray.length) {
										horizontal = boxWidth - xArray[ic];
									} else {
										horizontal = xArray[ic];
									}
								}
							}
							// flush the finished line into the image
							if (buildBitmap) {
								try {
									// centerAxis paints a band of value 1 across the middle rows,
									// from the line start to rowExtent - 2. boldSize is height /
									// 30, so a 60-pixel line fills rows 28 to 31.
									boolean bold = centerAxis;
									if (FeatureFlags.isEnabled(247) && Environment.isSimplified()) {
										bold = false;
									}
									if (bold && buf != null) {
										int boldSize = (int)((double)fonts.getHeight() / 30);
										int begin = fonts.getHeight() / 2 - boldSize;
										int end = fonts.getHeight() / 2 + boldSize;
										int extent = rowExtent - 1;
										for (int i2 = begin; i2 < end; i2++) {
											int offset2 = i2 * rowStride;
											for (int j2 = horizontal; j2 < extent; j2++) {
												buf[j2 + offset2] = 1;
											}
										}
									}
									if (area != null && maxHeight > 0) {
										try {
											if (buf != null || glyphImage != null) {
												int rows;
												// A line running more than half a line past
												// counterBottomEdge marks the annotation clipped,
												// and any overrun writes only the rows above the
												// edge. With edge 100 and height 30, rowY 90 gives
												// 120 > 115, so it is clipped with 10 rows; rowY 80
												// writes 20 rows without the flag.
												if (rowY + fonts.getHeight() > counterBottomEdge + fonts.getHeight() / 2) {
													if (annotation != null) {
														annotation.setClipped(true);
													}
													rows = counterBottomEdge - rowY;
												} else if (rowY + fonts.getHeight() > counterBottomEdge) {
													rows = counterBottomEdge - rowY;
												} else {
													rows = fonts.getHeight();
												}
												if (buf != null) {
													result.image.setRows(rowY, buf, rowStride, rows);
												} else if (glyphImage != null) {
													// Without a line buffer, glyph image rows are copied
													// into one reused row shifted right by the line
													// start. They are written one row at a time, with a
													// progress event per row.
													byte rowBytes[] = null;
													for (int i = 0; i < rows; i++) {
														if (horizontal > 0) {
															byte[] glyphRow = glyphImage.getRow(i);
															if (rowBytes == null) {
																rowBytes = new byte[Math.max(glyphRow.length, rowStride) + horizontal];
															}
															System.arraycopy(glyphRow, 0, rowBytes, horizontal, glyphRow.length);
															result.image.setRows(rowY + i, rowBytes, rowStride, 1);
														} else {
															result.image.setRows(rowY + i, glyphImage.getRow(i), rowStride, 1);
														}
														if (progressFlag != 0) {
															reportProgress(progress, 100 * i / rows, page);
														}
													}
												}
											}
										} catch (Exception exc) {
											if (!AppUtil.isDebug()) {}
											exc.printStackTrace();
										}
									} else if (buf != null) {
										result.image.setRows(rowY, buf, rowStride, fonts.getHeight());
									} else if (glyphImage != null) {
										int lineHeight = fonts.getHeight();
										byte rowBytes[] = null;
										for (int i = 0; i < lineHeight; i++) {
											if (horizontal > 0) {
												byte[] glyphRow = glyphImage.getRow(i);
												if (rowBytes == null) {
													rowBytes = new byte[glyphRow.length + horizontal];
												}
												System.arraycopy(glyphRow, 0, rowBytes, horizontal, glyphRow.length);
												result.image.setRows(rowY + i, rowBytes, rowExtent, 1);
											} else {
												result.image.setRows(rowY + i, glyphImage.getRow(i), rowExtent, 1);
											}
											if (progressFlag != 0) {
												reportProgress(progress, 100 * i / lineHeight, page);
											}
										}
									}
									// Clearing the buffer keeps this line's pixels out of the next
									// line.
									if (buf != null) {
										System.arraycopy(blank, 0, buf, 0, offset);
									}
								} catch (Exception exc) { exc.printStackTrace(); }
							}
							// A newline is not drawn. A wrap start falls through and is drawn as
							// the first character of its new line.
							rowExtent = 0;
							penX = horizontal;
							rowY += fonts.getHeight();
							if (newline != 0 || !sel[ic]) {
								continue;
							}
							ch = c[ic];
						}
					}
					int runWidth = 0;
					StringBuffer run = null;
					int pixCount = 0;
					int selStartFrag = -1;
					int selEndFrag = -1;
					if (runMode) {
						// collect the rest of the line into one run
						run = new StringBuffer();
						run.append(c[ic]);
						int j2 = 0;
						// selStartFrag and selEndFrag are positions inside the run of the first
						// and last selected characters that were appended. A single selected
						// character gives both the same value.
						if (ic >= blockStart && ic <= blockEnd) {
							selStartFrag = j2;
						}
						j2++;
						// The first character is always appended, but only a visible one sets
						// pixCount. Later hidden characters are consumed without being appended.
						if (visibleArray[ic]) {
							pixCount = 1;
						}
						while (ic + 1 < length && c[ic + 1] != '\n' && c[ic + 1] != '\r' && !sel[ic + 1]) {
							ic++;
							if (visibleArray[ic]) {
								if (ic >= blockStart && ic <= blockEnd) {
									if (selStartFrag < 0) {
										selStartFrag = j2;
									} else {
										selEndFrag = j2;
									}
								}
								run.append(c[ic]);
								pixCount = 1;
								j2++;
							}
						}
						if (selStartFrag > -1 && selEndFrag < 0) {
							selEndFrag = selStartFrag;
						}
						// A segment with nothing visible is neither measured nor rendered, and its
						// width stays 0.
						if (pixCount != 0) {
							runWidth = fonts.runWidth(page, run.toString(), true, true, progress);
						}
					} else {
						pixCount = 1;
						runWidth = fonts.textWidth(page, "" + ch, false, progress);
					}
					int letterWidth = runWidth - 4;
					char glyphChar = ch;
					if (buildBitmap) {
						int lineHeight = fonts.getHeight();
						byte[] glyph = null;
						if (runMode) {
							if (pixCount != 0) {
								// The highlight spans the selected part of the run and is cleared
								// after a successful render.
								fonts.setHighlight(TextRenderer.highlightRgb, selStartFrag, selEndFrag);
								GlyphResult render = fonts.render(page, run.toString(), true, centerAxis, area8bpp, true, progress);
								if (render == null) {
									Log.write(baseName, "*** HELP! *** no font item!");
								} else {
									fonts.setHighlight(TextRenderer.highlightRgb, -1, -1);
									if (render.glyphImage != null) {
										glyphImage = render.glyphImage;
									} else if (render.pixels != null) {
										// Rendered pixels are copied into glyph, which is laid out
										// runWidth bytes per row.
										byte[] pixels = render.pixels;
										glyph = new byte[pixels.length];
										System.arraycopy(pixels, 0, glyph, 0, pixels.length);
									}
								}
							}
						} else {
							GlyphResult render = fonts.render(page, "" + glyphChar, false, centerAxis, area8bpp, false, progress);
							if (render == null) {
								Log.write(baseName, "*** HELP! *** no font item!");
							} else if (render.glyphImage != null) {
								glyphImage = render.glyphImage;
							} else {
								glyph = new byte[render.pixels.length];
								System.arraycopy(render.pixels, 0, glyph, 0, glyph.length);
							}
						}
						// copy the glyph rows into the line buffer; zero pixels of selected text become -56
						if (reverseLines != 0) {
							if (selFlag != 0 && !runMode) {
								if (mirrorX != 0) {
									if (pixCount != 0) {
										// Rows are written bottom-up into the line buffer, turning
										// the line upside down. Source rows are runWidth wide, but
										// only letterWidth bytes are copied, dropping the 4 extra
										// columns.
										for (int row = 0; row < lineHeight; row++) {
											int src = row * runWidth;
											// Mirrored text is written right to left, starting at
											// rowStride - penX.
											int dst = (lineHeight - row - 1) * rowStride + rowStride - penX;
											for (int k = 0; k < letterWidth; k++) {
												byte pixel = glyph[src + k];
												if (pixel == 0) {
													pixel = -56;
												}
												buf[dst - k - 1] = pixel;
											}
										}
									}
									// For mirrored text, rowExtent is measured from the right edge
									// of the buffer.
									rowExtent = Math.max(rowExtent, rowStride - (penX + letterWidth) - 1);
								} else {
									if (pixCount != 0) {
										for (int row = 0; row < lineHeight; row++) {
											int src = row * runWidth;
											int dst = (lineHeight - row - 1) * rowStride + penX;
											for (int k = 0; k < letterWidth; k++) {
												byte pixel = glyph[src + k];
												if (pixel == 0) {
													pixel = -56;
												}
												buf[dst + k] = pixel;
											}
										}
									}
									rowExtent = Math.max(rowExtent, penX + letterWidth);
								}
							} else if (mirrorX != 0) {
								if (pixCount != 0) {
									for (int row = 0; row < lineHeight; row++) {
										int src = row * runWidth;
										int dst = (lineHeight - row - 1) * rowStride + rowStride - penX;
										for (int k = 0; k < letterWidth; k++) {
											buf[dst - k - 1] = glyph[src + k];
										}
									}
								}
								rowExtent = Math.max(rowExtent, rowStride - (penX + letterWidth) - 1);
							} else {
								if (pixCount != 0) {
									for (int row = 0; row < lineHeight; row++) {
										int src = row * runWidth;
										int dst = (lineHeight - row - 1) * rowStride + penX;
										for (int k = 0; k < letterWidth; k++) {
											buf[dst + k] = glyph[src + k];
										}
									}
								}
								rowExtent = Math.max(rowExtent, penX + letterWidth);
							}
						} else if (mirrorX != 0) {
							if (selFlag != 0 && !runMode) {
								if (pixCount != 0) {
									for (int row = 0; row < lineHeight; row++) {
										int src = row * runWidth;
										// Mirrored rows are written from the right end of the
										// buffer row, leftwards.
										int dst = row * rowStride + rowStride - penX - 1;
										for (int k = 0; k < letterWidth; k++) {
											byte pixel = glyph[src + k];
											if (pixel == 0) {
												pixel = -56;
											}
											buf[dst - k] = pixel;
										}
									}
								}
								rowExtent = Math.max(rowExtent, rowStride - (penX + letterWidth) - 1);
							} else {
								if (pixCount != 0) {
									for (int row = 0; row < lineHeight; row++) {
										int src = row * runWidth;
										int dst = row * rowStride + rowStride - penX - 1;
										for (int k = 0; k < letterWidth; k++) {
											buf[dst - k] = glyph[src + k];
										}
									}
								}
								rowExtent = Math.max(rowExtent, rowStride - (penX + letterWidth) - 1);
							}
						} else {
							if (pixCount != 0) {
								// A copy that would run past either array is ignored, but the zero
								// replacement still runs on whatever the buffer holds in that
								// span.
								if (selFlag != 0 && !runMode && buf != null) {
									for (int row = 0; row < lineHeight; row++) {
										int src = row * runWidth;
										int dst = row * rowStride + penX;
										try {
											System.arraycopy(glyph, src, buf, dst, letterWidth);
										} catch (Exception exc) {}
										for (int k = 0; k < letterWidth; k++) {
											if (buf[dst + k] == 0) {
												buf[dst + k] = -56;
											}
										}
									}
								} else {
									if (buf != null) {
										for (int row = 0; row < lineHeight; row++) {
											int src = row * runWidth;
											int dst = row * rowStride + penX;
											// The first row that fails to copy, such as a glyph
											// wider than the space left in the stride, ends this
											// glyph.
											try {
												System.arraycopy(glyph, src, buf, dst, letterWidth);
											} catch (Exception exc) {
												break;
											}
										}
									} else if (glyphImage != null) {
										byte rowBytes[] = null;
										for (int row = 0; row < lineHeight; row++) {
											if (penX > 0) {
												// The glyph row is laid over the image row at the pen, so the
												// glyphs before it stay; rows or pens outside the image are skipped.
												try {
													byte[] glyphRow = glyphImage.getRow(row);
													rowBytes = result.image.getRow(rowY + row);
													System.arraycopy(glyphRow, 0, rowBytes, penX, Math.min(glyphRow.length, rowBytes.length - penX));
													result.image.setRows(rowY + row, rowBytes, rowBytes.length, 1);
												} catch (Exception exc) {}
											} else {
												// At pen 0 the glyph row is written on its own, with
												// runWidth as its length.
												result.image.setRows(rowY + row, glyphImage.getRow(row), runWidth, 1);
											}
											if (progressFlag != 0) {
												reportProgress(progress, 100 * row / lineHeight, page);
											}
										}
									}
								}
							}
							// rowExtent is the rightmost column written on this line; the next
							// flush uses it.
							rowExtent = Math.max(rowExtent, penX + letterWidth);
						}
					}
					// In run mode the whole segment's width is added at once.
					penX += letterWidth;
				}
			}

			// flush the last line
			if (buildBitmap && rowExtent > 0 && (buf != null || glyphImage != null)) {
				try {
					// The rows of the line below the last one are blanked first, at most one line
					// height and no further than totalHeight.
					int min = Math.min(totalHeight - rowY - fonts.getHeight(), fonts.getHeight());
					if (blank != null) {
						result.image.setRows(rowY + fonts.getHeight(), blank, rowExtent, min);
					} else {
						byte[] blankRow = new byte[rowExtent];
						for (int i = 0; i < min; i++) {
							result.image.setRows(rowY + fonts.getHeight() + i, blankRow, rowExtent, 1);
						}
					}
				} catch (Exception exc) { exc.printStackTrace(); }
				try {
					boolean bold = centerAxis;
					if (FeatureFlags.isEnabled(247) && Environment.isSimplified()) {
						bold = false;
					}
					if (bold && buf != null) {
						int boldSize = (int)((double)fonts.getHeight() / 30);
						// Flag 265 at zooms under 0.16 thickens the band to height / 20 on each
						// side, which is 3 rows instead of 2 for a 60-pixel line.
						if (FeatureFlags.isEnabled(265) && zoom < 0.16) {
							boldSize = (int)((double)fonts.getHeight() / 10 / 2);
						}
						int begin = fonts.getHeight() / 2 - boldSize;
						int end = fonts.getHeight() / 2 + boldSize;
						int extent = rowExtent - 1;
						for (int i2 = begin; i2 < end; i2++) {
							int offset2 = i2 * rowStride;
							for (int j2 = horizontal; j2 < extent; j2++) {
								buf[j2 + offset2] = 1;
							}
						}
					}
					// Same bottom clipping and row writing as the flush inside the loop, applied
					// to the last line.
					if (area != null && maxHeight > 0) {
						try {
							int rows;
							if (rowY + fonts.getHeight() > counterBottomEdge + fonts.getHeight() / 2) {
								if (annotation != null) {
									annotation.setClipped(true);
								}
								rows = counterBottomEdge - rowY;
							} else if (rowY + fonts.getHeight() > counterBottomEdge) {
								rows = counterBottomEdge - rowY;
							} else {
								rows = fonts.getHeight();
							}
							if (buf != null) {
								result.image.setRows(rowY, buf, rowStride, rows);
							} else if (glyphImage != null) {
								byte rowBytes[] = null;
								for (int i = 0; i < rows; i++) {
									if (horizontal > 0) {
										byte[] glyphRow = glyphImage.getRow(i);
										if (rowBytes == null) {
											rowBytes = new byte[glyphRow.length + horizontal];
										}
										System.arraycopy(glyphRow, 0, rowBytes, horizontal, glyphRow.length);
										result.image.setRows(rowY + i, rowBytes, rowExtent, 1);
									} else {
										result.image.setRows(rowY + i, glyphImage.getRow(i), rowExtent, 1);
									}
									if (progressFlag != 0) {
										reportProgress(progress, 100 * i / rows, page);
									}
								}
							}
						} catch (Exception exc) {
							if (!AppUtil.isDebug()) {}
							exc.printStackTrace();
						}
					} else if (buf != null) {
						result.image.setRows(rowY, buf, rowStride, fonts.getHeight());
					} else if (glyphImage != null) {
						int lineHeight = fonts.getHeight();
						byte rowBytes[] = null;
						for (int i = 0; i < lineHeight; i++) {
							if (horizontal > 0) {
								byte[] glyphRow = glyphImage.getRow(i);
								if (rowBytes == null) {
									rowBytes = new byte[glyphRow.length + horizontal];
								}
								System.arraycopy(glyphRow, 0, rowBytes, horizontal, glyphRow.length);
								result.image.setRows(rowY + i, rowBytes, rowExtent, 1);
							} else {
								result.image.setRows(rowY + i, glyphImage.getRow(i), rowExtent, 1);
							}
							if (progressFlag != 0) {
								reportProgress(progress, 100 * i / lineHeight, page);
							}
						}
					}
				} catch (Exception exc) { exc.printStackTrace(); }
			}
			try {
				// Positions, sizes and the image size are scaled by the zoom and rounded: width
				// 101 at zoom 1.5 becomes 152. A quarter turn then swaps width and height. A
				// 1-pixel dimension skips scaling but still swaps.
				if (zoom != 0.0) {
					if (result.width > 1 && result.height > 1) {
						int w = (int)Math.round(result.width * zoom);
						int h = (int)Math.round(result.height * zoom);
						// Scaling runs over xArray.length, caret slot included. A shorter
						// companion array throws, which is printed and stops the rest of this
						// block.
						for (int i = 0; i < xArray.length; i++) {
							xArray[i] = (int)Math.round(zoom * xArray[i]);
							yArray[i] = (int)Math.round(zoom * yArray[i]);
							widthArray[i] = (int)Math.round(zoom * widthArray[i]);
							heightArray[i] = (int)Math.round(zoom * heightArray[i]);
						}
						result.width = w;
						result.height = h;
						if (rotate == 90 || rotate == 270) {
							int swap = result.width;
							result.width = result.height;
							result.height = swap;
						}
						scaledDim.width = result.width;
						scaledDim.height = result.height;
					} else {
						if (rotate == 90 || rotate == 270) {
							int swap = result.width;
							result.width = result.height;
							result.height = swap;
						}
						scaledDim.width = result.width;
						scaledDim.height = result.height;
					}
				}
				// An image 1 pixel wide or high is scaled only when the zoom shrinks it; otherwise
				// it is just rotated and flipped at scale 1.
				if (result.image != null) {
					if (result.width > 1 && result.height > 1) {
						result.image.transform(rotate, flip, zoom);
					} else if (zoom < 1.0) {
						result.image.transform(rotate, flip, zoom);
					} else {
						result.image.transform(rotate, flip, 1.0);
					}
				}
				if (result.image != null) {
					result.pixels = result.image.getPixels();
				}
			} catch (Exception exc) {
				if (!AppUtil.isDebug()) {}
				exc.printStackTrace();
			}
			// rbounds becomes the union of all zoomed character boxes, caret slot included.
			try {
				if (xArray.length > 0) {
					int minX = xArray[0];
					int maxX = xArray[0] + widthArray[0];
					int minY = yArray[0];
					int maxY = yArray[0] + heightArray[0];
					for (int i = 0; i < xArray.length; i++) {
						minX = Math.min(minX, xArray[i]);
						maxX = Math.max(maxX, xArray[i] + widthArray[i]);
						minY = Math.min(minY, yArray[i]);
						maxY = Math.max(maxY, yArray[i] + heightArray[i]);
						try {
							// The label is the character code's low byte followed by x, y, width
							// and height with no separators, plus 1002 when selected. 'A' at 3,3
							// sized 10 by 20 gives 653331020. A failure stores a random number
							// instead.
							labelArray[i] = String.valueOf(
								(new StringBuffer(""))
									.append(c[i] & 0xff)
									.append(xArray[i])
									.append(yArray[i])
									.append(widthArray[i])
									.append(heightArray[i]));
							if (i >= blockStart && i <= blockEnd) labelArray[i] += "1002";
						} catch (Exception exc) {
							labelArray[i] = "" + (Math.random() * 10000);
						}
					}
					rbounds.x = minX;
					rbounds.y = minY;
					rbounds.width = maxX - minX;
					rbounds.height = maxY - minY;
				} else {
					rbounds.x = 0;
					rbounds.y = 0;
					rbounds.width = 0;
					rbounds.height = 0;
				}
				// Line reversal and mirroring measure positions back from the height or width of
				// the bounds.
				if (reverseLines != 0) {
					for (int i = 0; i < yArray.length; i++) {
						yArray[i] = rbounds.height - yArray[i];
					}
				}
				if (mirrorX != 0) {
					for (int i = 0; i < xArray.length; i++) {
						xArray[i] = rbounds.width - xArray[i];
					}
				}
			} catch (Exception exc) {
				if (!AppUtil.isDebug()) {}
				exc.printStackTrace();
			}
			if (cutHorizontally != 0) {
				AppUtil.reportStatus(progress, 0, baseName);
			}
			// Only new images, or supplied ones with a bitmap request, get a palette. An editable
			// mode-1 image without antialiasing uses the application default colour as background.
			if (create != 0) {
				if (imageColorModel == 1 && editable && !antialias) {
					background = AppUtil.getDefaultColor();
				}
				result.image.setColorModel(createColorModel(antialias, removeAntialias, foreground, background, float_, removeFg, editable, grayscale));
			}
			result.pixels = null;
			// finishRendering is called only when this method drew the glyphs itself, not when a
			// supplied image was reused.
			if (buildBitmap) {
				fonts.finishRendering();
			}
			// Drawing ends with a progress event of 0, sent with the same command code as the
			// per-row events.
			if (progress != null && progressFlag != 0) {
				progress.eventOccurred(new DocumentCommand(page, 4, "0"));
			}
			return result.image;
		}
		return null;
	}


	/**
	 * Sends a command with code 4 whose text is the percentage, such as "50" half way through a
	 * line; a null listener is ignored.
	 */
	public static final void reportProgress(ProgressListener progress, int q, Object page)
	{
		if (progress != null) {
			progress.eventOccurred(new DocumentCommand(page, 4, "" + q));
		}
	}

	/**
	 * Builds two 256-entry 8-bit palettes that share one alpha table: icm0 as built and icm1 with
	 * every red, green and blue inverted to 255 - v. index picks icm1. In floatMode entry 0 is
	 * transparent; otherwise it is the background.
	 */
	public static final ColorModel createIndexColorModel(boolean floatMode, boolean flipV, Color foreground, Color background, boolean index, boolean mask, boolean cache, boolean float_, boolean grayscale)
	{
		byte[] alpha = new byte[256];
		byte[] red = new byte[256];
		byte[] green = new byte[256];
		byte[] blue = new byte[256];
		IndexColorModel icm0;
		IndexColorModel icm1;
		if (floatMode) {
			if (foreground == null) foreground = Color.black;
			int r0 = foreground.getRed() & 0xFF;
			int g0 = foreground.getGreen() & 0xFF;
			int b0 = foreground.getBlue() & 0xFF;
			if (!mask) {
				// Without a mask, entries 1 to 255 are plain foreground and entry 0 is
				// transparent.
				for (int q = 1; q < 255; q++) {
					alpha[q] = -1;
					red[q] = (byte)r0;
					green[q] = (byte)g0;
					blue[q] = (byte)b0;
				}
				alpha[255] = -1;
				red[255] = (byte)r0;
				green[255] = (byte)g0;
				blue[255] = (byte)b0;
				alpha[0] = 0;
				red[0] = (byte)r0;
				green[0] = (byte)g0;
				blue[0] = (byte)b0;
				if (!grayscale) alpha[255] = 127;
			} else if (cache) {
				// index 0 stays transparent, every other index is opaque foreground
				for (int q = 0; q < 256; q++) {
					if (q > 0)
						alpha[q] = -1;
					else
						alpha[q] = (byte)q;
					red[q] = (byte)r0;
					green[q] = (byte)g0;
					blue[q] = (byte)b0;
				}
			} else {
				if (foreground == null) foreground = Color.black;
				if (background == null) background = Color.white;
				// Blend: entry q moves from background toward foreground by q/255. White to black
				// at q 128 gives 255 + 128 * -255 / 255 = 127.
				int dr = foreground.getRed() - background.getRed();
				int dg = foreground.getGreen() - background.getGreen();
				int db = foreground.getBlue() - background.getBlue();
				int r1 = background.getRed() & 0xFF;
				int g1 = background.getGreen() & 0xFF;
				int b1 = background.getBlue() & 0xFF;
				for (int q = 1; q < 255; q++) {
					alpha[q] = -1;
					red[q] = (byte)(r1 + q * dr / 255);
					green[q] = (byte)(g1 + q * dg / 255);
					blue[q] = (byte)(b1 + q * db / 255);
				}
				alpha[255] = -1;
				red[255] = (byte)r0;
				green[255] = (byte)g0;
				blue[255] = (byte)b0;
				alpha[0] = 0;
				red[0] = (byte)r0;
				green[0] = (byte)g0;
				blue[0] = (byte)b0;
			}
			// Unless grayscale, the top entry gets half alpha (127) after whichever branch filled
			// it.
			if (!grayscale) alpha[255] = 127;
			icm0 = new IndexColorModel(8, 256, red, green, blue, alpha);
			// The inverted palette keeps the same alpha, so only the colours change.
			for (int q = 0; q < 256; q++) {
				red[q] = (byte)(255 - red[q]);
				green[q] = (byte)(255 - green[q]);
				blue[q] = (byte)(255 - blue[q]);
			}
			icm1 = new IndexColorModel(8, 256, red, green, blue, alpha);
		} else {
			if (foreground == null) foreground = Color.black;
			if (background == null) background = Color.white;
			int r0 = foreground.getRed() & 0xFF;
			int g0 = foreground.getGreen() & 0xFF;
			int b0 = foreground.getBlue() & 0xFF;
			// Masked palettes blend unless flipV and cache are both set; in that case, as without
			// a mask, entries 1 to 255 are solid foreground.
			if (mask && (!flipV || !cache)) {
				// blend from background to foreground across the palette
				int dr = foreground.getRed() - background.getRed();
				int dg = foreground.getGreen() - background.getGreen();
				int db = foreground.getBlue() - background.getBlue();
				int r1 = background.getRed() & 0xFF;
				int g1 = background.getGreen() & 0xFF;
				int b1 = background.getBlue() & 0xFF;
				for (int q = 1; q < 255; q++) {
					alpha[q] = -1;
					red[q] = (byte)(r1 + q * dr / 255);
					green[q] = (byte)(g1 + q * dg / 255);
					blue[q] = (byte)(b1 + q * db / 255);
				}
				alpha[255] = -1;
				red[255] = (byte)r0;
				green[255] = (byte)g0;
				blue[255] = (byte)b0;
				alpha[0] = -1;
				red[0] = (byte)background.getRed();
				green[0] = (byte)background.getGreen();
				blue[0] = (byte)background.getBlue();
			} else {
				for (int q = 1; q < 255; q++) {
					alpha[q] = -1;
					red[q] = (byte)r0;
					green[q] = (byte)g0;
					blue[q] = (byte)b0;
				}
				alpha[255] = -1;
				red[255] = (byte)r0;
				green[255] = (byte)g0;
				blue[255] = (byte)b0;
				alpha[0] = -1;
				red[0] = (byte)background.getRed();
				green[0] = (byte)background.getGreen();
				blue[0] = (byte)background.getBlue();
			}
			// Entry 0, the background, is half transparent unless grayscale, which keeps it
			// opaque.
			if (!grayscale) {
				alpha[0] = 127;
			} else {
				alpha[0] = -1;
			}
			icm0 = new IndexColorModel(8, 256, red, green, blue, alpha);
			for (int q = 0; q < 256; q++) {
				red[q] = (byte)(255 - red[q]);
				green[q] = (byte)(255 - green[q]);
				blue[q] = (byte)(255 - blue[q]);
			}
			icm1 = new IndexColorModel(8, 256, red, green, blue, alpha);
		}
		if (index) {
			return icm1;
		}
		return icm0;
	}
}
