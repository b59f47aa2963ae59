package ji.res;

/**
 * When the cached resources were last brought up to date.
 */
public class ResourceState
{
    private static long updated = 0L;

    public static void update()
    {
        updated = System.currentTimeMillis();
    }

    /** The time of the last update, 0 when none. */
    public static long getUpdated()
    {
        return updated;
    }
}
