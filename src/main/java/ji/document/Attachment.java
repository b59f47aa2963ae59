package ji.document;

/**
 * A file embedded in a document, as the document's attachment provider lists it. The panel saves
 * it under its name (without any folder part).
 */
public class Attachment
{
    private final String name;

    public Attachment(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
