package ji.v1base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.util.Vector;

import app.graphic.BevelBorder;
import ji.v1event.AppEvent;
import ji.v1event.TipListener;

/**
 * Base panel of the viewer: a java.awt.Panel with a debug name, a bevel border style (see
 * BevelBorder: 0 none, 1 sunken, 2 raised, 3 bevel, 6 line ...), extra insets, shade colours and
 * tip listeners. paintComponent paints the panel's own background and border; in this AWT panel
 * paint() paints the children and then the border, so subclasses that draw in both paint and
 * paintComponent draw once per route.
 */
public class jiPanel extends Panel
{
    private final String panelName;
    private final BevelBorder border = new BevelBorder();
    private Insets extraInsets = new Insets(0, 0, 0, 0);
    private boolean opaque = true;
    private Color darkShade = null;
    private Color lightShade = null;
    private Vector tipListeners = new Vector();
    private boolean clearInside = true;

    public jiPanel(String name)
    {
        this(name, new java.awt.FlowLayout());
    }

    public jiPanel(String name, LayoutManager layout)
    {
        super(layout);
        panelName = name;
        border.setStyle(0);
    }

    public final String getPanelName()
    {
        return panelName;
    }

    public void setBorderStyle(int style)
    {
        border.setStyle(style);
    }

    public int getBorderStyle()
    {
        return border.getStyle();
    }

    /**
     * Room kept free inside the border.
     */
    public void setInsets(Insets insets)
    {
        extraInsets = insets == null ? new Insets(0, 0, 0, 0) : (Insets) insets.clone();
    }

    public Insets getInsets()
    {
        Insets b = border.getInsets();
        return new Insets(b.top + extraInsets.top, b.left + extraInsets.left,
                          b.bottom + extraInsets.bottom, b.right + extraInsets.right);
    }

    /**
     * False: this panel is an AWT container, not a Swing one.
     */
    public boolean isSwing()
    {
        return false;
    }

    public void setAcceptFocus(boolean accept)
    {
        setFocusable(accept);
    }

    public void setOpaque(boolean opaque)
    {
        this.opaque = opaque;
    }

    public boolean isOpaque()
    {
        return opaque;
    }

    /**
     * Shadow colour of the border; null uses the environment's.
     */
    public void setDarkShade(Color c)
    {
        darkShade = c;
        border.setShadow(c);
        border.setOutlineColor(c);
    }

    public Color getDarkShade()
    {
        return darkShade;
    }

    /**
     * Highlight colour of the border; null uses the environment's.
     */
    public void setLightShade(Color c)
    {
        lightShade = c;
        border.setHighlight(c);
    }

    public Color getLightShade()
    {
        return lightShade;
    }

    /**
     * Paints the panel's own background (when opaque) and its border.
     */
    public void paintComponent(Graphics g)
    {
        if (g == null)
            return;
        if (opaque && getBackground() != null)
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
        border.paintBorder(this, g);
    }

    /**
     * Off: update() paints without clearing the panel first (for panels whose children cover
     * them, so that they do not flicker).
     */
    public void setAllowClearInside(boolean allow)
    {
        clearInside = allow;
    }

    public void update(Graphics g)
    {
        if (clearInside)
            super.update(g);
        else
            paint(g);
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        if (g != null)
            border.paintBorder(this, g);
    }

    public void addTipListener(TipListener l)
    {
        if (l != null && tipListeners != null && !tipListeners.contains(l))
            tipListeners.addElement(l);
    }

    public void removeTipListener(TipListener l)
    {
        if (tipListeners != null)
            tipListeners.removeElement(l);
    }

    /**
     * Hands a tip event to every tip listener of this panel, in the order they were added.
     */
    public void fireTipEvent(AppEvent e)
    {
        if (tipListeners == null)
            return;
        Vector v = (Vector) tipListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((TipListener) v.elementAt(i)).onTip(e);
    }

    /**
     * Drops the tip listeners. Subclasses release their own parts first.
     */
    public void releaseResources()
    {
        if (tipListeners != null)
            tipListeners.removeAllElements();
    }
}
