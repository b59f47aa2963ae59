package ji.v1event;

import java.util.EventListener;
import java.util.Vector;

import ji.awt.NamedThread;

/**
 * An event queue with its own delivery thread. Events (in EventFilter envelopes) are posted from
 * any thread and handed, in the order posted, to every listener's onEvent on the queue's thread.
 * A delayed queue holds each event back until the given time has passed since it was posted.
 * post, a, enqueue and dispatch are names of the same operation. Queues are kept per instance tag,
 * so releaseAll(tag) stops all queues of a viewer instance.
 */
public class EventHandler implements Runnable
{
    /**
     * Receives the events of an EventHandler.
     */
    public interface Listener extends EventListener
    {
        public void onEvent(EventFilter e);
    }

    private static final Vector handlers = new Vector();

    private final String name;
    private final String tag;
    private final boolean delayed;
    private final int delay;
    private final Vector listeners = new Vector(2);
    private final Vector queue = new Vector();
    private NamedThread worker = null;
    private boolean stopped = false;

    public EventHandler(String name, String tag)
    {
        this(name, false, 0, tag);
    }

    /**
     * @param delayed true to hold each event back for delay milliseconds after it is posted
     */
    public EventHandler(String name, boolean delayed, int delay, String tag)
    {
        this.name = name;
        this.tag = tag;
        this.delayed = delayed;
        this.delay = Math.max(delay, 0);
        handlers.addElement(this);
    }

    public final String getName()
    {
        return name;
    }

    public void addListener(Listener l)
    {
        synchronized (listeners)
        {
            if (l != null && !listeners.contains(l))
                listeners.addElement(l);
        }
    }

    public void removeListener(Listener l)
    {
        synchronized (listeners)
        {
            listeners.removeElement(l);
        }
    }

    public final void removeClient(Listener l)  { removeListener(l); }

    /**
     * Queues the event for delivery; after stop() events are dropped.
     */
    public void post(EventFilter e)
    {
        if (e == null)
            return;
        synchronized (queue)
        {
            if (stopped)
                return;
            queue.addElement(new Object[] { e, Long.valueOf(System.currentTimeMillis()) });
            if (worker == null)
            {
                worker = new NamedThread(tag, this);
                worker.setDaemon(true);
                worker.start();
            }
            queue.notifyAll();
        }
    }

    public final void a(EventFilter e)        { post(e); }
    public final void enqueue(EventFilter e)  { post(e); }
    public final void dispatch(EventFilter e) { post(e); }

    public void run()
    {
        while (true)
        {
            EventFilter next;
            synchronized (queue)
            {
                while (queue.isEmpty() && !stopped)
                {
                    try { queue.wait(); }
                    catch (InterruptedException ie) { stopped = true; }
                }
                if (stopped)
                {
                    worker = null;
                    return;
                }
                Object[] entry = (Object[]) queue.elementAt(0);
                if (delayed)
                {
                    long due = ((Long) entry[1]).longValue() + delay;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0)
                    {
                        try { queue.wait(wait); }
                        catch (InterruptedException ie) { stopped = true; }
                        continue;
                    }
                }
                queue.removeElementAt(0);
                next = (EventFilter) entry[0];
            }
            deliver(next);
        }
    }

    private void deliver(EventFilter e)
    {
        Vector v;
        synchronized (listeners)
        {
            v = (Vector) listeners.clone();
        }
        for (int i = 0; i < v.size(); i++)
        {
            try
            {
                ((Listener) v.elementAt(i)).onEvent(e);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Stops delivery; events still queued are dropped.
     */
    public void stop()
    {
        synchronized (queue)
        {
            stopped = true;
            queue.removeAllElements();
            queue.notifyAll();
        }
    }

    /**
     * Stops the queue and forgets its listeners.
     */
    public void dispose()
    {
        stop();
        synchronized (listeners)
        {
            listeners.removeAllElements();
        }
        handlers.removeElement(this);
    }

    /**
     * Disposes every queue made for the instance tag.
     */
    public static void releaseAll(String tag)
    {
        Vector all = (Vector) handlers.clone();
        for (int i = 0; i < all.size(); i++)
        {
            EventHandler h = (EventHandler) all.elementAt(i);
            if (tag == null ? h.tag == null : tag.equals(h.tag))
                h.dispose();
        }
    }

    public static void release(String tag)  { releaseAll(tag); }
}
