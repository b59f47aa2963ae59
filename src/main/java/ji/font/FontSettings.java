package ji.font;

import java.awt.Font;

/**
 * A font together with the text attributes that go with it. The public fields are filled by the
 * callers; copy() gives an independent instance.
 */
public class FontSettings
{
	public Font		font			= null;
	public String	family			= null;
	/** The font size in pixels as the caller asked for it. */
	public int		size			= 0;
	public int		pointSize		= 0;
	public boolean	bold			= false;
	public boolean	italic			= false;
	public boolean	plain			= true;
	public boolean	underline		= false;
	public boolean	strikethrough	= false;
	/** True when the font was set explicitly rather than taken from the defaults. */
	public boolean	explicit		= false;

	public FontSettings()
	{
	}

	/**
	 * With a null font one is made from the name, style flags and size.
	 */
	public FontSettings(String name, int size, boolean bold, boolean italic, boolean plain, Font font)
	{
		this.family = name;
		this.size = size;
		this.pointSize = size;
		this.bold = bold;
		this.italic = italic;
		this.plain = plain;
		if (font == null)
			font = new Font(name, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
		this.font = font;
	}

	public FontSettings copy()
	{
		FontSettings c = new FontSettings();
		c.font = font;
		c.family = family;
		c.size = size;
		c.pointSize = pointSize;
		c.bold = bold;
		c.italic = italic;
		c.plain = plain;
		c.underline = underline;
		c.strikethrough = strikethrough;
		c.explicit = explicit;
		return c;
	}

	public String toString()
	{
		return family + "," + size + (bold ? ",bold" : "") + (italic ? ",italic" : "");
	}
}
