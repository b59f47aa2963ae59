package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import app.graphic.ActionPanel;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.TooltipController;
import app.graphic.jiImageButton;
import ji.io.FileHandler;
import ji.io.PrefReader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.CommandListener;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageChanger;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * Most setters here swallow exceptions and do nothing when engine is null, so a failed call leaves
 * the previous state in place.
 */
public class DocumentPanel extends jiPanel
   implements ActionListener, CommandListener,
   ProgressListener, BorderListener, ScrollListener,
   ActionHandler, MouseListener, ImageStateListener, ItemListener,
   PageListener, PageChanger,
   Adjustable, LoadListener, DocumentListener,
   ClosingListener, MenuActions, ModeListener {

    public static boolean verbose = false;
    private boolean ready = true;

	private MenuFactory toolbar2 = null;

	protected DocumentPanel2 engine = null;
	private boolean loaded = false;

	private ColorSelectionListener annotationRenderer=null;
	private NamedThread scroller=null;

	private boolean allowToolbar=true;
	private boolean showToolbar=true;
	private boolean zoomEnabled=true;
	private boolean flagAh=true;
	private boolean flagAi=true;
	private boolean flagAj=true;
	private boolean flagAk=true;
	private long lastClickTime=0L;
	private long lastMoveTime=0L;

	private NamedThread overlay=null;
	private boolean busy=false;


	private boolean flagAp=false;
	private boolean closing=false;
	private boolean closing2=false;

    private boolean flagAs=false;

	private boolean closing3=false;
    private boolean autoSave=true;
	private int rotation=0;

    private boolean dirtyLayout=false;

	private boolean displayName=false;

	private boolean flagBw=false;
	private PrefReader prefs=null;

	private int stateCode=0;
	private boolean appletMode=false;
	private boolean exporting=false;
    
	private TooltipController tooltipHandler;
	private DocPopupMenu footerStyle=null;

	private boolean flagE1=false;
	private static int activeIndex=-1;
	private boolean errorShown=false;
	private String docUrlText=null;
    private boolean closedByUser=false;

	private boolean autoLoad2=true;

	private boolean cursorHidden=false;
    /**
     * This is static, so getTitle returns the same value for every panel instance.
     */
    private static String actionResult=null;
	private boolean destroyed=false;

	private boolean autoMagnify = true;

    private static boolean globalFlag=false;

	private FileHandler fileHandler=null;
	
	private int requestedPage = -1;
	
	private boolean animating2 = false;
		
	private boolean annotReady = false;

	ActionPanel actionPanel=null;

	private ButtonMouseHandler buttonMouseHandler=null;

    // button lists
	private ButtonConfig[] annotationBarsA=null;
	private ButtonConfig[] adjustItems=null;
	private ButtonConfig[] annotationBarsB=null;
	private ButtonConfig[] buttonsGroupD=null;

	// button list containers
	private ImageCache groupAController=null;
	private ImageCache displayCanvas=null;
	private ImageCache bottomToolbar=null;

	// sets a button's visibility; a button whose current mode doesn't allow it stays hidden
	private final boolean setButtonState(String id, boolean state, ButtonConfig[] list) {
		// While annotReady or exporting is set, visibility requests are refused and reported as no
		// change.
		if (annotReady) return false;
		if(exporting) return false;
		boolean result = false;
		try {
			int i=indexOfItem(id,list);
			if(i<0) return false;
			state=(list[i].states[AppUtil.getMode()] ? state : false);
			if(state!=list[i].visible) {
				result=true;
				list[i].visible=state;
		    }
			// Only the container that owns this exact array is relaid out, and only when
			// visibility actually flipped. The list is matched by identity, so a copied array gets
			// no relayout.
			if(result)
				if(list==annotationBarsA && groupAController!=null)
					groupAController.relayout();
				else if(list==adjustItems && displayCanvas!=null)
					displayCanvas.relayout();
				else if(list==annotationBarsB && bottomToolbar!=null)
					bottomToolbar.relayout();
				else if(list==buttonsGroupD)
					setEnableMenuGroupState(list, true, true);
		}catch(Exception ex){}

		return result;

	}

	/**
	 * An unknown id or a lookup failure reads as hidden.
	 */
	private final boolean getButtonState(String id, ButtonConfig[] list) {
		try {
			int i=indexOfItem(id,list);
			if(i>=0) return list[i].visible;
		}catch(Exception ex){}
		return false;
	}

	public final void setStatusText2(final String value) {
		if(engine!=null) engine.setPrinterName(value);
	}

	public final String getStatusText() {
		return ((engine!=null) ? engine.getTitle() : null);
	}

	// set the button's state
	private final boolean setButtonIndex(final String id, final int index, ButtonConfig[] list) {
		boolean result=false;
		try {
			jiImageButton button=findButton(id,list);
			if(button!=null) {
				if(button.getState() != index) button.setState(index);
				result=true;
			}
		}catch(Exception ex){}
		return result;
	}

	private final void refreshButtons(ButtonConfig[] list) {
		try {
			if(list==null) return;
			final int index=AppUtil.getMode();

			for(int i=0; i<list.length; i++) {
				if(list[i].pressedFlag) {
					// A missing document can clear armed here, but this never sets it back; only
					// setDefaultEnabled does.
					list[i].armed = list[i].armed && AppUtil.hasDocument();
                    if(list[i].button!=null && !(list[i].hasImage||list[i].repaintNeeded||list[i].toggled)) {
                        list[i].button.setDefaultEnabled(list[i].armed);
                        list[i].button.setEnabled(list[i].armed && !list[i].repaintNeeded);
                    }
				}

				// Buttons not allowed in the current mode are hidden, but this never makes a
				// button visible.
				if(!list[i].states[index])
					list[i].visible=false;
			}
	    }catch (Exception ex) {
	    }
	}

	private final void setGroupIndex(final String id, final int index, ButtonConfig[] list) {
		try {
			int i=indexOfItem(id,list);
			if(i>=0) {
                list[i].borderStyle = index;
			}

		}catch(Exception ex) {}
	}

	private final void setHelpText(final String id,final String label,ButtonConfig[] list, final String hotKey) {
		try {
			int i=indexOfItem(id,list);
			if(i>=0) {
				list[i].imageName=label;
				if(list[i].button!=null) {
					list[i].button.setHelpTextRaised(label);
					list[i].button.setHelpTextInset(label);
					if(hotKey!=null) {
						copyShortcutFrom(list[i],buttonsGroupD, hotKey);
						list[i].button.setHotKey(list[i].index,list[i].shortcut);
					}
				}
			}
		}catch(Exception ex){}
	}

	private final void setHelpTextDirect(final String id,final String label,ButtonConfig[] list, final String hotKey) {
		try {
			int i=indexOfItem(id,list);
			if(i>=0) {
				list[i].imageName=label;
				if(list[i].button!=null){
					list[i].button.setHelpTextRaisedDirect(label);
					list[i].button.setHelpTextInsetDirect(label);

					if(hotKey!=null) {
						copyShortcutFrom(list[i],buttonsGroupD, hotKey);
						list[i].button.setHotKey(list[i].index,list[i].shortcut);
					}
                }
            }
		}catch(Exception ex){}
    }

	// update enabled state
	private final void updateEnabledStates(ButtonConfig[] list) {
		// This is a no-op until the panel is loaded, so early calls leave buttons as created.
		if(!loaded)return;
		try {
			if(list==null) return;

			for(int i=0;i<list.length;i++) {
				if(list[i].button==null) continue;
				// Entries with hasImage, repaintNeeded or toggled keep whatever enabled state they
				// already have.
				if(list[i].hasImage || list[i].repaintNeeded || list[i].toggled) continue;

                if(list[i].pressedFlag) {
                    list[i].button.setEnabled(list[i].button.isDefaultEnabled() && AppUtil.hasDocument());
                }
                else
				    list[i].button.setEnabled(list[i].button.isDefaultEnabled());
			}
		}catch(Exception ex) {
        }
	}

	// set button enabled state
	private final boolean setEnabledState(final String id, boolean isEnabled, ButtonConfig[] list, final boolean forceRepaint) {
		boolean result=false;
		try {
			// Once closedByUser is set, every enable request becomes a disable.
			if(closedByUser) isEnabled=false;
			int i=indexOfItem(id,list);
			if(i>=0 && list[i].button!=null) {
                if(!(list[i].hasImage || list[i].repaintNeeded)) {

                    boolean value = isEnabled;
                    if(list[i].pressedFlag)
                        value=(isEnabled && AppUtil.hasDocument());

					if(list[i].button.isEnabled()!=value) {
						list[i].button.setEnabled(value);
						list[i].button.repaint();
					}
				}
				if(forceRepaint)list[i].button.repaint();
				result=true;
			}
		}catch(Exception ex) {}

		return result;
	}

	// invokes setEnabledState without a forced repaint
	private final boolean setEnabled2(final String id, final boolean isEnabled,ButtonConfig[] list) {
		return setEnabledState(id,isEnabled,list,false);

	}
	private final boolean setDefaultEnabled(final String id, boolean isEnabled, ButtonConfig[] list) {
		boolean result=false;
		try {
			if(closedByUser) isEnabled=false;
			if(list!=null) {

				// Locks on the array itself, so other code synchronizing on the same list sees a
				// consistent entry.
				synchronized(list) {
					int i=indexOfItem(id,list);

					if(i>=0) {
						if(list[i].button!=null) {

							if(!list[i].hasImage) {

								boolean value = isEnabled;
								if(list[i].pressedFlag)
									value=(isEnabled && AppUtil.hasDocument());

								list[i].button.setDefaultEnabled(value);
								list[i].armed=value;

								// A default-disabled entry is flagged repaintNeeded.
								// setEnabledState, setAllEnabled and updateEnabledStates then skip
								// it until this method enables it again.
								list[i].repaintNeeded=!value;
								if(list[i].button.isEnabled()!=value) {
									list[i].button.setEnabled(value);
								}
							}
							result=true;
						}
					}
				}
			}
		}catch(Exception ex) {
		}

		return result;
	}

	// set all button enabled state
	private final void setAllEnabled(boolean isEnabled, ButtonConfig[] list) {


		try {
			if(list==null) return;

			if(closedByUser) isEnabled = false;

			for(int i=0;i<list.length;i++) {
				if(list[i].hasImage || list[i].repaintNeeded) continue;

				if(list[i].button!=null) {

                    boolean value=isEnabled;
                    if(list[i].toggled)
                        value = false;

					// pressedFlag overrides the toggled rule, so a toggled entry with pressedFlag
					// is still enabled when a document is present.
					if(list[i].pressedFlag)
						value=(isEnabled && AppUtil.hasDocument());

					if(list[i].button.isEnabled()!=value)
						list[i].button.setEnabled(value);


                } else if(list[i].owner!=null) {

                    boolean value=isEnabled;
                    if(list[i].toggled)
                        value=false;

					if(list[i].pressedFlag)
						value=(isEnabled && AppUtil.hasDocument());

					if(list[i].owner.isEnabled()!=value)
						list[i].owner.setEnabled(value);
				}
			}
		}catch(Exception ex){}

	}

    private final void removeButton(final ButtonConfig config, final jiPanel panel)
    {
        try {
            if(config==null || config.button==null) return;
            // Listeners are detached before the button is removed and released, so no events reach
            // this panel from a released button.
            if(buttonMouseHandler!=null)
                config.button.removeMouseListener(buttonMouseHandler);

            config.button.removeActionListener(this);
            config.button.removeTooltipController(tooltipHandler);
            if(panel!=null) panel.remove(config.button);
            config.button.releaseResources();
            // Clearing the reference makes later enable and visibility calls skip this entry.
            config.button=null;
        }catch(Exception ex){AppUtil.logException(ex);}
    }

	// remove buttons from list
	private final void releaseButtons(ButtonConfig[] list, final ImageCache panel) {
        if(list==null) return;

        try {
            for(int i=0;i<list.length;i++) {
                removeButton(list[i],panel);
            }
			// The container is deactivated only after all its buttons are gone.
			if(panel!=null)
				panel.setActive(false);
        } catch (Exception ex) {
            AppUtil.logException(ex);
        }
	}

	public FileHandler getDocumentInfo() {
		return fileHandler;
	}

	public final boolean isModified(){
		return fileHandler.isModified();
	}

	public final boolean isLocked() {
		return cursorHidden;
	}

	public void setBorderVisible4(final boolean b) {
		try {
			// Outside appletMode the call is ignored, and isBorderVisible keeps its previous
			// value.
			if(appletMode) {
				autoLoad2=b;
				if(b) {
					// Border style 1 goes with 3-pixel insets on every side; style 0 goes with
					// none.
					engine.setBorderStyle(1);
					setInsets(new Insets(3,3,3,3));
				}
				else {
                    setInsets(new Insets(0, 0, 0, 0));
					engine.setBorderStyle(0);
				}
			}
		}catch(Exception ex){}
	}

	public boolean isBorderVisible(){
		return autoLoad2;

	}



	public final void setBackground(final Color value) {
        // After destroyed is set, background changes are ignored entirely.
        if(destroyed)return;

		// The shared default background changes only when displayName is off and autoMagnify is
		// on. This panel is recoloured either way.
		if(value!=null && !displayName)
			if (autoMagnify)
				Environment.setDefaultBackground(value);
		super.setBackground(value);

		Environment.applyBackground(this, value);

		if(actionPanel!=null)
			actionPanel.setBackground(value);
	}

	public final void setOrientation(boolean value) {
		try {
		    // Acts only on an actual change. Without the adjust capability, the orientation is
		    // forced to false, and animating2 is then set.
		    if(engine!=null && engine.getOrientation() != value) {
				if(!hasAdjustCapability()) value=false;
				engine.setOrientation(value);
				animating2=true;
			}
		}catch(Exception ex){}
	}

    public final void setViewSize(Dimension d) {
		try {
            if(engine==null) return;
            // A null size falls back to 120x120.
            if(d==null)
                d=new Dimension(120,120);

		    // A size with either side of 10 or less is ignored. For example, 200x10 is dropped
		    // while 11x11 is applied.
		    if(d.width>10 && d.height>10) {
				engine.setViewSize(d);

				// The size is persisted to prefs only when flagBw is off.
				if(prefs!=null && !flagBw)
					prefs.saveViewSize(d,this);
			}
		}catch(Exception ex){}
	}

    public final Dimension getViewSize() {
        Dimension ret=null;
		try {
            if(engine!=null)
				ret=engine.getViewSize();
		}catch(Exception ex){}
        return ret;
    }

	/**
	 * The zoom factor is global and affects every panel, not just this one.
	 */
	public static final void setZoom(final double value) {
		Environment.setZoomFactor(value);
	}

	public final void setTransparent(final boolean value) {
        try {
			if(engine!=null)
				engine.setTransparent(value);
		}catch(Exception ex){}
	}

	public final void setLightShade(final Color value) {

		if(value!=null)
			Environment.setDefaultLightShade(value);
		super.setLightShade(value);

		Environment.applyLightShade(this, value);
	}

	public final String getTitle() {
		return actionResult;
	}

    public final void setSelected(boolean selected) {
        this.destroyed=selected;

        if(engine!=null)
            engine.setSelected(selected);
    }

}
