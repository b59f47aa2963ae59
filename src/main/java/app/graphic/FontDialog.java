package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.util.AppUtil;

/**
 * Modal font picker for annotation text: family, size, bold, italic and colour, with a sample.
 * showDialog returns the chosen font, or null when cancelled; the size, style and colour are
 * read back afterwards. isDefault tells whether the choice is just the default font.
 */
public class FontDialog extends Dialog implements ActionListener, ItemListener
{
	static final int[]	SIZES	= { 6, 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72 };

	private Choice		family		= new Choice();
	private Choice		size		= new Choice();
	private Checkbox	bold		= new Checkbox("B");
	private Checkbox	italic		= new Checkbox("I");
	private Swatch		swatch		= new Swatch();
	private Sample		sample		= new Sample();
	private Button		ok;
	private Button		cancel;
	private String		logName;
	private Font		defaultFont	= null;
	private Font		result		= null;
	private Color		color		= Color.black;

	public FontDialog()
	{
		super((Frame) null, "", true);
		bold.setFont(new Font("Dialog", Font.BOLD, 12));
		italic.setFont(new Font("Dialog", Font.ITALIC, 12));
		for (int i = 0; i < SIZES.length; i++)
			size.add(String.valueOf(SIZES[i]));
		family.addItemListener(this);
		size.addItemListener(this);
		bold.addItemListener(this);
		italic.addItemListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				finish(false);
			}
		});
	}

	/**
	 * Shows the dialog over area (screen coordinates) and waits for OK or Cancel.
	 *
	 * @param names       families to offer; null offers the logical fonts
	 * @param defaultFont the annotation default, compared by isDefault
	 * @param current     the font to start from (the default when null)
	 * @param style       starting style bits when current is null
	 */
	public Font showDialog(Component owner, String logName, String[] names, Font defaultFont, Font current,
			Rectangle area, int style)
	{
		this.logName = logName;
		this.defaultFont = defaultFont;
		if (names == null || names.length == 0)
			names = new String[] { "Dialog", "SansSerif", "Serif", "Monospaced", "DialogInput" };
		family.removeAll();
		for (int i = 0; i < names.length; i++)
			family.add(names[i]);
		Font start = current != null ? current : defaultFont;
		if (start == null)
			start = new Font(names[0], style, 12);
		else if (current == null && style != 0)
			start = start.deriveFont(style);
		select(family, start.getFamily());
		select(size, String.valueOf(start.getSize()));
		bold.setState(start.isBold());
		italic.setState(start.isItalic());
		if (ok == null)
			build(logName);
		pack();
		if (area != null)
			setLocation(area.x + Math.max(0, (area.width - getWidth()) / 2), area.y + Math.max(0, (area.height - getHeight()) / 2));
		result = null;
		show();
		return result;
	}

	private static void select(Choice c, String item)
	{
		for (int i = 0; i < c.getItemCount(); i++)
			if (c.getItem(i).equalsIgnoreCase(item))
			{
				c.select(i);
				return;
			}
		c.add(item);
		c.select(item);
	}

	private void build(String logName)
	{
		ok = new Button(AppUtil.getString(232, logName));
		cancel = new Button(AppUtil.getString(235, logName));
		ok.addActionListener(this);
		cancel.addActionListener(this);
		Panel top = new Panel(new FlowLayout(FlowLayout.LEFT));
		top.add(family);
		top.add(size);
		top.add(bold);
		top.add(italic);
		top.add(swatch);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		setLayout(new BorderLayout());
		add("North", top);
		add("Center", sample);
		add("South", buttons);
	}

	public void actionPerformed(ActionEvent e)
	{
		finish(e.getSource() == ok);
	}

	public void itemStateChanged(ItemEvent e)
	{
		sample.repaint();
	}

	private void finish(boolean accepted)
	{
		result = accepted ? chosenFont() : null;
		setVisible(false);
		dispose();
	}

	private Font chosenFont()
	{
		return new Font(family.getSelectedItem(), getSelectedStyle(), getSelectedSize());
	}

	public int getSelectedSize()
	{
		try
		{
			return Integer.parseInt(size.getSelectedItem());
		}
		catch (Exception e)
		{
			return 12;
		}
	}

	public int getSelectedStyle()
	{
		return (bold.getState() ? Font.BOLD : 0) | (italic.getState() ? Font.ITALIC : 0);
	}

	public Color getSelectedColor()
	{
		return color;
	}

	public void setSelectedColor(Color c)
	{
		if (c != null)
			color = c;
		swatch.repaint();
		sample.repaint();
	}

	/** The chosen family, size and style are those of the default font. */
	public boolean isDefault()
	{
		Font f = result != null ? result : chosenFont();
		return defaultFont != null && defaultFont.getFamily().equalsIgnoreCase(f.getFamily())
				&& defaultFont.getSize() == f.getSize() && defaultFont.getStyle() == f.getStyle();
	}

	/** The colour box: a click opens the colour chooser. */
	class Swatch extends Canvas
	{
		Swatch()
		{
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					Color c = new ColorSelectionListener(logName).chooseColor("", FontDialog.this, null, color,
							false, false, true, false);
					setSelectedColor(c);
				}
			});
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(20, 20);
		}

		public void paint(Graphics g)
		{
			g.setColor(color);
			g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			g.setColor(Color.black);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

	/** Sample text in the chosen font and colour. */
	class Sample extends Canvas
	{
		public Dimension getPreferredSize()
		{
			return new Dimension(260, 60);
		}

		public void paint(Graphics g)
		{
			Font f = chosenFont();
			g.setFont(f);
			g.setColor(color);
			String s = f.getFamily() + " " + f.getSize();
			g.drawString(s, 8, getHeight() / 2 + g.getFontMetrics().getAscent() / 2);
		}
	}
}
