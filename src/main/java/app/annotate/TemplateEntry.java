package app.annotate;

/**
 * A template value put into annotation text: occurrences of name are replaced by value, for
 * the given tag (a negative tag applies to every tag).
 */
public class TemplateEntry {

    public int tag;
    public String name;
    public String value;

    public TemplateEntry(int tag, String name, String value) {
        this.tag = tag;
        this.name = name;
        this.value = value;
    }
}
