package ji.font;

import app.image.RasterImage;

/**
 * What drawing text gives: the bitmap of the whole text (image), or for one rendered glyph or run
 * its pixels (one byte per pixel, rows as wide as the text width) or its bitmap (glyphImage); the
 * size in pixels and the text drawn.
 */
public class GlyphResult {

    public RasterImage image = null;
    public RasterImage glyphImage = null;
    public byte[] pixels = null;
    public int width = 0, height = 0;
    public String text = null;

    public GlyphResult() {
    }
}
