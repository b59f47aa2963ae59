/*
 * An empty public class with no fields or methods.
 */
package ji.filter.output;

public class OutputPlaceholder {
    
}
