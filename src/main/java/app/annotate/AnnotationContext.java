/*
 * Draws text boxes, stamps, note frames and connector lines for one view, and moves or resizes
 * text and stamp boxes when their handles are dragged. renderItem turns each annotation's page
 * bounds into view pixels through toView, paints into a copy of the Graphics, then records the
 * result on the annotation with setScreenBounds and setPainted. Stamp images are loaded once per
 * resource string and kept in a table until clear or dispose. handleAction changes the page
 * rectangle itself and sets the modified flag that isModified reports. The active flag is only
 * stored here and is read by callers.
 */
package app.annotate;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import app.image.DecodeParams;
import app.image.Image2;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import ji.net.UrlLoader;
import ji.render.ViewOffset;
import ji.v1event.ProgressListener;

/**
 * Draws the annotations that are more than an outline (text, stamps and the frame of notes) and
 * applies handle drags to text and stamps. Page coordinates are drawn at the zoom, moved by the
 * view offset.
 */
public class AnnotationContext {

    private final String logName;
    private final String mode;
    private final boolean serverDocument;
    private Image2 canvas;
    private final boolean applet;
    private boolean active = false;
    private boolean modified = false;
    /**
     * Resource string (file path or URL) to its loaded stamp Image, filled by image() and emptied
     * by clear and dispose.
     */
    private Hashtable images = new Hashtable();

