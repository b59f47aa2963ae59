/*
 * Draws a message panel with centred multi-line secondary text and one button that ends the
 * process when clicked. The text setters can repaint at once through repaintNow, which paints
 * straight onto getGraphics instead of waiting for the AWT paint cycle. paint lays out the text
 * and records the button rectangle. The mouse listener uses that rectangle both to draw the button
 * pressed or raised and to decide on exit, so nothing is clickable before a paint with secondary
 * text.
 */
package app.applet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

// simple exit reminder panel
public class ExitCanvas extends Canvas {

    /**
     * Reported by getSize; height stays 0 until setHeight, and paint draws nothing below the text
     * checks while it is 0.
     */
    int width = 330, height = 0, percent = 0;

    String text = null, secondaryText = null;

    /**
     * Set by paint, read by drawButton and the listener; null until the button has been painted.
     */
    Rectangle buttonBounds = null;

    String label = null;
    /**
     * Written by drawButton with the last drawn state so a later full paint shows the button the
     * same way.
     */
    boolean pressed = false;
    Color buttonColor = null;

    public ExitCanvas(String action) {
        label = action;
        setSize(width, height);
        addMouseListener(new ExitButtonListener());
    }

    /**
     * Returns the stored fields, not the component's real bounds, so layout in paint follows
     * setWidth and setHeight.
     */
    public Dimension getSize() {
        return new Dimension(width, height);
    }

    /**
     * Only the stored value changes; no resize or repaint happens here.
     */
    public void setWidth(int w) {
        width = w;
    }

    public void setHeight(int h) {
        height = h;
    }


    public final void setText(String s, boolean rep) {
        text = s;
        if (rep)
            repaintNow();
    }

    public final void setSecondaryText(String s, boolean rep) {

        secondaryText = s;

        if (secondaryText != null && secondaryText.toLowerCase().indexOf("null") >= 0) {
            // left as is; paint() discards such text
        }

        if (rep)
            repaintNow();
    }

    /**
     * Any failure, such as getGraphics returning null before the canvas is shown, is swallowed,
     * and the graphics context is disposed whenever one was obtained.
     */
    private final void repaintNow() {

        Graphics g = null;
        try {
            g = getGraphics();
            paint(g);
            Toolkit.getDefaultToolkit().sync();
        } catch (Exception e) {
        } finally {
            if (g != null) g.dispose();
        }
    }

    public void paint(Graphics g) {

        // setup margins and size values
        int end = percent * (width - 1) / 100;

        // With only secondary text set, text gets a placeholder so the width measurement below has
        // a string to measure.
        if (text == null && secondaryText == null)
            return;
        else if (secondaryText != null && text == null)
            text = "X";

        // This local height is the font line height and hides the field; this.height below refers
        // to the canvas height.
        int height = g.getFontMetrics().getHeight(),
                baseLine = height,
                bottomPad = baseLine - height / 5,
                textWidth = g.getFontMetrics().stringWidth(text);

        Dimension size = getSize();

        // Any text containing null in any letter case is discarded.
        if (text != null && text.toLowerCase().indexOf("null") >= 0) {
            text = null;
        }

        try {
            if (this.height > 0) {
                int innerHeight = size.height - 1;

                // The button is canvas width minus 12, capped at 100 and centred: width 330 gives
                // 318, capped to 100, so bx is 115.
                int bWidth = size.width - 12,
                        bHeight = baseLine + 4;

                if (bWidth > 100) bWidth = 100;

                // by places the button one font line plus 10 pixels above the bottom edge.
                int bx = (size.width - bWidth) / 2,
                        by = size.height - height - 10;

                // The area above the button strip is white, a black rule sits at by - 4, and the
                // strip below takes the component background.
                g.setColor(Color.white);
                g.fillRect(0, 0, size.width, by - 4);
                g.setColor(getBackground());
                g.fillRect(0, by - 3, size.width, size.height - by - 3);
                g.setColor(Color.black);

                g.drawLine(0, by - 4, size.width - 1, by - 4);
                g.drawRect(0, 0, size.width - 1, size.height - 1);

                if (secondaryText != null && secondaryText.toLowerCase().indexOf("null") >= 0) {
                    secondaryText = null;
                }

                // The button is only laid out and drawn when secondary text exists.
                if (secondaryText != null) {

                    StringTokenizer tk = new StringTokenizer(secondaryText, "\n");

                    int lines = tk.countTokens();

                    int lineHeight = g.getFontMetrics().getHeight();
                    // Vertically centres the lines, and each line adds baseLine before drawing.
                    // Zero lines skips the per-line term, so the button still draws.
                    int gap = ((innerHeight - (lines * lineHeight)) / 2) - (lines > 0 ? lineHeight / lines : 0) - baseLine;
                    for (int i = 0; i < lines; i++) {

                        String next = tk.nextToken();
                        gap += baseLine;
                        g.drawString(next, (size.width - g.getFontMetrics().stringWidth(next)) / 2, gap);
                    }

                    buttonBounds = new Rectangle(bx, by, bWidth, bHeight);

                    // The first paint adopts the background as the button colour.
                    if (buttonColor == null) buttonColor = getBackground();

                    drawButton(g, buttonColor, pressed);
                }
            }
        } catch (Exception e) {
        }
    }

    private final void drawButton(Graphics g, Color b, boolean state) {

        try {

            pressed = state;
            buttonColor = b;

            int height = g.getFontMetrics().getHeight();

            int x = buttonBounds.x,
                    y = buttonBounds.y,
                    width = buttonBounds.width,
                    bHeight = buttonBounds.height;

            g.setColor(b);
            g.fillRect(x + 1, y + 1, width - 1, bHeight - 1);

            // Top-left edges are light when raised and dark when pressed, bottom-right edges the
            // opposite, so the bevel flips on press.
            if (state)
                g.setColor(b.darker().darker());
            else
                g.setColor(b.brighter());

            g.drawLine(x, y, x + width, y);
            g.drawLine(x, y, x, y + bHeight);

            if (state)
                g.setColor(b.brighter());
            else
                g.setColor(b.darker().darker());

            g.drawLine(x + width, y + 1, x + width, y + bHeight);
            g.drawLine(x + 1, y + bHeight, x + width, y + bHeight);

            g.setColor(Color.black);

            int tWidth = g.getFontMetrics().stringWidth(label);
            // The pressed label shifts one pixel down and right to look pushed in.
            if (state) {
                x++;
                y++;
            }

            g.drawString(label, x + (width - tWidth) / 2, y + height - height / 8);
        } catch (Exception e) {
        }
    }

    class ExitButtonListener extends MouseAdapter {

        public void mouseReleased(MouseEvent e) {

            // The button is redrawn raised on every release wherever the pointer is, but the
            // process exits only if the release is inside the button.
            Graphics g = getGraphics();
            drawButton(g, buttonColor, false);
            if (g != null) g.dispose();

            Toolkit.getDefaultToolkit().sync();

            Point p = e.getPoint();
            if (buttonBounds != null && buttonBounds.inside(p.x, p.y))
                System.exit(0);
        }

        public void mousePressed(MouseEvent e) {

            Point p = e.getPoint();

            // Presses outside the button are ignored.
            if (buttonBounds != null && buttonBounds.inside(p.x, p.y)) {

                Graphics g = getGraphics();
                drawButton(g, buttonColor, true);
                if (g != null) g.dispose();
                Toolkit.getDefaultToolkit().sync();
            }
        }
    }
}
