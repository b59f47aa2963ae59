package ji.font;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import ji.v1event.ProgressListener;

/**
 * The fonts the viewer uses: the default, note, highlight, stamp and signature fonts set from
 * the applet parameters, fonts loaded from font files, and the off-screen images text is drawn
 * into. Everything is static, so the settings are shared by every viewer in the JVM.
 */
public class FontFactory
{
	/** Height used for stamps when nothing else is given. */
	public static int		defaultHeight		= 12;
	public static int		defaultFontIndex	= 0;
	/** Width hint for text layout; 0 means none. */
	public static int		preferredWidth		= 0;
	public static boolean	useSystemFonts		= true;
	public static boolean	useEmbeddedFonts	= false;
	public static boolean	useBuiltInFonts		= false;

	private static String	family				= "SansSerif";
	/** Family used when a font name cannot be mapped to one this JVM has. */
	private static String	fallback			= "SansSerif";
	private static int		fontSize			= 12;
	/** Pixels left below the text line. */
	private static int		fontDescent			= 0;
	/** Folder that relative font file names are looked up in. */
	private static String	fontPath			= null;
	private static double	fontScale			= 1.0;
	private static String	noteFontName		= null;
	private static int		noteFontSize		= 0;
	private static int		noteFontStyle		= Font.PLAIN;
	private static String	highlightFontName	= null;
	private static int		highlightFontSize	= 0;
	private static boolean	highlightBold		= false;
	private static int		stampHeight			= 24;

	/** Fonts loaded from files, keyed by file name. */
	private static Hashtable	loaded			= new Hashtable();
	/** Names of the viewers that asked for fonts through prepare(). */
	private static Vector		users			= new Vector();

	public static final String defaultFamily()
	{
		return family;
	}

	public static final int defaultStyle()
	{
		return Font.PLAIN;
	}

	public static final int defaultSize()
	{
		return fontSize;
	}

	public static final double getScaleFactor()
	{
		return fontScale;
	}

	private static FontSettings settings(String name, int style, int size)
	{
		if (name == null)
			name = family;
		if (size <= 0)
			size = fontSize;
		return new FontSettings(name, size, (style & Font.BOLD) != 0, (style & Font.ITALIC) != 0,
				style == Font.PLAIN, new Font(name, style, size));
	}

	public static final FontSettings getDefaultFont()
	{
		return settings(family, defaultStyle(), fontSize);
	}

	public static final FontSettings getDefault()
	{
		return getDefaultFont();
	}

	public static final FontSettings defaultFont()
	{
		return getDefaultFont();
	}

	/** Twice the default height, for large stamps. */
	public static final FontSettings largeFont()
	{
		return settings(family, Font.PLAIN, fontSize * 2);
	}

	public static final int stampSize()
	{
		return stampHeight;
	}

	public static final FontSettings getStampFont()
	{
		return settings(family, Font.BOLD, stampHeight);
	}

	public static final FontSettings stampFont()
	{
		return getStampFont();
	}

	public static final FontSettings getSignatureFont()
	{
		return settings("Serif", Font.ITALIC, fontSize);
	}

	/**
	 * The note font once a document is there (when one was configured), the default font
	 * otherwise.
	 */
	public static final FontSettings fontFor(boolean hasContent)
	{
		if (hasContent && noteFontName != null)
			return settings(noteFontName, noteFontStyle, noteFontSize);
		return getDefaultFont();
	}

	public static final int sizeFor(boolean hasContent)
	{
		if (hasContent && noteFontName != null && noteFontSize > 0)
			return noteFontSize;
		return fontSize;
	}

	public static final FontSettings getHighlightFont()
	{
		return settings(highlightFontName, highlightBold ? Font.BOLD : Font.PLAIN, highlightFontSize);
	}

	public static final void setFontName(String name)
	{
		if (name != null)
			family = name;
	}

	public static final void setFontSize(int size)
	{
		if (size > 0)
		{
			fontSize = size;
			stampHeight = size * 2;
		}
	}

	/** Height in pixels of stamp text when nothing else is given (defaultHeight). */
	public static final void setFontHeight(int height)
	{
		if (height > 0)
			defaultHeight = height;
	}

	public static final void setFontDescent(int descent)
	{
		fontDescent = descent;
	}

	public static final int getFontDescent()
	{
		return fontDescent;
	}

	public static final void setFallbackFont(String name)
	{
		if (name != null)
			fallback = name;
	}

	public static final void setFontPath(String path)
	{
		fontPath = path;
	}

