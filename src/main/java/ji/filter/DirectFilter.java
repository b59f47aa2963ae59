package ji.filter;

/**
 * A filter over a document handed over in memory rather than read from a file. It sets the source
 * and local file of its params itself, and the viewer keeps them.
 */
public abstract class DirectFilter extends Filter {
}
