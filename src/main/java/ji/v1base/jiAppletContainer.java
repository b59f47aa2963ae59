package ji.v1base;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import ji.res.ResourceStrings;
import ji.util.AppUtil;
import ji.util.FeatureFlags;

/**
 * Base of the viewer applet: a java.applet.Applet that knows its host window, reads numbered
 * parameters and offers the locks, resources and messages the applet's life cycle uses. It runs
 * the same in a browser plug-in (IcedTea-Web) and in a plain Frame that holds the applet with a
 * stub of its own.
 */
public class jiAppletContainer extends Applet
{
    /**
     * Shared by every applet in the JVM when feature 279 is on.
     */
    private static final Object sharedLock = new Object();
    private final Object instanceLock = new Object();
    private Window hostWindow = null;
    private final Hashtable flagsEx = new Hashtable();

    /**
     * The lock start, stop and destroy take first: one lock for all applets with feature 279,
     * else one per applet.
     */
    public Object getLock()
    {
        if (FeatureFlags.isEnabled(279))
            return sharedLock;
        return instanceLock;
    }

    /**
     * Lays the applet out before the viewer starts, so its size is known.
     */
    public void prepareStart()
    {
        invalidate();
        validate();
    }

    /**
     * Finds the top-level window the applet sits in (the plug-in's frame, or the host Frame) and
     * keeps it; null while the applet is not in a window.
     */
    public Window attachHost()
    {
        Component c = this;
        while (c != null && !(c instanceof Window))
            c = c.getParent();
        hostWindow = (Window) c;
        return hostWindow;
    }

    /**
     * The container the viewer panel goes into: the applet itself.
     */
    public Container getContentPane()
    {
        return this;
    }

    /**
     * The frame around the applet, for owning dialogs; null when there is none.
     */
    public Frame getParentFrame()
    {
        Window w = hostWindow != null ? hostWindow : attachHost();
        while (w != null && !(w instanceof Frame))
            w = w.getOwner();
        return (Frame) w;
    }

    /**
     * Reads the parameters name1, name2, ... up to the first one missing. Returns null when name1
     * is missing; an empty value gives a null entry.
     */
    public String[] getParameterList(String name)
    {
        Vector values = new Vector();
        try
        {
            for (int i = 1; ; i++)
            {
                String v = getParameter(name + i);
                if (v == null)
                    break;
                values.addElement(v.length() == 0 ? null : v);
            }
        }
        catch (Exception e)
        {
        }
        if (values.isEmpty())
            return null;
        String[] list = new String[values.size()];
        values.copyInto(list);
        return list;
    }

    /**
     * Reads a true/false parameter that has no feature number and keeps it under its name.
     */
    public void applyFlagEx(String name)
    {
        try
        {
            String v = getParameter(name);
            if (v != null && v.trim().length() > 0)
                flagsEx.put(name.toLowerCase(), Boolean.valueOf(v.trim().equalsIgnoreCase("true")));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The value a parameter read by applyFlagEx had; false when it was absent.
     */
    public boolean isFlagEx(String name)
    {
        return Boolean.TRUE.equals(flagsEx.get(name.toLowerCase()));
    }

    /**
     * Text of the current language by key.
     */
    public String getResourceText(String key)
    {
        return ResourceStrings.get(key);
    }

    /**
     * The base that resource and parameter files are loaded from: the code base, or null when
     * the applet has no stub.
     */
    public URL getResourceContext()
    {
        try
        {
            return getCodeBase();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The page's script window object (a netscape.javascript.JSObject), or null when the host
     * gives none: no browser, scripting not allowed, or a runtime whose JSObject has no
     * getWindow(Applet) (the JDK's own lacks it; a plug-in's has it).
     */
    public Object getBrowserWindow()
    {
        try
        {
            return Class.forName("netscape.javascript.JSObject")
                        .getMethod("getWindow", new Class[] { Applet.class })
                        .invoke(null, new Object[] { this });
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Shows a message in a modal dialog over the applet's frame and waits until it is closed with
     * its OK button (message 232) or the window's close box.
     */
    public void showMessage(String message, String title)
    {
        try
        {
            final BaseDialog dialog = new BaseDialog(getParentFrame(), title, true);
            TextAreaField text = new TextAreaField(message, 8, 50, 0);
            text.setEditable(false);
            DocumentBinding ok = new DocumentBinding(title, AppUtil.getString(232, null));
            ok.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    dialog.dispose();
                }
            });
            dialog.addWindowListener(new java.awt.event.WindowAdapter()
            {
                public void windowClosing(java.awt.event.WindowEvent e)
                {
                    dialog.dispose();
                }
            });
            java.awt.Panel buttons = new java.awt.Panel();
            buttons.add(ok);
            dialog.getContentPane().add(text, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }
        catch (Exception e)
        {
            System.err.println(title + ": " + message);
        }
    }
}
