package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.v1base.jiPanel;
import ji.v1event.ButtonEvent;

/**
 * A toolbar of the viewer ("toolPanel1" at the top, "toolPanel2" at the bottom, "toolPanel3" at
 * the side). populate() makes one jiImageButton per ButtonConfig row and keeps it in the
 * row's button field. The toolbar tells its owner what happens through ButtonEvents: 1 a button
 * was clicked (2 for a toggle button; getCommand() then names the button), 3 a press on a
 * collapsed toolbar that can slide out, 4 and 5 the mouse entering and leaving, 6 a click on
 * the toolbar itself. A collapsed toolbar is a thin strip until it is expanded.
 */
public class ImageCache extends jiPanel implements ActionListener
{
	/** Depth of a collapsed toolbar in pixels. */
	public static final int	COLLAPSED_DEPTH	= 6;
	public static final int	TOP				= 0;
	public static final int	LEFT			= 1;
	public static final int	BOTTOM			= 2;
	public static final int	SIDE			= 3;

	private DocumentPanel	owner;
	private String			logName;
	private Dimension		buttonSize;
	private Dimension		minButtonSize;
	private int				style;
	private boolean			slidable;
	private int				position;
	private boolean			horizontal;
	private ButtonConfig[]	items			= null;
	private String			command			= null;
	private boolean			collapsed		= false;
	private boolean			expanded		= false;
	private boolean			active			= true;
	private boolean			detached		= false;
	private boolean			hovered			= false;
	private boolean			hideRequested	= false;
	private boolean			checked			= false;
	private boolean			highlighted		= false;
	private boolean			layoutValid		= false;

	/**
	 * @param owner     the viewer that gets the toolbar's ButtonEvents
	 * @param logName   viewer log name
	 * @param size      button size
	 * @param minSize   smallest button size
	 * @param name      panel name ("toolPanel1" ...)
	 * @param style     toolbar style (the border style of the panel)
	 * @param slidable  a collapsed toolbar slides out when pressed
	 * @param position  TOP, LEFT, BOTTOM or SIDE; TOP and BOTTOM toolbars are horizontal
	 */
	public ImageCache(DocumentPanel owner, String logName, Dimension size, Dimension minSize, String name, int style,
			boolean slidable, int position)
	{
		super(name, null);
		this.owner = owner;
		this.logName = logName;
		this.buttonSize = size == null || size.width <= 0 || size.height <= 0 ? new Dimension(22, 20) : new Dimension(size);
		this.minButtonSize = minSize == null ? new Dimension(this.buttonSize) : new Dimension(minSize);
		this.style = style;
		this.slidable = slidable;
		this.position = position;
		this.horizontal = position == TOP || position == BOTTOM;
		setBorderStyle(style);
		MouseAdapter m = new PanelMouse();
		addMouseListener(m);
	}

	// ---------------------------------------------------------------- buttons

