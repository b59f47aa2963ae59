package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Polygon;
import java.awt.Window;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.awt.Position;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.graphic.ColorSelectionListener;
import app.image.DecodeParams;
import app.image.ImageCanvas;
import ji.io.Log;
import ji.net.ResourceLoader;
import ji.res.ResourceStrings;
import ji.secure.SecuritySet;
import ji.secure.SecurityXml;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1event.ProgressListener;

/**
 * Edits annotation shapes from mouse input and runs the password, security-library and text
 * dialogs for a single annotation.
 */
public class AnnotationDialog 
{
  private static Object lock = new Object();
  private AnnotationConfig config;
  private boolean started = false;
  private boolean editable = false;
  private String title2 = null;
  private double scale;
  private int pageWidth;
  private boolean changed = false;
  private boolean creating;
  private boolean pending = false;
  static int instanceCount = 0;
  private int dragIndex = -1;
  private int activeHandle = -1;
  private ImageCanvas canvas = null;
  private int minWidth = 40;
  private int minHeight = 60;
  private int handleSize = 4;
  private int offset = 0;
  private int selectedIndex = -1;
  private boolean dirty = false;
  private boolean moved = false;
  private boolean polygonMode = false;
  private int clickCount = 0;
  private int dragCount = 0;
  private long lastEventTime = 0L;
  private ColorSelectionListener currentTask = null;
  private ItemMap dialogs = new ItemMap("jiAnnotateDialogs");
  private ChoiceListener itemListener = null;
  private CheckboxGroup checkboxGroup = null;
  private Label messageLabel = null;
  private int dialogX = 0;
  private int dialogY = 0;
  private DialogPanel firstPanel = null;
  private DialogPanel secondPanel = null;
  private static String annotationId = null;
  private String logName = null;
  private int eventCount = 0;
  private boolean saving = false;
  private SecurityDialog securityDialog = null;
  protected SecurityLibrary caret = null;
  private int editMode2 = 0;
  private boolean closing = false;
  private ItemMap bindings = null;
  boolean focused = false;
  private int scrollOffset = 0;
  
