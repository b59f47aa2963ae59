package ji.util;

import java.util.Vector;

/**
 * One entry of the viewer's result/undo list: what was done (type), the items it covered, a
 * status text, the page it belongs to and the scale at the time.
 */
public class ResultEntry
{
	/** The entry's number, as given when it was made. */
	public int id;
	public Vector items;
	public String text;
	/** The page (index) the entry belongs to. */
	public int page;
	public double scale;
	/** Hidden entries are left out of the full list. */
	public boolean hidden = false;

	public ResultEntry(int id, Vector items, String text, int page, double scale)
	{
		this.id = id;
		this.items = items;
		this.text = text;
		this.page = page;
		this.scale = scale;
	}

	/** The entry's text ("" when it has none). */
	public String getText(String tag)
	{
		return text == null ? "" : text;
	}
}
