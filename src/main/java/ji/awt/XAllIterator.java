package ji.awt;

/**
 * Walks the keys of a keyed collection in order.
 */
public interface XAllIterator
{
    public boolean hasNext();

    public String next();
}