	/**
	 * Replaces the toolbar's buttons with one per row of items; a row not visible keeps its button
	 * hidden until it is shown (setButtonState, then relayout). Rows named spacer,
	 * spacersmall, spacerlarge and springy become gaps; rows named custom take their image
	 * location and help text from images and texts at the row's flags index.
	 *
	 * @param horizontal lays the buttons out in a row rather than a column
	 * @param offset     the room the owner's other bars take along the toolbar's length; the
	 *                   owner places the toolbar clear of them, so no button moves for it
	 */
	public void populate(ButtonConfig[] items, boolean horizontal, int offset, DocumentPanel owner, TooltipController tips,
			MouseListener help, ItemMap images, ItemMap texts, String logName)
	{
		removeButtons();
		this.items = items;
		this.horizontal = horizontal;
		if (owner != null)
			this.owner = owner;
		if (logName != null)
			this.logName = logName;
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++)
		{
			ButtonConfig item = items[i];
			if (item == null || item.label == null)
				continue;
			jiImageButton b = createButton(item, tips, help, images, texts);
			item.button = b;
			add(b);
		}
		layoutValid = false;
		layoutButtons();
	}

	private static boolean isSpacer(ButtonConfig item)
	{
		return item.label.startsWith("spacer") || item.label.startsWith("springy") || item.label.equals("-");
	}

	private jiImageButton createButton(ButtonConfig item, TooltipController tips, MouseListener help, ItemMap images,
			ItemMap texts)
	{
		boolean spacer = isSpacer(item);
		String helpRaised = item.imageName;
		String helpInset = item.rolloverName != null ? item.rolloverName : item.imageName;
		Image custom = null;
		if (item.label.startsWith("custom") && !spacer)
		{
			String location = lookup(images, item.flags);
			String text = lookup(texts, item.flags);
			if (text != null)
				helpRaised = helpInset = text;
			custom = loadCustomImage(location);
		}
		final Image art = custom;
		jiImageButton b = new jiImageButton(logName, item.style, spacer ? -1 : item.group, -1, item.focusable, true,
				spacer, true, jiImageButton.RAISED, helpRaised, helpInset, item.borderStyle, false, this, tips,
				item.armed, help, 0, item.label, true)
		{
			protected Image getNormalImage()
			{
				return art != null ? art : super.getNormalImage();
			}
		};
		b.setDefaultEnabled(item.armed);
		b.setEnabled(item.armed && !item.repaintNeeded);
		if (item.index >= 0)
			b.setHotKey(item.index, item.count);
		return b;
	}

	private static String lookup(ItemMap map, int index)
	{
		try
		{
			if (map != null && index >= 0 && index < map.size())
				return (String) map.get(index);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/** A custom button's art from a URL or a file; null when there is none. */
	private static Image loadCustomImage(String location)
	{
		if (location == null || location.length() == 0)
			return null;
		try
		{
			return Toolkit.getDefaultToolkit().getImage(new URL(location));
		}
		catch (Exception e)
		{
			return new java.io.File(location).isFile() ? Toolkit.getDefaultToolkit().getImage(location) : null;
		}
	}

	private void removeButtons()
	{
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null && items[i].button != null && items[i].button.getParent() == this)
				{
					remove(items[i].button);
					items[i].button.removeActionListener(this);
					items[i].button.releaseResources();
					items[i].button = null;
				}
			}
		}
		items = null;
	}

	/** The command of the button clicked last. */
	public String getCommand()
	{
		return command;
	}

	/** A button was clicked: its command goes to the owner as ButtonEvent 1 (2 for toggles). */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() instanceof jiImageButton)
		{
			jiImageButton b = (jiImageButton) e.getSource();
			command = e.getActionCommand();
			fire(b.getState() == jiImageButton.INSET ? 2 : 1, e.getModifiers());
		}
	}

	protected void fire(int type, int modifiers)
	{
		if (owner != null)
			owner.handleEvent(new ButtonEvent(this, type, modifiers));
	}

	// ---------------------------------------------------------------- layout

	/** Depth of the toolbar across its buttons, borders included, when fully shown. */
	public int getPreferredExtent()
	{
		Insets in = getInsets();
		return horizontal ? buttonSize.height + in.top + in.bottom : buttonSize.width + in.left + in.right;
	}

	private int length()
	{
		int n = 0;
		Component[] c = getComponents();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof jiImageButton && isItemVisible((jiImageButton) c[i]))
				n += extentOf((jiImageButton) c[i], horizontal ? buttonSize.width : buttonSize.height);
		Insets in = getInsets();
		return n + (horizontal ? in.left + in.right : in.top + in.bottom);
	}

	private int extentOf(jiImageButton b, int full)
	{
		if (!b.isSpacer())
			return full;
		String name = b.getCommand();
		if (name.startsWith("spacersmall"))
			return 4;
		if (name.startsWith("spacerlarge"))
			return 16;
		if (name.startsWith("springy"))
			return 0;
		return 8;
	}

	private int depth()
	{
		return collapsed && !expanded ? COLLAPSED_DEPTH : getPreferredExtent();
	}

	public int getPreferredHeight()
	{
		return horizontal ? depth() : length();
	}

	public int getPreferredWidth()
	{
		return horizontal ? length() : depth();
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(getPreferredWidth(), getPreferredHeight());
	}

	/**
	 * Places the buttons one after another; springy gaps share the room left over. A collapsed
	 * toolbar keeps its buttons out of sight.
	 */
	public void layoutButtons()
	{
		Component[] c = getComponents();
		Dimension d = getSize();
		Insets in = getInsets();
		boolean hide = collapsed && !expanded;
		int along = horizontal ? d.width - in.left - in.right : d.height - in.top - in.bottom;
		int full = horizontal ? buttonSize.width : buttonSize.height;
		int used = 0;
		int springs = 0;
		for (int i = 0; i < c.length; i++)
		{
			if (!(c[i] instanceof jiImageButton))
				continue;
			jiImageButton b = (jiImageButton) c[i];
			if (!isItemVisible(b))
				continue;
			used += extentOf(b, full);
			if (b.isSpacer() && b.getCommand().startsWith("springy"))
				springs++;
		}
		int spring = springs > 0 ? Math.max(0, (along - used) / springs) : 0;
		int pos = 0;
		for (int i = 0; i < c.length; i++)
		{
			if (!(c[i] instanceof jiImageButton))
				continue;
			jiImageButton b = (jiImageButton) c[i];
			if (!isItemVisible(b))
			{
				// A row that is not visible (setButtonState) keeps its button hidden and takes no room.
				b.setVisible(false);
				continue;
			}
			int n = extentOf(b, full);
			if (b.isSpacer() && b.getCommand().startsWith("springy"))
				n = spring;
			if (horizontal)
				b.setBounds(in.left + pos, in.top, n, buttonSize.height);
			else
				b.setBounds(in.left, in.top + pos, buttonSize.width, n);
			b.setVisible(!hide);
			pos += n;
		}
		layoutValid = true;
	}

	public void doLayout()
	{
		layoutButtons();
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		layoutButtons();
	}

	public void relayout()
	{
		layoutButtons();
		repaint();
	}

	/** Repaints the toolbar and its buttons, laying them out again first if needed. */
	public void refresh()
	{
		if (!layoutValid)
			layoutButtons();
		Component[] c = getComponents();
		for (int i = 0; i < c.length; i++)
			c[i].repaint();
		repaint();
	}

	/** false marks the layout stale; the next refresh lays the buttons out again. */
	public void setValid(boolean valid)
	{
		layoutValid = valid;
		if (!valid)
			invalidate();
	}

	// ---------------------------------------------------------------- state

	public boolean isHorizontal()
	{
		return horizontal;
	}

	public boolean isAtTop()
	{
		return position == TOP;
	}

	public boolean isSlidable()
	{
		return slidable;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	public void setCollapsed(boolean collapsed)
	{
		this.collapsed = collapsed;
		if (!collapsed)
			expanded = false;
		relayout();
	}

	/** Whether a collapsed toolbar is slid out for now. */
	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		relayout();
	}

	/** Shown in full: not collapsed, or slid out. */
	public boolean isShown()
	{
		return !collapsed || expanded;
	}

	/** The mouse is over the toolbar, which asks for it to be shown. */
	public boolean isShowRequested()
	{
		return hovered;
	}

	public void setHideRequested(boolean requested)
	{
		hideRequested = requested;
	}

	public boolean isHideRequested()
	{
		return hideRequested;
	}

	public void setHovered(boolean hovered)
	{
		this.hovered = hovered;
		repaint();
	}

	public boolean isActive()
	{
		return active;
	}

	/** An active toolbar is drawn in the normal colours, an inactive one dimmed. */
	public void setActive(boolean active)
	{
		this.active = active;
		setBackground(active ? null : Color.gray);
		repaint();
	}

	public boolean isDetached()
	{
		return detached;
	}

	public void setBordered(boolean bordered)
	{
		setBorderStyle(bordered ? style : 0);
		layoutValid = false;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
		repaint();
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
		repaint();
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	public void setOwner(DocumentPanel owner)
	{
		this.owner = owner;
	}

	public void removeOwner(DocumentPanel owner)
	{
		if (this.owner == owner)
			this.owner = null;
	}

	public void releaseResources()
	{
		removeButtons();
		owner = null;
		super.releaseResources();
	}

	class PanelMouse extends MouseAdapter
	{
		public void mouseEntered(MouseEvent e)
		{
			fire(4, e.getModifiers());
		}

		public void mouseExited(MouseEvent e)
		{
			// Moving onto one of our own buttons is no exit.
			if (!contains(e.getX(), e.getY()))
				fire(5, e.getModifiers());
		}

		public void mousePressed(MouseEvent e)
		{
			if (collapsed && !expanded && slidable)
				fire(3, e.getModifiers());
		}

		public void mouseClicked(MouseEvent e)
		{
			fire(6, e.getModifiers());
		}
	}

	/** Whether the row the button was made for is still to be shown. */
	private boolean isItemVisible(jiImageButton b)
	{
		for (int i = 0; items != null && i < items.length; i++)
			if (items[i] != null && items[i].button == b)
				return items[i].visible;
		return true;
	}
}
