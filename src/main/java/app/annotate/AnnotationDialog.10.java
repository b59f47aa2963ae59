package app.annotate;

import java.awt.Button;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import ji.awt.Extent;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.awt.PointList;
import ji.awt.Rect;
import app.graphic.BevelBorder;
import app.graphic.DrawUtil;
import app.image.DecodeParams;
import app.image.Image2;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.jiPanel;
import ji.v1event.ProgressListener;

/**
 * Lays out annotation cells in rows and paints them, along with the annotation being edited, into
 * the canvas image, normally on a NamedThread started by scheduleRepaint.
 */
public class AnnotationDialog {

    private static Object paintLock = new Object();

    private AnnotationHost host;

    private boolean editable = false;

    private String title2 = null;

    private int pageWidth;

    private Rect viewRect;

    private Rect clipBounds;

    private int mode;

    private boolean modified = false;

    private boolean active;

    private boolean pressed = false;

    private boolean busy3 = false;

    private DecodeParams context2 = null;

    private Image2 canvas = null;

    private static int dashBase = 3;

    private Rect cursorArea = null;

    private int defaultSize = 40;

    private double scaleFactor = 0.0;

    private int placementIndex = -1;

    private boolean clipped = false;

    private boolean editMode = false;

    private ItemMap cells = null;

    private static int instanceCount = 0;

    private int itemCount = 0;

    private int lineWidth = 0;

    private int lineSpacing = 2;

    private BevelBorder hoverOverlay = null;

    private ComponentBase cellBorder = null;

    private int selectedIndex = -1;

    private boolean busy = false;

    private int caretPos = -1;

    private int lastY = -1;

    private boolean drawBorders = true;

    private boolean paintEnabled = true;

    private boolean threaded = true;

    private Rect pendingRect = null;

    private Thread paintThread = null;

    private ActionListener actionListener = null;

    private CheckboxGroup group = null;

    private Button actionButton = null;

    private String label = null;

    private int fontSize = 0;

    private int lastRow = 0;

    private boolean annotationsVisible = false;

    private boolean showing = false;

    private AnnotationMarker startHandle = null;

    private boolean painting2 = false;

    private String logName = null;

    private boolean filled = false;

    private boolean dirty3 = false;

    AnnotationWorker refreshTask = null;

    /**
     * Runs one paintItems pass on its own thread and releases its references when done.
     */
    class PaintTask implements Runnable {

        Graphics graphics;
        Component component;
        /** Paints through this image's off-screen graphics when set. */
        Image2 document = null;
        ProgressListener event;

        public PaintTask(Graphics g, Component comp, Image2 doc,
                ProgressListener evt) {
            graphics = g;
            component = comp;
            document = doc;
            event = evt;
        }

        public void run() {
            try {
                // With a document set, painting goes to its off-screen graphics and the Graphics
                // passed in is not used.
                if (document != null) {
                    paintItems(document.getOffscreenGraphics(), document, event);
                } else {
                    paintItems(graphics, document, event);
                }
            } catch (Exception ex) {
                // Any failure ends the pass silently; the finally block still runs.
                return;
            } finally {
                // Free up resources associated with the thread.
                graphics = null;
                component = null;
                document = null;
                event = null;
                painting2 = false;
                // Clearing paintThread and painting2 is what lets scheduleRepaint start the next
                // paint thread, and it happens even when painting throws.
                paintThread = null;
            }
        }
    }

    private final void scheduleRepaint(Graphics g, Rect clipArea, Component comp,
            Image2 doc, ProgressListener evt, Annotation annotation) {

        // Hidden annotations are ignored. Others are painted only when the document is not
        // disposed, the annotation is shown and it matches title2 and editable.
        if (annotation.isHidden())
            return;

        if (!doc.isDisposed() && annotation.isShown() && annotation.matches(title2, editable)) {

            try {
                painting2 = true;
                int ac = 0;

                // In lightweight mode an active annotation uses its refresh count, otherwise its
                // update count. A positive count hands painting to the AnnotationWorker, which is
                // created once and afterwards only updated.
                if (AppUtil.lightweight && annotation.isActive(pageWidth)) {
                    ac = annotation.getRefreshCount();
                } else {
                    ac = annotation.getUpdateCount();
                }

                if (ac > 0) {
                    if (refreshTask == null) {
                        refreshTask = new AnnotationWorker(g, clipArea, comp, doc, evt,
                                annotation);
                        new NamedThread(logName, refreshTask).start();
                    } else {
                        refreshTask.update(annotation, clipArea);
                    }
                } else {
                    // The newest area is recorded before the thread check, so a paint already
                    // running picks it up through the comparison in paintItems instead of a second
                    // thread starting.
                    pendingRect = new Rect(clipArea);
                    // Only one PaintTask thread runs at a time; paintThread is cleared again in
                    // the task's finally block.
                    if (paintThread != null) {
                        return;
                    }

                    // With threaded off, an AnnotationWorker is used instead, and only when none
                    // exists yet; with paintEnabled off, no thread is started.
                    if (threaded) {
                        if (paintEnabled) {
                            paintThread = new NamedThread(logName,
                                    new PaintTask(g, comp, doc, evt));
                            paintThread.start();
                        }
                    } else {
                        if (refreshTask == null) {
                            refreshTask = new AnnotationWorker(g, clipArea, comp, doc, evt,
                                    annotation);
                            new NamedThread(logName, refreshTask).start();
                        }
                    }
                }

            } catch (Exception ex) {
            }
        }

    }

