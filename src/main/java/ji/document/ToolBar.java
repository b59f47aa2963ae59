package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import ji.util.AppUtil;
import ji.v1base.jiPanel;

/**
 * The strip DocumentPanel2 puts above or beside the thumbnail view. It shows the page the
 * thumbnails are on as "page / count" and hands a click on it to its action listeners (action
 * command "page"). a() is the height it asks for; a(document) tells whether there is a page to
 * show, so that DocumentPanel2 lays it out only then.
 */
public class ToolBar extends jiPanel
{
    /** The height DocumentPanel2 gives the strip when no font is known yet. */
    private static final int HEIGHT = 15;

    private DocumentPanel document = null;
    private int page = 0;
    private boolean firstDraw = false;
    private final Vector actionListeners = new Vector(2);

    public ToolBar(String name, DocumentPanel document)
    {
        super(name, null);
        this.document = document;
        setBorderStyle(0);
        addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                fireAction();
            }
        });
    }

    public final void setDocument(DocumentPanel document)
    {
        this.document = document;
    }

    /** Kept like the views' flag of the same name; the strip paints the same either way. */
    public final void setFirstDraw(boolean firstDraw)
    {
        this.firstDraw = firstDraw;
    }

    /** The page (1-based) the thumbnails are on. */
    public final void showPage(int page)
    {
        this.page = page;
        repaint();
    }

    public final int getPage()
    {
        return page;
    }

    /** True when the document has a page to show. */
    public final boolean a(DocumentPanel document)
    {
        try
        {
            return document != null && document.getPageCount() > 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The height the strip asks for: one line of its font, and at least 15 pixels. */
    public final int a()
    {
        try
        {
            FontMetrics fm = getFont() != null ? getFontMetrics(getFont()) : null;
            if (fm != null)
                return Math.max(HEIGHT, fm.getHeight() + 2);
        }
        catch (Exception e)
        {
        }
        return HEIGHT;
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(60, a());
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        try
        {
            int count = document != null ? document.getPageCount() : 0;
            if (page <= 0 || count <= 0)
                return;
            String text = page + " / " + count;
            FontMetrics fm = g.getFontMetrics();
            Dimension d = getSize();
            g.setColor(getForeground() != null ? getForeground() : Color.black);
            g.drawString(text, Math.max(2, (d.width - fm.stringWidth(text)) / 2),
                         (d.height - fm.getHeight()) / 2 + fm.getAscent());
        }
        catch (Exception e)
        {
        }
    }

    public final void addActionListener(ActionListener l)
    {
        if (l != null && !actionListeners.contains(l))
            actionListeners.addElement(l);
    }

    public final void removeActionListener(ActionListener l)
    {
        actionListeners.removeElement(l);
    }

    private void fireAction()
    {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "page");
        Vector v = (Vector) actionListeners.clone();
        for (int i = 0; i < v.size(); i++)
        {
            try
            {
                ((ActionListener) v.elementAt(i)).actionPerformed(e);
            }
            catch (Exception x)
            {
                AppUtil.handleException(x);
            }
        }
    }

    public void releaseResources()
    {
        document = null;
        actionListeners.removeAllElements();
        super.releaseResources();
    }
}
