package ji.awt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import ji.v1base.jiPanel;
import ji.v1event.ValueEvent;
import ji.v1event.ValueListener;

/**
 * The list of search results under the search field. Selecting an entry sends a ValueEvent with
 * its position and text to the value listeners.
 */
public class ResultsPanel extends jiPanel implements ItemListener
{
    private List list = new List(6, false);
    private Vector listeners = new Vector(2);

    public ResultsPanel(String name, Component document)
    {
        super(name, new BorderLayout());
        list.addItemListener(this);
        add(list, BorderLayout.CENTER);
    }

    public void addValueListener(ValueListener l)
    {
        if (listeners != null && l != null && !listeners.contains(l))
            listeners.addElement(l);
    }

    public void removeValueListener(ValueListener l)
    {
        if (listeners != null)
            listeners.removeElement(l);
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.SELECTED)
            fire(list.getSelectedIndex());
    }

    private void fire(int index)
    {
        if (index < 0 || listeners == null)
            return;
        ValueEvent e = new ValueEvent(this, index, list.getItem(index));
        Vector v = (Vector) listeners.clone();
        for (int i = 0; i < v.size(); i++)
            ((ValueListener) v.elementAt(i)).onValue(e);
    }

    /**
     * Drops the listeners and the list; the panel is not used afterwards.
     */
    public void dispose()
    {
        if (listeners != null)
        {
            listeners.removeAllElements();
            listeners = null;
        }
        if (list != null)
        {
            list.removeItemListener(this);
            remove(list);
            list = null;
        }
        releaseResources();
    }
}
