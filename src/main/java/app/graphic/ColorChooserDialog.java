/*
 * Builds a non-resizable color chooser: a picker panel with a generated hue and brightness
 * gradient, a grid of preset swatches, a brightness slider, an optional cross panel and preview
 * areas, above two buttons drawn as custom panels. Hovering over the gradient or a swatch updates
 * the preview, clicking or releasing commits a base color, and the slider scales that base color's
 * channels. The buttons, Enter or Escape, a double click, the close box and accept() all end in
 * notifyAndClose, which sends the picker's text to the ColorSelectionListener and then disposes
 * the dialog. The inner listeners write the shared accepted and colorText fields just before that
 * call.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.BaseDialog;
import ji.v1base.jiPanel;
import ji.v1event.ProgressListener;

/**
 * The dialog owns the picker and both buttons, and drops them in releaseResources2 when it is
 * disposed.
 */
public class ColorChooserDialog extends BaseDialog
{
	private ColorButton okButton=null;
	private ColorButton cancelButton=null;
	private ColorPickerPanel picker=null;
	private jiPanel buttonPanel=null;
	private ColorSelectionListener listener=null;
	/**
	 * Starts true; the button, key and double-click handlers overwrite it just before
	 * notifyAndClose runs.
	 */
	private boolean accepted=true;
	/**
	 * String form of the starting color; initialize converts it back for the picker, and the
	 * second button and Escape set it to null.
	 */
	private String colorText=null;
	private boolean simpleMode=false;
	private boolean compactMode=false;
	/**
	 * Holds eventNameOrID, not the window title, and is passed to the AppUtil lookups and to the
	 * slider.
	 */
	private String title=null;
	private String okLabel=null;
	/**
	 * Lowercased, normalized label of the first button; ButtonMouseListener compares button text
	 * against it to tell the two buttons apart.
	 */
	private String colorKey=null;

	/**
	 * Both constructors hand the title to the base dialog with false as its third argument, then
	 * share initialize.
	 */
	public ColorChooserDialog(Frame parent,ColorSelectionListener listener,String title,Component owner,ProgressListener progressListener,Color existingColor,boolean showCross,boolean custom,boolean simple,boolean compact,String eventNameOrID)
	{
		super(parent,title,false);

		initialize(listener,title,owner,progressListener,existingColor,showCross,custom,simple,compact,eventNameOrID);
	}

	public ColorChooserDialog(Dialog parent,ColorSelectionListener listener,String title,Component owner,ProgressListener progressListener,Color existingColor,boolean showCross,boolean custom,boolean simple,boolean compact,String eventNameOrID)
	{
		super(parent,title,false);

		initialize(listener,title,owner,progressListener,existingColor,showCross,custom,simple,compact,eventNameOrID);
	}

	/**
	 * Any exception is caught and ignored, so a failure part-way leaves only the components built
	 * up to that point.
	 */
	public void initialize(ColorSelectionListener listener,String title,Component owner,ProgressListener progressListener,Color existingColor,boolean showCross,boolean custom,boolean simple,boolean compact,String eventNameOrID)
	{
		try
		{
			this.title=eventNameOrID;
			this.compactMode=compact;
			this.simpleMode=simple;

			// A null existingColor leaves colorText null, and that null is what
			// AppUtil.stringToColor receives below.
			if (existingColor!=null)
				this.colorText=AppUtil.colorToString(existingColor);
			else
				this.colorText=null;

			this.buttonPanel=new jiPanel(eventNameOrID,new FlowLayout(FlowLayout.RIGHT));

			// set listener
			this.listener=listener;

			// create buttons
			okLabel=AppUtil.getString(232,eventNameOrID);
			// Normalizing and lowercasing here matches the same treatment of the button text at
			// click time, so case or formatting differences in the localized label do not break
			// the comparison.
			this.colorKey=AppUtil.normalizeText(okLabel.toLowerCase());

			okButton=new ColorButton(eventNameOrID,okLabel);

			// The same key handling is attached to both buttons and to the dialog, so Enter and
			// Escape act whichever of them has key focus.
			okButton.addKeyListener(new DialogKeyListener());

			this.addKeyListener(new DialogKeyListener());

			// add button to panel
			buttonPanel.add(okButton);

			cancelButton=new ColorButton(eventNameOrID,AppUtil.getString(235,eventNameOrID));

			cancelButton.addKeyListener(new DialogKeyListener());

			buttonPanel.add(cancelButton);

			// add picker
			this.getContentPanel().setLayout(new BorderLayout());
			// The starting color goes through colorText and back, so the picker gets AppUtil's
			// reading of that string rather than the Color object itself.
			this.getContentPanel().add("Center",picker=new ColorPickerPanel(eventNameOrID,AppUtil.stringToColor(colorText),showCross,custom));
			this.getContentPanel().add("South",buttonPanel);

			// pack lays out the picker and button row before centerOnScreen packs again and reads
			// getSize.
			pack();

			addWindowListener(new WindowCloseListener());

			centerOnScreen();

			// setBackground comes last so that it reaches the buttons, button panel and picker
			// created above.
			setResizable(false);
			setBackground(Environment.getDialogBackground());
		}
		catch (Exception e){}
	}

