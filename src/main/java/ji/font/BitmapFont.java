package ji.font;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import ji.v1event.ProgressListener;

/**
 * A font that draws text into byte bitmaps for TextRenderer: each glyph or run of text is a cell
 * as high as the font's line and 4 pixels wider than its advance, one byte per pixel, 0 for
 * background and up to 255 for full ink. Characters in the highlight range get the highlight value
 * where they have no ink.
 */
public class BitmapFont {

    /** The value highlighted background pixels get. */
    static final byte HIGHLIGHT = (byte) 200;

    private final Font font;
    private final boolean antialias;
    private BufferedImage scratch = null;
    private FontMetrics metrics;
    private int highlightStart = -1, highlightEnd = -1;

    public BitmapFont(Font font, boolean antialias) {
        this.font = font;
        this.antialias = antialias;
        Graphics2D g = graphics();
        this.metrics = g.getFontMetrics(font);
        g.dispose();
    }

    private Graphics2D graphics() {
        if (scratch == null) {
            scratch = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        }
        return scratch.createGraphics();
    }

    /** The line height in pixels. */
    public final int getHeight() {
        return metrics.getHeight();
    }

    /** The point size. */
    public final int getSize() {
        return font.getSize();
    }

    /** The width of the cell text is drawn in: its advance plus 4. */
    public final int textWidth(Object page, String text, boolean run, ProgressListener progress) {
        return metrics.stringWidth(text) + 4;
    }

    public final int runWidth(Object page, String text, boolean run, boolean flag, ProgressListener progress) {
        return textWidth(page, text, run, progress);
    }

    /** Whole lines are drawn in one call rather than glyph by glyph. */
    public final boolean prefersRuns() {
        return false;
    }

    /** Sets the characters (start to end, both included; -1 for none) drawn highlighted. */
    public final void setHighlight(int rgb, int start, int end) {
        highlightStart = start;
        highlightEnd = end;
    }

    /**
     * Draws text into a cell of textWidth by getHeight pixels; the result's pixels hold the
     * rows, width and height the cell size.
     */
    public final GlyphResult render(Object page, String text, boolean run, boolean centerAxis, boolean area8bpp,
            boolean flag, ProgressListener progress) {
        int w = textWidth(page, text, run, progress), h = getHeight();
        BufferedImage cell = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = cell.createGraphics();
        try {
            g.setColor(Color.white);
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias
                    ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.drawString(text, 0, metrics.getAscent());
        } finally {
            g.dispose();
        }
        byte[] pixels = ((DataBufferByte) cell.getRaster().getDataBuffer()).getData();
        if (highlightStart >= 0 && highlightEnd >= highlightStart) {
            int x0 = metrics.stringWidth(text.substring(0, Math.min(highlightStart, text.length())));
            int x1 = metrics.stringWidth(text.substring(0, Math.min(highlightEnd + 1, text.length())));
            for (int y = 0; y < h; y++) {
                for (int x = x0; x < x1 && x < w; x++) {
                    if (pixels[y * w + x] == 0) {
                        pixels[y * w + x] = HIGHLIGHT;
                    }
                }
            }
        }
        GlyphResult result = new GlyphResult();
        result.pixels = pixels;
        result.width = w;
        result.height = h;
        result.text = text;
        return result;
    }

    /** Lets go of the drawing surface once a text is done. */
    public final void finishRendering() {
        scratch = null;
    }
}
