package ji.awt;

/**
 * Keyed view state of a page: the map the view keeps of what it shows, which the document panel
 * holds on to between pages.
 */
public class ViewState extends ItemMap
{
    public ViewState(String name)
    {
        super(name);
    }

    /**
     * A copy of the state as it is now.
     */
    public ViewState snapshot()
    {
        return (ViewState) copy();
    }

    protected ItemMap newEmpty()
    {
        return new ViewState(getName());
    }
}