	public boolean isAccepted()
	{
		return(accepted);
	}

	/**
	 * Hides and releases the child components without notifying the listener; only notifyAndClose
	 * reports a selection.
	 */
	public void dispose()
	{
		try
		{
			hide();
			releaseResources2();
		}
		catch (Exception ex) {}
	}

	public void requestFocus()
	{
		try
		{
			// Focus goes to the first button only where the Environment reports focus support.
			if (Environment.isFocusSupported())
				Environment.setFocus(okButton);
		}
		catch (Exception ex) {}
	}

	/**
	 * Each child is released in its own try block, so an exception from one does not stop the
	 * others from being released and nulled.
	 */
	public void releaseResources2()
	{
		try
		{
			if (okButton!=null)
			{
				okButton.releaseResources();
				okButton=null;
			}
		}
		catch (Exception ex) {}

		try
		{
			if (cancelButton!=null)
			{
				cancelButton.releaseResources();
				cancelButton=null;
			}
		}
		catch (Exception ex) {}

		try
		{
			if (picker!=null)
			{
				picker.releaseResources();
				picker=null;
			}

			// The button panel itself is only dropped here; the picker's releaseResources also
			// releases it through the shared field.
			buttonPanel=null;
		}
		catch (Exception ex) {}
	}

	/**
	 * Worked example: on a 1920 by 1080 screen with a 325 by 250 size, the dialog is placed at x
	 * 960-162=798 and y 540-125=415.
	 */
	private void centerOnScreen()
	{
		try
		{
			// pack
			pack();

			Dimension d=getSize();

			// set bounds to center of screen
			setBounds(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - d.width / 2,
			  Toolkit.getDefaultToolkit().getScreenSize().height / 2 - d.height / 2,
			  d.width,
			  d.height);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * When useFixedSize() is true, 325 by 250 is reported whatever compactMode is; otherwise the
	 * real component size is returned.
	 */
	public Dimension getSize()
	{
		if (useFixedSize())
		{
			if (this.compactMode)
				return(new Dimension(325,250));
			else
				return(new Dimension(325,250));
		}
		else
			return(super.getSize());
	}

	/**
	 * prepareDialog runs before the window is shown, and focus is set afterwards because the
	 * button has to be visible to take it.
	 */
	public void show()
	{
		try
		{
			Environment.prepareDialog(this);
			super.show();

			if (Environment.isFocusSupported())
				Environment.setFocus(okButton);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Marks the dialog accepted, then sends the current picker text and closes, like the key and
	 * button paths.
	 */
	public void accept()
	{
		accepted=true;

		notifyAndClose();
	}

	/**
	 * The listener is called on every path that reaches here, whatever the accepted flag says; it
	 * receives this dialog, from which isAccepted can be read.
	 */
	private void notifyAndClose()
	{
		try
		{
			// if we have a listener
			if (listener!=null)
			{
				// send notification of selection
				try
				{
					// The picker's custom flag is stored in AppUtil before the callback, so it is
					// already set while colorSelected runs.
					AppUtil.setCustomColorSelected(picker.isCustomMode());
					listener.colorSelected(this,picker.getRgbText());
				}
				catch (Exception e) {}
			}

			// remove ourselves
			try
			{
				// Kept in a separate try, so the dialog is still disposed if the listener throws.
				dispose();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e) {}
	}

	/**
	 * A null color is ignored; otherwise it is pushed to every child that exists, and the null
	 * checks let this run before initialize has created them.
	 */
	public void setBackground(Color bg)
	{
		try
		{
			if (bg!=null)
			{
				super.setBackground(bg);

				if (buttonPanel!=null)
					buttonPanel.setBackground(bg);

				if (okButton!=null)
					okButton.setBackground(bg);

				if (cancelButton!=null)
					cancelButton.setBackground(bg);

				if (picker!=null)
					picker.setBackground(bg);

				repaint();
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * A panel painted as a push button: fixed 80 by 25 size, centered black label, darker
	 * background while pressed.
	 */
	class ColorButton extends jiPanel
	{
		String text=null;
		Dimension buttonSize=new Dimension(80,25);
		ButtonMouseListener mouseHandler=new ButtonMouseListener();
		/**
		 * Background saved by press so release can restore it.
		 */
		Color savedBackground=null;

		public ColorButton(String eventNameOrID,String text)
		{
			super(eventNameOrID);

			this.text=text;

			setLayout(new FlowLayout());
			setBorderStyle(2);
			addMouseListener(mouseHandler);
			setSize(buttonSize);
			setInsets(new Insets(0,0,0,0));
		}

		/**
		 * Both painting hooks draw the label, so the text appears whichever of them the jiPanel
		 * base uses.
		 */
		public void paint(Graphics g)
		{
			try
			{
				super.paint(g);
				drawText(g);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		public void paintComponent(Graphics g)
		{
			try
			{
				super.paintComponent(g);
				drawText(g);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		/**
		 * The text is centered horizontally within the fixed 80-pixel width; for example, text 20
		 * pixels wide starts at x 30.
		 */
		public void drawText(Graphics g)
		{
			try
			{
				char[] c=text.toCharArray();
				int width=g.getFontMetrics().charsWidth(c,0,c.length);
				int baseHeight=g.getFontMetrics().getHeight();
				int textY=baseHeight;

				// The baseline starts at one font height and is nudged by font setup; with a
				// height of 15 it ends at 18 for the alternate layout, 16 for the alternate font
				// and 14 otherwise.
				if (AppUtil.isAlternateLayout())
					textY+=(baseHeight / 5);
				else if (AppUtil.isAlternateFont(title))
					textY+=(baseHeight / 10);
				else
					textY-=(baseHeight / 10);

				g.setColor(Color.black);
				g.drawString(text,(buttonSize.width - width) / 2,textY);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		/**
		 * Minimum, preferred and current size all come from buttonSize, so layouts always give the
		 * button 80 by 25.
		 */
		public Dimension getSize()
		{
			return(buttonSize);
		}

		public Dimension getMinimumSize()
		{
			return(getSize());
		}

		public Dimension getPreferredSize()
		{
			return(getSize());
		}

		public void releaseResources()
		{
			try
			{
				removeMouseListener(mouseHandler);
			}
			catch (Exception ex) {}
		}

		class ButtonMouseListener extends MouseAdapter
		{
			public void mousePressed(MouseEvent e)
			{
				press();
			}

			/**
			 * Decides the accepted flag from the button's own text, then closes the dialog through
			 * notifyAndClose.
			 */
			public void mouseClicked(MouseEvent e)
			{
				press();

				// Text containing colorKey marks the first button and sets accepted to false; the
				// other button sets it to true and clears colorText.
				if (AppUtil.normalizeText(text).toLowerCase().indexOf(colorKey)>=0) // if its OK
					accepted=false;
				else
				{
					accepted=true;
					colorText=null;
				}

				notifyAndClose();
			}

			public void mouseReleased(MouseEvent e)
			{
				release();
			}
		}

		/**
		 * Saves the current background before darkening it so release can put back the original
		 * rather than a darker shade.
		 */
		private final void press()
		{
			try
			{
				// save background
				savedBackground=getBackground();
				// set it to darker
				setBackground(savedBackground.darker());

				repaint();
			}
			catch (Exception ex) {}
		}

		private final void release()
		{
			try
			{
				if (savedBackground!=null)
					setBackground(savedBackground);

				repaint();
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Panel that paints an X across itself; the picker uses it as the target that switches to
	 * custom mode.
	 */
	class CrossPanel extends jiPanel
	{
		public CrossPanel(String eventNameOrID)
		{
			super(eventNameOrID);
		}

		public void paint(Graphics g)
		{
			try
			{
				super.paint(g);
				drawCross(g);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		public void paintComponent(Graphics g)
		{
			try
			{
				super.paintComponent(g);
				drawCross(g);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		/**
		 * Lines run corner to corner inset by 5 pixels; on a 20 by 20 panel they go from (5,5) to
		 * (15,15) and from (15,5) to (5,15).
		 */
		public void drawCross(Graphics g)
		{
			try
			{
				Dimension size=getSize();
				g.setColor(Color.black);
				int border=5;
				g.drawLine(border,border,size.width - border,size.height - border);
				g.drawLine(size.width - border,border,border,size.height - border);
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Panel showing a generated color field whose pixel array is kept so colorAt can read back the
	 * color under the mouse.
	 */
	class GradientPanel extends jiPanel
	{
		int[] pixels=null;
		Image image=null;
		/**
		 * Size of the generated pixel grid, set only after the first paintGradient; colorAt uses
		 * width as the row stride.
		 */
		int width=0;
		int height=0;

		public GradientPanel(String eventNameOrID)
		{
			super(eventNameOrID);
		}

		public final void releaseResources()
		{
			try
			{
				pixels=null;
				image=null;
			}
			catch (Exception ex) {}
		}

		public void paint(Graphics g)
		{
			try
			{
				super.paint(g);
				paintGradient(g);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		public void paintComponent(Graphics g)
		{
			try
			{
				super.paintComponent(g);
				paintGradient(g);
			}
			catch (Exception e)
			{
				if (AppUtil.isDebug())
					e.printStackTrace();
			}
		}

		/**
		 * Panel coordinates are shifted by the 2-pixel offset the image is drawn at; any
		 * exception, including no pixels yet or an index outside the array, gives black.
		 */
		public final Color colorAt(Point p)
		{
			String s="";

			try
			{
				Dimension size=getSize();

				int x=p.x - 2;
				int y=p.y - 2;

				// Worked example: with width 116, point (12,7) maps to x 10, y 5 and offset
				// 5*116+10=590.
				int offset=y * width + x;

				return(new Color(pixels[offset]));
			}
			catch (Exception e)
			{
				return(new Color(0,0,0));
			}
		}

		/**
		 * The image is built once on the first paint and reused afterwards; releaseResources
		 * clears it, so the next paint builds it again.
		 */
		private void paintGradient(Graphics g)
		{
			try
			{
				if (image==null)
				{
					Dimension size=getSize();

					// Two pixels are left on each side, matching the drawImage offset of 2.
					size.width-=4;
					size.height-=4;

					pixels=new int[size.width * size.height];

					// The width is split into six equal bands of incr pixels and the height into
					// halves at max; a 120 by 152 panel gives a 116 by 148 grid, incr 19 and max
					// 74.
					int incr=size.width / 6;
					int index=0;
					int max=size.height / 2;
					int step=(255 / max);
					int value=0;

					for (int y=0;
						 y < size.height;
						 y++)
					{
						int p=0;
						int d=0;
						// Brightness ceiling for the row: 0 on the top row, reaching 255 at row
						// max and clamped there below it; row 37 of 74 gives 127.
						value=(255 * y / max);

						// brightness added to every channel in the lower half
						int rd;

						// In the lower half rd rises from 0 toward 255 and is added to every
						// channel, blending the row toward white; row 111 of 148 gives 127.
						if (y <= max)
							rd=0;
						else
							rd=(255 * (y - max)) / max;

						// Each row starts with gr at full and gu and r at rd; the values carry
						// from pixel to pixel, so each band changes only one channel.
						int gr=255;
						int gu=rd;
						int r=rd;
						int level=Math.max(Math.min(value,255),0);

						for (int x=0;
							 x < size.width;
							 x++)
						{
							if (y <= max)
							{
								// Upper half: across the six bands gu rises, gr falls, r rises, gu
								// falls, gr rises, r falls; with gr in the red byte, gu in green
								// and r in blue this cycles red, yellow, green, cyan, blue,
								// magenta and back.
								int shift=(level * p) / incr;

								switch(d)
								{
									case 0:
										gu=rd + shift;
										break;
									case 1:
										gr=rd + level - shift;
										break;
									case 2:
										r=rd + shift;
										break;
									case 3:
										gu=rd + level - shift;
										break;
									case 4:
										gr=rd + shift;
										break;
									case 5:
										r=rd + level - shift;
										break;
								}
							}
							else
							{
								// Lower half uses the same channel order but ramps between rd and
								// 255; at row 111, p 10 in band 0, shift is 128*10/19=67, so gu is
								// 194.
								int shift=((255 - rd) * p) / incr;

								switch(d)
								{
									case 0:
										gu=rd + shift;
										break;
									case 1:
										gr=255 - shift;
										break;
									case 2:
										r=rd + shift;
										break;
									case 3:
										gu=255 - shift;
										break;
									case 4:
										gr=rd + shift;
										break;
									case 5:
										r=255 - shift;
										break;
								}
							}

							// Every channel is capped at the row's level, which keeps the top rows
							// dark; at row 37, gr starts at 255 and is cut to 127.
							gr=Math.max(Math.min(gr,level),0);
							gu=Math.max(Math.min(gu,level),0);
							r=Math.max(Math.min(r,level),0);

							index=(y * size.width) + x;

							// Packs opaque ARGB with gr in bits 16 to 23, gu in 8 to 15 and r in 0
							// to 7, the layout of ColorModel.getRGBdefault used below.
							pixels[index]=(0xff) << 24 |
							gr<<16 |
							gu<<8 |
							r;

							// After incr pixels the band index d advances; columns past six full
							// bands match no case and keep the last values.
							if (++p >= incr)
							{
								d++;
								p=0;
							}
						}
					}

					width=size.width;
					height=size.height;

					// Wraps the pixel array as an image source with scan length equal to the grid
					// width.
					MemoryImageSource dataSource=new MemoryImageSource(size.width,size.height,ColorModel.getRGBdefault(),pixels,0,size.width);

					image=Toolkit.getDefaultToolkit().createImage(dataSource);
				}

				g.drawImage(image,2,2,null);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Lays out the gradient, swatches, slider, cross and labels by absolute bounds and keeps the
	 * base color and slider value that getRgbText reports.
	 */
	class ColorPickerPanel extends jiPanel
	{
		Label[] labels=null;
		Dimension preferredSize=null;
		Label valueLabel=new Label();
		Label hexLabel=new Label();
		GradientPanel gradient=null;
		PickerMouseListener mouseHandler=new PickerMouseListener();
		int columns=10;
		/**
		 * Left edge of the swatch grid; in compact mode it is 0 because the gradient is not shown.
		 */
		int swatchOffset=120;
		/**
		 * Six rows of ten swatches, 60 in all.
		 */
		jiPanel[] swatches=new jiPanel[columns*6];
		CrossPanel cross=null;
		jiPanel currentColorPanel=null;
		ColorSlider slider=new ColorSlider(0,1,title);
		SliderListener sliderListener=new SliderListener();
		boolean showCross=false;
		boolean customMode=false;
		jiPanel previewPanel=null;
		/**
		 * sliderValue over sliderRange is the brightness factor: 50 leaves a channel unchanged,
		 * 100 doubles it before clamping, 0 gives black.
		 */
		int sliderValue=50;
		int sliderRange=50;
		/**
		 * Base color from the last commit; getRed, getGreen and getBlue scale it by the slider.
		 */
		int r=0,g=0,b=0;

		public ColorPickerPanel(String eventNameOrID,Color existing,boolean showCross,boolean custom)
		{
			super(eventNameOrID);

			try
			{
				this.showCross=showCross;
				this.customMode=custom;

				previewPanel=new jiPanel(eventNameOrID);
				currentColorPanel=new jiPanel(eventNameOrID);

				cross=new CrossPanel(eventNameOrID);
				gradient=new GradientPanel(eventNameOrID);

				// Compact mode wires no listeners to the gradient or slider, and neither is added
				// to the panel further down.
				if (compactMode)
					swatchOffset=0;
				else
				{
					gradient.addMouseListener(mouseHandler);
					gradient.addMouseMotionListener(mouseHandler);

					slider.addAdjustmentListener(sliderListener);
				}

				valueLabel.setAlignment(Label.LEFT);
				hexLabel.setAlignment(Label.LEFT);

				valueLabel.setBackground(Environment.getPanelBackground());
				hexLabel.setBackground(Environment.getPanelBackground());

				gradient.setBorderStyle(0);
				previewPanel.setBorderStyle(2);
				resetPreview();
				currentColorPanel.setBorderStyle(2);
				cross.setBorderStyle(2);
				setBorderStyle(0);
				setLayout(null);

				// create a grid of colour swatches
				int cellCount=0;
				int xPos=0;
				int yPos=0;
				int lines=0;
				int totalRows=(this.swatches.length / columns);
				int step=1;
				int colorValue=255;
				int minValue=0;
				int turn=0;

				// Copy of the starting colors; only entries that are non-zero there are darkened
				// from row to row.
				int[] ignoreColor=new int[columns];
				int[] colors=new int[ignoreColor.length];
				colors[0]=0xffffffff;colors[1]=0xffc0c0c0;colors[2]=0xff676767;colors[3]=0xffff0000;colors[4]=0xffff9900;
				colors[5]=0xffffff00;colors[6]=0xff00ff00;colors[7]=0xff00ffff;colors[8]=0xff0000ff;colors[9]=0xffff00ff;

				// keep colors
				for (int i=0;
					 i < ignoreColor.length;
					 i++)
				{
					ignoreColor[i]=colors[i];
				}

				int box=xPos;
				int yIncr=0;
				yPos=0;

				for (int i=0;
					 i < this.swatches.length;
					 i++)
				{
					this.swatches[i]=new jiPanel(eventNameOrID);
					this.swatches[i].addMouseListener(mouseHandler);
					this.swatches[i].addMouseMotionListener(mouseHandler);
					this.swatches[i].setBorderStyle(2);
					// Swatches are 20 pixels square on a 22-pixel pitch, 2 pixels right of
					// swatchOffset.
					this.swatches[i].setBounds((xPos) + swatchOffset + 2,yPos,20,20);

					if (compactMode)
						this.swatches[i].setBackground(AppUtil.adjustColor(new Color(colors[box])));
					else
						this.swatches[i].setBackground(new Color(colors[box]));

					add(this.swatches[i]);

					cellCount++;
					box++;

					// After every tenth swatch each color is darkened for the next row.
					if (box >= columns)
					{
						yIncr++;
						box=0;

						// darken the colours for the next row
						for (int j=0;
							 j < colors.length;
							 j++)
						{
							if (ignoreColor[j]!=0)
							{
								// These locals shadow the panel's r, g and b fields, so the base
								// color is not changed here.
								int r=(colors[j]>>16) & 0xff;
								int b=(colors[j]>>8) & 0xff;
								int g=(colors[j]) & 0xff;

								// Each non-zero channel loses 21 per row, so 255 becomes 234, 213,
								// 192, 171 and 150 across the six rows; a result below 0 is raised
								// to minValue.
								if (r!=0)
									r-=21;

								if (b!=0)
									b-=21;

								if (g!=0)
									g-=21;

								colors[j]=(0xff) << 24 |
								   Math.max(r,minValue)<<16 |
								   Math.max(b,minValue)<<8 |
								   Math.max(g,minValue);
							}
						}
					}

					// cellCount wraps together with box, moving to the next row 22 pixels down and
					// back to the left edge.
					if (cellCount >= columns)
					{
						yPos+=22;
						cellCount=0;
						xPos=0;
						lines++;
					}
					else
						xPos+=22;
				}

				// Six swatch rows plus one gives seven lines; the extra line holds the slider and
				// cross below the grid.
				lines++;

				// set slider value
				slider.setValues(sliderValue,1,0,100);

				// assign bounds
				gradient.setBounds(0,0,swatchOffset,lines * 22 - 2);
				previewPanel.setBounds(0,lines * 22,swatchOffset,20);
				hexLabel.setBounds(0,lines * 22 + 22,swatchOffset,20);

				int crossOffset=0;

				if (showCross)
					crossOffset=22;

				// The current color panel is 110 wide, or 88 with the cross; valueLabel takes the
				// rest of the 220-pixel grid width, for example x 232 and width 108 without the
				// cross.
				int width=110 - crossOffset;

				valueLabel.setBounds(swatchOffset + width + 2,lines * 22,columns * 22 - width - 2,20);
				// The slider sits on the extra line, moved right by 22 pixels when the cross is
				// shown.
				slider.setBounds(swatchOffset + 2 + crossOffset,lines * 22 - 22,columns * 22 - 2 - crossOffset,20);

				if (showCross)
				{
					cross.setBounds(swatchOffset + 2,lines * 22 - 22,20,20);
					cross.addMouseListener(mouseHandler);
					cross.addMouseMotionListener(mouseHandler);
				}

				currentColorPanel.setBounds(swatchOffset + 2,lines * 22,width,20);
				currentColorPanel.setBackground(existing);
				currentColorPanel.repaint();

				if (!compactMode)
					add(gradient);

				// Compact mode reuses the slider's rectangle: preview in its left half, current
				// color in the right half, and the labels on the line below.
				if (compactMode)
				{
					Rectangle bounds=slider.getBounds();
					previewPanel.setBounds(bounds.x,bounds.y,bounds.width / 2,bounds.height);
					currentColorPanel.setBounds(bounds.x + bounds.width / 2,bounds.y,bounds.width / 2,bounds.height);
					valueLabel.setLocation(bounds.x + bounds.width / 2,valueLabel.getLocation().y);
					hexLabel.setBounds(bounds.x,valueLabel.getLocation().y,bounds.width / 2,20);
				}

				add(previewPanel);
				add(valueLabel);
				add(hexLabel);

				if (showCross)
				   add(cross);

				if (!compactMode)
					add(slider);

				add(currentColorPanel);

				// Shows the starting color as the committed base before any mouse input.
				updateColor(existing.getRed(), existing.getGreen(), existing.getBlue(),customMode);

				// Non-compact and 120 wide, this is 340 by 198; compact drops one line.
				preferredSize=new Dimension(swatchOffset+columns*22,lines*22+22+22);

				if (compactMode)
					preferredSize.height-=22;
			}
			catch (Exception e) {}
		}

		public Dimension getSize()
		{
			return(preferredSize);
		}

		public Insets getInsets()
		{
			return(new Insets(5,5,5,5));
		}

		/**
		 * The event value is ignored; the slider is read directly and the stored base color is
		 * redrawn with the new factor.
		 */
		private final void handleSlider(int e)
		{
			sliderValue=slider.getValue();

			updateColor(r,g,b,customMode);
		}

		/**
		 * Null colors are ignored by the first block; the guards allow calls before the child
		 * components exist.
		 */
		public void setBackground(Color c)
		{
			try
			{
				if (c!=null)
				{
					super.setBackground(c);

					if (valueLabel!=null)
						valueLabel.setBackground(c);

					if (hexLabel!=null)
						hexLabel.setBackground(c);

					if (gradient!=null)
						gradient.setBackground(c);

					if (slider!=null)
						slider.setBackground(c);

					if (cross!=null)
						cross.setBackground(c);

					repaint();
				}
			}
			catch (Exception ex) {}

			try
			{
				super.setBackground(c);

				for (int i=0;i<labels.length;i++)
				{
					if (labels[i]!=null)
					{
						labels[i].setBackground(c);
						labels[i].repaint();
					}
				}

				repaint();
			}
			catch (Exception ex) {}
		}

		/**
		 * A positive channel is scaled: 200 with slider 75 gives 300, clamped to 255, and with
		 * slider 25 gives 100. A zero channel instead rises from 0 above 50, so slider 75 gives
		 * 255*25/50=127.
		 */
		private final int getRed()
		{
			if (r>0)
				return(Math.min(Math.max((r * sliderValue / sliderRange),0),255));
			else
				return(Math.min(Math.max(255 * (sliderValue-50) / sliderRange,0),255));
		}

		private final int getGreen()
		{
			if (g>0)
				return(Math.min(Math.max((g * sliderValue / sliderRange),0),255));
			else
				return(Math.min(Math.max(255 * (sliderValue-50) / sliderRange,0),255));
		}

		private final int getBlue()
		{
			if (b>0)
				return(Math.min(Math.max((b * sliderValue / sliderRange),0),255));
			else
				return(Math.min(Math.max(255 * (sliderValue-50) / sliderRange,0),255));
		}

		/**
		 * Gives "R, G, B" of the scaled color, for example "200, 100, 0" at slider 50; in custom
		 * mode outside simple mode it gives an empty string.
		 */
		public final String getRgbText()
		{
			if ((!customMode) || simpleMode)
				return(""+(""+new StringBuffer("").append(getRed()).append(", ").append(getGreen()).append(", ").append(getBlue())));
			else
				return("");
		}

		public boolean isCustomMode()
		{
			return(customMode);
		}

		/**
		 * Stores the unscaled base color and custom flag; the label and swatch show the scaled
		 * values.
		 */
		public void updateColor(int r,int g,int b,boolean custom)
		{
			try
			{
				this.r=r;
				this.g=g;
				this.b=b;

				this.customMode=custom;

				if (valueLabel!=null)
				{
					if (custom)
					{
						// Custom mode shows a localized string instead of numbers, and the color
						// box is filled only in simple mode.
						valueLabel.setText(""+(""+new StringBuffer("  (").append(AppUtil.getString(491,title)).append(")")));

						if (simpleMode)
							currentColorPanel.setBackground(new Color(getRed(),getGreen(),getBlue()));
						else
							currentColorPanel.setBackground(Environment.getPanelBackground());
					}
					else
					{
						valueLabel.setText(""+(""+new StringBuffer("  (").append(getRed()).append(", ").append(getGreen()).append(", ").append(getBlue()).append(")")));
						currentColorPanel.setBackground(new Color(getRed(),getGreen(),getBlue()));
					}

					currentColorPanel.repaint();
				}

				// Pushes sliderValue back to the slider, which lets the mouse handlers reset it to
				// 50 before calling here.
				slider.setValue(sliderValue);
			}
			catch (Exception e) {}
		}

		public void resetPreview()
		{
			try
			{
				previewPanel.setBackground(Environment.getPanelBackground());
				previewPanel.repaint();
			}
			catch (Exception ex) {}
		}

		/**
		 * Preview shows the raw hovered color, not scaled by the slider, in hexLabel and
		 * previewPanel.
		 */
		public void updatePreview(int r,int g,int b,boolean custom)
		{
			try
			{
				if (hexLabel!=null)
				{
					if (custom)
					{
						hexLabel.setText(""+(""+new StringBuffer("(").append(AppUtil.getString(491,title)).append(")")));

						if (simpleMode)
							previewPanel.setBackground(new Color(r,g,b));
						else
							previewPanel.setBackground(Environment.getPanelBackground());
					}
					else
					{
						hexLabel.setText(""+(""+new StringBuffer("(").append(r).append(", ").append(g).append(", ").append(b).append(")")));

						previewPanel.setBackground(new Color(r,g,b));
					}

					previewPanel.repaint();
				}
			}
			catch (Exception e) {}
		}

		class SliderListener implements AdjustmentListener
		{
			public final void adjustmentValueChanged(AdjustmentEvent e)
			{
				handleSlider(e.getValue());
			}
		}

		/**
		 * Shared by the swatches, gradient and cross panel; it tells them apart by the event
		 * source.
		 */
		class PickerMouseListener extends MouseAdapter implements MouseMotionListener
		{
			public void mouseEntered(MouseEvent e)
			{
				mouseMoved(e);
			}

			public void mouseClicked(MouseEvent e)
			{
				// CrossPanel and GradientPanel are tested before the generic Component case, which
				// would otherwise commit their own background.
				if (e.getSource() instanceof CrossPanel)
				{
					Color source=null;

					if (simpleMode)
					{
						// The scaled color is read before sliderValue returns to 50, so it becomes
						// the new base and stays visually the same.
						source=new Color(getRed(),getGreen(),getBlue());
						sliderValue=50;
						updatePreview(source.getRed(),source.getGreen(),source.getBlue(),true);
						updateColor(source.getRed(),source.getGreen(),source.getBlue(),true);
					}
					else
					{
						source=gradient.colorAt(e.getPoint());
						sliderValue=50;
						updatePreview(source.getRed(),source.getGreen(),source.getBlue(),true);
						updateColor(source.getRed(),source.getGreen(),source.getBlue(),true);
					}
				}
				else if (e.getSource() instanceof GradientPanel)
				{
					Color c=gradient.colorAt(e.getPoint());
					sliderValue=50;
					updatePreview(c.getRed(),c.getGreen(),c.getBlue(),false);
					updateColor(c.getRed(),c.getGreen(),c.getBlue(),false);
				}
				else if (e.getSource() instanceof Component)
				{
					Color c=((Component)e.getSource()).getBackground();
					sliderValue=50;
					updatePreview(c.getRed(),c.getGreen(),c.getBlue(),false);
					updateColor(c.getRed(),c.getGreen(),c.getBlue(),false);
				}

				// A double click commits the color, sets accepted to false and closes the dialog.
				if (e.getClickCount()>1)
				{
					accepted=false;

					notifyAndClose();

					AppUtil.afterDialogClose();
				}
			}

			/**
			 * Restores the unpressed border, the gradient's style 0 and style 2 for the other
			 * panels, then commits the color under the pointer without changing the preview.
			 */
			public void mouseReleased(MouseEvent e)
			{
				if (e.getSource() instanceof jiPanel)
				{
					if (e.getSource().equals(gradient))
						((jiPanel)e.getSource()).setBorderStyle(0);
					else
						((jiPanel)e.getSource()).setBorderStyle(2);
				}

				if (e.getSource() instanceof CrossPanel)
				{
					sliderValue=50;

					Color c=null;

					if (simpleMode)
					{
						c=new Color(getRed(),getGreen(),getBlue());
						updateColor(c.getRed(),c.getGreen(),c.getBlue(),true);
					}
					else
					{
						c=gradient.colorAt(e.getPoint());
						updateColor(c.getRed(),c.getGreen(),c.getBlue(),true);
					}
				}
				else if (e.getSource() instanceof GradientPanel)
				{
					sliderValue=50;
					Color source=gradient.colorAt(e.getPoint());
					updateColor(source.getRed(),source.getGreen(),source.getBlue(),false);
				}
				else if (e.getSource() instanceof Component)
				{
					sliderValue=50;
					Color source=((Component)e.getSource()).getBackground();
					updateColor(source.getRed(),source.getGreen(),source.getBlue(),false);
				}
			}

			public void mouseExited(MouseEvent e)
			{
				resetPreview();
			}

			/**
			 * Sets the pressed border style and previews at once, so a drag shows colors from the
			 * first point.
			 */
			public void mousePressed(MouseEvent e)
			{
				if (e.getSource() instanceof jiPanel)
				{
					if (e.getSource().equals(gradient))
						((jiPanel)e.getSource()).setBorderStyle(6);
					else
						((jiPanel)e.getSource()).setBorderStyle(1);
				}

				mouseMoved(e);
			}

			public void mouseDragged(MouseEvent e)
			{
				mouseMoved(e);
			}

			/**
			 * Hover only previews; nothing is committed until a click or release.
			 */
			public void mouseMoved(MouseEvent e)
			{
				if (e.getSource() instanceof CrossPanel)
				{
					Color color=gradient.colorAt(e.getPoint());
					updatePreview(color.getRed(),color.getGreen(),color.getBlue(),true);
				}
				else if (e.getSource() instanceof GradientPanel)
				{
					Color color=gradient.colorAt(e.getPoint());
					updatePreview(color.getRed(),color.getGreen(),color.getBlue(),false);
				}
				else if (e.getSource() instanceof Component)
				{
					Color c=((Component)e.getSource()).getBackground();
					updatePreview(c.getRed(),c.getGreen(),c.getBlue(),false);
				}
			}
		}

		/**
		 * Each group is released in its own try block, so one failure does not stop the rest.
		 */
		public final void releaseResources()
		{
			try
			{
				if (previewPanel!=null)
				{
					previewPanel.releaseResources();
					previewPanel=null;
				}

				if (currentColorPanel!=null)
				{
					currentColorPanel.releaseResources();
					currentColorPanel=null;
				}

				// This is the dialog's button panel, shared with the outer class and nulled there
				// too.
				if (buttonPanel!=null)
				{
					buttonPanel.releaseResources();
					buttonPanel=null;
				}

				if (gradient!=null)
				{
					gradient.releaseResources();
					gradient=null;
				}

				if (cross!=null)
				{
					remove(cross);
					cross.removeMouseListener(mouseHandler);
					cross.removeMouseMotionListener(mouseHandler);
					cross.releaseResources();
					cross=null;
				}
			}
			catch (Exception ex) {}

			try
			{
				if (previewPanel!=null)
				{
					remove(gradient);
					gradient.releaseResources();
					previewPanel=null;
				}
			}
			catch (Exception ex) {}

			try
			{
				if (gradient!=null)
				{
					remove(gradient);
					gradient.removeMouseListener(mouseHandler);
					gradient.removeMouseMotionListener(mouseHandler);
					gradient.releaseResources();
					gradient=null;
				}
			}
			catch (Exception ex) {}

			try
			{
				if (slider!=null)
				{
					remove(slider);
					slider.removeAdjustmentListener(sliderListener);
					slider.releaseResources();
					slider=null;
				}
			}
			catch (Exception ex) {}

			try
			{
				if (swatches!=null)
				{
					for (int i=0;i<swatches.length;i++)
					{
						remove(swatches[i]);
						swatches[i].removeMouseListener(mouseHandler);
						swatches[i].removeMouseMotionListener(mouseHandler);
						swatches[i].releaseResources();
						swatches[i]=null;
					}
				}

				swatches=null;
			}
			catch (Exception ex) {}

			try
			{
				// AppUtil gets the last step, after the children have been detached.
				AppUtil.releaseComponent(this,title);
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Enter sets accepted to false, Escape sets it to true and clears colorText; any other key
	 * returns without closing.
	 */
	class DialogKeyListener extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			try
			{
				if (e.getKeyCode()==KeyEvent.VK_ENTER)
					accepted=false;
				else if (e.getKeyCode()==KeyEvent.VK_ESCAPE)
				{
					accepted=true;
					colorText=null;
				}
				else
					return;

				notifyAndClose();
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Closing from the window frame keeps whatever accepted value was last set, notifies the
	 * listener, then calls AppUtil.afterDialogClose.
	 */
	class WindowCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			try
			{
				notifyAndClose();

				AppUtil.afterDialogClose();
			}
			catch (Exception ex) {}
		}
	}
}