  /**
   * Handle mouse down event.
   * @param params display params
   * @param ddType disply type
   * @param g graphics object
   * @param x x screen coord
   * @param y y screen coord
   * @param item annotation object
   * @param listener progress listener object
   * @return true if the item was updated
   */
  public boolean handleMouseDown(DecodeParams  params,  int ddType, Graphics g, int x, int y, Annotation item, DocumentPanel p, ProgressListener listener)
  {
  	// While busy, input is ignored and nothing is reported as updated.
  	if(isBusy())
  		return false;
   
  	// Shape edits use the adjusted coordinates. The polygon-mode hand-off and the measurement
  	// label still receive the raw x and y.
  	int newX = adjustX(params, x, ddType);
  	int newY = adjustY(params, y, ddType);
    
  	// A direct mouse-down clears dirty, so a following drag restarts its clickCount.
  	dirty = false;
  	
  	// hilite, resize etc
  	if(activeHandle < 0)
  		return false;
    else if(!hasMovedBeyondTolerance(newX, newY))
    	return false;
  	
  	if(!dirty)
  		dragCount = 0;
  	
  	dragCount++;
  	// Set only once both early returns are passed, so after a drag this tells whether the shape
  	// was actually touched.
  	moved = true;
  			    	
  	switch(item.getShapeType()) 
    {

	    case 1: // box (rectangle)
	    {
		    // Handle 0 starts a new box: a 1x1 rectangle at the point, with the anchor fixed
		    // there. Later calls size the box against that anchor.
		    if(activeHandle == 0)
		    {
		      item.setBounds(new Rect(newX, newY, 1L, 1L));
		      item.setAnchorX(newX);
		      item.setAnchorY(newY);
		    }
		    else 	
		    {
		      // The box spans the anchor and the pointer in either direction, with its origin at
		      // the smaller coordinate. For example, anchor (50,50) and pointer (30,80) give x=30,
		      // y=50, w=20, h=30.
		      Rect r2 = item.getBounds();
		
		      if(newY < item.getAnchorY())
		      {
		        r2.height = item.getAnchorY() - newY; // ht
		        r2.y = newY; // y
		      }
		      else
		        r2.height = newY - item.getAnchorY();
		
		      if(newX < item.getAnchorX())
		      {
		        r2.width = item.getAnchorX() - newX; // wd
		        r2.x = newX; // x
		      }
		      else
		        r2.width = newX - item.getAnchorX();
		
		      // A zero extent is raised to 1, so the box never collapses.
		      if(r2.width == 0)
		        r2.width = 1;
		
		      if(r2.height == 0)
		        r2.height = 1;
		
		      item.setBounds(r2);
		    }
		
		    return true;
	    }
	
	    case 2: // ellipse
	    {
		    // Handle 0 places the centre and starts with 1x1 radii.
		    if(activeHandle == 0)
		    {
		      item.setPosition(new Position(newX, newY));
		      item.setRadii(1L, 1L);
		    } 
		    else
		    {
		      Position center2 = item.getPosition();			
          // The radii are the pointer's distance from the fixed centre, so the ellipse grows
          // symmetrically.
          long w = Math.abs(newX - center2.x); 				
		      long h = Math.abs(newY - center2.y);
		      
		      if(w == 0)
		        w = 1;
		      
		      if(h == 0)
		        h = 1;			
		
		      // Each radius is clipped to keep the ellipse inside 1..size-1. For example, centre
		      // x=10 with w=15 becomes w=9, and centre x=95 with w=10 on a 100-wide page becomes
		      // w=4.
		      if((center2.x - w) < 1)
		      {
		    	  w = center2.x - 1;				
		      }
		
		      if((center2.x + w) >= params.width)
		        w = (params.width - center2.x) - 1;	
		        
		      if((center2.y - h) < 1)
		      {
		        h = center2.y - 1;
		      }
		      
		      if((center2.y + h) >= params.height)
		        h = (params.height - center2.y) - 1;				
		
		      item.setRadii(w,  h);
		    }
		
		    return true;
	    } 
	
	    case 3:	// polygon
	    case 6: // polyline
	    		{
	    			// In polygon mode the point goes to handleDragItem, which decides whether a
	    			// vertex is added.
	    			if(polygonMode)
	    			{
	    				boolean added = 
	    				    handleDragItem(params, ddType, g, x, y,
	    				    		item, pageWidth, creating, p, listener);	    		
	    				return added;
	    			}
	    			else if(activeHandle == 0)
		    		{
				      PointList vx = item.getPoints();
				      int npoints = vx.getCount();
				      
				      if(npoints > 0)
				      {
				        int[] m_npColX = vx.getXPoints();
		            int[] m_npColY = vx.getYPoints();
		          
		            m_npColX[0] = newX;
	              m_npColY[0] = newY;
	              vx = new PointList(m_npColX, m_npColY, npoints);            
	              item.setPoints((Polygon) vx);
						  }				  			
		    		    return true;
		    		  }  	
		    	  	else if(activeHandle > 0)
		    	  	{
		    	  	  // A positive handle is the index of the vertex to move.
		    	  	  PointList vx = item.getPoints();
			          int npoints = vx.getCount();
				      
			          if(npoints > 0)
			          {
  			            int[] m_npColX = vx.getXPoints();
  		              int[] m_npColY = vx.getYPoints();
  		          
		            	m_npColX[activeHandle] = newX;
	                m_npColY[activeHandle] = newY;
	           
	                vx = new PointList(m_npColX, m_npColY, npoints);            
	           
	                item.setPoints((Polygon) vx); 
                // A three-point angle measure has its value and label refreshed after the vertex
                // moves.
                if(item.isAngleMeasure() && npoints == 3)
                {	
                	item.setMeasureValue(item.getMeasureValue());
                	canvas.updateMeasurement(item.getMeasurement(), x, y, item);
                }
              		  }
                    return true;        		    	  		
		    	  		        		    	  
	              }	 
	    				
	    				// Only reached when activeHandle is negative, which the guard at the top
	    				// already rules out.
	    				return false;
	    			}  	    		     	
	    	  
	      case 4: // arrow
	      case 5: // line
  	  	{
  	  		// Handle 0 moves both ends to the pointer. Any other handle moves only the end
  	  		// position, so the start stays fixed.
  	  		if(activeHandle == 0)
  		    {
  			  item.setPosition(new Position(newX, newY));
              item.setStartPosition(new Position(newX, newY));
  		    } 
  		    else
  		    {
	  			if(activeHandle > 0)
	  		    	item.setPosition(new Position(newX, newY));    
  		    }	
  		
            if(item.isLengthMeasure())
            {
            	// The length is divided by the display scale. For example, a length of 200 at
            	// scale 2 stores 100.
            	item.setScaledLength(item.getLength()/params.getScale());
                canvas.updateMeasurement(item.getMeasurement(), x, y, item);
            }	
            return true;
  	  	}
  
  	    case 7: // annotation
  	    	// A note is only resized while it is selected. The bounds span from its position to
  	    	// the pointer, with the origin at the smaller corner.
  	    	if(item.isSelected())
  	        {
  	        	Position start = item.getPosition();  
  	        	
	          	long w = Math.abs(newX - start.x); 				
	          	long h = Math.abs(newY - start.y);
	            
	          	if(newX < start.x)
	          		start.x = newX; 
	            
	          	if(newY < start.y)
	          		start.y = newY;
	        
	            item.setNoteBounds(new Rect(start.x, start.y, w, h));

	            return true;
	        }
  		
  	    		  	  		
    }
  	
  	return false;

  }
  
