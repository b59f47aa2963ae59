/*
 * Groups the settings and live state of one button as public fields with defaults. It has no
 * behaviour of its own, so code elsewhere reads and writes the fields directly.
 */
package app.graphic;

import java.awt.Color;

import app.annotate.AnnotationStyle;
import ji.font.FontFactory;
import ji.font.FontSettings;
import ji.v1base.CheckItem;
import ji.v1base.LabelledMenuItem;
import ji.v1base.MenuButton;

public class ButtonConfig
{
	// data
	public int				posX					= 0;
	public int				posY					= 0;
	public String			label					= null;
	public boolean			selected					= false;
	public int				style					= 1;
	public int				flags					= 0;
	public int				group					= 0;
	/**
	 * Stays -1 until a caller assigns an index.
	 */
	public int				index					= -1;
	public String			tooltip					= null;
	// states
	public int				count					= 0;
	public boolean			enabled					= false;
	public boolean			visible					= false;
	public boolean			focusable				= false;
	public boolean			armed					= false;
	public int				borderStyle				= 2;
	public String			imageName				= null;
	public String			rolloverName			= null;
	public boolean			pressedFlag				= false;
	public boolean			toggled					= false;
	public String			textValue				= null;
	public String			actionName				= null;
	public String			command					= null;
	/**
	 * Each instance gets its own two-element array, and both entries start false.
	 */
	public boolean[]		states					= new boolean[2];
	public jiImageButton			button					= null;
	public MenuButton		owner					= null;
	public LabelledMenuItem  layout					= null;
	public CheckItem		border					= null;
	public String			keyText					= null;
	public boolean			hasImage				= false;
	public boolean			hasText					= false;
	public boolean			hasTooltip				= false;
	public boolean			hasFocus				= false;
	public boolean			hasBorder				= false;
	public boolean			showing					= true;
	public boolean			repaintNeeded			= false;
	/**
	 * A locked tool button keeps its state when another tool is chosen.
	 */
	public boolean			locked					= false;
	public String			helpText				= null;
	public String			iconName				= null;
	public String			altText					= null;
	public Color			foreground				= null;
	public Color			background				= null;
	/**
	 * Each new instance takes its font from FontFactory.getDefaultFont() when it is constructed,
	 * not when the font is first read.
	 */
	public FontSettings      font					= FontFactory.getDefaultFont ();
	public int				leftMargin				= 0;
	public int				topMargin				= 0;
	public String			mnemonic				= null;
	public String			accessibleName			= null;
	public String			accessibleDescription	= null;
	public AnnotationStyle   alignment				= null;
	public int				gap						= 0;
	/**
	 * Starts as an empty string rather than null, so appending it to other text never adds the
	 * word null.
	 */
	public String			suffix					= "";
}
