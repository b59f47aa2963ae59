package ji.document;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentManager;
import ji.awt.NamedThread;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.ExcludedSource;
import app.graphic.ButtonConfig;
import app.graphic.jiImageButton;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.MenuButton;
import ji.v1base.CheckItem;
import ji.v1base.LabelledMenuItem;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ImageStateListener;
import ji.v1event.PageListener;
import ji.v1event.ColorListener;
import ji.v1event.LoadListener;
import ji.v1event.ClosingListener;
import ji.v1event.ModeListener;
import ji.v1event.ActionHandler;

/**
 * Lays out the document view with an optional top bar, bottom bar and side panel, and runs menus
 * built from string tables of ButtonConfig rows.
 */
public class DocumentPanel extends jiPanel
	implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener,
	ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

	public static boolean verbose = false;

	private boolean ready = true;

	private DocumentModel host = null;
	private MenuFactory toolbar2 = null;
	protected DocumentPanel2 engine = null;
	private ExcludedSource eventListener = null;

	private boolean editable = true;
	private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;

	private boolean toolbarEnabled = true;
	private boolean menuBarEnabled = true;
	private boolean statusBarEnabled = true;
	private boolean popupEnabled = true;

	private long lastClickTime = 0L;
	private long lastMoveTime = 0L;
	private NamedThread overlay = null;

	private boolean busy = false;
	private boolean attached = false;
	private boolean closing = false;

	private boolean allowSelect  = true;
	private boolean fitToWidth = false;

	private boolean allowShortcuts  = true;
	private boolean fitPage  = false;

	private boolean cacheEnabled = false;
	private boolean deferred = false;
	private boolean displayName = false;
	private boolean layoutInProgress = false;
	private boolean isDebugFlag = true;
	private boolean dialogOpen2 = false;
	private String caption;
	private boolean autoLimit = true;

	private boolean stateChanged = false;
	private boolean modified = false;

	private boolean annotationsDirty = false;

	private static String sharedTag;
	private static int activeIndex = -1;

	private boolean frozen = false;
	private boolean errorShown = false;
	private boolean closedByUser = false;
	private int currentPage2 = 0;
	private boolean closed = false;
	private boolean lookupEnabled = false;
	private int offsetY = 0;
	private int historyIndex = 0;
	private int scrollDelta = 0;
	private boolean flipped = false;
	private NamedThread dialog = null;
	private static boolean globalFlag = false;
	private NamedThread openTask = null;
	private Thread openThread = null;
	private boolean allowLoad = true;
	private boolean animating = true;
	private boolean enabledTools = true;
	private boolean busy4 = false;
	private boolean autoSave4 = true;
	private boolean compressed = false;
	private int clickCount = 0;
	private boolean fitToWindow = true;
	private boolean borderVisible = true;
	private int borderInset = 2;
	private boolean shortcutsEnabled = true;
	private boolean annotationsHidden2 = false;
	private boolean allowAnnots = true;
	private String statusText = null;
	private boolean gridAnimated = true;
	private boolean gridVertical = true;
	boolean buttonsVisible = false;
	private String debugTag = null;
	private int lastPage3 = -1;
	AdjustmentManager adjustments = null;

	private ButtonConfig[] pageItems = null;
	private ButtonConfig[] twoPageItems = null;
	private ButtonConfig[] thumbItems = null;

	private Dimension bookmarkSize = new Dimension(0, 0);
	private Dimension annotationSize = new Dimension(0, 0);
	private Dimension searchSize = new Dimension(0, 0);

	private ImageCache groupAController = null;
	private ImageCache displayCanvas = null;
	private boolean printWarning = false;
	private boolean closeRequested2 = false;
	private ImageCache bottomToolbar = null;
	private boolean layoutDirty = false;
	private boolean paintPending = false;

	class ChildComponent extends ComponentBase {

		private DocumentPanel owner;

		public void releaseResources() {
			// The shared mouse handler is detached before the base release.
			removeMouseListener(DocumentPanel.getMouseHandler(owner));
			super.releaseResources();
		}
	}

	// build up menu table based on encoded table
	private final ButtonConfig[] buildItems(String[][] raw) {
		// Each row is {label, fields, state indices}. Fields are comma separated, in order: style,
		// shortcut key, visible, focusable, armed, border style, command, key text, pressed flag,
		// toggled. The command and key text fields take "-" to mean the label.
		java.util.StringTokenizer st = null;
		int y = raw.length;
		ButtonConfig[] items = new ButtonConfig[y];
		for (int i = 0; i < y; i++) {
			// A row with too few columns, fields or an out-of-range state index stops at that
			// point. The item stays in the array partly filled, and the other rows still load.
			try {
				items[i] = new ButtonConfig();
				// Labels are stored in lower case, and the lookups below rely on that.
				items[i].label = raw[i][0].toLowerCase();
				// "springy" items are never counted as visible, "custom" items show their command
				// text as is, and "-" items get no menu object.
				if (items[i].label.startsWith("springy")) {
					items[i].hasImage = true;
				}
				if (items[i].label.startsWith("custom")) {
					items[i].hasText = true;
				}
				if (items[i].label.startsWith("-")) {
					items[i].hasTooltip = true;
				}
				st = new java.util.StringTokenizer(raw[i][1], ",");
				if (st != null) {
					// An empty field string skips all field parsing and leaves the defaults.
					if (st.countTokens() > 0) {
						items[i].style = AppUtil.parseInt(st.nextToken(), 1);
						String key = st.nextToken();
						parseShortcut(key, items[i]);
						items[i].tooltip = key;
						items[i].visible = AppUtil.parseInt(st.nextToken(), 0) != 0;
						items[i].focusable = AppUtil.parseInt(st.nextToken(), 0) != 0;
						items[i].armed = AppUtil.parseInt(st.nextToken(), 0) != 0;
						items[i].hasFocus = items[i].armed;
						items[i].borderStyle = AppUtil.parseInt(st.nextToken(), 0);
						String cmd = AppUtil.normalize(st.nextToken());
						if (cmd.equals("-")) {
							items[i].command = items[i].label;
						} else {
							items[i].command = cmd;
						}
						String cmd2 = AppUtil.normalize(st.nextToken());
						if (cmd2.equals("-")) {
							items[i].keyText = items[i].label;
						} else {
							items[i].keyText = cmd2;
						}
						items[i].pressedFlag = AppUtil.parseInt(st.nextToken(), 0) != 0;
						items[i].toggled = AppUtil.parseInt(st.nextToken(), 0) != 0;
					}
				}

				st = new java.util.StringTokenizer(raw[i][2], ",");
				if (st != null) {
					while (st.countTokens() > 0) {
						items[i].states[AppUtil.parseInt(st.nextToken(), 0)] = true;
					}
				}

			} catch (Exception ex) {
				if (AppUtil.isDebug()) {
					ex.printStackTrace();
				}
			}
		}
		return items;
	}

	/**
	 * Unless the item is "custom", command holds a number that indexes the local strings. A
	 * non-numeric command gives index -1.
	 */
	private final String labelFor(int i, ButtonConfig[] items) {
		String name;
		if (items[i].hasText) {
			name = AppUtil.formatLabel(localizeLabel(items[i].command, items[i]));
		} else if (items[i].label.equals("about")) {
			if (FeatureFlags.isEnabled(16)) {
				name = AppUtil.formatLabel(localizeLabel(getLocalString(AppUtil.parseInt(items[i].command, -1)), items[i]));
			} else {
				name = AppUtil.formatLabel(getLocalString(AppUtil.parseInt(items[i].command, -1)));
			}
		} else {
			name = AppUtil.formatLabel(localizeLabel(getLocalString(AppUtil.parseInt(items[i].command, -1)), items[i]));
		}
		return name;
	}

	/**
	 * True when at least one real item is enabled for the current state index. A null or empty
	 * table gives false.
	 */
	private final boolean hasVisibleItems(ButtonConfig[] items) {
		boolean found = false;
		int x = AppUtil.getStateIndex();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].label != null) {
					if (items[i].visible && !items[i].repaintNeeded) {
						if (!items[i].label.startsWith("spacer") && !items[i].hasImage) {
							if (items[i].states[x]) {
								found = true;
								break;
							}
						}
					}
				}
			}
		}
		return found;
	}

	// unlisten action on specified item
  	private final void unlistenAction(LabelledMenuItem item) {
      	try {
			item.removeActionListener(this);
      	} catch (Exception ex) {}
  	}

    // unlisten item on specified item
    private final void unlistenItem(CheckItem item) {
    	try {
			item.removeItemListener(this);
      	} catch (Exception ex) {}
    }

  	// listen action on specified item
  	private final void listenAction(LabelledMenuItem item) {
  	    try {
     	    item.addActionListener(this);
      	} catch (Exception ex) {}
  	}

    // listen item only on specified item
    private final void listenItem(CheckItem item) {
        try {
            item.addItemListener(this);
      	} catch (Exception ex) {}
    }

    // clear menus and listeners
    private final void clearMenus(ButtonConfig[] items) {
    	try {
            if (items != null) {
    			// Check and action items are unlistened only after a style-1 submenu with a menu
    			// object has been seen. Items before it keep their listeners.
    			Menu currentOwner = null;
    			for (int i = 0; i < items.length; i++) {
        			if (items[i].style == 1 && items[i].owner != null) {
        				currentOwner = items[i].owner;
        				currentOwner.removeAll();
        			} else if (currentOwner != null && items[i].focusable && items[i].border != null) {
        				unlistenItem(items[i].border);
        			} else if (currentOwner != null && items[i].layout != null) {
						unlistenAction(items[i].layout);
        			}
    			}
            }
            clearColorSepItems();
    	} catch (Exception ex) {}
    }

    // dispose of resources
    private final void disposeMenus(ButtonConfig[] items) {
		try {
			if (items != null) {
				removeComponents();
		        if (items != null) {
		        	for (int i = 0; i < items.length; i++) {
		        		// Only one of owner, border or layout is released per item, in that order.
		        		// References are nulled so buildMenus creates them again.
		        		if (items[i].owner != null) {
		        			items[i].owner.removeAll();
		        			items[i].owner = null;
		        		} else if (items[i].border != null) {
		        			unlistenItem(items[i].border);
		        			items[i].border = null;
		        		} else if (items[i].layout != null) {
		        			unlistenAction(items[i].layout);
		        			items[i].layout = null;
		        		}
		        	}
		        }
	        }
		} catch (Exception ex) {
			if (AppUtil.isDebug()) {
				ex.printStackTrace();
			}
		}
        // Runs even when the release above fails.
        clearColorSepItems();
    }

	// build up menus and listeners
    private final void buildMenus(ButtonConfig[] items) {
        String cmd = null;
        if (AppUtil.isMenuDisabled()) {
			return;
		}
        if (items != null) {
            try {
                AppUtil.getStateIndex();
                // Only slots 1 and 2 are used. They hold the index of the latest style-1 and
                // style-2 submenu, or -1 before one is seen.
                int[] subMenus = new int[10];
                for (int i = 0; i < subMenus.length; i++) {
                	subMenus[i] = -1;
                }
                for (int i = 0; i < items.length; i++) {
                	// A failing row is skipped without stopping the rest.
                	try {
						if (items[i].style == 1) { // submenu
		                	// Existing menu objects are reused, so only objects cleared by
		                	// disposeMenus are created again.
		                	if (items[i].owner == null) {
		                		cmd = getLocalString(AppUtil.parseInt(items[i].command, -1));
		                		items[i].owner = new MenuButton(localizeLabel(cmd, items[i]));
		                	}
							subMenus[1] = i;
						} else if (items[i].style == 2) {
		                	if (items[i].owner == null) {
		                		cmd = getLocalString(AppUtil.parseInt(items[i].command, -1));
		                		items[i].owner = new MenuButton(localizeLabel(cmd, items[i]));
		                	}
		                	subMenus[2] = i;
						} else {
							if (!items[i].hasTooltip) {
								if (items[i].focusable) {
		                			if (items[i].border == null) {
		                        		cmd = labelFor(i, items);
		                        		items[i].border = new CheckItem(cmd);
		                			}
		                			if (items[i].borderStyle > 0) {
		                				items[i].border.setState(true);
		                			} else {
		                				items[i].border.setState(false);
		                			}
									// keyText is overwritten with the label whatever the table
									// gave.
									items[i].keyText = items[i].label;
								} else {
			                		if (items[i].layout == null) {
		                        		cmd = labelFor(i, items);
										items[i].layout = new LabelledMenuItem(cmd);
									}
									items[i].keyText = items[i].label;
  								}
							}
			                if (items[i].style == 0) {
			                	// gap links a plain item to the submenu above it. setItemActive
			                	// uses this to show or hide the children along with a style-1
			                	// submenu.
			                	items[i].gap = subMenus[1];
			                } else {
			                	items[i].gap = subMenus[2];
			                }
						}
					} catch (Exception ex) {
						if (AppUtil.isDebug()) {
							ex.printStackTrace();
						}
					}
                }
            } catch (Exception ex) {
            	if (AppUtil.isDebug()) {
            		ex.printStackTrace();
            	}
            }
        }
    }

    public void validate() {
    	super.validate();
    }

    public void remove(MenuComponent mc) {
    	super.remove(mc);
    }

    public void remove(Component c) {
    	super.remove(c);
    }

    public void remove(int val) {
    	super.remove(val);
    }

    /**
     * Removes all the children components.
     */
    public void removeAll() {
    	// Releases through AppUtil before the children are removed.
    	AppUtil.release(this, debugTag);
    	super.removeAll();
    }

  	public void invalidate() {
  		super.invalidate();
  	}

  	public void refreshButtons() {
  		try {
  			if (groupAController != null) {
  				groupAController.refresh();
  			}
  			if (displayCanvas != null) {
  				displayCanvas.refresh();
  			}
  			if (bottomToolbar != null) {
  				bottomToolbar.refresh();
  			}
  		} catch (Exception ex) {}
  	}

  	/**
  	 * Only the first call schedules a repaint while lookupEnabled stays true. Child documents
  	 * never schedule one.
  	 */
  	public final void queueRepaint() {
  		try {
  			if (!isChildDocument()) {
				if (!lookupEnabled) {
  					lookupEnabled = true;
  					engine.scheduleRepaint();
				}
  			}
  		} catch (Exception ex) {}
  	}

  	// positions the tool bars, the side panel and the document view; guarded against re-entry
  	private void layoutComponents() {
		// Nothing is laid out while autoLimit is false or a layout is already running.
		if (!layoutInProgress && autoLimit) {
			try {
				layoutInProgress = true;
		    	if (engine != null && !closed) {
	    			Dimension size = getSize();
	    			int height = size.height;
	    			int offset = 0;
	    			Rectangle r = new Rectangle(0, 0, size.width, size.height);
	    			// A panel with zero width or height is left as it is.
	    			if ((r.width > 0) && (r.height > 0)) {
	        			if (fitToWindow) {
	        				if (groupAController != null) {
	        					groupAController.setValid(false);
	        				}
	        				if (displayCanvas != null) {
	        					displayCanvas.setValid(false);
	        				}
	        				if (bottomToolbar != null) {
	        					bottomToolbar.setValid(false);
	        				}
	        			}
						boolean b1 = hasVisibleItems(pageItems);
						boolean b2 = hasVisibleItems(twoPageItems);
						boolean b3 = false;

						if (AppUtil.isSidePanelForced()) {
							fitToWidth = true;
							if (isEditAllowed()) {
								b3 = isReady();
							}
						} else if (fitToWidth && isEditAllowed()) {
							b3 = hasVisibleItems(thumbItems) && isReady();
						}

						// k is the border inset and l pulls each edge back by one pixel. With
						// borderInset 2 and width 800, a bar goes at x 2-1=1 with width
						// 800-4+1=797.
						int k = 0; int l = 0; int m = 0; int n = 0; int o = 0; int p = 0;
						if (borderVisible) {
							k = borderInset;
							l = 1;
						}
						offsetY = 0;
						historyIndex = 0;
						scrollDelta = 0;
						try {
							offsetY = bookmarkSize.height;
							scrollDelta = annotationSize.height;
							historyIndex = searchSize.width;
						} catch (Exception ex) {}
						// Assigns fitPage and tests it in one step, so fitPage always records
						// whether the top bar is shown in this pass.
						if (fitPage = b1) {
							if (groupAController != null) {
								offsetY = groupAController.getPreferredHeight(); // height
								int i1 = groupAController.getPreferredHeight();
								placeComponent(groupAController, k - l, 0 + k - l, size.width - (2 * k) + l, offsetY);
								int i2 = groupAController.getPreferredHeight();
								// The bar is placed a second time when its preferred height
								// changed after the first placement, so the height used below
								// matches the laid-out bar.
								if (i1 != i2) { // reposition
									placeComponent(groupAController, k - l, 0 + k - l, size.width - (2 * k) + l, i2);
								}
								flushDisplay();
								offsetY = groupAController.getPreferredHeight(); // get new height
    							r.height -= offsetY;
    							r.y += offsetY;
	    						height -= offsetY;
	    						offset += offsetY;
								if (!printWarning) {
			    					if (groupAController != null) {
			    						// printWarning records that the top bar is a child, so it
			    						// is added at index 1 only once and removed only if it was
			    						// added.
			    						add(groupAController, 1); // index
			    						printWarning = true;
			    					}
								}
							}
						} else {
			    			if (groupAController != null) {
			    				// Hidden bars are moved off-screen to minus twice their own size
			    				// rather than left where they were.
			    				groupAController.setLocation(2*-groupAController.getSize().width, 2*-groupAController.getSize().height);
			    				if (printWarning) {
				    				if (groupAController != null) {
				    					remove(groupAController);
				    					printWarning = false;
				    				}
			    				}
			    			}
						}
						if (b2 && displayCanvas != null) {
							if (displayCanvas == null) {
								showAdjustPanel(this);
							}
							displayCanvas.getInsets();
    						scrollDelta = displayCanvas.getPreferredHeight();
							r.height -= scrollDelta;
    						height -= scrollDelta;
	    					if (!closeRequested2) {
		    					if (displayCanvas != null) {
		    						add(displayCanvas, 1); // index
		    						closeRequested2 = true;
		    					}
	    					}
						} else if (displayCanvas != null) {
		    				displayCanvas.setLocation(2*-displayCanvas.getSize().width, 2*-displayCanvas.getSize().height);
			    			if (closeRequested2) {
			    				if (displayCanvas != null) {
			    					remove(displayCanvas);
			    					closeRequested2 = false;
			    				}
			    			}
						}
						cacheEnabled = b3;
						if (b3 && bottomToolbar == null) {
							showFilterPanel(this);
						}
						if (b3 && (bottomToolbar != null)) {
	    					bottomToolbar.getInsets();
	    					bottomToolbar.setSize(50, height);
	    					// clickCount keeps the combined height of the top and bottom bars.
	    					clickCount = offsetY + scrollDelta;
	    					if (!isSidePanelHidden()) {
	    						historyIndex = bottomToolbar.getPreferredWidth();
	    					} else {
	    						historyIndex = 0;
	    					}
	    					r.x += historyIndex;
	    					r.width -= historyIndex;
	    					if (!paintPending && bottomToolbar != null) {
	    						// layoutDirty makes the side panel a child at most once;
	    						// paintPending tracks whether it is currently shown.
	    						if (!layoutDirty) {
	    							bottomToolbar.setVisible(false);
	    							if (!annotationsHidden2) {
	    								add(bottomToolbar);
	    							}
	    							layoutDirty = true;
	    						}
	    						bottomToolbar.setVisible(true);
	    						paintPending = true;
	    					}
						} else if (bottomToolbar != null) {
							bottomToolbar.setLocation(2*-bottomToolbar.getSize().width, 2*-bottomToolbar.getSize().height);
			    			if (paintPending) {
			    				if (bottomToolbar != null) {
			    					bottomToolbar.setVisible(false);
			    					paintPending = false;
			    				}
			    			}
						}
						if (displayCanvas != null) {
							if (isModalShown() && !displayName) {
								// The bottom bar sits above the border. With height 600,
								// scrollDelta 30, k 2 and l 1 its y is 600-30-2-1=567, or 569 when
								// a modal is shown and displayName is false.
								placeComponent(displayCanvas, k - l, size.height - scrollDelta - k - l + 2, size.width - (2 * k) + l, scrollDelta);
							} else {
								placeComponent(displayCanvas, k - l, size.height - scrollDelta - k - l, size.width - (2 * k) + l, scrollDelta);
							}
						}
						if (bottomToolbar != null) {
							if (isModalShown() && !displayName) {
								placeComponent(bottomToolbar, 1, offset, historyIndex, height);
							} else {
								placeComponent(bottomToolbar, 0, offset, historyIndex, height);
							}
						}
						if (engine != null) {
							// The document view gets what is left of r. With an 800x600 panel, a
							// 40-pixel top bar, a 150-pixel side panel and no bottom bar, r is
							// (150,40,650,560) and the view gets (151,41,647,557).
							m = r.x + k - l;
							n = r.y + k - l;
							o = r.width - (2 * k) + l;
							p = r.height - (2 * k) + l;
							if (FeatureFlags.isEnabled(7) && hasAdjustCapability() && FeatureFlags.isEnabled(1) && eventListener != null) {
								if (isDebugFlag) {
									// The event strip takes the bottom 6 pixels of the view's
									// height.
									p -= 6;
									placeComponent(eventListener, m, n + p, o, 6);
									eventListener.setVisible(true);
								} else {
									eventListener.setVisible(false);
								}
							}
							placeComponent(engine, m, n, o, p);
						}
	    			}
		    	}
			} catch (Exception ex) {
			} finally {
				// Cleared in finally so an exception in layout does not block every later layout.
				layoutInProgress = false;
			}
		}
  	}

  	private final jiImageButton findButton(String cmd, ButtonConfig[] items) {
  		jiImageButton button = null;
  		String key = null;
  		try {
  			key = cmd.toLowerCase();
  			if (items != null) {
  				for (int i = 0; i < items.length; i++) {
  					// cmd is lowercased and compared exactly, which works because stored labels
  					// are already lower case.
  					if (items[i].label.equals(key)) {
  						button = items[i].button;
  						break;
  					}
  				}
  			}
  		} catch (Exception ex) {}
  		return button;
  	}

  	private final MenuButton findMenu(String cmd, ButtonConfig[] items) {
  		int x = -1;
  		if (items != null) {
  			try {
    			x = indexOfItem(cmd, items);
    			if (x >= 0) {
    				// Only style-1 items count as menus here.
    				if (items[x].style == 1) {
    					return items[x].owner;
    				}
    			}
  			} catch (Exception ex) {}
  		}
  		return null;
  	}

  	private final LabelledMenuItem findItemButton(String cmd, ButtonConfig[] items) {
  		int x = -1;
  		if (items != null) {
  			try {
    			x = indexOfItem(cmd, items);
    			if (x >= 0) {
					if (items[x].layout != null) {
						return items[x].layout;
					}
    			}
  			} catch (Exception ex) {}
  		}
		return null;
  	}

    private final CheckItem findCheckbox(String cmd, ButtonConfig[] items) {
  		int x = -1;
  		if (items != null) {
  			try {
    			x = indexOfItem(cmd, items);
    			if (x >= 0) {
					if (items[x].border != null) {
						return items[x].border;
					}
    			}
  			} catch (Exception ex) {}
  		}
		return null;
    }

  	/**
  	 * Returns the label of the first showing item whose index equals mod. A non-zero code matches
  	 * on its low two bits against count, and code 0 matches only count 0. Returns null when
  	 * shortcuts are off or nothing matches.
  	 */
  	private final String findShortcut(int mod, int code, ButtonConfig[] items) {
  		String cmd = null;
  		if (!shortcutsEnabled) {
  			return cmd;
  		}
  		try {
  			if (items != null) {
  				for (int i = 0; i < items.length; i++) {
  					if (items[i].showing) {
	  					if (items[i].index == mod) {
	  						if (code != 0) {
		  						if ((code & 3) == items[i].count) {
			  						cmd = items[i].label;
			  						break;
		  						}
	  						} else {
		  						if (items[i].count == 0) {
			  						cmd = items[i].label;
			  						break;
		  						}
	  						}
	  					}
  					}
  				}
  			}
  		} catch (Exception ex) {}
  		return cmd;
  	}

  	private final void setItemEnabled(String cmd, boolean enabled, ButtonConfig[] items) {
  		if (items != null) {
  			try {
  				// Once closed by the user, items can only be disabled. Items with the pressed flag
  				// also need write access.
  				if (closedByUser) {
  					enabled = false;
  				}
  				int x = indexOfItem(cmd, items);
  				if (x >= 0) {
  					boolean flag = true;
  					if (items[x].pressedFlag) {
  						flag = AppUtil.isWriteEnabled();
  					}
  					enabled = (enabled && flag);
  	  				// hasFocus caches the last applied state, so components are touched only on a
  	  				// change. Owner wins over layout, and layout over border.
  	  				if (items[x].hasFocus != enabled) { // state change
  	  					items[x].hasFocus = enabled;
  	  					if (items[x].owner != null) {
  	  						if (items[x].owner.isEnabled() != enabled) {
  	  							items[x].owner.setEnabled(enabled);
  	  						}
  	  					} else if (items[x].layout != null) {
  	  						if (items[x].layout.isEnabled() != enabled) {
  	  							items[x].layout.setEnabled(enabled);
  	  						}
  	  					} else if (items[x].border != null) {
  	  						if (items[x].border.isEnabled() != enabled) {
  	  							items[x].border.setEnabled(enabled);
  	  						}
  	  					}
  	  				}
  				}
  			} catch (Exception ex) {}
  		}
  	}

  	private final void setItemLabel(String cmd, String label, ButtonConfig[] items) {
  		if (items != null) {
  			try {
  				int x = indexOfItem(cmd, items);
  				if (x >= 0) {
  					// A null command adopts the new label and is then equal to it, so the first
  					// label set this way is not applied to the component.
  					if (items[x].command == null) {
  						items[x].command = label;
  					}
  					if (!items[x].command.equals(label)) { // state change
  						items[x].command = label;
  						if (items[x].owner != null) {
  							// The label is taken as a local string index, and a non-numeric label
  							// gives -1.
  							items[x].owner.setLabel(localizeLabel(getLocalString(AppUtil.parseInt(label, -1)), items[x]));
  	  					} else if (items[x].layout != null) {
							items[x].layout.setLabel(localizeLabel(getLocalString(AppUtil.parseInt(label, -1)), items[x]));
  	  					} else if (items[x].border != null) {
							items[x].border.setLabel(localizeLabel(getLocalString(AppUtil.parseInt(label, -1)), items[x]));
  	  					}
  	  				}
  				}
  			} catch (Exception ex) {}
  		}
  	}

	private final String localizeLabel(String s, ButtonConfig button) {
		String tip = AppUtil.normalize(button.tooltip);
		// Flag 15 adds the shortcut taken from the tooltip and index to the label.
		if (FeatureFlags.isEnabled(15)) {
			return AppUtil.addShortcut(tip, button.index, s);
		} else {
			return s;
		}
	}

  	private final void setItemActive(String cmd, boolean active, ButtonConfig[] items) {
  		if (items != null) {
  			try {
  				int x = indexOfItem(cmd, items);
  				if (x >= 0) {
  					boolean flag = true;
  					if (items[x].pressedFlag) {
  						flag = AppUtil.isWriteEnabled();
  					}
  					active = (active && flag);
  					items[x].showing = active;
  					// Only a style-1 submenu passes its state to the items whose gap points at it.
  					if (items[x].style == 1) {
  						int index = x;
  						for (int i = 0; i < items.length; i++) {
  							if (items[i].gap == index) {
  								items[i].showing = active;
  							}
  						}
  					}
  				}
  			} catch (Exception ex) {}
  		}
  	}

  	private final void setItemChecked(String cmd, boolean checked, ButtonConfig[] items) {
  		if (items != null) {
  			try {
  				int x = indexOfItem(cmd, items);
  				if (x >= 0) {
  					boolean b = false;
  					// hasBorder caches the checked state. It is only updated when a checkbox
  					// exists.
  					if (items[x].hasBorder != checked) {
  						b = true;
  					}
  					if (items[x].border != null) {
  						if (items[x].border.getState() != checked) {
  							b = true;
  						}
  					}
  					if (b) {
		  				if (items[x].border != null) {
	  	  					items[x].border.setState(checked);
	  	  					items[x].hasBorder = checked;
		  				}
  					}
  				}
  			} catch (Exception ex) {}
  		}
  	}

  	/**
  	 * The first label that matches case-insensitively wins. A null name, a null table or no match
  	 * gives -1.
  	 */
  	private final int indexOfItem(String str, ButtonConfig[] items) {
    	int n = -1;
        try {
	        if (str != null) {
	        	String key = str.toLowerCase();
	        	if (items != null) {
	            	for (int i = 0; i < items.length; i++) {
	            		if (items[i].label != null) {
			              	if (items[i].label.toLowerCase().equals(key)) {
			              		n = i;
			                	break;
			              	}
		              	}
		            }
	        	}
	        }
        } catch (Exception ex) {}
        return n;
  	}

}
