package ji.v1base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Vector;

import app.graphic.BevelBorder;
import ji.v1event.AppEvent;
import ji.v1event.TipListener;

/**
 * Base of the viewer's light-weight components: a java.awt.Component with a debug name, a bevel
 * border style, shade colours and tip listeners. paintComponent paints the background
 * and border; paint paints the border, so subclasses draw once per route.
 */
public class ComponentBase extends Component
{
    private final String componentName;
    private final BevelBorder border = new BevelBorder();
    private Vector tipListeners = new Vector();

    public ComponentBase()
    {
        this(null);
    }

    public ComponentBase(String name)
    {
        componentName = name;
        border.setStyle(0);
    }

    public final String getComponentName()
    {
        return componentName;
    }

    public void setBorderStyle(int style)
    {
        border.setStyle(style);
    }

    /**
     * False: this is an AWT component, not a Swing one.
     */
    public boolean isSwingComponent()
    {
        return false;
    }

    /**
     * Highlight colour of the border, or null when the environment's is used.
     */
    public Color getHighlightColor()
    {
        return border.getHighlight();
    }

    public Color getShadowColor()
    {
        return border.getShadow();
    }

    /**
     * The tip text shown for this component, or null for none; the key names the instance asking.
     * The base component has no text of its own.
     */
    public String getHelpText(String key)
    {
        return null;
    }

    public void paintComponent(Graphics g)
    {
        if (g == null)
            return;
        if (getBackground() != null)
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
        border.paintBorder(this, g);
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
     * Hands a tip event to every tip listener of this component, in the order they were added.
     */
    public void fireTipEvent(AppEvent e)
    {
        if (tipListeners == null)
            return;
        Vector v = (Vector) tipListeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((TipListener) v.elementAt(i)).onTip(e);
    }

    public void releaseResources()
    {
        if (tipListeners != null)
            tipListeners.removeAllElements();
    }
}
