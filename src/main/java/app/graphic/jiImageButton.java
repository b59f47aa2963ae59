package app.graphic;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Vector;

import ji.util.AppUtil;
import ji.v1event.AppEvent;
import ji.v1event.TipListener;

/**
 * Toolbar button that shows an image. State 2 is the raised (normal) state and state 1 the
 * inset (pressed or selected) one; each has its own help text. The images are toolbar art
 * numbered by image id and read from the images folder next to this class; art that is not
 * there shows as a blank image. Subclasses that draw their own images override getNormalImage
 * and friends (and set useCustomImages to say so). A click fires an ActionEvent with the button's command,
 * and hovering sends tip events (1 show, 2 hide) to the tip listeners.
 */
public class jiImageButton extends Canvas
{
	public static final int	RAISED		= 2;
	public static final int	INSET		= 1;

	/** Set by subclasses whose getNormalImage/getPressedImage/... draw the images themselves. */
	protected boolean		useCustomImages	= false;

	protected String		logName;
	private int				style;
	private int				imageId;
	private int				pressedImageId;
	private int				disabledImageId;
	private int				pendingImageId;
	private int				pendingPressedImageId;
	private int				pendingDisabledImageId;
	private boolean			toggle;
	private boolean			spacer;
	private boolean			bordered;
	private int				state;
	private String			helpRaised;
	private String			helpInset;
	private boolean			helpRaisedDirect	= false;
	private boolean			helpInsetDirect		= false;
	private int				borderStyle;
	private boolean			defaultEnabled;
	private String			command;
	private boolean			allowModifiers;
	private int				hotKey				= -1;
	private int				hotKeyModifiers		= 0;

	private boolean			pressed				= false;
	private boolean			hovered				= false;
	private Image			normalImage			= null;
	private Image			pressedImage		= null;
	private Image			disabledImage		= null;
	private Dimension		imageSize			= null;
	private ActionListener	actionListener		= null;
	private Vector			tipListeners		= new Vector();

