package ji.awt;

/**
 * A thread that carries the tag of the instance that started it. The tag names the thread, so
 * traces and thread dumps show which viewer instance a worker belongs to.
 */
public class NamedThread extends Thread
{
    private String tag;

    public NamedThread(String tag, Runnable task)
    {
        super(task, tag == null ? "ji" : tag);
        this.tag = tag;
    }

    public final String getTag()
    {
        return tag;
    }
}
