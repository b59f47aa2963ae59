package ji.document;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.URL;

/**
 * A queued call: its kind, the arguments it carries and, for a caller that waits for it, the
 * result or the failure. The panel's command processor switches on kind; the applet's command
 * thread reads the same number as type. Each constructor stores its arguments in the fields that
 * the handlers of its kinds read.
 */

public class Command
{
  public int kind;
  public int type;

  public int arg;
  public int target2;
  public int extra;
  public int extra2;
  public boolean flag;
  public boolean flag2;
  public boolean extra3;
  public double bounds2;
  public Rectangle bounds;
  public String text;
  public String source;
  public String source2;
  public String target3;
  public String name;
  public String value;
  public String directory;
  public Object target;
  public Object ref;
  public Object payload;
  public Object data;
  public Object[] objects;
  public Object[] list;
  public Object[] strings;
  public Object[] strings2;
  public Object[] colors;
  public Object[] colors2;

  private Command parent;
  private boolean async;
  private boolean locked;
  private boolean started;
  private boolean finished;
  private boolean cancelled;
  private boolean succeeded;
  private boolean booleanResult;
  private Object result;
  private Throwable failure;

  public Command(int kind)
  {
    this.kind = kind;
    this.type = kind;
  }

  /**
   * A copy of a queued command; the copy keeps the original as its parent.
   */
  public Command(Command c)
  {
    this(c.kind);
    parent = c;
    arg = c.arg;
    target2 = c.target2;
    extra = c.extra;
    extra2 = c.extra2;
    flag = c.flag;
    flag2 = c.flag2;
    extra3 = c.extra3;
    bounds2 = c.bounds2;
    bounds = c.bounds;
    text = c.text;
    source = c.source;
    source2 = c.source2;
    target3 = c.target3;
    name = c.name;
    value = c.value;
    directory = c.directory;
    target = c.target;
    ref = c.ref;
    payload = c.payload;
    data = c.data;
    objects = c.objects;
    list = c.list;
    strings = c.strings;
    strings2 = c.strings2;
    colors = c.colors;
    colors2 = c.colors2;
    async = c.async;
  }

  public Command(int kind, boolean flag)
  {
    this(kind);
    this.flag = flag;
  }

  public Command(int kind, boolean flag, boolean flag2)
  {
    this(kind, flag);
    this.flag2 = flag2;
  }

  public Command(int kind, int arg)
  {
    this(kind);
    this.arg = arg;
  }

  public Command(int kind, int arg, boolean flag)
  {
    this(kind, arg);
    this.flag = flag;
  }

  public Command(int kind, int arg, int target2)
  {
    this(kind, arg);
    this.target2 = target2;
  }

  public Command(int kind, int arg, int target2, double bounds2)
  {
    this(kind, arg, target2);
    this.bounds2 = bounds2;
  }

  public Command(int kind, int arg, int target2, int extra, int extra2)
  {
    this(kind, arg, target2);
    this.extra = extra;
    this.extra2 = extra2;
  }

  public Command(int kind, double bounds2)
  {
    this(kind);
    this.bounds2 = bounds2;
  }

  public Command(int kind, int[] values)
  {
    this(kind);
    this.payload = values;
  }

  public Command(int kind, Object payload)
  {
    this(kind);
    this.payload = payload;
    this.data = payload;
  }

  public Command(int kind, String text)
  {
    this(kind, (Object) text);
    this.text = text;
    this.source = text;
  }

  public Command(int kind, String text, boolean flag)
  {
    this(kind, text);
    this.flag = flag;
  }

  public Command(int kind, String text, int arg)
  {
    this(kind, text);
    this.arg = arg;
  }

  public Command(int kind, String text, int arg, int target2)
  {
    this(kind, text, arg);
    this.target2 = target2;
  }

  /**
   * A pair of strings: source and target3 to the panel, name and value to the applet.
   */
  public Command(int kind, String first, String second)
  {
    this(kind, first);
    this.name = first;
    this.value = second;
    this.target3 = second;
    this.source2 = second;
  }

  public Command(int kind, Object ref, int arg)
  {
    this(kind);
    this.ref = ref;
    this.arg = arg;
  }

  public Command(int kind, Object ref, String source, int arg)
  {
    this(kind, ref, arg);
    this.source = source;
  }

  public Command(int kind, Object ref, Object[] strings, int arg)
  {
    this(kind, ref, arg);
    this.strings = strings;
  }

  public Command(int kind, Object ref, Object[] strings, Object[] strings2, int arg)
  {
    this(kind, ref, strings, arg);
    this.strings2 = strings2;
  }