    public final void clearPendingPaint() {
        filled = false;

    }

    /**
     * Returns whether a paint pass has set filled since the last clearPendingPaint.
     */
    public final boolean isEditable() {
        return filled;
    }

    /**
     * Paint annotation items in offscreen image,
     * Thread aware.
     */
    private final void paintItems(Graphics g, Image2 doc, ProgressListener evt) {
        // Nothing is painted while the canvas is disposed or reports a nonzero busy count.
        if (!canvas.isDisposed() && canvas.getBusyCount() == 0) {
            // dirty3 keeps a second caller out while a pass is running; it is reset in the finally
            // block, so an exception cannot leave painting blocked.
            if (!dirty3) {
                try {
                    dirty3 = true;

                    Rect clickBounds = new Rect(pendingRect);

                    boolean moreToPaint = true;
                    if (paintEnabled) {
                        Annotation editWith = canvas.getEditAnnotation();
                        while (moreToPaint) {

                            moreToPaint = false;

                            layoutCells(clickBounds, doc);

                            Color mainColor = doc.getBackground();

                            filled = true;

                            // draw outer border
                            if (drawBorders) {
                                g.setColor(mainColor);
                                // The background fill is offset by one pixel, and the darker
                                // outline is then drawn on the unshifted rectangle.
                                DrawUtil.fillRectangle(g, (int) clickBounds.x + 1,
                                        (int) clickBounds.y + 1, (int) clickBounds.width,
                                        (int) clickBounds.height);
                                g.setColor(mainColor.darker());
                                DrawUtil.drawRectangle(g, (int) clickBounds.x,
                                        (int) clickBounds.y, (int) clickBounds.width,
                                        (int) clickBounds.height);
                            }

                            for (int i = 0; i < itemCount; i++) {
                                AnnotationMarker item = (AnnotationMarker) cells.get(i);
                                // Cells with priority 2 are painted as selected.
                                if (item.getPriority() == 2) {
                                    paintCell(item, g, doc, evt, true, editWith);
                                } else {
                                    paintCell(item, g, doc, evt, false, editWith);
                                }
                                if (pendingRect != null) {
                                    if (clickBounds.x != pendingRect.x
                                            || clickBounds.y != pendingRect.y
                                            || clickBounds.width != pendingRect.width
                                            || clickBounds.height != pendingRect.height) {
                                        clickBounds = new Rect(pendingRect);
                                        layoutCells(clickBounds, doc);
                                        // The clip area changed while cells were being painted, so
                                        // layout runs again with the new bounds and the pass
                                        // restarts from the first cell. Painting ends only after a
                                        // full pass during which pendingRect stayed equal to
                                        // clickBounds.
                                        moreToPaint = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // paint the annotation being edited: outline, frame and connector
                        if (editWith != null) {
                            editWith.setPainted(true);
                            // The edited annotation is always marked painted. Its outline and
                            // connector are drawn only when it is unlocked, lightweight mode is on
                            // and it is active for pageWidth.
                            if (!editWith.isLocked() && AppUtil.lightweight
                                    && editWith.isActive(pageWidth)) {
                                PointList poly = editWith.getOutline();
                                if (poly != null)
                                    drawSelection(g, editWith, poly, doc, doc.getDocument(),
                                            AnnotationLoader.computeOffset(1,
                                                    editWith, context2, scaleFactor,
                                                    editMode),
                                            editWith.getHandles(), false, evt, true,
                                            false);

                                if (editWith.hasFrame() && editWith.getFrameColor() != null
                                        && editWith.getFrameLeft() >= 0 && editWith.isLocked()) {
                                    g.setColor(editWith.getFrameColor());
                                    int x0 = editWith.getFrameLeft();
                                    int x1 = editWith.getFrameRight();
                                    int y0 = editWith.getFrameTop();
                                    int y1 = editWith.getFrameBottom();
                                    int angle = 0;

                                    if (editWith.hasRoundedFrame()) {
                                        angle = 5;
                                    }
                                    if (!editWith.hasRoundedFrame() && AppUtil.lightweight) {
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle + 1, y0,
                                                x1 - angle - 1, y0);
                                        DrawUtil.drawLineXor(canvas, g, x0 + 1, y0 + angle + 1,
                                                x0 + 1, y1 - angle - 1);
                                        DrawUtil.drawLineXor(canvas, g, x1 - 1, y0 + angle + 1,
                                                x1 - 1, y1 - angle - 1);
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle + 1, y1 - 1,
                                                x1 - angle - 2, y1 - 1);
                                    } else {
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle, y0,
                                                x1 - angle, y0);
                                        DrawUtil.drawLineXor(canvas, g, x0, y0 + angle, x0,
                                                y1 - angle);
                                        DrawUtil.drawLineXor(canvas, g, x1, y0 + angle, x1,
                                                y1 - angle);
                                        DrawUtil.drawLineXor(canvas, g, x0 + angle, y1, x1 - angle,
                                                y1);
                                    }

                                    editWith.setFramePainted(true);
                                }

                                PointList connectPoly = editWith.getConnector();
                                // paint lines to/from annotation
                                if (connectPoly != null && host != null) {
                                    // The connector's line width is scaled by the document zoom.
                                    // Nothing is drawn when there is no host.
                                    host.drawConnector(connectPoly, g,
                                            Annotation.scaledLineWidth(editWith,
                                                    doc.getDocument().zoom),
                                            editWith.getConnectorColor(),
                                            AppUtil.lightweight && editWith.isActive(pageWidth),
                                            clipBounds, this, editWith);
                                }
                            }
                        }
                    }
                } finally {
                    dirty3 = false;
                }

            }
        }
    }

    public void setLayoutDirty(boolean b) {
        busy = b;
    }

    /**
     * Paint a cell in the offscreen image.
     * 
     * @param item
     *            AnnotationMarker
     * @param g
     *            Graphics
     * @param doc
     *            Component
     * @param selected
     *            whether the cell is painted as selected
     */
    private final void paintCell(AnnotationMarker item, Graphics g, Component doc,
            ProgressListener evt, boolean selected, Annotation editWith) {
        if (item.isShown()) {
            // While an annotation is being edited, cells are skipped unless filled has been set.
            if (editWith != null && !filled)
                return;

            hoverOverlay.setStyle(item.getPriority());
            Rect rect2 = item.getBounds();

            if (drawBorders) {
                g.setColor(doc.getBackground());
                DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y, (int) rect2.width,
                        (int) rect2.height);
            }

            try {
                int borderWidth = 2;
                // Priority 1 cells use a 3-pixel border instead of 2. The icon is drawn at x + 1 +
                // borderWidth and y + borderWidth.
                if (item.getPriority() == 1)
                    borderWidth++;
                if (drawBorders) {
                    Image image = null;

                    if (AppUtil.useSystemColors()) {
                        if (selected && item.visible) {
                            g.setColor(Environment.getSelectionColor());
                            image = item.getIcon(evt, Environment.getSelectionColor());

                            if (FeatureFlags.isEnabled(7)
                                    && Environment.isGradientEnabled()) {

                                if (AppUtil.useGradient()) {
                                    Rectangle rectangle = rect2.toRectangle();
                                    // The gradient is drawn 2 pixels narrower and 1 pixel shorter
                                    // than the cell.
                                    rectangle.width -= 2;
                                    rectangle.height--;
                                    AppUtil.fillGradient(g, rectangle, Environment.getSelectionColor(),
                                            Environment.getSelectionEndColor(), true);
                                } else {
                                    DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y,
                                            (int) rect2.width, (int) rect2.height);
                                }
                            } else {
                                DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y,
                                        (int) rect2.width, (int) rect2.height);
                            }
                        } else {
                            g.setColor(Environment.getControlColor());
                            image = item.getIcon(evt);
                            DrawUtil.fillRectangle(g, (int) rect2.x, (int) rect2.y,
                                    (int) rect2.width, (int) rect2.height);
                        }
                    } else {
                        image = item.getIcon(evt);
                    }

                    Image icon = image;
                    if (icon != null) {
                        if (item.getPriority() == 1) {
                            DrawUtil.drawImage(g,
                                    icon,
                                    (int) (rect2.x + 1
                                            + borderWidth),
                                    (int) (rect2.y + borderWidth),
                                    null);
                        } else {
                            DrawUtil.drawImage(g,
                                    icon,
                                    (int) (rect2.x + 1
                                            + borderWidth),
                                    (int) (rect2.y + borderWidth),
                                    null);
                        }
                    }
                }
            } catch (Exception ex) {
            }

