package app.sec;

/**
 * Limits of the optimised (encrypted local) document cache, set from the applet parameters
 * maxOptimizedMemory and maxOptimizedAgeout.
 */
public class OptimizedCache
{
	/** Bytes the cache may hold in memory; 0 for no limit. */
	public static int maxMemory = 0;
	/** Milliseconds an unused entry is kept; 0 for no limit. */
	public static int maxAge = 0;
}