    public AnnotationContext(String logName, String mode, boolean serverDocument, Image2 canvas, boolean applet) {
        this.logName = logName;
        this.mode = mode;
        this.serverDocument = serverDocument;
        this.canvas = canvas;
        this.applet = applet;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    /** Reports whether the context is active; true also makes it active. */
    public boolean confirmActive(boolean b) {
        // Returns the value from before the call, so a caller can learn whether it was first to
        // activate; passing false never clears the flag. Example: inactive, confirmActive(true)
        // returns false and leaves the context active; a second call returns true.
        boolean was = active;
        if (b) {
            active = true;
        }
        return was;
    }

    public void setModified(boolean b) {
        modified = b;
    }

    public boolean isModified() {
        return modified;
    }

    /** Forgets the loaded stamp images. */
    public void clear() {
        images.clear();
    }

    public void dispose() {
        clear();
        canvas = null;
    }

    private static Rect toView(Rect r, double zoom, ViewOffset view) {
        // A zoom of zero or less counts as 1. Width and height are at least 1 pixel after
        // rounding, so a zero-size rectangle (as for a handle point) still yields a drawable box.
        // Example: x 10, width 0, zoom 1.5, view x 100 gives x 115 and width 1.
        double f = zoom > 0 ? zoom : 1.0;
        long ox = view != null ? view.getX() : 0;
        long oy = view != null ? view.getY() : 0;
        return new Rect(Math.round(r.x * f) + ox, Math.round(r.y * f) + oy, Math.max(1, Math.round(r.width * f)),
                Math.max(1, Math.round(r.height * f)));
    }

    /**
     * Draws a text or stamp annotation: its fill, the text lines or stamp image, its border, and
     * the handles when it is selected.
     */
    public void renderItem(DecodeParams params, ViewOffset view, Graphics g, Annotation a, Component target,
            DocumentPanel document, ProgressListener progress, UrlLoader loader, int page, AnnotationDialog dialog,
            String logName, Rect clip, boolean drawBorders, boolean cached, int pageHeight, double zoom,
            double scaleFactor, int activeHandle, long lastTime, int editMode2, boolean editMode, boolean visible,
            boolean drawing, boolean enabled, boolean dirty, double opacity, boolean preview, ItemMap pending,
            int pageWidth) {
        if (g == null || a == null) {
            return;
        }
        Rect r = toView(a.getBounds(), zoom, view);
        // A copy of the Graphics, so that the composite, rotation and colours set below stay off
        // the caller's Graphics; the finally block disposes it.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Effective alpha is the annotation's opacity times the caller's opacity (zero or less
            // counts as 1), clamped to 0..1; semi-transparent items are further capped at 0.5.
            // Example: 0.8 times 0.5 gives 0.4.
            double alpha = Math.max(0.0, Math.min(1.0, a.getOpacity() * (opacity > 0 ? opacity : 1.0)));
            if (alpha < 1.0 || a.isSemiTransparent()) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        (float) (a.isSemiTransparent() ? Math.min(alpha, 0.5) : alpha)));
            }
            if (a.getRotation() != 0) {
                // Rotates by the annotation's degrees about the centre of its view rectangle, so
                // fill, content and border all turn together.
                g2.rotate(Math.toRadians(a.getRotation()), r.x + r.width / 2.0, r.y + r.height / 2.0);
            }
            if (a.isFilled() && !a.isTransparent()) {
                g2.setColor(a.getFillColor());
                g2.fillRect((int) r.x, (int) r.y, (int) r.width, (int) r.height);
            }
            // Only a type 9 item with an image draws a picture; every other item, text stamps
            // included, draws its text lines.
            if (a.getType() == 9 && !a.isTextStamp()) {
                Image image = image(a.getResource(), target);
                if (image != null) {
                    g2.drawImage(image, (int) r.x, (int) r.y, (int) r.width, (int) r.height, target);
                }
            } else {
                drawText(g2, a, r, zoom);
            }
            // The border is drawn as nested one-pixel rectangles stepping inward, one per unit of
            // border width. Example: width 3 gives rectangles inset by 0, 1 and 2 pixels.
            if (drawBorders && a.hasBorder() && (a.getType() == 7 || a.isTextStamp())) {
                g2.setColor(a.getBorderColor() != null ? a.getBorderColor() : a.getLineColor());
                for (int i = 0; i < Math.max(a.getBorderWidth(), 1); i++) {
                    g2.drawRect((int) r.x + i, (int) r.y + i, (int) r.width - 2 * i - 1, (int) r.height - 2 * i - 1);
                }
            }
        } finally {
            g2.dispose();
        }
        // Handles are drawn on the caller's Graphics, after the copy is disposed, so they are
        // neither rotated nor faded.
        if (a.isSelected() && editMode) {
            drawHandles(g, a, zoom, view);
        }
        if (a.isSelected() && dialog != null) {
            // the selection frame, its handles and the edit tool bar, as the engine draws them for shapes
            PointList box = new PointList();
            // The four corners of the unrotated view rectangle, clockwise from the top left.
            box.addPoint((int) r.x, (int) r.y);
            box.addPoint((int) (r.x + r.width), (int) r.y);
            box.addPoint((int) (r.x + r.width), (int) (r.y + r.height));
            box.addPoint((int) r.x, (int) (r.y + r.height));
            dialog.computeItemBounds(g, a, box, target, document, 1, progress);
        }
        // The view rectangle before rotation is what is stored as the screen bounds.
        a.setScreenBounds(r);
        a.setPainted(true);
    }

    private void drawText(Graphics2D g, Annotation a, Rect r, double zoom) {
        Font f = a.getFont();
        // Point size is the font size times the text scale times the zoom, at least 1. Example: 12
        // times 1.0 times 1.5 gives 18.
        float size = (float) Math.max(1.0, f.getSize2D() * a.getTextScale() * (zoom > 0 ? zoom : 1.0));
        int style = f.getStyle();
        g.setFont(f.deriveFont(style, size));
        g.setColor(a.getLineColor() != null ? a.getLineColor() : Color.black);
        FontMetrics fm = g.getFontMetrics();
        String text = a.getText() == null ? "" : a.getText();
        // Inset from the box edge: the border width plus one, so text clears the border rectangles
        // drawn in renderItem.
        int pad = a.hasBorder() ? Math.max(a.getBorderWidth(), 1) + 1 : 1;
        int y = (int) r.y + pad + fm.getAscent();
        int start = 0;
        // The loop runs while start is at most the length, so empty text still draws one empty
        // line and a trailing newline adds an empty last line. Example: "a\nb" draws "a", then
        // "b", and start moves from 0 to 2 to 4, which ends the loop.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int w = fm.stringWidth(line);
            // Alignment 1 puts each line's right end at the right inset; any other value starts it
            // at the left inset.
            int x = a.getAlignment() == 1 ? (int) (r.x + r.width) - pad - w : (int) r.x + pad;
            g.drawString(line, x, y);
            if (a.isUnderline()) {
                g.drawLine(x, y + 1, x + w, y + 1);
            }
            if (a.isStrikethrough()) {
                // The strike line sits a third of the ascent above the baseline.
                int sy = y - fm.getAscent() / 3;
                g.drawLine(x, sy, x + w, sy);
            }
            y += fm.getHeight();
            start = end + 1;
        }
    }

    /** The stamp image of a file path or URL, loaded once. */
    private Image image(String resource, Component target) {
        if (resource == null) {
            return null;
        }
        Image image = (Image) images.get(resource);
        if (image == null) {
            try {
                File file = new File(resource);
                // An existing file is read from its path; otherwise the string is taken as a URL,
                // and a malformed one ends in the catch below with null.
                image = file.exists() ? Toolkit.getDefaultToolkit().createImage(file.getPath())
                        : Toolkit.getDefaultToolkit().createImage(new URL(resource));
                if (target != null) {
                    MediaTracker tracker = new MediaTracker(target);
                    tracker.addImage(image, 0);
                    // Waits at most 5 seconds for the load. On an error nothing is cached, so a
                    // later call tries again. Without a target there is no wait, and the image is
                    // cached whether or not it has loaded.
                    tracker.waitForID(0, 5000);
                    if (tracker.isErrorID(0)) {
                        return null;
                    }
                }
                images.put(resource, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    private static void drawHandles(Graphics g, Annotation a, double zoom, ViewOffset view) {
        PointList h = a.getHandles();
        g.setColor(Color.black);
        for (int i = 0; i < h.npoints; i++) {
            // Each handle point goes through the same zoom and offset as the boxes and is drawn as
            // a 6 by 6 square centred on it.
            Rect r = toView(new Rect(h.xpoints[i], h.ypoints[i], 0, 0), zoom, view);
            g.fillRect((int) r.x - 3, (int) r.y - 3, 6, 6);
        }
    }

    /**
     * Draws the frame of a note around its outline (already in view coordinates): filled with the
     * note colour and edged with its line colour.
     */
    public void draw(Graphics g, Annotation a, double zoom, DecodeParams params, DocumentPanel document,
            AnnotationDialog dialog, Rect clip, PointList outline, int borderWidth, ViewOffset view, boolean cached,
            int pageWidth) {
        if (g == null || a == null || outline == null || outline.npoints == 0) {
            return;
        }
        // A null fill colour leaves the inside unpainted; the edge is always drawn, in black when
        // there is no line colour.
        if (a.getFillColor() != null) {
            g.setColor(a.getFillColor());
            g.fillPolygon(outline);
        }
        g.setColor(a.getLineColor() != null ? a.getLineColor() : Color.black);
        g.drawPolygon(outline);
    }

    /**
     * Applies a drag to a text or stamp box: handle 999 moves it, handles 0 to 3 (top left, top
     * right, bottom right, bottom left) move that corner. A stamp keeps its aspect ratio.
     */
    public void handleAction(Annotation a, int marker, int dx, int dy, int rotation) {
        // Works on the page rectangle, not the view rectangle; dx and dy are added to it as they
        // are.
        Rect r = a.getRect();
        switch (marker) {
            case 999:
                a.setRect(new Rect(r.x + dx, r.y + dy, r.width, r.height));
                break;
            case 0:
                // Top left moves while the bottom right stays. Example: (10, 10, 100, 50) with dx
                // 5 and dy 5 gives (15, 15, 95, 45).
                r = new Rect(r.x + dx, r.y + dy, r.width - dx, r.height - dy);
                break;
            case 1:
                r = new Rect(r.x, r.y + dy, r.width + dx, r.height - dy);
                break;
            case 2:
                r = new Rect(r.x, r.y, r.width + dx, r.height + dy);
                break;
            case 3:
                r = new Rect(r.x + dx, r.y, r.width - dx, r.height + dy);
                break;
            default:
                return;
        }
        if (marker != 999) {
            // A drag that would give zero or negative width or height is dropped entirely, and the
            // modified flag is left as it was.
            if (r.width < 1 || r.height < 1) {
                return;
            }
            if (a.getType() == 9 && a.isKeepAspect()) {
                java.awt.Dimension n = a.getNormalSize();
                // For the two top handles the bottom edge stays fixed: y is moved to the bottom,
                // the new height is applied, and y is moved back up by it.
                if (marker < 2) {
                    r.y += r.height;
                }
                // Height follows the width at the image's own proportions. Example: width 200 with
                // a normal size of 400 by 100 gives height 50. A zero normal width counts as 1.
                r.height = Math.max(1, r.width * n.height / Math.max(n.width, 1));
                if (marker < 2) {
                    r.y -= r.height;
                }
            }
            a.setRect(r);
            if (a.getType() == 7) {
                // A resized text box keeps its size from now on; AnnotationEncoder then writes its
                // width and height.
                a.setFixedSize(true);
            }
        }
        // Reached by a move and by any accepted resize; an unknown marker returned earlier without
        // marking anything.
        a.setDirty(true);
        modified = true;
    }

    /**
     * Draws the connector of an annotation (the lines from it to its callout, in view coordinates)
     * in the given colour and width, inside the clip; xor draws in XOR mode, as live updates do.
     */
    public void drawConnector(PointList connector, Graphics g, int lineWidth, Color color, boolean xor, Rect clip,
            AnnotationDialog dialog, Annotation a) {
        // A connector needs at least two points to form a line.
        if (g == null || connector == null || connector.npoints < 2) {
            return;
        }
        // A copy, so the clip, XOR mode and stroke set here stay off the caller's Graphics.
        Graphics cg = g.create();
        try {
            if (clip != null) {
                cg.clipRect((int) clip.x, (int) clip.y, (int) clip.width, (int) clip.height);
            }
            cg.setColor(color != null ? color : Color.black);
            if (xor) {
                // In XOR mode against white, drawing the same line twice restores the pixels
                // beneath, so a live line can be erased by drawing it again.
                cg.setXORMode(Color.white);
            }
            if (cg instanceof Graphics2D) {
                ((Graphics2D) cg).setStroke(new BasicStroke(Math.max(lineWidth, 1)));
            }
            // The stroke width, at least 1, takes effect only when the Graphics is a Graphics2D.
            cg.drawPolyline(connector.xpoints, connector.ypoints, connector.npoints);
        } finally {
            cg.dispose();
        }
    }
}
