package ji.v1base;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

/**
 * A top-level window of the viewer (a standalone viewer window, a child document window, a
 * progress window, or the owner of a dialog when no other window is at hand). Its content goes
 * into a content panel, which has no layout manager until one is set.
 */
public class DocumentModel extends Frame
{
    private final jiPanel content;
    private Component panel = null;

    public DocumentModel()
    {
        this("");
    }

    public DocumentModel(String title)
    {
        super(title);
        setLayout(new BorderLayout());
        content = new jiPanel(title, null);
        add(content, BorderLayout.CENTER);
    }

    public Container getContent()
    {
        return content;
    }

    /**
     * The document panel this window shows.
     */
    public void setPanel(Component panel)
    {
        this.panel = panel;
    }

    public Component getPanel()
    {
        return panel;
    }

    /**
     * Closes the window and lets go of its content.
     */
    public void release()
    {
        panel = null;
        content.releaseResources();
        setVisible(false);
        dispose();
    }
}
