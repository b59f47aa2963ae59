package ji.v1base;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

/**
 * Base of the viewer's dialogs: a java.awt.Dialog whose content goes into a content panel that
 * sits inside the window's borders and title bar. getContentPanel and d() are other names of
 * getContentPane.
 */
public class BaseDialog extends Dialog
{
    private final jiPanel content;

    public BaseDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        content = makeContent(title);
    }

    public BaseDialog(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
        content = makeContent(title);
    }

    private jiPanel makeContent(String title)
    {
        jiPanel p = new jiPanel(title, new BorderLayout());
        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);
        return p;
    }

    public Container getContentPane()   { return content; }
    public Container getContentPanel()  { return getContentPane(); }
    public Container d()                { return getContentPane(); }

    /**
     * True: the viewer's dialogs are laid out for a fixed size, not packed to their contents.
     */
    public boolean useFixedSize()
    {
        return true;
    }

    /**
     * True when the window's title bar and borders take room from the content, so layouts made
     * for the whole window size move their rows up to keep the bottom ones visible.
     */
    public boolean shouldShiftUp()
    {
        return !isUndecorated();
    }
}
