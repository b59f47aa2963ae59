/*
 * Lays a text string out on fixed-size pages at 100 dpi, once, in the constructor. The text is
 * split into lines, tabs are expanded, long lines are cut at the column count, and the lines are
 * grouped into pages by how many fit between the margins. getPageImage draws a page's stored lines
 * onto white each time it is called. findText finds case-insensitive matches in the same stored
 * lines and measures them with the same font metrics, so the match rectangles line up with the
 * drawn text at getTextResolution's 100 dpi.
 */
package ji.filter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Vector;

import app.image.DecodeParams;

/**
 * A plain-text document rendered to pages: lines in a fixed-pitch font, long lines wrapped, as
 * many lines per page as fit. Its text can be searched.
 */
public class TextFilter extends Filter {

    /** Pages are drawn at this many dots per inch. */
    static final int DPI = 100;
    /**
     * Half an inch at DPI, which is 50 pixels on every side.
     */
    private static final int MARGIN = DPI / 2;

    private final int pageWidth, pageHeight;
    /**
     * 12 points scaled to 100 dpi: 12 * 100 / 72 = 16 pixels in integer division.
     */
    private final Font font = new Font("Monospaced", Font.PLAIN, 12 * DPI / 72);
    private FontMetrics metrics = null;
    /** The lines of each page: a Vector of String[]. */
    private final Vector pages = new Vector();

    /**
     * Lays text out on pages of the given size in pixels (letter size when not positive).
     */
    public TextFilter(String text, int pageWidth, int pageHeight, String name) {
        // The default is letter size, 8.5 * 100 = 850 by 11 * 100 = 1100 pixels.
        this.pageWidth = pageWidth > 0 ? pageWidth : 85 * DPI / 10;
        this.pageHeight = pageHeight > 0 ? pageHeight : 11 * DPI;
        this.jobName = name;
        // A 1x1 scratch image only supplies a Graphics2D to measure the font; layout needs the
        // metrics before any page is drawn.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        metrics = g.getFontMetrics(font);
        g.dispose();
        layout(text == null ? "" : text);
        pageCount = pages.size();
        loaded = true;
    }

    private void layout(String text) {
        // Columns are counted by the width of 'M'. In the fixed-pitch font, cutting at that many
        // characters keeps a line within the margins.
        int columns = Math.max(1, (pageWidth - 2 * MARGIN) / Math.max(1, metrics.charWidth('M')));
        int perPage = Math.max(1, (pageHeight - 2 * MARGIN) / metrics.getHeight());
        Vector lines = new Vector();
        // CR LF and lone CR are first turned into LF. The split limit of -1 keeps trailing empty
        // strings, so blank lines at the end stay lines.
        String[] raw = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < raw.length; i++) {
            // Each tab becomes eight spaces, whatever column it is in.
            String line = raw[i].replace("\t", "        ");
            // The do-while lets an empty line still add one empty entry. A 200-character line with
            // 80 columns gives lines of 80, 80 and 40 characters.
            do {
                lines.addElement(line.length() > columns ? line.substring(0, columns) : line);
                line = line.length() > columns ? line.substring(columns) : "";
            } while (line.length() > 0);
        }
        int first = 0;
        // lines is never empty, because even empty text gives one empty line, so at least one page
        // results. The last page holds the remainder: 130 lines at 60 per page give pages of 60,
        // 60 and 10.
        do {
            String[] page = new String[Math.min(perPage, lines.size() - first)];
            for (int i = 0; i < page.length; i++) {
                page[i] = (String) lines.elementAt(first + i);
            }
            pages.addElement(page);
            first += perPage;
        } while (first < lines.size());
    }

    public void setPageParams(DecodeParams params, int page) {
        params.page = page;
        params.width = params.baseWidth = pageWidth;
        params.height = params.baseHeight = pageHeight;
        params.xResolution = params.yResolution = params.resolution = DPI;
        params.pixelWidth = params.pixelHeight = DPI;
        params.bitsPerPixel = 1;
        params.imageType = "TEXT";
    }

    public synchronized BufferedImage getPageImage(DecodeParams params, int page) throws Exception {
        if (closed) {
            throw new Exception("document closed: " + jobName);
        }
        setPageParams(params, page);
        BufferedImage img = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.white);
            g.fillRect(0, 0, pageWidth, pageHeight);
            g.setColor(Color.black);
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            String[] lines = (String[]) pages.elementAt(page - 1);
            for (int i = 0; i < lines.length; i++) {
                // The baseline is the line's top plus the ascent; findText uses the same line tops
                // for its rectangles.
                g.drawString(lines[i], MARGIN, MARGIN + i * metrics.getHeight() + metrics.getAscent());
            }
        } finally {
            g.dispose();
        }
        return img;
    }

    protected Vector findText(String text, int page) {
        Vector rects = new Vector();
        if (text == null || text.length() == 0 || page < 1 || page > pages.size()) {
            return rects;
        }
        String wanted = text.toLowerCase();
        String[] lines = (String[]) pages.elementAt(page - 1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].toLowerCase();
            // Searching again from at + 1 also finds overlapping matches, so "aa" in "aaa" gives
            // two rectangles.
            for (int at = line.indexOf(wanted); at >= 0; at = line.indexOf(wanted, at + 1)) {
                // The lowercased line only gives match positions. Widths are measured on the text
                // as drawn.
                int x = MARGIN + metrics.stringWidth(lines[i].substring(0, at));
                int w = metrics.stringWidth(lines[i].substring(at, at + text.length()));
                rects.addElement(new Rectangle(x, MARGIN + i * metrics.getHeight(), w, metrics.getHeight()));
            }
        }
        return rects;
    }

    protected double getTextResolution() {
        return DPI;
    }
}