  /**
   * Handle mouse drag event
   * @param params display params
   * @param ddType disply type
   * @param g graphics object
   * @param x x screen coord
   * @param y y screen coord
   * @param item annotation object
   * @param listener progress listener object
   * @return true if the item was updated
   */  
  public boolean handleMouseDragged(DecodeParams params, int ddType, Graphics g, int x, int y, Annotation item, DocumentPanel p, ProgressListener listener)
  {
  	if(isBusy())
  		return false;
  	
  	// A drag without a grabbed item (dragIndex below 0) is ignored.
  	if(dragIndex < 0)
  		return false;
  	
  	// clickCount counts consecutive drag calls. It restarts when the previous call was not a drag.
  	if(!dirty)
  		clickCount = 0;
  	
      // Cleared here so that handleMouseDown sets it back only if the drag gets past its tolerance
      // checks.
      moved = false;
  		
      boolean ret = handleMouseDown(params, ddType,  g, x, y, item, p, listener);
      
      clickCount++;
      dirty = true;
  	
  	  return ret;
  }
  
  
  public long getItemId(Annotation item)
  {
  	return item.getId();
  }
  
  
  public PointList getPolygon(Annotation item)
  {
  	return item.getPolygon();
  }
  
  public boolean isFilled(Annotation item)
  {
  	return item.isFilled();
  }
  
  public boolean isShaded(Annotation item)
  {
  	return item.isShaded();
  }
  
  
  public Rect getDisplayBounds(Annotation item)
  {
  	return item.getDisplayBounds();
  }
  
  
  public boolean isLocked(Annotation item)
  {
  	return item.isLocked();
  }
  
  /**
   * Selecting a kind-7 item turns off its tool mode.
   */
  private void resetToolMode(Annotation item)
  {
  	if(item.getKind() == 7)
  		item.setToolMode(false);
  }
  
  public void setSelected(Annotation item, boolean selected)
  {
  	item.setSelected(selected);
  	// On deselect the selection bounds are dropped and a repaint is requested, so the handles
  	// disappear.
  	if(!selected)
  	{
  		item.setSelectionBounds((Rect)null);
  		item.setRepaintNeeded(true);
  	}
  	else
  		resetToolMode(item);
  }
  
  public void setPolygon(Annotation item, PointList val)
  {
  	item.setPolygon(val);
  }
  
  public double getOpacity(Annotation item)
  {
  	  return item.getOpacity();
  }
  
  
  public double getLineWidth(Annotation item)
  {
  	return item.getLineWidth();
  }
  
