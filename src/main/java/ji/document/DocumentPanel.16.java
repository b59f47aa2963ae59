package ji.document;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import ji.adjustment.Adjustable;
import ji.adjustment.AdjustmentDialog;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.ext.jiQuickStart;
import app.graphic.DocumentListener;
import app.graphic.ButtonConfig;
import app.graphic.jiImageButton;
import ji.io.PrefReader;
import ji.res.Resources;
import ji.util.CacheBuffer;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.MenuContainer;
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

public class DocumentPanel extends jiPanel
    implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, 
    ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, 
    Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {
    public static boolean verbose = false;

    private boolean initialized = true;
    private DocumentModel host = null;
    private MenuFactory toolbar2 = null;
    protected DocumentPanel2 engine = null;
    private boolean showToolbar = true;

    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;
    private boolean flagAh = true;
    private boolean flagAi = true;
    private boolean flagAj = true;
    private boolean flagAk = true;

    private long lastClickTime = 0;
    private long lastMoveTime = 0;

    private NamedThread overlay = null;
    private boolean busy = false;
    private boolean flagAp = false;

    private boolean closing = false;
    private boolean allowShortcuts = true;
    private boolean autoHide = true;
    private boolean allowEdit = true;
    private boolean saveEnabled = true;

    private boolean flagBi = true;
    private boolean grabbing = true;
    private boolean gridEnabled = true;
    private boolean forcedRedraw = false;
    private boolean allowCopy = true;         
    private boolean allowPaste = true;     
    private boolean allowCut = true;      
    private boolean busy2 = false;         
    private CacheBuffer textBuffer = new CacheBuffer(); 

    private Object syncLock = new Object();
    private boolean inBatch = false;
    private PrefReader viewState = null;
    private boolean aboutShown = true;
    private DocumentPanel parentDocument = null;
    private boolean active = true;
    private DocPopupMenu viewControls = null;
    private DocPopupMenu pageControls = null;
    private DocPopupMenu thumbControls = null;
    private DocPopupMenu zoomControls = null;
    private DocPopupMenu rotateControls = null;
    private DocPopupMenu buttonGroupE = null;
    private DocPopupMenu menuContainer = null;
    private boolean doFlag = false;
    private boolean annotMenuAdded = false;
    private boolean editMenuAdded = false;
    
    private boolean dirtyFlag2 = false;

    private boolean compressed = false;
    private boolean hasMenuBar = false;
    private boolean permissionsChecked = false;
    private boolean compact = false;
    private boolean autoSave2 = true;
    private AppletContext appletContext = null;
    private URL baseUrl = null;
    private URL[] urlList = null;
    private boolean doubleClickMode = false;
    private boolean flagE1 = false;
    private boolean fitWidth = false;
    private ItemMap annotationLayer = null;
    
    private static int instanceCount = 0;
    private boolean closedByUser = false;
    private boolean compressed2 = false;
    private int eventModifiers = 0;
    private int zoomLevel2 = 1;
    private boolean annotationSelected = false;
    private boolean currentPage4 = false;
    
    private boolean actionsEnabled = false;
    private boolean destroyed = false;
    
    private static boolean globalOption = false;
    private NamedThread auxiliaryThread = null;
    private Thread workerThread = null;
    private boolean allowLoad = true;
    private boolean autoSaveOnClose = true;
    private boolean[] optionStates = null;
    private boolean canClose = true;
    private boolean gridHidden = false;
    static String displayUrlPrefix = "displayurl:";
    private Object backgroundImage = null; 
    private int zoomLevel3 = 1; 
    private Object[] backgroundImages = null;

    jiImageButton adjustButton = null; 
    private String instanceName = null;

    private boolean menuOpen = false;
    private boolean autoOpen = true;
    
    private boolean annotReady = false;
    private boolean hasPendingSave = false;
    
    private boolean autoFit2 = true;
    
    private boolean pendingOption = false; 
    private boolean encodingDirty = false; 
    private AdjustmentDialog adjustmentDialog = null;
    private boolean adjustmentActive = false;
    private boolean adjustmentShown = false;

    
    private ItemMap hiddenButtonIds = new ItemMap("jiDocumentHiddenAnnotButtonIDs");
    private int pendingStep = 1; 

    public boolean enabledOnLoad = false;
    private boolean closing9 = false;
    private ButtonConfig[] quickStartButtons = null;
    private ButtonConfig[] annotItems = null;
    private ButtonConfig[] popupButtons = null;
    private ButtonConfig[] fallbackShortcuts = null;
    private static int instanceCount2 = 0;

    class OwnedComponent extends ComponentBase {
        private DocumentPanel owner;
        @Override
        public void releaseResources() {
            // The owner's mouse listener is removed before the base class releases its resources.
            removeMouseListener(DocumentPanel.mouseListenerOf(owner));
            super.releaseResources();
        }
    } 

    class DocPopupMenu extends MenuContainer { 
        MouseListener listener; 
        private final DocumentPanel owner;

        public DocPopupMenu(String name) {
            super(name);
            owner = DocumentPanel.this;
            // Each popup menu registers its own trigger listener on the panel. detach() removes
            // it.
            listener = owner.new DocPopupTrigger();
            DocumentPanel.this.addMouseListener(listener);
        }

        public void detach() {
            owner.removeMouseListener(listener);
        }
    }

    public final boolean isMenuOpen(){
        return menuOpen;
    }

    public void mouseClicked(MouseEvent me) {
        if(actionsEnabled==false) return;

        int actId = 0;
        boolean isReplace = false;
        if(((me.getModifiers() & InputEvent.BUTTON2_MASK) > 0) || ((me.getModifiers() & InputEvent.BUTTON3_MASK) > 0))
            isReplace = true;

        if(((me.getModifiers() & InputEvent.CTRL_MASK) <= 0) && ((me.getModifiers() & InputEvent.SHIFT_MASK) <= 0) &&
            ((me.getModifiers() & InputEvent.BUTTON2_MASK) <= 0) && ((me.getModifiers() & InputEvent.BUTTON3_MASK) <= 0)) {
                currentPage4 = false;
        }

        if(isDocumentOpen() == false){
            if(((me.getModifiers() & InputEvent.CTRL_MASK) <= 0) && ((me.getModifiers() & InputEvent.SHIFT_MASK) <= 0) &&
                ((me.getModifiers() & InputEvent.BUTTON2_MASK) <= 0) && ((me.getModifiers() & InputEvent.BUTTON3_MASK) > 0)){
            }
        } else if(appletContext != null && (baseUrl != null || urlList != null)){
            // In double-click mode only a double click without the second or third button opens
            // the link. Otherwise any single click without those buttons does.
            if (doubleClickMode) {
                if (me.getClickCount() > 1 && isReplace == false)
                    actId = 24;
            } else if (isReplace == false)
                actId = 24;

           
            try {
                if (actId == 24 && engine.isOnPage(me)) {
                    if (urlList != null) {
                        // urlList holds one link per page and is indexed from page 1, so page N
                        // uses element N-1. Pages past the end of the array, or with a null entry,
                        // open nothing.
                        if(urlList.length >= getPageNumber() && urlList[getPageNumber() - 1] != null)
                            Environment.openLink(urlList[getPageNumber() - 1], this, this, instanceName, "DocHyperLink1");
                    } else
                        Environment.openLink(baseUrl, this, this, instanceName, "DocHyperLink2");
                }
            } catch (Exception e) {
                AppUtil.handleError(e, "HyperLink", this, 30, this, instanceName);
            }
        }

        Point p = me.getPoint();

        // send out page message listeners for the click event
        if(me.getClickCount() > 1)
            buildPageMessage(me.getSource(), 8, "dblclick", getPageNumber() , getPageCount(), p.x, p.y);
        else
            buildPageMessage(me.getSource(), 7, "click", getPageNumber() , getPageCount(), p.x, p.y);
    }

    /**
     * Whether the document panel is in preview mode or not
     * @param v
     */
    public void setPreviewMode(boolean v){
        enabledOnLoad = v;
        engine.updatePreviewMode();
        // Flag 39 passes the preview mode up to the parent document, which may pass it further up
        // in turn.
        if(hasFlag(39) && parentDocument != null)
            parentDocument.setPreviewMode(v);
    }
    public void mouseReleased(MouseEvent me) {
        try {
            Rectangle rectComp  = engine.getBounds();

            // The engine's bounds are in this panel's coordinates, but the release point is
            // relative to the engine, so the rectangle is moved to the origin before testing
            // containment. Releases outside the engine are ignored; if the test throws, handling
            // goes on.
            rectComp.x = 0;
            rectComp.y = 0;

            if(Environment.contains(rectComp, me.getPoint()) == false)
                return;
        }

        catch(Exception e){}

        if(actionsEnabled && isEnabled() && closedByUser==false){
            try {
                boolean flag = false;
                boolean flag2 = false;
                boolean isPopup = false;

                isPopup = (((me.getModifiers() & InputEvent.BUTTON2_MASK) > 0) || ((me.getModifiers() & InputEvent.BUTTON3_MASK) > 0));

                flag2 = (((me.getModifiers() & InputEvent.CTRL_MASK) > 0) || ((me.getModifiers() & InputEvent.SHIFT_MASK) > 0));
                flag = (((me.getModifiers() & InputEvent.CTRL_MASK) > 0) && ((me.getModifiers() & InputEvent.SHIFT_MASK) > 0));
                // When Ctrl-click opens the menu, Ctrl alone counts as a popup trigger, and flag2
                // is cleared so the popup branch is taken. With Ctrl+Shift this also means the
                // popup is shown instead of the about dialog.
                if(AppUtil.ctrlClickOpensMenu(instanceName)){
                    if((me.getModifiers() & InputEvent.CTRL_MASK) > 0){
                        flag2 = false;
                        isPopup = true;
                    }
                }
                
             
                if(isPopup && flag2 == false ){
                    boolean popupAllowed = true;
                    if (isModalShown()) {
                        popupAllowed = !hasContent2(); 
                    }
                    // Any page index of zero or more blocks the popup, in addition to the modal
                    // and adjustment dialog checks.
                    if (engine.getPageIndex() >= 0) popupAllowed = false;
                    if (adjustmentActive && adjustmentDialog != null && adjustmentDialog.isActive()) {
                        popupAllowed = false;
                    }
                    if (popupAllowed)
                        showContextMenu(me.getPoint(), me.getSource(), hasMenuBar);
                } else if(currentPage4==false && permissionsChecked && flag && engine.isEditing()==false && engine.isDrawing()==false){
                    showAboutDialog(me.getComponent(), 25);
                }
                
            } catch (Exception e) {}
        }

        // Always cleared on release, so the Ctrl+Shift about dialog opens only when the matching
        // press was also handled by mousePressed with actions enabled.
        permissionsChecked = false;
      
    }
    /**
     * Shows the button popup next to the given component
     * @param point nothing is shown when this is null
     * @param component the component the popup is placed next to
     */
    private final void showPopupNear(Point point, Component component){
        try{
            if(!grabbing || point == null)
                return;

            buildPopupMenu();
            addPopupMenu();
            setEnabled(true);
            updateMenuStates();

            updateSelectionMenus();
          
            Point p;
            Point pCurrent;
            
            p = component.getLocationOnScreen();
            pCurrent = getLocationOnScreen();
            
            // Both locations are on screen, so their difference places the popup relative to this
            // panel, 10 pixels below and to the right of the component.
            p.x = p.x - pCurrent.x;
            p.y = p.y - pCurrent.y;
            
            
            buttonGroupE.show(this, p.x + 10, p.y + 10);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final void buildPopupMenu(){
        if(!grabbing)
            return;
        try {
           
            // The popup is built only once. Later calls reuse buttonGroupE, so later changes to
            // popupButtons are not picked up. A null popupButtons throws here, and the exception
            // is printed.
            if(buttonGroupE == null) {
                buttonGroupE = new DocPopupMenu(null);
               
           
                if (AppUtil.ctrlClickOpensMenu(instanceName) && Environment.supportsPopupTitle()) {
                    buttonGroupE = new DocPopupMenu(Resources.getPopupTitle());
                } else {
                    buttonGroupE = new DocPopupMenu(null);
                }
                
                buildMenus(popupButtons);
                applyMenuItems(popupButtons, true, false);

                for(int i = 0; i < popupButtons.length; i++)
                        addMenuEntry(popupButtons[i].id, popupButtons, buttonGroupE, false, true);
            
                MenuContainer.prepare(buttonGroupE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void rebuildSearchMenu(){
        try {
            if(gridHidden) {
                if(buttonGroupE != null)
                    remove(buttonGroupE);
                gridHidden = false;
            }
        } catch(Exception e){}
    }

    private final void addPopupMenu(){
        try {
            // gridHidden records whether buttonGroupE is currently added to the panel. This add
            // and the remove in rebuildSearchMenu each run only once per toggle.
            if(!gridHidden) {
                if(buttonGroupE != null)
                    add(buttonGroupE);
                gridHidden = true;
            }
        } catch(Exception e){}
    }

    protected final void showMainMenu(Point p){
        if(p == null)
            return;
        
        buildStampMenu();
        
        if(rotateControls != null){
            addComponents();

             try {
                // The menu is added to the panel only once. doFlag records that, so repeated calls
                // do not add it again.
                if(!doFlag && rotateControls != null){
                    add(rotateControls);
                    doFlag = true;
                }
             } catch (Exception e) {}
        
             // Refresh stays off while the menu is shown and is turned back on after show()
             // returns.
             AppUtil.setRefreshEnabled(false);
             forcedRedraw = true;
            int extraYOffset = 0;
            try{
                Graphics g;
                g = getGraphics();

                if(g != null){
                    extraYOffset = g.getFontMetrics().getHeight();
                    // Integer arithmetic truncates, so a 13px line height gives 19, not 19.5.
                    extraYOffset = extraYOffset * 15 / 10; // 150%

                }
            } catch(Exception e) {}
            // Here p is used as given, relative to this panel, and the menu is pushed down by one
            // and a half line heights.
            rotateControls.show(this, p.x, p.y + extraYOffset);
            AppUtil.setRefreshEnabled(true);
        }
       
    }

    private final void showSideMenu(Point p){
        if(FeatureFlags.isSet(186) == false || p == null)
            return;
        
        buildAnnotateMenu();
        
        if(thumbControls != null){
            addComponents();

           
             try {
                if(!dirtyFlag2 && thumbControls != null){
                    add(thumbControls);
                    dirtyFlag2 = true;
                }
             } catch (Exception e) {}
        
             AppUtil.setRefreshEnabled(false);
             forcedRedraw = true;
            int extraYOffset = 0;
            try{
                Graphics g;
                g = getGraphics();

                if(g != null){
                    extraYOffset = g.getFontMetrics().getHeight();
                    extraYOffset = extraYOffset * 15 / 10; // 150%

                }
            } catch(Exception e) {}

            // the menu is moved up by the height of its entries
            Point p2 = getLocationOnScreen();
            p.x = p.x - p2.x;
            // p is in screen coordinates and is made relative to this panel. The menu is then
            // lifted by one scaled line per fallback shortcut, less 18. For example, with a 12px
            // font the line is 18, so 4 shortcuts lift it by 4 * 18 - 18 = 54. fallbackShortcuts
            // must be set before this runs.
            p.y = p.y - (p2.y + extraYOffset * fallbackShortcuts.length - 18);
            
            applyEnhanceFilters(getEnhanceLevel(), fallbackShortcuts);
            
            thumbControls.show(this, p.x, p.y);
            AppUtil.setRefreshEnabled(true);
        }
    }

    private final void showPageMenu(Point p){
        if(FeatureFlags.isSet(216) == false || p == null)
            return;
        
        buildViewMenu();

        if(zoomControls != null){
            addComponents();
 
            
           
             try {
                if(!compressed && zoomControls != null){
                    add(zoomControls);
                    compressed = true;
                }
             } catch (Exception e) {}
        
             AppUtil.setRefreshEnabled(false);
             forcedRedraw = true;
            int extraYOffset = 0;
            try{
                Graphics g;
                g = getGraphics();

                if(g != null){
                    extraYOffset = g.getFontMetrics().getHeight();
                    extraYOffset = extraYOffset * 15 / 10; // 150%

                }
            } catch(Exception e) {}

            applyLinkFilters();
            // p is used as given, relative to this panel. Unlike the other menus, it is not
            // shifted by the line height.
            zoomControls.show(this, p.x, p.y);
            AppUtil.setRefreshEnabled(true);
        }


    }

     private final void showAnnotMenu(Point p){
        if(p == null)
            return;
        
        buildFileMenu();
        
        if(viewControls != null){
            addComponents();

           
             try {
                if(!annotMenuAdded && viewControls != null){
                    add(viewControls);
                    annotMenuAdded = true;
                }
             } catch (Exception e) {}
        
             AppUtil.setRefreshEnabled(false);
             forcedRedraw = true;
            int extraYOffset = 0;
            try{
                Graphics g;
                g = getGraphics();

                if(g != null){
                    extraYOffset = g.getFontMetrics().getHeight();
                    extraYOffset = extraYOffset * 15 / 10; // 150%

                }
            } catch(Exception e) {}

            Point p2 = getLocationOnScreen();
            // p arrives in screen coordinates and is converted to panel coordinates for show().
            p.x = p.x - p2.x;
            p.y = p.y - p2.y;
            
            updateButtonStates(annotItems);
            
            viewControls.show(this, p.x, p.y);
            AppUtil.setRefreshEnabled(true);
        }


    }

    private final void showEditMenu(Point p){
        if(p == null)
            return;
        
        buildEditMenu();
        
        if(pageControls != null){
            addComponents();

           
             try {
                if(!editMenuAdded && pageControls != null){
                    add(pageControls);
                    editMenuAdded = true;
                }
             } catch (Exception e) {}
        
             AppUtil.setRefreshEnabled(false);
             forcedRedraw = true;
            int extraYOffset = 0;
            try{
                Graphics g;
                g = getGraphics();

                if(g != null){
                    extraYOffset = g.getFontMetrics().getHeight();
                    extraYOffset = extraYOffset * 15 / 10; // 150%

                }
            } catch(Exception e) {}

            Point p2 = getLocationOnScreen();
            // p arrives in screen coordinates and is converted to panel coordinates for show().
            p.x = p.x - p2.x;
            p.y = p.y - p2.y;

            applyPopupResolution();
            pageControls.show(this, p.x, p.y);
            AppUtil.setRefreshEnabled(true);
        }


    }


    public void mouseEntered(MouseEvent e) {

     }

    public void mouseExited(MouseEvent e) {
    }

    private void runQuickStart() {
        if(jiQuickStart.isAvailable(instanceName) && viewState != null) {
            viewState.reset();
            runPageCommand("quickstart", viewState.getState(false, this), quickStartButtons);
        }
    }

    /**
     * 
     * @param point Current mouse point on the document
     * @param source component that generated the click 
     * @param suppressMenu true to suppress the menu
     */
    private void showContextMenu(Point point, Object source, boolean suppressMenu){
        // no popup when the panel is disabled or the menu is blocked
        boolean isTrusted = ( FeatureFlags.isSet(56) && !fitWidth);
        // Nothing is shown when actions are off, the panel is disabled, flag 56 is set without
        // fit-width, or popups are blocked.
        if(!actionsEnabled || isEnabled() == false || isTrusted || AppUtil.isPopupBlocked()) 
            return;

        try {
            boolean showPopup2 = true;
            
            showPopup2 = autoHide || allowEdit || saveEnabled || flagBi;
            
           
            // Even when one of the first four options allows it, the popup needs autoSave2 as
            // well.
            showPopup2 = ( showPopup2 && autoSave2 );

            
            if((allowPaste || allowCut || gridEnabled || grabbing ||  allowCopy || showPopup2 || aboutShown) && !suppressMenu){
                prepareContextMenu();
                
                addComponents();
                
                runQuickStart();

                if(engine.isOwnComponent(source)){
                    currentPage4 = true;

                    AppUtil.setRefreshEnabled(false);
                    
                    if(menuContainer != null){ 
                        forcedRedraw = true;
                        // The menu opens 5 pixels up and to the left of the point, relative to the
                        // source component. source must be a Component.
                        menuContainer.show((Component)source, point.x - 5, point.y - 5);
                    }
                    
                    AppUtil.setRefreshEnabled(true);
                } else {

                    AppUtil.setRefreshEnabled(false);
                    
                    if(menuContainer != null){
                        forcedRedraw = true;
                        menuContainer.show((Component)source, point.x - 5, point.y - 5);
                    }
                    AppUtil.setRefreshEnabled(true);
                }
            }
        } catch(Exception e){
             AppUtil.handleError(e,null,null,60,null, instanceName);  
        }
        
        
    }

    public void mousePressed(MouseEvent me) {
        if(actionsEnabled==false || isEnabled()==false) 
            return;

        try {
            // Marks that the press reached this panel. mouseReleased checks this flag and then
            // clears it.
            permissionsChecked = true;
        } catch (Exception e) {}
    }

    public final  boolean isBusy2(){
        return busy2;
    }

    public final void enterBusySection() {
        try {
			// The buffer is acquired and then released right away in finally. The call returns
			// only after acquire returns, and it holds nothing afterward. Failures are swallowed.
			textBuffer.acquire(1232);
        } catch (Exception e) {
		} finally {
			try {
				textBuffer.release();
			} catch(Exception e) {}
		}
    }

    public void keyReleased(KeyEvent ke)    {
        // busy2 is cleared before the actions check, so a pending buffer hold is released even
        // while actions are disabled or busy.
        if (busy2)
            textBuffer.release();
        busy2 = false;

        if(actionsEnabled==false || busy) return;

        this.eventModifiers = ke.getModifiers();
        // A zoom or view mode that was switched on while a key was held is switched back off when
        // the key is released.
        if(compressed2) {
            compressed2 = false;
            applyZoom(false);
        }
        if(annotationSelected) {
            annotationSelected = false;
            applyViewMode(false);
        }
    }

    public void keyTyped(KeyEvent ke) {
        if(actionsEnabled==false || busy) return; 

        if (annotationLayer != null)
            firePageKeyTyped(ke);
    }

    public void requestFocus(){
        try{
            // Focus is never passed to the engine after the panel is destroyed.
            if(Environment.canRequestFocus() && destroyed==false)
                engine.requestFocus();
        } catch(Exception e){}
    }

    /**
     * @return whether feature flag 88 is set
     */
    private final boolean isDocOptionSet(){
        return FeatureFlags.isSet(88);
    }
    
	public void keyPressed(KeyEvent ke) {
        processKeyPressed(ke);
    }
}