	/**
	 * @param logName       viewer log name, also the key for help text lookups
	 * @param style         0 plain, 1 image button
	 * @param imageId       art shown in the raised state, -1 for none
	 * @param pressedId     art shown in the inset state, -1 for the raised art
	 * @param toggle        a click flips the state between raised and inset
	 * @param enabled       starts enabled
	 * @param spacer        an empty gap rather than a button
	 * @param bordered      draws the 3D border
	 * @param state         starting state, 2 raised or 1 inset
	 * @param helpRaised    help text (or text id) for the raised state
	 * @param helpInset     help text (or text id) for the inset state
	 * @param borderStyle   1 border only while hovered or inset, 2 border always
	 * @param selected      starts inset
	 * @param listener      action listener to add, or null
	 * @param tips          tip listener to add, or null
	 * @param defaultEnabled enabled state it goes back to
	 * @param mouse         mouse listener to add, or null
	 * @param disabledId    art shown while disabled, 0 or -1 for a greyed raised art
	 * @param command       action command
	 * @param allowModifiers whether the modifier keys of a click are passed on
	 */
	public jiImageButton(String logName, int style, int imageId, int pressedId, boolean toggle, boolean enabled,
			boolean spacer, boolean bordered, int state, String helpRaised, String helpInset, int borderStyle,
			boolean selected, ActionListener listener, TipListener tips, boolean defaultEnabled, MouseListener mouse,
			int disabledId, String command, boolean allowModifiers)
	{
		this.logName = logName;
		this.style = style;
		this.imageId = this.pendingImageId = imageId;
		this.pressedImageId = this.pendingPressedImageId = pressedId;
		this.disabledImageId = this.pendingDisabledImageId = disabledId;
		this.toggle = toggle;
		this.spacer = spacer;
		this.bordered = bordered;
		this.state = selected ? INSET : state;
		this.helpRaised = helpRaised;
		this.helpInset = helpInset;
		this.borderStyle = borderStyle;
		this.defaultEnabled = defaultEnabled;
		this.command = command;
		this.allowModifiers = allowModifiers;
		super.setEnabled(enabled);
		if (listener != null)
			addActionListener(listener);
		if (tips != null)
			addTipListener(tips);
		if (mouse != null)
			addMouseListener(mouse);
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK);
	}

	// ---------------------------------------------------------------- state

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		if (this.state != state)
		{
			this.state = state;
			repaint();
		}
	}

	public boolean isSpacer()
	{
		return spacer;
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public boolean isDefaultEnabled()
	{
		return defaultEnabled;
	}

	public void setDefaultEnabled(boolean enabled)
	{
		defaultEnabled = enabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (enabled != isEnabled())
		{
			super.setEnabled(enabled);
			repaint();
		}
	}

	public void setAllowModifiers(boolean allow)
	{
		allowModifiers = allow;
	}

	/** The key (a KeyEvent code, -1 for none) and modifier bits that also press this button. */
	public void setHotKey(int key, int modifiers)
	{
		hotKey = key;
		hotKeyModifiers = modifiers;
	}

	public int getHotKey()
	{
		return hotKey;
	}

	// ---------------------------------------------------------------- help text

	/** Text made of digits is a text id and is looked up; other text is shown as it is. */
	private String helpText(String text, boolean direct)
	{
		if (text == null || direct)
			return text;
		for (int i = 0; i < text.length(); i++)
			if (!Character.isDigit(text.charAt(i)))
				return text;
		if (text.length() == 0)
			return text;
		return AppUtil.getString(Integer.parseInt(text), logName);
	}

	public String getHelpTextRaised()
	{
		return helpText(helpRaised, helpRaisedDirect);
	}

	public String getHelpTextInset()
	{
		return helpText(helpInset, helpInsetDirect);
	}

	public void setHelpTextRaised(String text)
	{
		helpRaised = text;
		helpRaisedDirect = false;
	}

	public void setHelpTextInset(String text)
	{
		helpInset = text;
		helpInsetDirect = false;
	}

	/** Sets help text that is shown as it is, never looked up. */
	public void setHelpTextRaisedDirect(String text)
	{
		helpRaised = text;
		helpRaisedDirect = true;
	}

	public void setHelpTextInsetDirect(String text)
	{
		helpInset = text;
		helpInsetDirect = true;
	}

	// ---------------------------------------------------------------- images

	public int getImageFile()
	{
		return imageId;
	}

	/** Chooses new art; it is shown after setImageFileNow. */
	public void setImageFile(int normal, int pressed)
	{
		pendingImageId = normal;
		pendingPressedImageId = pressed;
	}

	public void setImageFileDisabled(int id)
	{
		pendingDisabledImageId = id;
	}

	public void setImageFileNow()
	{
		imageId = pendingImageId;
		pressedImageId = pendingPressedImageId;
		flushImage(normalImage);
		flushImage(pressedImage);
		normalImage = null;
		pressedImage = null;
		repaint();
	}

	public void setImageFileDisabledNow()
	{
		disabledImageId = pendingDisabledImageId;
		flushImage(disabledImage);
		disabledImage = null;
		repaint();
	}

	private static void flushImage(Image i)
	{
		if (i != null)
			i.flush();
	}

	/** The toolbar art with that id, or a blank image of the button size when it is missing. */
	protected Image loadImage(int id)
	{
		if (id >= 0)
		{
			URL url = jiImageButton.class.getResource("images/" + id + ".gif");
			if (url == null)
				url = jiImageButton.class.getResource("images/" + id + ".png");
			if (url != null)
				return Toolkit.getDefaultToolkit().getImage(url);
		}
		Dimension d = getButtonSize();
		return new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
	}

	protected Image getNormalImage()
	{
		if (normalImage == null)
			normalImage = loadImage(imageId);
		return normalImage;
	}

	protected Image getPressedImage() throws Exception
	{
		if (pressedImageId < 0)
			return getNormalImage();
		if (pressedImage == null)
			pressedImage = loadImage(pressedImageId);
		return pressedImage;
	}

	protected Image getHighlightImage() throws Exception
	{
		return getNormalImage();
	}

	protected Image getDisabledImage() throws Exception
	{
		if (disabledImageId <= 0)
			return getNormalImage();
		if (disabledImage == null)
			disabledImage = loadImage(disabledImageId);
		return disabledImage;
	}

	/** The image for the current state. */
	protected Image currentImage()
	{
		try
		{
			if (!isEnabled())
				return getDisabledImage();
			if (pressed || state == INSET)
				return getPressedImage();
			if (hovered)
				return getHighlightImage();
		}
		catch (Exception e)
		{
		}
		return getNormalImage();
	}

	// ---------------------------------------------------------------- size

	/** The size the images are drawn at: the button size, or the preferred size before layout. */
	public Dimension getButtonSize()
	{
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0)
			d = getPreferredSize();
		return new Dimension(d);
	}

	/** Drops the images drawn for another size, so they are made again at the current one. */
	public void validateSize()
	{
		Dimension d = getButtonSize();
		if (imageSize != null && !imageSize.equals(d))
		{
			flushImage(normalImage);
			flushImage(pressedImage);
			flushImage(disabledImage);
			normalImage = pressedImage = disabledImage = null;
		}
		imageSize = d;
	}

	public Dimension getPreferredSize()
	{
		if (spacer)
			return new Dimension(8, 8);
		return new Dimension(22, 20);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	// ---------------------------------------------------------------- painting

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension d = getSize();
		g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
		g.fillRect(0, 0, d.width, d.height);
		if (spacer)
			return;
		paintContent(g);
		boolean inset = pressed || state == INSET;
		if (bordered && (borderStyle == 2 || inset || hovered))
		{
			g.setColor(inset ? Color.gray : Color.white);
			g.drawLine(0, 0, d.width - 1, 0);
			g.drawLine(0, 0, 0, d.height - 1);
			g.setColor(inset ? Color.white : Color.gray);
			g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
			g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
		}
	}

	/** Draws the state's image centred, one pixel down and right while inset. */
	protected void paintContent(Graphics g)
	{
		Image i = currentImage();
		if (i == null)
			return;
		Dimension d = getSize();
		int w = i.getWidth(this);
		int h = i.getHeight(this);
		if (w < 0 || h < 0)
			return;
		int shift = (pressed || state == INSET) ? 1 : 0;
		g.drawImage(i, (d.width - w) / 2 + shift, (d.height - h) / 2 + shift, this);
	}

	// ---------------------------------------------------------------- events

	public synchronized void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public void addTipListener(TipListener l)
	{
		if (l != null && !tipListeners.contains(l))
			tipListeners.addElement(l);
	}

	public void removeTipListener(TipListener l)
	{
		tipListeners.removeElement(l);
	}

	public void removeTooltipController(TipListener c)
	{
		removeTipListener(c);
	}

	protected void fireTip(int type, int x, int y)
	{
		AppEvent e = new AppEvent(this, type, x, y);
		Vector v = (Vector) tipListeners.clone();
		for (int i = 0; i < v.size(); i++)
			((TipListener) v.elementAt(i)).onTip(e);
	}

	/** Fires the button's action, as a click does. */
	public void doClick(int modifiers)
	{
		if (!isEnabled() || spacer)
			return;
		if (toggle)
			setState(state == INSET ? RAISED : INSET);
		ActionListener l = actionListener;
		if (l != null)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command,
					allowModifiers ? modifiers : 0));
	}

	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID())
		{
			case MouseEvent.MOUSE_ENTERED:
				hovered = true;
				repaint();
				fireTip(1, e.getX(), e.getY());
				break;
			case MouseEvent.MOUSE_EXITED:
				hovered = false;
				pressed = false;
				repaint();
				fireTip(2, e.getX(), e.getY());
				break;
			case MouseEvent.MOUSE_PRESSED:
				if (isEnabled() && !spacer)
				{
					pressed = true;
					repaint();
				}
				fireTip(2, e.getX(), e.getY());
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (pressed)
				{
					pressed = false;
					repaint();
					if (contains(e.getX(), e.getY()))
						doClick(e.getModifiers());
				}
				break;
			default:
				break;
		}
		super.processMouseEvent(e);
	}

	public void releaseResources()
	{
		flushImage(normalImage);
		flushImage(pressedImage);
		flushImage(disabledImage);
		normalImage = pressedImage = disabledImage = null;
		actionListener = null;
		tipListeners.removeAllElements();
	}
}