  public void setOpacity(Annotation item, double val)
  {
  	  item.setOpacity(val);
  }
  
  
  public void setLineWidth(Annotation item, double val)
  {
  	 item.setLineWidth(val);
  }
  
     
  /**
   * Errors from release are swallowed. caret is set to null only when release returns normally.
   */
  private final void releaseSecurityLibrary()
    {
    
        try {
            if(caret != null) {
                caret.release();
	        caret = null;
	    }
        }
        catch(Exception e) {
        }
    }  
	
    
	
    /**
     * Returns true only when the library reports itself initialized. On any failure the library is
     * released and false is returned.
     */
    protected final boolean initSecurityLibrary(ResourceLoader    loader, Component parent, ProgressListener listener, String logName)
    {
  
        boolean ret = false;
        try 
	{
	    if(caret == null)
	    {	
		caret = new SecurityLibrary(logName);
            }
	        
            // has init() succeeded
            ret = caret.isInitialized();
            {
		// A library that is not initialized is replaced with a fresh instance before init is tried
		// again with the shared annotationId.
		if(!ret)
		{
	            caret = new SecurityLibrary(logName);
	            
	            ret = caret.init(parent, listener, loader, annotationId);
	    	
	    	    if(!caret.isInitialized() || !ret)
	        	releaseSecurityLibrary();
	        }
	    }
        }
        catch(Exception ex)
        {
            AppUtil.reportException(ex,"Security Problem",parent, 30, listener,logName);
	    ex.printStackTrace();
	    releaseSecurityLibrary();
        }
          
        return ret;
  
    }  
  
  
    /**
     * Reads entry set 0. Returns that single entry's value, or null when the set is missing or
     * empty, or holds more than one entry (which is only logged).
     */
    private String readPrimarySecurityXml(SecuritySet aSet)
    {
    
    	String security = null;
    	
    	if(aSet != null) {
    	
    		ItemMap aList = aSet.getEntries(0);
       
    		if (aList != null && aList.size() > 1)
    		{
    			if(AppUtil.isDebugLogging())
    			{
    				Log.debug(logName, 
                    String.valueOf(String.valueOf((new StringBuffer("There are ")).append(aList.size()).append(" securityXML present. There should be just one"))));
    			}
    		}
    		else if (aList != null)
    		{
   				int count = aList.size();
    	
   				if(count > 0)
   				{
   					security = ((SecurityXml)aList.elementAt(0)).value;
   				}
            }    
        }  
        return security;
    }


    /**
     * Same rules as the primary reader, but for entry set 1.
     */
    private String readSecondarySecurityXml(SecuritySet aSet)
    {
    	String securityXml = null;
    	
    	if(aSet != null) {
    		ItemMap aList = aSet.getEntries(1);
       	
    		if (aList != null && aList.size() > 1)
    		{
    			if(AppUtil.isDebugLogging())
    			{
    				Log.debug(logName, 
                        String.valueOf((new StringBuffer("There are ")).append(aList.size())
                            .append(" securityXML present. There should be just one")));
    			}
    		}
    	    else if (aList != null)
    		{
         		int count = aList.size();
               
         		if(count > 0)
         		{
         			securityXml = ((SecurityXml)aList.elementAt(0)).value;
         		}
    		}   
    	}   
    	return securityXml;
    }
  
