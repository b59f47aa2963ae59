package ji.document;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.ImageCache;
import app.graphic.jiImageButton;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.CheckItem;
import ji.v1base.DocumentModel;
import ji.v1base.LabelledMenuItem;
import ji.v1base.jiPanel;
import ji.v1event.ButtonEvent;
import ji.v1event.CommandListener;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EditEvent;
import ji.v1event.EventFilter;
import ji.v1event.EventFlag;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageEvent;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * Main document panel of the viewer.
 */
public class DocumentPanel extends jiPanel implements ActionListener,CommandListener,
    ProgressListener, BorderListener, ScrollListener,ActionHandler,MouseListener,
    ImageStateListener,ItemListener, PageListener, ColorListener, Adjustable, LoadListener,
    DocumentListener, ClosingListener, MenuActions, ModeListener
{
    static public boolean verbose = false;

	private boolean initialized = true;
	
	private DocumentModel controller = null;

	private DocumentState documentState = null;
	
	protected DocumentPanel2 renderer = null;
	
	private String baseUrl4 = null;
	private String documentName = null;

	private String caption = null;

	private boolean loaded = false;
	
	private boolean showToolbar = true;
	
	private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;

	private boolean scrollEnabled = true;
	private boolean printEnabled = true;

	private boolean saveEnabled = true;
	
	private boolean bookmarksVisible = true;

	private long lastClickTime = 0;
	
	private long lastMoveTime = 0;

	private NamedThread overlay = null;
	
	private boolean busy = false;

	private boolean legacyMode = false;

	private boolean closing = false;

	private boolean canRedo = true;

	private boolean setShowMargins = true;
	
	private boolean showBorders = true;

	private boolean showShadows = true;

	private boolean antialias = true;

	private boolean antialias2 = true;
	
	private boolean allowShortcuts = true;

	private boolean annotationMode = true;

	private boolean showToolbar2 = true;
	private boolean drawGrid = true;
	private boolean grabbing = true;
	
	private boolean[] toolFlags = new boolean[11];
	
	private boolean allowResize = true;
	private boolean allowCopy = true;
	private boolean allowPaste = true;
	private boolean allowCut = true;

	private boolean dirty = false;
	private boolean displayName = false;

	private boolean selecting = false;
	private boolean inDrag = false;
	private boolean antialias4 = true;
	private boolean isDebugFlag = true;
	private boolean compactView = false;

	private String pendingTarget = null;

	private int errorCode = 0;

	private boolean allowZoom2 = true;

	private boolean allowPan = true;
	
	private boolean aboutShown = true;
	
	private int pageIndex = 0;

	private boolean built = false;

	private DocumentPanel parentDocument = null;
	
	private boolean active = true;
	
	private boolean documentKey = false;

	/**
	 * Number of currently selected pages.
	 */
	private int selectedCount = 0;

	private boolean documentActive = true;

	private CheckItem[] colorSepItems = null;

	private AppletContext appletContext = null;

	private URL documentUrl = null;
	
	private URL[] urlList = null;

	private boolean doubleClickMode = false;
	private boolean urlsLoaded = false;
	
	private ItemMap annotationLayer = null;

	private NamedThread printThread = null;

	private NamedThread bottomBar = null;
	
	private NamedThread bottomPanel = null;

	private static String cacheKey;

	private boolean annotationsVisible = false;

	private boolean autoSaveEnabled = false;
	
	private boolean closedByUser = false;

	private int currentPage2 = 0;

	private boolean autoSave3 = true;

	private int lastPage = 0;

	private boolean actionsEnabled = false;

	private boolean destroyed = false;

	private Image pageImage = null;

	private boolean linkFollowed = false;
	private boolean[] selectedPages = null;
	private boolean canPaste = false;

	private static boolean sharedFlag = false;
	
	private NamedThread loaderThread = null;

	private Thread workerThread = null;
	
	private ItemMap actionListeners;
	
	private boolean autoSaveOnClose = true;

	private boolean[] pageMarks = null;
	
	private boolean shortcutsEnabled = true;

	private Object cacheObj = null;
	
	jiImageButton fnModeButton = null;
	jiImageButton nextButton = null;
	
    private String contextId = null;

	private int currentPage5 = -1;

	private boolean animating2 = false;
	
	private ActionFlags actionFlags = new ActionFlags();
	
	private boolean menuOpen = false;

	private boolean hasLoadedOnce = false;

	private int currentPage6 = 0;

	private int pageCountCache = 0;

	private int pageCountTotal2 = 0;
	
	EventHandler eventQueue = null;
	
	final Object lock2 = new Object();
	
	private boolean menusUpdated = false;

	private boolean paused = false;
	
	private String statusText = null;
	
	private ButtonConfig[] pageItems = null;
	private ButtonConfig[] twoPageItems = null;
	private ButtonConfig[] thumbItems = null;
	private ButtonConfig[] mainItems = null;

	private ImageCache groupAController = null;

	private ImageCache displayCanvas = null;

	private ImageCache bottomToolbar = null;

	private boolean multiPage2 = false;

	private static int instanceCount2 = 0;

		
	/** 
  	 * Runs a menu action on the viewer's worker thread.
  	*/
	class DeferredAction implements Runnable
	{
		String name;
		int index;
		Point location;
		ActionEvent event;
		
		public DeferredAction(String name, int index, Point location, ActionEvent event)
		{
			this.name = name;
			this.index = index;
			this.location = location;
			this.event = event;
		} // end constructor.
		
		
		public void run()
		{
			try
			{
				// Exceptions from the action are printed, not passed on to the executor.
				performAction(name,index,location,event);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			finally
			{
				// The references are cleared after running, so a retained task does not keep the
				// event or point alive.
				name = null;
				location = null;
				event = null;
			}
		}
		
	} // end inner class.

	
	/** 
  	 * Handles a toolbar button event on the viewer's worker thread.
  	*/
	class DocumentUpdateTask implements Runnable
	{
		ButtonEvent task;
		
		public DocumentUpdateTask(ButtonEvent task)
		{
			this.task = task;
		} // end constructor.
		
		
		public void run()
		{
			try
			{
				handleButtonEvent(task);
			}
			finally
			{
				task = null;
			}
		}
		
	} // end inner class.
	

	public boolean isAllowResize(){ return allowResize; }

	/** Permit paste to the document */
	public void setAllowPaste( boolean paste)
	{
		// Like the other permission setters, this marks the panel dirty and rebuilds the menu bar.
		// Menu states are refreshed only after the panel has been built.
		markDirty();

		this.allowPaste = paste;

		rebuildMenuBar();

		if (built)
        {
			updateMenuStates();
        }
	}
	
	/*** Query whether paste is allowed in the document */
	public boolean isAllowPaste() { return this.allowPaste; }

	/**
	 * Allow cut from the document
	 */
	public void setAllowCut(boolean cut)
	{
		markDirty();

		this.allowCut = cut;

		rebuildMenuBar();

		if (built)
        {
			updateMenuStates();
        }
	}
	
	/*** Query whether cut is allowed in the document */
	public boolean isAllowCut() { return this.allowCut; }

	public void setGrabbing(boolean grab)
	{
		markDirty();

		this.grabbing = grab;

		rebuildMenuBar();

		if (built)
        {
			updateMenuStates();
        }
	}

	public boolean isGrabbing() { return grabbing; }


	/**
	 * Allow pan to be enabled in the document
	 * @param pan
	 */
	public void setAllowPan(boolean pan)
	{
		markDirty();

		// Pan can only be switched on when hasCacheCapability() holds. Otherwise allowPan is
		// forced to false whatever pan is.
		this.allowPan = hasCacheCapability();

		if (allowPan)
        {
			allowPan = pan;
        }

		rebuildMenuBar();

		if (built)
        {
			updateMenuStates();
        }
	}

	/*** Query whether pan is supported by this document */
	public boolean isPanAllowed() { return this.allowPan && hasCacheCapability(); }

	/**
	 * Allow copy to be enabled in the document
	 * @param copy
	 */
	public void setAllowCopy(boolean copy)
	{
		markDirty();

		this.allowCopy = copy;

		rebuildMenuBar();

		if (built)
        {
			updateMenuStates();
        }
	}

	/*** Query whether copy is allowed in the document */
	public boolean isAllowCopy() { return allowCopy; }

	/**
	 * Allow document zoom to be disabled
	 */
	public void setAllowZoom(boolean zoom)
	{
		markDirty();

		this.allowZoom2 = zoom;

		rebuildMenuBar();
	}

	/** Show or hide the help button. */
	public void setAboutShown(boolean about)
	{
		// The menu groups are removed before the help button state changes, and the menu bar is
		// rebuilt afterwards.
		removeMenuGroups();

		markDirty();

		aboutShown = about;

    	setButtonState("help", aboutShown, mainItems);

		rebuildMenuBar();
	}

	public boolean isAboutShown() { return this.aboutShown; }

	public boolean isAllowZoom(){ return allowZoom2; }


	/**
	 * Set the document URL and the AppletContext to use.
	 * @param context The AppletContext
	 */
	public final void setAppletSource(URL url,AppletContext context, boolean flagE1)
	{
		this.appletContext = context;
		this.doubleClickMode = flagE1;

		this.documentUrl = url;
	}

	/**
	 * Set the document URLs and the AppletContext to use.
	 * @param context The AppletContext
	 */
	public final void setAppletSources(URL[] url,AppletContext context, boolean flagE1)
	{
		this.appletContext = context;
		this.doubleClickMode = flagE1;

		// Do a deep copy
		this.urlList = new URL[url.length];
		
		for(int i=0; i<url.length; i++)
			urlList[i] = url[i];
	
	}
	
	public void setRightMouseEmulator(boolean flag)
	{
		if( renderer != null)
			renderer.setRightMouseEmulator(flag);
	
	} // end setRightMouseEmulator.


	public boolean isRightMouseEmulator()
	{
		if( renderer != null)
			return renderer.isRightMouseEmulator();

		return false;
	
	} // end isRightMouseEmulator.


	public void addMouseListener(MouseListener listener)
	{
		// Mouse listeners are forwarded to the renderer. A listener added while renderer is null
		// is not kept.
		if( renderer != null)
			renderer.addMouseListener(listener);
	
	} // end addMouseListener.


	public void removeMouseListener(MouseListener listener)
	{
		if( renderer != null)
			renderer.removeMouseListener(listener);
	
	} // end removeMouseListener.


	public void addMouseMotionListener(MouseMotionListener listener)
	{
		if( renderer != null)
			renderer.addMouseMotionListener(listener);
		
	} // end addMouseMotionListener.


	public void removeMouseMotionListener(MouseMotionListener listener)
	{
		if( renderer != null)
			renderer.removeMouseMotionListener(listener);
	
	} // end removeMouseMotionListener.


	/** Remove an ActionHandler from this document
	 * @param delegate The ActionHandler to remove
	 */
	public final void removeActionHandler(ActionHandler delegate)
	{
		if( actionListeners != null)
		{
			if(  actionListeners.contains(delegate) )
			{
				actionListeners.remove( delegate);
			}
		}
	}
	/**
	 * Add an ActionHandler to listen to this document. All
	 * ActionHandler instances receive the same data and are processed in the
	 * order they are added via this method
	 * @param delegate The ActionHandler to add
	 */
	public final void addActionHandler(ActionHandler delegate)
	{
		// The list is created on first use. Adding the same handler twice has no effect, so each
		// handler is called once per event.
		if( actionListeners == null)
			actionListeners = new ItemMap("jiDocument8",2);

		if(  !actionListeners.contains(delegate) )
			actionListeners.add( delegate);

	}

	/**
	 * Build a page event and send it to the listening ActionHandlers.
	 * Except for the listed types, the text gets the page position appended.
	 */
	public final String buildPageMessage(Object source, int type, String text, int page, int pageCount, int x, int y)
	{
		// The listed types keep their text unchanged. Every other type gets the page position
		// appended, so "select page" for page 3 of 10 becomes "select page: page 3 of 10".
		switch (type)
		{
			case 11:
			case 23:
			case 24:
			case 25:
			case 26:
			case 28:
			case 29:
			case 48:
			case 51:
			case 52:
				return firePageEvent(new PageEvent(source, type, page, text, AppUtil.getEventContext()), x, y, false);
			default:
				return firePageEvent(new PageEvent(source, type, page,
						text + ": page " + page + " of " + pageCount, AppUtil.getEventContext()), x, y, false);
		}
	}

	public final void setShortcutsEnabled(boolean enabled)
	{
		this.shortcutsEnabled = enabled;
	}

	/**
	 * Complete a page event with position data where needed and dispatch it.
	 */
	protected final String firePageEvent(PageEvent a, int x, int y, boolean force)
	{
		// Events go out only while the document is active and not destroyed. Any exception while
		// preparing or dispatching is swallowed, and the method then returns null.
		if (documentActive && !destroyed)
		{
			try
			{
				boolean pageChanged = false;

				// Type 5 passes once after hasLoadedOnce has been set. Clearing the flag here
				// drops every later type 5 event until the flag is set again.
				if (a.getType() == 5)
				{
					if (!hasLoadedOnce)
					{
						return null;
					}

					hasLoadedOnce = false;
				}

				// Type 9 is dispatched first. The page number is then updated below, after
				// listeners have run.
				if (a.getType() == 9)
				{
					pageChanged = true;
				}

				boolean dispatch = true;

				// Types 7 and 8 are dropped while no document is open, unless force is set.
				if (a.getType() == 7 || a.getType() == 8)
				{
					try
					{
						if (!isDocumentOpen() && !force)
						{
							dispatch = false;
						}
						else
						{
							String target = a.getTarget();

							if (target != null)
							{
								String lower = target.toLowerCase();

								if (lower.toLowerCase().equals("image"))
								{
									try
									{
										Point point = renderer.toImagePoint(x, y);

										// Only dispatch when the point lies inside the image
										if (point.x <= 0)
										{
											dispatch = false;
										}
										else if (point.x >= renderer.getImageWidth())
										{
											dispatch = false;
										}

										if (point.y <= 0)
										{
											dispatch = false;
										}
										else if (point.y >= renderer.getImageHeight())
										{
											dispatch = false;
										}

										if (dispatch)
										{
											a.setPosition(point);
											a.setZoom(getZoomLevel());
											a.setRotation(getRotation());
											a.setPageData(getPageData());
										}
									}
									catch (Exception e) {}
								}
								else if (lower.toLowerCase().equals("thumbs"))
								{
									// Thumbnail events get position data with no bounds check.
									a.setPosition(renderer.toImagePoint(x, y));
									a.setZoom(getZoomLevel());
									a.setRotation(getRotation());
									a.setPageData(getPageData());
								}
							}
						}
					}
					catch (Exception e) {}
				}

				String result = null;

				// For type 49, autoSaveEnabled alone decides, overriding any result of the checks
				// above.
				if (a.getType() == 49)
				{
					dispatch = autoSaveEnabled;
				}

				if (dispatch)
				{
					result = runPageUpdate(a);
				}

				if (pageChanged)
				{
					setPageNumber(a.getPage(), false);
					currentPage6 = a.getPage();
				}

				return result;
			}
			catch (Exception e) {}
		}

		return null;
	}

	/**
	 * Route a queued event to its handler by payload type.
	 */
	public final void dispatchFilterEvent(EventFilter a)
	{
		Object o = a.getPayload();

		// A PageEvent taken from the queue goes straight to runJavaScriptUpdate, so the window
		// check in runPageUpdate is not repeated. Payloads of any other type are ignored.
		if (o instanceof  DocumentCommand)
        {
			handleDocumentCommand( (DocumentCommand) a.getPayload());
        }
		else if( o instanceof EventFlag)
		{
			handleEventFlag( (EventFlag) a.getPayload());
		}
		else if( o instanceof EditEvent)
		{
			handleEditEvent( (EditEvent) a.getPayload());
		}
		else if( o instanceof PageEvent)
		{
			runJavaScriptUpdate((PageEvent)a.getPayload());
		}

	} // end dispatchFilterEvent.


	/**
	 * Send a page event to every listening ActionHandler and collect their results.
	 * @see ActionHandler
	 * @param a The page event to dispatch
	 */
	protected final String runJavaScriptUpdate(PageEvent a)
	{
		String b = "";
		
		try
		{
			// A non-broadcast type 49 event is dropped unless linkFollowed is set. This returns
			// null rather than an empty string.
			if( a.getType() == 49 && a.isBroadcast() == false &&
				linkFollowed == false)
				return null;
			
			ItemMap ralpha = actionListeners;
			
			int count = ralpha.size();
			
			// Handlers are called in the order they were added, and their non-null results are
			// concatenated. Once a handler marks the event handled, the remaining handlers are
			// skipped.
			for(int i=0;i<count;i++)
			{
				if (!a.isHandled())
                {
					String z = ((ActionHandler)ralpha.get(i)).javaScriptUpdate( a);
					if( z != null)
						b += z;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return b;
	
	} // end runJavaScriptUpdate.


	/**
	 * Dispatch a page event to the listening ActionHandlers, directly or via the event queue.
	 * @see ActionHandler
	 * @param a The page event to dispatch
	 */
	public final String runPageUpdate(PageEvent a)
	{
		String b = null;

		if (documentActive)
		{
			try
			{
				ItemMap ralpha = actionListeners;

				if (ralpha != null)
				{
					boolean bl = true;

					Object ralpha2 = a.getSource();

					// Type 49 always passes this window check. Any other event whose source is a
					// Component in a different frame is dispatched only when it is broadcast.
					if (a.getType() == 49)
					{
						bl = true;
					}
					else
					{
						// Events from another window are only dispatched when broadcast
						if (ralpha2 != null &&
						    ralpha2 instanceof Component)
						{
							Frame jpadrm = AppUtil.getFrame((Component)this);
							Frame jpadib = AppUtil.getFrame((Component)ralpha2);

							if (jpadib != null && jpadrm != null &&
								!(jpadrm.equals(jpadib)))
                            {
								bl = a.isBroadcast();
                            }
						}
					}

					if (bl == true)
					{
						// Synchronous events run in the caller and return the joined handler
						// results. Queued events return null, because their results are not
						// available yet.
						if (a.isSynchronous())
                        {
							b = runJavaScriptUpdate( a);
                        }
						else if( AppUtil.useEventQueue() && eventQueue != null)
						{
							eventQueue.post( new EventFilter(this,a,false));
						}
						else
                        {
							b = runJavaScriptUpdate( a);
                        }
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return b;
	}

	public final Object getPageData()
	{
        try
        {
        	if( renderer != null)
	        	return renderer.getBufferInfo();

	        return "none";
	    }
	    catch(Exception e)
	    {
        	return "none";
	    }
	}

	public final String[] getPageDataArray()
	{
        try
        {
        	if( renderer != null)
	        	return renderer.getBufferNames();

	        return null;
	    }
	    catch(Exception e)
	    {
        	return null;
	    }
	}
	
	/**
	 * Add a KeyListener to read document keyboard events
	 * @param mi
	 */
	public final void addKeyListener(java.awt.event.KeyListener mi)
	{
		try
		{
			// Key listeners are held in their own list. They are only called, by
			// firePageKeyPressed and firePageKeyTyped, while actionsEnabled is set.
			if( annotationLayer == null)
				annotationLayer = new ItemMap("jiDocument9",2);

			if( !annotationLayer.contains( mi) )
			{
				annotationLayer.add( mi);
			}
		}
		catch(Exception e){}
	}


	/**
	 * Remove a previously added key listener
	 * @param mi
	 */
	public final void removeKeyListener(java.awt.event.KeyListener mi)
	{
		try
		{
			if( annotationLayer != null)
				if( annotationLayer.contains(mi) )
				{
					annotationLayer.remove( mi);
				}
		}
		catch(Exception e){}
	}


	protected final void firePageKeyPressed(KeyEvent event)
	{
		if (actionsEnabled && annotationLayer != null)
		{
			for (int i = 0; i < annotationLayer.size(); i++)
			{
				((KeyListener)annotationLayer.get(i)).keyPressed(event);
			}
		}
	}

	protected final void firePageKeyTyped(KeyEvent event)
	{
		if (actionsEnabled && annotationLayer != null)
		{
			for (int i = 0; i < annotationLayer.size(); i++)
			{
				((KeyListener)annotationLayer.get(i)).keyTyped(event);
			}
		}
	}


	
	protected void handlePageCommand( String command, int size)
	{
		try
		{
			// The groups are tried in order, and the first group whose selectButtonName returns
			// true ends the search.
			if( selectButtonName( command, size, this.pageItems))
			{
				return;
			}

			if( selectButtonName( command, size, this.twoPageItems))
			{
				return;
			}

			if( selectButtonName( command, size, this.thumbItems))
			{
				return;
			}
		}
		catch(Exception e){}
		
	}
		
	private void refreshOverlays(boolean enable)
	{
		// Nothing changes until the document is loaded.
		if( loaded == false)
			return;
		
		try
		{
			if( enable && closedByUser == false)
			{
				// Buttons are enabled only when enable is set, the panel was not closed by the
				// user, a document is open and autoSave3 is false. Other enable requests go
				// through applyButtonsOff instead.
				if( isDocumentOpen() && autoSave3 == false)
				{
					applyButtons( enable, this.pageItems);
					applyButtons( enable, this.twoPageItems);
					applyButtons( enable, this.thumbItems);
				}
				else
				{
					applyButtonsOff(this.pageItems);
					applyButtonsOff(this.twoPageItems);
					applyButtonsOff(this.thumbItems);
				}
			}
			else
			{
				applyButtons( false, this.pageItems);
				applyButtons( false, this.twoPageItems);
				applyButtons( false, this.thumbItems);
			}
					
		}
		catch(Exception e)
		{
		}

	} // end refreshOverlays.


	/**
	 * Enable or disable debug output
	 * @see #isDebugOutput()
	 * @param enable
	 */
	public static void setDebugOutput(boolean enable)
	{
		AppUtil.setDebugOutput(enable);
	}


	/**
	 * Get the current debug output setting.
	 * @see #setDebugOutput
	 */
	public static boolean isDebugOutput()
	{
		return AppUtil.isDebugOutput();
	}


	public static void setRenderBounds(int x,int y, int w, int h)
	{
		AppUtil.setRenderBounds(x,y,w,h);
	}
	
	public static void setLayoutFlag( boolean smart)
	{
		AppUtil.setLayoutFlag( smart);
	}
	
	public boolean[] getSelectedPages()
	{
		return selectedPages;
	}

	public void deselectAll()
	{	
		resetPages(true);
	}

		
	
	public void resetPages(boolean sync)
	{
		try
		{
			if( selectedPages != null)
			{
				// selectedPages is indexed from 0 while pages are numbered from 1, so page 3 is
				// index 2.
				ensureSelectionSize();
				
				for(int q = 0; q < selectedPages.length; q++)
							selectedPages[ q] = false;
			}
		}
		catch(Exception e)
		{}
		
		try
		{
			this.selectedCount = 0;
			renderer.clearSelection();
			updateSelectionMenus();
		}
		catch(Exception e)
		{}

		if( sync == true && displayName)
			syncSelection();
		
		// The parent is reset with sync false, so it does not run syncSelection for this change.
		if( parentDocument != null && isSameDocument())
			parentDocument.resetPages(false);
	}
	
	protected void applySelection(boolean[] pageSelect)
	{
		try
		{
			if( pageSelect != null)
			{
				this.selectedCount = 0;
				
				ensureSelectionSize();
				
				// pageSelect must be no longer than the page count. selectedCount becomes the
				// number of true entries it holds.
				for(int q = 0; q < pageSelect.length; q++)
				{
					if( pageSelect[ q] == true)
						this.selectedCount++;
					
					selectedPages[ q] = pageSelect[ q];
				}
				
				renderer.setSelection( selectedPages);
			}
		}
		catch(Exception e)
		{}
	}

	
	public void selectPage(int page, boolean checked)
	{		
		updatePageSelection( page, true, false, checked);
	}

	
	public boolean isPageSelected(int page)
	{
		boolean b = false;
		
		try
		{
			// A page outside the array reports false instead of throwing.
			b = selectedPages[page-1];
		}
		catch( Exception e){}
		
		return b;
	}
	
	public void selectSinglePage( int page)
	{
		selectPageAndNotify(page,true);
	}

	
	public void setPageRange(int page, boolean checkSync, boolean checked, boolean forcePage)
	{
		try
		{
			if( AppUtil.getSelectionMode() != 1 )
			{
				// The anchor is the renderer's last selected page, or lastPage when forcePage is
				// set, and never less than 1.
				int lastPage2 = renderer.getLastSelectedPage();
				
				if( forcePage == true)
					lastPage2 = lastPage;
		
				lastPage2 = Math.max(lastPage2, 1);
				
				renderer.focusPage( page);
				
				boolean select = true;
				
				ensureSelectionSize();
				
				// The whole range takes the opposite of the clicked page's current state, so
				// clicking a selected page clears the range.
				if( selectedPages[page-1] == true)
					select = false;
		
				// The bounds are swapped into ascending order. Anchor 7 with a click on page 3
				// selects pages 3 to 7.
				if( lastPage2 > page)
				{
					int q = page;
					page = lastPage2;
					lastPage2 = q;
				}
		
				selectPageRange( lastPage2, page, checkSync,select);
			}
		}
		catch( Exception e){}
	}
	
	
	/**
	 * Invert the selection of every page in the document
	 */
	public void toggleAllPages(boolean checkSync)
	{
		try
		{
			if( AppUtil.getSelectionMode() != 1 )
			{
				selectedCount = 0;
				
				ensureSelectionSize();
				
				int pageCount = getPageCount();
				
				for(int i=0;i<pageCount;i++)
				{
					selectedPages[i] = !(selectedPages[i]);
					
					if( selectedPages[i] == true)
						selectedCount++;
					else
						selectedCount--;
					
					if( selectedPages[i] == true)
						buildPageMessage(this,12,"select page",i+1,getPageCount(),0,0);
					else
						buildPageMessage(this,13,"unselect page",i+1,getPageCount(),0,0);

				}

				renderer.setSelection( selectedPages);
				
				updateSelectionMenus();
				
				if( checkSync == true)
				{
					if( displayName)
					{
						syncInvertedSelection();
					}
					else
					if( parentDocument != null && isSameDocument())
					{
						parentDocument.toggleAllPages( false);
					}
				}
			}
		}
		catch( Exception e){}
	}
	
	public void selectPageRange(int startPage, int endPage, boolean checkSync, boolean checked)
	{		
		try
		{
			if( AppUtil.getSelectionMode() != 1 )
			{
				this.selectedCount = 0;

				ensureSelectionSize();
					
				for (int i = startPage;i <= endPage;i++)
				{
					selectedPages[i-1] = checked;
					
					if( selectedPages[i-1] == true)
						selectedCount++;
					else
						selectedCount--;
					
					if( selectedPages[i-1] == true)
						buildPageMessage(this,12,"select page",i,getPageCount(),0,0);
					else
						buildPageMessage(this,13,"unselect page",i,getPageCount(),0,0);

				}
				
				// endPage becomes the anchor that setPageRange uses when forcePage is set.
				this.lastPage = endPage;
				
				renderer.setSelection( selectedPages);
							
				updateSelectionMenus();
				
				
				if( checkSync == true)
				{
					// When displayName is set, syncViewport is used. Otherwise a parent showing
					// the same document is updated with checkSync false, so it does not forward
					// the change back.
					if( displayName)
					{
						syncViewport( startPage,endPage,checked);
					}
					else
					if( parentDocument != null && isSameDocument())
					{
						parentDocument.selectPageRange( startPage, endPage, false, checked);
					}
				}
			}
		}
		catch( Exception ae){}
	}
	
	
	/**
	 * Resize the selection array to the current page count, keeping existing entries.
	 */
	private final void ensureSelectionSize()
	{
		try
		{
			// This does nothing while selectedPages is null. Growing keeps existing entries and
			// pads with false, so 5 pages becoming 8 keeps the first 5 states and adds 3
			// unselected pages. Shrinking drops the entries for removed pages.
			if( selectedPages != null)
			{
				synchronized( selectedPages)
				{
					int pageCount = getPageCount();
					
					if( pageCount != selectedPages.length)
					{
						boolean[] ar = new boolean[ pageCount ];
						
						for(int q = 0; (q<ar.length && q<selectedPages.length); q++)
							ar[ q] = selectedPages[ q];
						
						selectedPages = ar;
					}
				}
			}
		}
		catch( Exception e)
		{
			AppUtil.logError( e);
		}
	
	} // end ensureSelectionSize.


	protected void selectPageAndNotify(int page, boolean checkSync)
	{
		boolean unselect = false;
		
		updatePageSelection(page,checkSync,true,unselect);
	}
	

	/**
	 * Toggle the page's selection, or set it to the given state, and notify listeners.
	 * @param page Page number of the page
	 * @param toggle Whether the selection is toggled
	 * @param checked Selection state used when not toggling
	 */
	protected void updatePageSelection(int page, boolean checkSync, boolean toggle, boolean checked)
	{
		try
		{
			if( AppUtil.getSelectionMode() != 1 )
			{
				ensureSelectionSize();
		
				// Toggling always notifies and adjusts the count. Setting an explicit state
				// notifies and counts only when the state actually changes.
				if( toggle == true)
				{
					selectedPages[ page-1] = !(selectedPages[ page-1]);
					
					if( selectedPages[ page-1] == true)
						buildPageMessage(this,12,"select page",page,getPageCount(),0,0);
					else
						buildPageMessage(this,13,"unselect page",page,getPageCount(),0,0);

					if( selectedPages[page-1] == true)
						selectedCount++;
					else
						selectedCount--;
				}
				else
				{
					boolean lastState = selectedPages[page-1];
		
					selectedPages[ page-1] = checked;
		
					if (!(lastState == selectedPages[page-1]))
					{
						if( selectedPages[ page-1] == true)
							buildPageMessage(this,12,"select page",page,getPageCount(),0,0);
						else
							buildPageMessage(this,13,"unselect page",page,getPageCount(),0,0);

						if( selectedPages[page-1] == true)
							selectedCount++;
						else
							selectedCount--;
					}
				}
		
				// The last touched page becomes the anchor for later range selection.
				this.lastPage = page;
				
				renderer.focusPage(page);
				
				renderer.setPageSelected(page, selectedPages[page-1]);
				
				updateSelectionMenus();

				if( checkSync == true)
				{
					if( displayName)
					{
						syncPageNumber( page);
					}
					else
					if( parentDocument != null && isSameDocument())
					{
						parentDocument.selectPageAndNotify( page,false);
					}
				}
			}
		}
		catch( Exception e){}
	}
	

	
	
	private final boolean isSameDocument()
	{
		// With no parent this returns true. A parent without an id counts as a different document,
		// while a null id on this panel counts as the same document.
		boolean b = true;
		
		try
		{
			if( parentDocument != null)
			{

				Object id1 = getCurrentDocId();
				Object id2 = parentDocument.getCurrentDocId();

			    if( id2 == null)
                {
			    	b = false;
                }
			    else if( id1 != null && ! (id2.equals( id1)))
                {
			    	b = false;
                }
			}
		}
		catch( Exception e)
		{}
		return b;
	}
	
	public void selectCurrentPage()
	{
		selectSinglePage( getPageNumber());
	
	} // end selectCurrentPage.


	/**
	 * Runs the action command of a checkbox menu item.
	 * @param e ItemEvent event
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if( isEnabled() == false)
			return;
		
		// User actions are counted only while autoSave3 is false.
		if( autoSave3 == false)
			AppUtil.userActionCount ++;
		
		try
		{
			Object o = e.getSource();
			
			if( o instanceof CheckItem)
			{
				String nm = ((CheckItem)o).getActionCommand();
				
				Point location = getEventLocation(e.getSource());
				
				runAction(nm,0,location,null);
			}
		}
		catch( Exception ee)
		{
			AppUtil.reportError(ee,"jiCheckboxMenuItem",this,30,this,contextId);
		}
		
		// The layout is reset even when the action failed.
		resetLayout();
	}

	
	public void handleEvent(ButtonEvent task)
	{
		Environment.execute( new DocumentUpdateTask( task), contextId);
	}
	
	/**
	 * Event handler for ImageCache toolbar buttons
	 */
	private void handleButtonEvent(ButtonEvent task)
	{
		try
		{
			switch (task.getType())
			{
				// Types 1 and 2 run the button's command with its modifiers and no popup location
				// or event. Types not listed here are ignored.
				case 1:
				case 2:
				{
					String command = ((ImageCache)task.getSource()).getCommand();
					Point location = null;
					ActionEvent event = null;					
					
					runAction(command,task.getModifiers(),location,event);
				}
				break;

				case 3:
				{
					adjustBounds((ImageCache)task.getSource());
				}
				break;
	
				case 4:
				{
					startScrollers((ImageCache)task.getSource());
				}
				break;
	
				case 5:
				{
					stopScrollers((ImageCache)task.getSource());
				}
				break;
				
				case 6:
				{
					handleToolbarClick((ImageCache)task.getSource());
				}
				break;
				
			}
		}
		catch(Exception e)
		{
		}
		
	} // end handleButtonEvent.


	private final void handleToolbarClick(ImageCache source)
	{
		try
		{
			if( AppUtil.isViewerActive( contextId))
			{
				// Each task starts at most once, for as long as its thread field stays non-null.
				// Tasks start only while AppUtil.isViewerActive reports this context as active.
				if( this.groupAController != null && source.equals( this.groupAController) && this.printThread == null)
				{	
					this.printThread = new NamedThread( this.contextId,new AltProcessTask(1));
					this.printThread.start();
				}
				if( this.displayCanvas != null && source.equals( this.displayCanvas) && this.bottomBar == null)
				{
					this.bottomBar = new NamedThread( this.contextId,new AltProcessTask(2));
					this.bottomBar.start();
				}
				if( this.bottomToolbar != null && source.equals( this.bottomToolbar) && this.bottomPanel == null)
				{
					this.bottomPanel = new NamedThread( this.contextId,new AltProcessTask(3));
					this.bottomPanel.start();
				}
			}
		}
		catch( Exception e)
		{
		}
		
	}
	
	/** Called whenever an ActionEvent is processed */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// multiPage2 is recomputed for every event and is true only when the source is a
			// jiImageButton.
			multiPage2 = false;

			Object source = e.getSource();
			
			if( source instanceof LabelledMenuItem)
			{
				if( autoSave3 == false)
					AppUtil.userActionCount ++;
			}
			else if( source instanceof jiImageButton)
			{
				multiPage2 = true;
			}

			String action = e.getActionCommand();
			int logger2 = e.getModifiers();
			Point location = getEventLocation( e.getSource());

			runAction( action,logger2,location,e);
		}
		catch(Exception q) {}
	}
	
	/**
	 * Get best location for menu popups for current menu bar item
	 */
	private final Point getEventLocation( Object source)
	{
		try
		{
			if( source instanceof Component)
			{
				Component comp = (Component)source;
				
				Point loc = comp.getLocation();
				Dimension sz = comp.getSize();
				
				// The point is the vertical middle of the component's left edge, in its parent's
				// coordinates. A component at (10,20) of size 80x30 gives (10,35). Any other
				// source gives (0,0).
				loc = new Point(loc.x,loc.y +sz.height/2);
				
				return loc;
			}
		}
		catch( Exception e) {}
		
		return new Point(0,0);
		
	} // end getEventLocation.
		
	private final void runAction( String action, int args, Point location, ActionEvent event)
	{
		// Actions are handed to Environment.execute under this viewer's context id instead of
		// running in the calling thread.
		Environment.execute( new DeferredAction(action,args,location,event),contextId);
		
	} // end runAction.
	
	
} // end DocumentPanel.