  public Command(int kind, Object ref, String text, boolean flag, boolean flag2, boolean extra3)
  {
    this(kind);
    this.ref = ref;
    this.text = text;
    this.source = text;
    this.flag = flag;
    this.flag2 = flag2;
    this.extra3 = extra3;
  }

  public Command(int kind, Object[] objects, int arg)
  {
    this(kind, arg);
    this.objects = objects;
  }

  public Command(int kind, Rectangle bounds, boolean flag, int arg)
  {
    this(kind, arg, flag);
    this.bounds = bounds;
  }

  public Command(int kind, URL target, boolean flag)
  {
    this(kind, flag);
    this.target = target;
  }

  public Command(int kind, URL target, int arg)
  {
    this(kind, arg);
    this.target = target;
  }

  public Command(int kind, URL target, String source)
  {
    this(kind);
    this.target = target;
    this.source = source;
  }

  public Command(int kind, String[] strings)
  {
    this(kind);
    this.strings = strings;
  }

  public Command(int kind, String[] strings, boolean flag)
  {
    this(kind, strings);
    this.flag = flag;
  }

  public Command(int kind, String[] strings, Color[] colors)
  {
    this(kind, strings);
    this.colors = colors;
  }

  public Command(int kind, String[] strings, IndexedItem ref)
  {
    this(kind, strings);
    this.ref = ref;
  }

  public Command(int kind, String[] strings, String[] strings2, Color[] colors, Color[] colors2)
  {
    this(kind, strings);
    this.strings2 = strings2;
    this.colors = colors;
    this.colors2 = colors2;
  }

  public Command getParent()
  {
    return parent;
  }

  /**
   * An asynchronous command has no caller waiting for it, so nothing is kept once it has run.
   */
  public void setAsync(boolean async)
  {
    this.async = async;
  }

  public boolean isWaitable()
  {
    return !async;
  }

  /**
   * A command with a waiting caller runs at once when issued from the worker itself, since queued
   * behind the running command it would never be reached.
   */
  public boolean isReentrant()
  {
    return !async;
  }

  public synchronized void lock()
  {
    locked = true;
  }

  public synchronized void unlock()
  {
    locked = false;
  }


  public synchronized boolean isPending()
  {
    return !started && !finished;
  }

  public synchronized void setStarted(boolean started)
  {
    this.started = started;
  }

  public synchronized boolean isFinished()
  {
    return finished;
  }

  /**
   * Ends the command and wakes every thread waiting for it.
   */
  public synchronized void execute()
  {
    started = true;
    finished = true;
    notifyAll();
  }

  public void markComplete()
  {
    execute();
  }

  public synchronized void cancel()
  {
    cancelled = true;
    execute();
  }


  /**
   * Marks the result stored by the handler as valid.
   */
  public synchronized void signal()
  {
    succeeded = true;
  }


  public synchronized void fail(Throwable t)
  {
    failure = t;
    succeeded = false;
  }

  public void failWith(Throwable t)
  {
    fail(t);
  }

  public void setError(Throwable t)
  {
    fail(t);
    execute();
  }


  /**
   * Waits until the command has run, was cancelled or failed.
   */
  public synchronized void waitForCompletion()
  {
    while (!finished)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * Throws on the calling thread what the command threw on the worker.
   */
  public synchronized void rethrowFailure()
  {
    if (failure instanceof RuntimeException)
      throw (RuntimeException) failure;
    if (failure instanceof Error)
      throw (Error) failure;
    if (failure != null)
      throw new RuntimeException(failure);
  }

  public synchronized void setResult(Object result)
  {
    this.result = result;
  }

  public synchronized Object getResult()
  {
    return result;
  }

  public synchronized void setValue(boolean value)
  {
    this.booleanResult = value;
    this.result = Boolean.valueOf(value);
  }

  public synchronized boolean result()
  {
    return booleanResult;
  }

  public synchronized int getIntResult()
  {
    return result instanceof Number ? ((Number) result).intValue() : 0;
  }

  public synchronized long getLongValue()
  {
    return result instanceof Number ? ((Number) result).longValue() : 0L;
  }

  public synchronized String getStringResult()
  {
    return result != null ? result.toString() : null;
  }

  /**
   * Drops the arguments once the command has run and nobody waits for its result.
   */
  public void discard()
  {
    bounds = null;
    text = null;
    source = null;
    source2 = null;
    target3 = null;
    name = null;
    value = null;
    directory = null;
    target = null;
    ref = null;
    payload = null;
    data = null;
    objects = null;
    list = null;
    strings = null;
    strings2 = null;
    colors = null;
    colors2 = null;
    parent = null;
  }

  public void destroy()
  {
    discard();
    synchronized (this)
    {
      result = null;
      failure = null;
    }
  }

  public String toString()
  {
    return "Command " + kind;
  }
}