  /**
   * Show security dialog box for annotation.<br>
   * @param item annotation object
   * @param loader resource loader
   * @param parent parent panel
   * @param listener progress listener object
   * @param logName log context
   * @return true if the security settings were changed
   */
  public boolean showSecurityDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName)
  {
  	// With the security library on, editMode2 selects one of the two library dialogs. Otherwise
  	// the built-in password check runs.
  	if(AppUtil.useSecurityLibrary())
  	{
  		if(AppUtil.isFilenetSecurity(editMode2))
  			return runFilenetSecurityDialog(item, parent,  logName);  		
  		else
  			return showLibrarySecurityDialog(item,  loader,  parent,  listener,  logName);
  			
  	}	
  	else
  	{

    	String xml = null;
    	boolean ret = true;
    	boolean edited = false;
    	
    	SecuritySet aSet = item.getSecuritySet();  	
    	// The edit password is used first. If the item is not editable, the view password is the
    	// fallback, and for kind 7 the index password after that.
    	xml = aSet.getEditPassword();
    	
    	if(AppUtil.isEmpty(xml) && !editable)
    		xml = aSet.getViewPassword();
    	
    	if(AppUtil.isEmpty(xml) && !editable && item.getKind() == 7)
    		xml = aSet.getIndexPassword();
    	
    	// A prompt appears only for a protected, already saved item whose password is not yet
    	// unlocked.
    	if(!AppUtil.isEmpty(xml) && !editable && aSet.isPasswordProtected() && !item.isNewItem() &&  !AppUtil.isUnlocked(xml))
    	{
    		
    		String text = localize(569);
    		
    		String name = localize(653);
    		
    		text = AppUtil.cleanInput(AppUtil.promptForText(text, name, "", false, true, logName, 20, '*', true, false, 
    		        null, false, 0));
    		    
    		// An empty entry counts as a cancel, so no dialog is shown and false is returned.
    		if(AppUtil.isEmpty(text))
    			ret = false;
    		else
    		{
    			// Both sides are lower-cased, so the password check ignores case.
    			text = text.toLowerCase();
    			
    			if(!AppUtil.checkPassword(text, xml.toLowerCase(), loader, parent, logName, listener))
    			{
    				ret = false; 	
    	    		AppUtil.showError(localize(569),  localize(654), listener, logName);
    			}
    			else
    				AppUtil.rememberPassword(text);
    		}	
    	}
    	
    	if(ret)
    	{	
    		// With no custom security class, the built-in dialog runs, and any new passwords are
    		// remembered so the user is not prompted for them.
    		if(AppUtil.isEmpty(parent.getCustomSecurityClass()))
    		{
    			showAnnotationDialog(item, loader, parent, listener, logName, null);
    			
    			if(item.isSecurityChanged())
    			{
    				aSet = item.getSecuritySet();
    				AppUtil.rememberPassword(aSet.getViewPassword());
    				AppUtil.rememberPassword(aSet.getEditPassword());
    				AppUtil.rememberPassword(aSet.getIndexPassword());
    				addEntry(item);
    				edited = true;
    			}	
    		}
    		else
    		{
    			edited = runCustomSecurityDialog(item, loader, parent, listener, logName);	
    		}
    	}
    	
    	return edited;
  	}
  }  
   
  
  
  private boolean showLibrarySecurityDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName)
  {
  	boolean valid = false;
  	boolean ret = false;
	
  	// Only mode 0 initializes the library. Other modes go ahead without it, and mode 1 tolerates a
  	// null caret.
  	if(editMode2 == 0)
		valid = initSecurityLibrary(loader, parent, listener, logName);
	else
		valid = true;

	if((caret == null && editMode2 != 1) || !valid)
	{
		
		return ret;
	}
	
  	showAnnotationDialog(item, loader, parent, listener, logName, caret);
  		
  	if(item.isSecurityChanged())
	{	
  		addEntry(item);
  		ret = true;
	}	
  	
  	return ret;
  }
  
  private boolean runFilenetSecurityDialog(Annotation item, DocumentPanel parent, String logName)
  {
	  
	if(item == null || parent == null)
		throw new IllegalArgumentException("Item or parent is null");
	
  	FilenetSecurityLibrary fLib = null;
  	
  	boolean ret = false;
  	
  	try
  	{
  		boolean show = true;
  		
  		// This path works on entry set 0. runCustomSecurityDialog uses set 1.
  		String xml = readPrimarySecurityXml(item.getSecuritySet());
  		
  		fLib = loadFilenetSecurity(logName, parent); 	
  		
  		if(fLib != null)
  		{	
  			String url = parent.getFilenetRequestUrl();
  			String docId = item.getDocumentId(); 
  			String annotId = item.getAnnotatedId();
  			String newXml = null;
  			
  	  		// With no stored XML a new-item dialog is shown, and it needs the annotated id.
  	  		if(xml == null)
	  		{
  	  			if(annotId == null)
  	  				throw new IllegalArgumentException("fn_AnnotatedId paramater not set");
  	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling P8 Security dialog for annotation (no previous xml) - docID=" +
              	           docId + " annotationID=" + annotId + " requestURL=" + url + " show:" + show);  	
	  			}
	  			
	  			newXml = fLib.showNewDialog(docId, annotId, url, show);
	  			
	  			if(AppUtil.isDebugLogging()) 
	  				Log.debug(logName, "XML returned from security dialog:" + newXml);
	  			
	  		}	  	
	  		else
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling P8 Security dialog for annotation (existing xml) - docID=" +
	              	           docId + " annotationID=" + annotId + " requestURL=" + url + " xml:" + xml);  	 
	  			}
	  			
	  			newXml = fLib.showExistingDialog(docId, annotId, url, xml);
	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "XML returned from security dialog:" + newXml);
	  			}
	  		}
	  		
	  		  		 
	  		// A null result means nothing changed. Otherwise the old XML is kept but marked old,
	  		// and the new XML is added.
	  		if(newXml != null)
	  		{
	  			
	  			if(xml != null)
	  			{
	  	    		SecurityXml item2 = new SecurityXml(xml, 0, 0);
	  				// maintains existing xml for current annotation but marks it as old
	  	    		item.getSecuritySet().markAsOld(item2);
	  			}
	  				
	  			SecurityXml item3 = new SecurityXml(newXml, 0, 0);
	  			
	  			item.getSecuritySet().addSecurityXml(item3);
	  			ret = true;
	  		}	
	  		
	  		try
	  		{
	  			fLib.close();// tell FileNet we have finished with it
	  			fLib = null;
	  		}
	  		catch(Exception e1)
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Failed during call to clean up Ce Security library");
	  			}	
	  		}
  		}	
  	}
  	catch(Exception e)
  	{
        e.printStackTrace();
  		
  		if(AppUtil.isDebugLogging())
  		{
  			Log.debug(logName, "Failed during call to Filenet Ce Security library");
  		}   	
  	} 	
  	return ret;
  }
  
  private void showAnnotationDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName, SecurityLibrary filenetSecurity)
  {
	  Frame jFrame = null;
	  Dialog jDialog = null;
	  DocumentModel docModel = null;
	  
	  // The owner of the blocking dialog is the enclosing Frame or Dialog. Without either, a
	  // temporary DocumentModel is the owner, and it is released once the dialog closes.
	  Window window = AppUtil.getWindow(parent);

	  if(window instanceof Frame) {
		  jFrame = (Frame)window;
		  securityDialog = new SecurityDialog(jFrame, item, logName, filenetSecurity, editMode2, this, loader, listener, parent, editable, title2);
	  }  
	  else if(window instanceof Dialog) {
		  jDialog = (Dialog)window;
		  securityDialog = new SecurityDialog(jDialog, item, logName, filenetSecurity, editMode2, this, loader, listener, parent, editable, title2);
	  }  
	  else {
		  docModel = new DocumentModel();
		
		  securityDialog = new SecurityDialog(docModel, item, logName, filenetSecurity, editMode2, this, loader, listener, parent, editable, title2);
	  }  
		
	  securityDialog.show();
	  // Blocks until the user closes the dialog, so callers can read isSecurityChanged straight
	  // after.
	  securityDialog.waitUntilClosed();
		    
	  if (docModel != null) {
		  docModel.release();
		  docModel = null;
	  }		
  }
  
  
  private boolean runCustomSecurityDialog(Annotation item, ResourceLoader loader, DocumentPanel parent, ProgressListener listener, String logName)
  {
  	if(item == null || parent == null)
  		throw new IllegalArgumentException("Item or parent is null");
  	
  	CustomSecurityLibrary customLib = null;
  	
  	
  	boolean ret = false;
  	
  	try
  	{
  		
  		boolean show = true;
  		
  		String xml = readSecondarySecurityXml(item.getSecuritySet());
  		
  		customLib = loadCustomSecurity(logName, parent); 	
  		
  		if(customLib != null)
  		{	
  			String url = parent.getCustomRequestUrl();
  			String docId = parent.getDocumentId(item.getPageNumber(-1)); 
  			String annotId = item.getAnnotationId();
  			String newXml = null;
  			
  	  		if(xml == null)
	  		{
  	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling Custom Security dialog for annotation (no previous text) - docID=" +
              	           docId + " annotationID=" + annotId + " requestURL=" + url + " show:" + show);  	
	  			}
	  			
	  			newXml = customLib.showNewDialog(docId, annotId, url, show);
	  			
	  			if(AppUtil.isDebugLogging()) 
	  				Log.debug(logName, "XML returned from security dialog:" + newXml);
	  			
	  		}	  	
	  		else
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Calling P8 Security dialog for annotation (existing xml) - docID=" +
	              	           docId + " annotationID=" + annotId + " requestURL=" + url + " xml:" + xml);  	 
	  			}
	  			
	  			newXml = customLib.showExistingDialog(docId, annotId, url, xml);
	  			
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Text returned from security dialog:" + newXml);
	  			}
	  		}
	  		
	  		  		 
	  		// A change counts only when the result is not null and differs from the stored XML.
	  		ret = newXml != null;
	  		if(ret && xml != null)
	  			ret = !newXml.equals(xml);
	  			
	  		if(ret)
	  		{
	  			
	  			if(xml != null)
	  			{
	  				SecurityXml item2 = new SecurityXml(xml, 1, 0);
	  				// maintains existing xml for current annotation but marks it as old
	  	    		item.getSecuritySet().markAsOld(item2);
	  			}
	  				
	  			SecurityXml item3 = new SecurityXml(newXml, 1, 0);
	  			
	  			item.getSecuritySet().addSecurityXml(item3);
	  		}	
	  		
	  		try
	  		{
	  			customLib.close();// tell Custom that we have finished with it
	  			customLib = null;
	  		}
	  		catch(Exception e1)
	  		{
	  			if(AppUtil.isDebugLogging())
	  			{
	  				Log.debug(logName, "Failed during call to clean up Custom Security library");
	  			}	
	  		}
  		}	
  	}
  	catch(Exception e)
  	{
        e.printStackTrace();
  		
  		if(AppUtil.isDebugLogging())
  		{
  			Log.debug(logName, "Failed during call to Custom Security library");
  		}   	
  	} 	
  	return ret;
  }
  

  private final void releaseSecurityDialog()
  {
      try {
          
          if(securityDialog != null)
          {
      	    securityDialog.close();
      	    securityDialog = null;
          }
      }
      catch(Exception e) {
      }
  }  

  
  /**
   * Only kind 8 items are edited. Any exception is swallowed and the method returns false.
   */
  public boolean editTextAnnotation(Annotation item, String sAnnoText, boolean readOnly, boolean staticAdd)
  {
      boolean success = false;
	  
   	    try 
   	    {
      if(item.getKind() == 8) {
         
         	boolean text = true;
      
         	ColorSelectionListener task = null;
         	
         	// In modeless mode each item gets its own dialog, and an item that already has one
         	// just brings it to the front. Once any modeless dialog exists, later ones are forced
         	// into the forceText mode.
         	if(AppUtil.modelessDialogs) {
         		if (bindings != null) {
	    	 	   if(bindings.size() > 0)
	    	 		  text = false;
	    	 	   
		    	 	 for(int y = 0; y < bindings.size(); y++) { 
		    	 		AnnotationTextListener p4 =  (AnnotationTextListener) bindings.elementAt(y);
		    	 		
		    	 		if(p4.getItemId() == item.getId())
		    	 		{
		    	 			p4.bringToFront();
		    	 			return true;
		    	 		}	
		    	 	}
         		}
	    	 	
         		task = new ColorSelectionListener(sAnnoText);
         		dialogs.add(task);
         	}	
         	else {
         	
	    	    // In modal mode a single ColorSelectionListener is reused across calls.
	    	    if(currentTask == null)
	    	    	currentTask = new ColorSelectionListener(sAnnoText);
	    		
	    	    task = currentTask;
         	}
            
             String sText = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localize(485)))))
	    	        .append(" ").append(AppUtil.formatDateTime(item.getCreated(), true))
	    	              .append("\n").append(localize(484)).append(" ").append(AppUtil.formatDateTime(item.getModified(), true)));

            String initValue = item.getText();
         	
            if(AppUtil.isEmpty(initValue))
            	initValue = "";    	  

            boolean forceText = false;
            try {

            	if(AppUtil.modelessDialogs)
            	   forceText = text == false;
            	else
            	   saving = true;
            	
                boolean fit = false;
               
                try {
		            fit = canvas.isFitMode();
		        }
		        catch(Exception e) {
		        }	
                
                AnnotationTextListener ret = null;
	        		
                if(AppUtil.modelessDialogs) {
                	ret = new AnnotationTextListener(task, item.getId(), staticAdd, initValue, readOnly);
                	
                	if(bindings == null)
                		bindings = new ItemMap("jiAnnotateDialogListeners");
                	
                	bindings.add(ret);
                }
                            	
            	canvas.setModalActive(true);
            	
                String title = localize(482);
    	    
                // The item name goes before the "..." when the localized title has one. Otherwise
                // it is appended.
                if(title.indexOf("...") >= 0)
                    title = AppUtil.replace(title, "...", String.valueOf(String.valueOf((new StringBuffer(" ")).append(item.getName()).append("..."))));
                else
    	        {
                    title = String.valueOf(String.valueOf(title)).concat(String.valueOf(String.valueOf((new StringBuffer(" ")).append(item.getName()).toString())));
                }
    	    
                boolean translate = true;
                String finalText = null;
                // the dialog starts from the raw text and, on retry, from the rejected entry
                String currentValue = item.getText();
	        
                while(translate) {
	        		
                	translate = false;
	
	                if (FeatureFlags.isEnabled(109))
	                finalText = task.showTextDialog(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localize(302))))).append(" ").append(item.getPageNumber(-1)).append(": ").append(title))), sText, currentValue, canvas, true, false, sAnnoText, 48,
	                                   '\0', fit, !AppUtil.modelessDialogs, readOnly, ret, forceText, scrollOffset, 1);
		        else
	                finalText = task.showTextDialog(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(localize(302))))).append(" ").append(item.getPageNumber(-1)).append(": ").append(title))), sText, currentValue, canvas, true, false, sAnnoText, 48,
	                                   '\0', fit, !AppUtil.modelessDialogs, readOnly, ret, forceText, scrollOffset, 0);
	        
		        // In modal mode, text over the maximum length (when a maximum is set) is rejected.
		        // The dialog reopens with the rejected text at its scroll position. For example,
		        // with a limit of 100, a 150-character entry is shown again for trimming.
		        if(!AppUtil.modelessDialogs && finalText != null && AppUtil.getMaxTextLength() > 0 && finalText.length() > AppUtil.getMaxTextLength())
			{	
				String sMessage = AppUtil.replace(localize(1090), "<#>", String.valueOf(String.valueOf(AppUtil.getMaxTextLength())));
			        AppUtil.showMessage(ResourceStrings.getAppTitle(),sMessage,  canvas, sAnnoText);
				
				{
				  translate = true;
				  
				  scrollOffset = task.getScrollPosition();
				  currentValue = finalText;
				}	  
			}	    	       
	        		
    	    }
            // The scroll position only carries over between retries of the same edit.
            scrollOffset = 0;
         
            
    	    // Modeless dialogs report their result through the listener, so opening one counts as
    	    // success.
    	    if(AppUtil.modelessDialogs) {
                success = true;
		    }
    	    else
                success = setText2(item, finalText, initValue, readOnly);
                        	 
   		}
	       	       
        finally {
        	try {
        		// The modal flag is cleared even when the dialog throws.
        		canvas.clearModalActive();
       	    }
		     catch(Exception e) {
		    }
        
            if(!AppUtil.modelessDialogs)
                saving = false;
		}
	  		     		 
   }
   	   }
 	   catch(Exception e) {

 	   }                 
   return success;
 }  
  
  
  public final boolean isReady() {
      return focused;
  }	 
  
  
}