	/**
	 * Makes a font spec ("family,size[,bold][,italic]") the default font; the user names the
	 * viewer asking.
	 */
	public static final void applyFont(String user, String spec)
	{
		if (spec == null || spec.trim().length() == 0)
			return;
		FontSettings s = createFontSettings(null, null, user, spec);
		family = s.family;
		java.util.StringTokenizer st = new java.util.StringTokenizer(spec, ",");
		st.nextToken();
		while (st.hasMoreTokens())
		{
			String t = st.nextToken().trim();
			try
			{
				setFontSize(Integer.parseInt(t));
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	public static final void setFontScale(double scale)
	{
		if (scale > 0)
			fontScale = scale;
	}

	public static final void setNoteFontName(String name)
	{
		noteFontName = name;
	}

	public static final void setNoteFontSize(int size)
	{
		noteFontSize = size;
	}

	public static final void setNoteFontStyle(int style)
	{
		noteFontStyle = style;
	}

	public static final void setHighlightFontName(String name)
	{
		highlightFontName = name;
	}

	public static final void setHighlightFontSize(int size)
	{
		highlightFontSize = size;
	}

	public static final void setHighlightBold(boolean bold)
	{
		highlightBold = bold;
	}

	/**
	 * Text resolution in dots per inch: a positive value is kept, anything else means the screen
	 * resolution.
	 */
	public static final int toResolution(int dpi)
	{
		if (dpi > 0)
			return dpi;
		try
		{
			return Toolkit.getDefaultToolkit().getScreenResolution();
		}
		catch (Throwable t)
		{
			return 96;
		}
	}

	/**
	 * Maps a font name to a family this JVM has: an installed family is kept, the common
	 * PostScript/Windows names go to the logical fonts, and anything else to the default family.
	 */
	public static final String mapFontName(String logName, String name, Component document)
	{
		if (name == null)
			return family;
		try
		{
			String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for (int i = 0; i < names.length; i++)
				if (names[i].equalsIgnoreCase(name))
					return names[i];
		}
		catch (Throwable t)
		{
		}
		String n = name.toLowerCase();
		if (n.startsWith("times") || n.indexOf("serif") == 0 || n.startsWith("roman") || n.startsWith("georgia"))
			return "Serif";
		if (n.startsWith("courier") || n.indexOf("mono") >= 0 || n.startsWith("consol"))
			return "Monospaced";
		if (n.startsWith("dialoginput"))
			return "DialogInput";
		if (n.startsWith("dialog"))
			return "Dialog";
		return fallback;
	}

	/**
	 * Returns a local file holding the font: a file that exists is used as is, a URL is copied to a
	 * temporary file once. Null when it cannot be had.
	 */
	public static final String resolveFontFile(Component document, String source, ProgressListener listener, String logName)
	{
		if (source == null)
			return null;
		try
		{
			File f = new File(source);
			if (!f.isAbsolute() && fontPath != null && new File(fontPath, source).isFile())
				f = new File(fontPath, source);
			if (f.isFile())
				return f.getPath();
			String cached = (String) loaded.get("url:" + source);
			if (cached != null && new File(cached).isFile())
				return cached;
			URL url = new URL(source);
			File tmp = File.createTempFile("jifont", ".ttf");
			tmp.deleteOnExit();
			InputStream in = url.openStream();
			OutputStream out = new FileOutputStream(tmp);
			try
			{
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			}
			finally
			{
				in.close();
				out.close();
			}
			loaded.put("url:" + source, tmp.getPath());
			return tmp.getPath();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Loads a TrueType (or Type 1) font file and derives the given style and height. Null when the
	 * file is no font.
	 */
	public static final Font loadFont(String file, int style, int height, Component document, String logName)
	{
		try
		{
			Font base = (Font) loaded.get(file);
			if (base == null)
			{
				try
				{
					base = Font.createFont(Font.TRUETYPE_FONT, new File(file));
				}
				catch (java.awt.FontFormatException e)
				{
					base = Font.createFont(Font.TYPE1_FONT, new File(file));
				}
				loaded.put(file, base);
			}
			return base.deriveFont(style, (float) height);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Settings for a font type given by name ("serif", "monospaced", "arial,bold" ...): the name is
	 * mapped to a family, and "bold"/"italic" after a comma set the style.
	 */
	public static final FontSettings createFontSettings(Component document, ProgressListener listener, String logName, String fontType)
	{
		int style = Font.PLAIN;
		String name = fontType;
		int comma = fontType.indexOf(',');
		if (comma >= 0)
		{
			String mods = fontType.substring(comma + 1).toLowerCase();
			name = fontType.substring(0, comma).trim();
			if (mods.indexOf("bold") >= 0)
				style |= Font.BOLD;
			if (mods.indexOf("italic") >= 0)
				style |= Font.ITALIC;
		}
		FontSettings s = settings(mapFontName(logName, name, document), style, fontSize);
		s.explicit = true;
		return s;
	}

	/**
	 * An off-screen image of the given BufferedImage type (2 is ARGB); null for an empty size.
	 */
	public static final Image createImage(int width, int height, int type)
	{
		if (width <= 0 || height <= 0)
			return null;
		return new BufferedImage(width, height, type);
	}

	public static final void prepare(String user)
	{
		synchronized (users)
		{
			if (!users.contains(user))
				users.addElement(user);
		}
	}

	/**
	 * Drops the viewer; the loaded fonts are flushed when flush is set and no viewer is left.
	 */
	public static final void release(String user, boolean flush)
	{
		synchronized (users)
		{
			users.removeElement(user);
			if (flush && users.isEmpty())
				loaded.clear();
		}
	}
}