            cellBorder.setBounds(rect2.toRectangle());
            hoverOverlay.setOffset((int) rect2.x, (int) rect2.y);

            // bevel around a selected cell
            if (selected && item.visible) {
                // Colours fall back from the cell border's own colour to the Environment colour,
                // then to the system control colours.
                Color c1 = cellBorder.getHighlightColor();
                if (c1 == null) {
                    if (Environment.highlightColor != null) {
                        c1 = Environment.highlightColor;
                    } else {
                        c1 = SystemColor.controlLtHighlight;
                    }

                }
                Color c2 = cellBorder.getShadowColor();
                if (c2 == null) {
                    if (Environment.shadowColor != null) {
                        c2 = Environment.shadowColor;
                    } else {
                        c2 = SystemColor.controlShadow;
                    }

                }

                int startX = (int) rect2.x;
                int startY = (int) rect2.y;
                int endX = (int) (rect2.x + rect2.width - 1);
                int endY = (int) (rect2.y + rect2.height - 1);
                // Priority 1 swaps the highlight and shadow colours, putting the shadow on the top
                // and left edges and the highlight on the bottom and right.
                if (item.getPriority() == 1)
                    g.setColor(c2);
                else
                    g.setColor(c1);

                DrawUtil.drawLineXor(canvas, g, startX, startY, startX,
                        endY);
                DrawUtil.drawLineXor(canvas, g, startX, startY,
                        endX, startY);
                if (item.getPriority() == 1)
                    g.setColor(c1);
                else
                    g.setColor(c2);

                DrawUtil.drawLineXor(canvas, g, endX, startY, endX,
                        endY);
                DrawUtil.drawLineXor(canvas, g, startX, endY, endX,
                        endY);
            }
        }
    }

    /**
     * When the layout is dirty, places the visible cells in rows inside
     * clipBounds.
     */
    private final void layoutCells(Rect clipBounds, Image2 context) {
        // Layout runs only after setLayoutDirty(true), and the flag is cleared first, so later
        // passes keep the existing cell bounds until it is set again.
        if (busy) {
            busy = false;

            long startX = clipBounds.x + lineWidth;
            long startY = clipBounds.y + lineWidth;
            long maxRowHeight = 0;

            for (int i = 0; i < itemCount; i++) {
                AnnotationMarker item = (AnnotationMarker) cells.get(i);
                if (item.isShown()) {
                    Extent size = item
                            .measure((jiPanel) context);
                    // Each cell is inset one pixel from the running position and is 3 pixels wider
                    // and 2 taller than its measured extent.
                    Rect itemRect = new Rect(startX + 1, startY + 1,
                            size.width + 3, size.height + 2);

                    maxRowHeight = Math.max(maxRowHeight, size.height);
                    startX += size.width + 1 + lineSpacing;

                    // The wrap test comes after the item is placed, so the item that crosses the
                    // right edge (less 4 pixels) stays on the current row and the next one starts
                    // a new row. Example: clip x 0, width 100, lineWidth 0, lineSpacing 2 and
                    // items 40 wide place cells at x 1, 44 and 87; startX is then 129 > 96, so the
                    // fourth cell starts at x 1 one row lower.
                    if (startX > clipBounds.x + clipBounds.width - 4) {
                        startX = clipBounds.x + lineWidth;
                        startY += maxRowHeight + 3;
                        maxRowHeight = 0;
                    }
                    item.setBounds(itemRect);
                }
            }

        }
    }

    public final Rectangle getBounds2() {
        // Null when there is no cursor area.
        if (cursorArea != null) {
            return cursorArea.toRectangle();
        }
        return null;
    }

    /**
     * @return Rect
     */
    public final Rect getSelection() {
        return cursorArea;
    }

    /**
     * getSelectedIndex.
     * 
     * @return int
     */
    public final int getSelectedIndex() {
        return placementIndex;
    }

    public final boolean isAccepting(Image2 document) {
        return false;
    }

    /**
     * Puts the selection, caret and last row position back to their unset value of -1 and clears
     * the clipped and busy3 flags.
     */
    public final void reset() {
        clipped = false;
        selectedIndex = -1;
        busy3 = false;
        clearSelection();
        caretPos = -1;
        lastY = -1;
    }

    // draw between x0,y0 and x1,y1, as a dashed line when dash > 0.
    private void drawSegment(Graphics g, ViewOffset offset, long x0, long y0,
            long x1, long y1, Color color, Component component, int dash) {
        // On a Graphics the colour is set only when drawBorders is on; without one, drawing goes
        // through the ViewOffset and renderRect. Dashed output on a Graphics is also suppressed
        // when drawBorders is off, while the solid branch draws regardless.
        if (g != null) {
            if (drawBorders)
                g.setColor(color);
        } else {
            offset.setColor(color);
        }

        if (dash > 0) {
            // One step is one dash plus its gap, counted along the longer axis. Example: a
            // horizontal line 50 pixels long with dash 2 gives 50 / (3 + 2) = 10 steps of 5
            // pixels, each drawing 3 pixels (dX - dash) and leaving 2 blank. A line shorter than
            // one step gives 0 steps, and the loop draws nothing.
            int numSteps = Math.max((int) ((x1 - x0) / (dashBase + dash)),
                    (int) ((y1 - y0) / (dashBase + dash)));
            double dX = (x1 - x0) / (double) numSteps;
            double dX0 = Math.max(dX - dash, 0);
            double dY = (y1 - y0) / (double) numSteps;
            double dY0 = Math.max(dY - dash, 0);

            double startX = x0;
            double startY = y0;

            if (g != null) {
                for (int i = 0; i < numSteps; i++) {
                    if (drawBorders)
                        DrawUtil.drawLineXor(canvas, g, (int) startX, (int) startY,
                                (int) (startX + dX0),
                                (int) (startY + dY0));
                    startX += dX;
                    startY += dY;
                }
                // fill gap between last dash and final corner
                if (drawBorders) {
                    // For a horizontal edge the first line covers the last dash length before x1;
                    // for a vertical edge the second covers the last dash length before y1. The
                    // other line reduces to a single point.
                    DrawUtil.drawLineXor(canvas, g, (int) (x1 - dX0), (int) y0, (int) x1,
                            (int) y0);
                    DrawUtil.drawLineXor(canvas, g, (int) x1, (int) (y1 - dY0), (int) x1,
                            (int) y1);
                }
            } else {
                for (int i = 0; i < numSteps; i++) {
                    renderRect(offset, (int) startX, (int) startY, (int) (startX + dX0),
                            (int) (startY + dY0), component);
                    startX += dX;
                    startY += dY;
                }
            }

        } else {
            if (g != null) {
                DrawUtil.drawLineXor(canvas, g, (int) x0, (int) y0, (int) x1, (int) y1);
            } else {
                renderRect(offset, (int) x0, (int) y0, (int) x1, (int) y1, component);
            }
        }
    }

    private void drawBorder(Graphics g, ViewOffset offset, Rect rect, Color color,
            Component component, int dashPixels) {
        // A null colour falls back to gray.
        if (color == null) {
            color = Color.gray;
        }

        if (dashPixels > 0) {

            drawSegment(g, offset, rect.x, rect.y, rect.x + rect.width, rect.y, color,
                    component, dashPixels);
            drawSegment(g, offset, rect.x + rect.width, rect.y, rect.x + rect.width,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y + rect.height, rect.x + rect.width,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y, rect.x, rect.y + rect.height, color,
                    component, dashPixels);

        } else {

            // For solid edges, the right and left edges start one pixel below the top, and the
            // bottom edge stops one pixel short of the right edge, so those corners are not drawn
            // a second time.
            drawSegment(g, offset, rect.x, rect.y, rect.x + rect.width, rect.y, color,
                    component, dashPixels);
            drawSegment(g, offset, rect.x + rect.width, rect.y + 1, rect.x + rect.width,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y + rect.height, rect.x + rect.width - 1,
                    rect.y + rect.height, color, component, dashPixels);
            drawSegment(g, offset, rect.x, rect.y + 1, rect.x, rect.y + rect.height, color,
                    component, dashPixels);

        }
    }

    /**
     * Passes an annotation on to the canvas; failures are ignored.
     * 
     * @param e
     *            Annotation
     */
    public void addEntry(Annotation e) {
        try {
            canvas.addAnnotation(e);
        } catch (Exception ex) {
        }

    }

    private final int adjustX(DecodeParams params, int x, int method) {
        int result = x;
        // Bit 1 of method mirrors x across params.width, e.g. width 100 and x 30 give 70; bit 2
        // does the same for y with params.height, so method 3 mirrors both.
        if ((method & 1) > 0)
            result = params.width - x;
        return result;
    }

    private final int adjustY(DecodeParams params, int y, int method) {
        int result = y;
        if ((method & 2) > 0)
            result = params.height - y;
        return result;
    }

}
