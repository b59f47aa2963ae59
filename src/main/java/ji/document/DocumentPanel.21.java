package ji.document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import ji.adjustment.Adjustable;
import app.annotate.AnnotationCheck;
import app.annotate.AnnotationLoader;
import app.annotate.AnnotationSet;
import ji.awt.NamedThread;
import ji.awt.ViewState;
import app.graphic.DocumentListener;
import app.graphic.OverlayLayer;
import app.graphic.TooltipController;
import app.image.DecodeParams;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.net.ConnectionHandler;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements
  ActionListener,CommandListener,
	ProgressListener,BorderListener,ScrollListener,ActionHandler,
	MouseListener,ImageStateListener,ItemListener,PageListener,
	ColorListener,Adjustable,LoadListener,DocumentListener,
	MenuActions,ClosingListener,ModeListener
{

  public static boolean verbose=false;
  private boolean ready=true;
  private DocumentModel host=null;
  /** The document used for rendering by this instance */
  protected DocumentPanel2 engine=null;
  private boolean started=false;
  private boolean busy5=false;
  private URL documentUrl=null;
  /** Whether annotations are currently being burnt */
  private boolean annotBurning=false;
  /** Set once the first annotation save has been started */
  private boolean saveStarted=false;
  private boolean appletMode=true;
  private boolean showToolbar=true;
  private boolean zoomEnabled=true;
  private boolean zoomEnabled2=true;
  private boolean showMagnify=true;
  private boolean allowPageChange=true;
  private boolean allowPaging=true;
  private long lastClickTime=0L;
  private long lastMoveTime=0L;
  private NamedThread overlay = null;
  private boolean busy = false;
  private boolean annotReady=false;
  private boolean suspended = false;
  private boolean showAnnotations = true;
  private boolean allowAnnots=true;
  private boolean allowPrint=true;
  private boolean printAnnots = true;
  private boolean allowShortcuts=true;
  private boolean showToolbar2=true;
  private boolean forcedRedraw=false;
  private boolean[] menuStates = new boolean[11];
  private boolean[] pageFlags = new boolean[11];
  private boolean printFlag=false;
  private boolean[] toolFlags = new boolean[11];
  private boolean allowPaste = true;
  private boolean allowCut = true;
  private boolean dirty = false;
  private boolean hasDocument = false;
  private String pendingTarget=null;
  private Thread awaitThd=null;
  private boolean allowZoom2=true;
  private int cachedMode=defaultMode;
  /** Id of the current document */
  private Object pendingResult=null;
  private boolean awaitingReply = false;
  private boolean inBatch = false;
  private boolean closeAllowed=true;
  private ConnectionHandler connection=null;
  /** Frame title saved before a document was opened */
  private String frameTitle;
  private DocumentPanel parentDocument = null;
  private boolean active = true;
  private boolean secondary = false;
  private boolean childMode=true;
  private boolean titleFixed = false;
  private boolean exporting = false;
  private TooltipController tooltipHandler;
  private boolean documentKey = false;
  private CommandProcessor commandProcessor = null;
  private DocPopupMenu popupMenu = null;
  private DocPopupMenu buttonGroupF = null;
  private int selectedCount=0;
  private boolean rotated=false;
  private boolean docOpen=false;
  private boolean busy3 = false;
  private boolean optionsChanged=false;
  private boolean reloadNeeded=false;
  private boolean annotationsDirty=false;
  private boolean annotationsShown=false;
  private boolean fitWidth=false;
  private boolean centered=false;
  private String colorProfile=null;
  private boolean autoSaveEnabled=false;
  private NamedThread bookmarkTarget=null;
  private int loadMode=0;
  private String pendingPath=null;
  private int pageCountTotal=0;
  private int caretPage=0;
  private boolean pageFit=true;
  private String docTitle=null;
  private int fontSize=12;
  private boolean visibleFlag=true;
  private boolean closed=false;
  private boolean autoSave3=true;
  private int lastPage=0;
  private boolean aborted=false;
  private Thread backgroundThread=null;
  private boolean chained=false;
  private boolean fromUrl = false;
  private boolean[] selectedPages=null;
  private boolean saveDisabled=false;
  private URL currentUrl = null;
  private boolean burning = false;
  private boolean dirtyMark=false;
  private static boolean timerStopped=false;
  private NamedThread workerThread=null;
  private Thread watcherThread=null;
  private NamedThread annotThread=null;
  private boolean hasLoadedOnce=false;
  private boolean zoomLocked=false;
  private boolean isDirty=true;
  private boolean[] pageMarks=null;
  private boolean renderable = true;
  protected AnnotationSet annotationLayer2 = null;
  private URL saveUrl=null;
  private URL sourceUrl=null;
  private String keyStr=null;
  private String appTitle=null;
  private boolean silent=false;
  private ViewState annotationsHost=null;
  private ViewState errorLabel=null;
  private Object sourceData=null;
  private Object lockB=null;
  private String[] docNames=null;
  private Object cacheObj=null;
  private boolean saveAnnotsAllowed=true;
  private final String annotCustomKey="annotcustom";
  private boolean eventLogEnabled=true;
  private boolean annotSnap=true;
  private boolean annotDirty=false;
  private String quickStartFileName=null;
  private boolean fitToPage=false;
  private boolean firstLoad=false;
  private boolean gridFilled=true;
  private Object backgroundImage=null;
  private int zoomLevel3=1;
  private Object [] backgroundImages=null;
  /** Name to display in debug messages */
  private String debugTag=null;
  private int lastStatusCode=-1;
  private boolean loaded=false;
  private boolean redrawPending=false;
  private boolean sortAnnots = false;
  private boolean allowSave=false;
  private boolean debugLog=false;
  private int pageCountCache=0;
  private int forcedWidth=-1;
  private int forcedHeight=-1;
  private int forcedDepth=-1;
  private int pageIndex=0;
  private int pageCountTotal2=0;
  boolean found=false;
  boolean dirtyView=false;
	EventHandler eventQueue=null;
  EventHandler pendingEvent=null;
  OverlayLayer actionPanel=null;
  Color [] gradientColors=null;
	private boolean nextPage=false;
	private boolean syncLoad = false;
  private NamedThread burner=null;
  private AnnotationSet annotationContext=null;
  private String lastMessage = null;
  private int statusCode=0;
  private int statusValue=0;
  private boolean prepared=false;
	/** Whether the document is closing */
  private boolean closing = false;
	private Object backup = null;
  private Object lastCommand=null;
  /** Document whose annotations and page are kept in step with this one */
  private DocumentPanel linkedDocument=null;

	/** Returns whether document is open or not */
  public final boolean isDocumentOpen(){return docOpen;}

  private final void requestClose(boolean queued,boolean force,boolean immediate) {
    boolean proceed=true;
    // A chained panel closes only while its parent has a document open; otherwise the close needs
    // an open, non-aborted document.
    if(chained && parentDocument!=null){
      if(!parentDocument.isDocumentOpen()){proceed=false;}
    }else if(aborted || !isDocumentOpen()){proceed=false;}
    // Flag 50 is cleared whenever this document is open, even if the close itself does not
    // proceed.
    if(isDocumentOpen()){FeatureFlags.set(50,false);}
    if(proceed){
      // While commands are being queued, a queued close becomes command 0 carrying force, and
      // immediate chooses between running it now and dispatching it.
      if(isBusy6() && queued){
        Command command=new Command(0,force);
        if(immediate){runCommand(command);}
        else{dispatchCommand(command);}
      }else{
        closeDocument(false,force);
      }
    }
  }

  private final void resetPageState(){
    try{
      forcedWidth=-1;
      forcedHeight=-1;
      forcedDepth=-1;
      // The action panel is cleared only when it is not already cleared and no export or redraw is
      // pending; errors are swallowed so a close can carry on.
      if(actionPanel!=null && !exporting && !redrawPending && !actionPanel.isCleared()){
        actionPanel.clear(true);
      }
    }catch(Exception f){}
  }

  private final void closeQuiet(boolean b) {
    closeDocument(b,true);
  }

  private final void releaseView() {
 		try{
			if(engine!=null){engine.resetView();}
 		}catch(Exception f){}
	}

  public final void setLocked(boolean annotDirty){this.annotDirty=annotDirty;}

  public final ViewState getCurrentState() {
    // Requires engine to be set; a null view state leaves the last known one in place and returns
    // it.
    ViewState e1=engine.getViewState();
    if (e1!=null){annotationsHost=e1;}
    return annotationsHost;
  }

  /** Resource release */
  private final void disposeResources() {
  	// Each release has its own try, so one failure does not stop the others; fields are nulled
  	// after dispose, so a second call does nothing for them.
  	try {
	    if (engine!=null){engine.freeResources();}
    }catch (Exception r){}
    try {
	    if (annotationsHost!=null){
	    	annotationsHost.dispose();
	    	annotationsHost=null;
	    }
	  }
    catch (Exception r){}
    try {if (errorLabel!=null){errorLabel.dispose();errorLabel=null;}}
    catch (Exception r){}
  }

  private final void closeDocument(boolean b0,boolean b) {
    if(busy5){
      // documentUrl is handed back once and then cleared, so a repeated close does not report it
      // again; without busy5 a set sourceUrl is reported as null instead.
      if (documentUrl!=null){updateUrl(documentUrl);documentUrl=null;}
    }else if(sourceUrl!=null){updateUrl((URL)null);}

    // A chained panel closes its parent with the same arguments and then goes on to close its own
    // resources as well.
    if (chained && parentDocument!=null) {parentDocument.closeDocument(b0,b);}
		else {releaseView();AppUtil.notifyClosed(debugTag);}
    closeResources();
    if(!aborted && isDocumentOpen()){try{
      stopAnnotationLoader();
      loaded=false;

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 1...");}

      if (commandProcessor!=null){commandProcessor.stop();}
      if(connection!=null){connection.cancel();}

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 2...");}

			if(connection!=null){connection.close();}

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 3...");}

      lastPage=0;
      clearPendingResize();

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 4...");}

      resetPageState();
      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 5...");}

      prepared=false;
      appTitle=null;
      backup=null;

      disposeResources();

      pageIndex=0;
      pageCountTotal2=0;
      if(!fromUrl){currentUrl=null;}

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 6...");}

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 9...");}

      if(FeatureFlags.isSet(124)){Log.debug(debugTag,"Doc: waiting to close");}
   		// closeAndSync passes b0 on as closeEvents and never forces, so this close runs the
   		// teardown only when the document is still open and not already closing.
   		closeAndSync(b0);
      if(FeatureFlags.isSet(124)){Log.debug(debugTag,"Doc: closed");}
      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 10...");}

    }catch(Exception f){AppUtil.handleException(f);}
    }else{try{

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 11...");}

      // The arguments are swapped on purpose: force arrives here as the first argument, which
      // makes closeInternal run its teardown even when the document is already marked closed,
      // while b0 becomes its closeEvents argument.
      closeInternal(b,b0);
      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 12...");}
		}catch(Exception f){f.printStackTrace();}}
    if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeDocument 13...");}
    // Registration and the current document are cleared on every close path, including after a
    // failure inside either branch.
    Environment.register(false,null);
    Environment.setCurrentDocument(null);
    pageMarks = null;
	}

  public void closeAndSync(boolean b){closeInternal(false,b);}

  public final void setSilent(boolean silent){this.silent=silent;}

  /** Passes the annotations of this document on to the linked document */
  private final void syncAnnotations() {
    try{if (hasDocument && linkedDocument!=null && !isHiddenFlag()) {
    	Object pending=null;
    	AnnotationSet a2=getCurrentAnnotationData();
			if(a2!=null && linkedDocument!=null){
				Object a0 = getCurrentDocId();
	      Object c0 = linkedDocument.getCurrentDocId();
	      boolean flag=false;
	      if(c0==null){flag=true;}
	      else if(!c0.equals(a0)){flag=true;}
	      if(flag){
		      if(annotationsChanged()){
						startAnnotSave(a2,getContent(),true,true);
	    		}
	      }else if(annotationsChanged() || dirtyMark || annotationsHost!=null){
		      try{
		        // Rendering on the linked document is switched off while its annotations are
		        // replaced and is restored in the finally block even if the transfer throws.
		        linkedDocument.setRenderable(false);
		        if(annotationsHost!=null){
		          engine.getViewState().snapshot();
		          AnnotationLoader.load(-1,getClipboard(),a2,debugTag,debugLog,
		            this,this,sortAnnots);
		          a2.commit();
		          linkedDocument.applyAnnotationWithStyle(a2, engine.getViewState().snapshot(),true);
	          }else{
		          linkedDocument.applyAnnotationData(a2,false);
	          }
		      }
		      finally{linkedDocument.setRenderable(true);}

		      linkedDocument.addToolItem(annotationLayer2);
		      linkedDocument.setAnnotsUpdated(annotationsChanged());
	      }
      }
      setHiddenFlag2(true);
    }
    // The render lock is applied whenever a linked document exists, even when nothing was synced.
    if(linkedDocument!=null){linkedDocument.applyRenderLock(true);}
    }catch(Exception f){}
    // sortAnnots applies to one sync only and is reset on every path, including after a swallowed
    // exception.
    sortAnnots = false;
	}

	private final void syncPageNumber(int b) {
	  try{if (hasDocument && linkedDocument!=null) {
	  	Object a0 = getCurrentDocId();
    	Object c0 = linkedDocument.getCurrentDocId();
    	boolean b4=false;
    	// The page is forwarded when the linked document has no id or has the same id; a null id
    	// here, as returned while aborted, never matches a linked id.
    	if(c0==null){b4=true;}
    	else if(a0!=null && c0.equals(a0)){b4=true;}
    	if(b4){linkedDocument.selectPageAndNotify(b,false);}
    }}catch(Exception f){}
	}

	private final void syncViewport(int i, int j, boolean flag) {
		try{if(hasDocument && linkedDocument!=null){
			Object a0 = getCurrentDocId();
  		Object c0 = linkedDocument.getCurrentDocId();
   		boolean b4=false;
   		if(c0==null){b4=true;}
    	else if(a0!=null && c0.equals(a0)){b4=true;}
    	if(b4){linkedDocument.selectPageRange(i,j,false,flag);}
		}	}catch(Exception f){}
	}

  private final void syncSelection() {
	  try{
	    if(hasDocument && linkedDocument!=null){
	    	Object a0 = getCurrentDocId();
	    	Object c0 = linkedDocument.getCurrentDocId();
	    	boolean b4=false;
	    	if(c0==null){b4=true;}
	    	else if(a0!=null && c0.equals(a0)){b4=true;}
        if(b4){linkedDocument.applySelection(selectedPages);}
    	}
	  }catch(Exception f){}
	}

  private final void syncFlags() {
	  try{if(hasDocument && linkedDocument!=null){
			Object a0 = getCurrentDocId();
    	Object c0 = linkedDocument.getCurrentDocId();
    	boolean b4=false;
    	if(c0==null){b4=true;}
    	else if(a0!=null && c0.equals(a0)){b4=true;}
      if(b4){linkedDocument.resetPages(false);}
    }}catch(Exception f){}
	}

  protected final void setRenderable(boolean renderable){
  	this.renderable=renderable;
  }

  protected final boolean isRenderable(){return renderable;}

  private final void startAnnotSave(AnnotationSet b3,Object a,
  		boolean b2,boolean removeOwnership){
    if(canSaveAnnots() && !saveDisabled){
      // Any earlier save is waited for first, so only one save task is held in backgroundThread at
      // a time.
      waitForSave();
      SavePromptTask runnable = new SavePromptTask(b3,
        a,this,this,saveUrl,keyStr,appTitle,
			  quickStartFileName,b2,!saveStarted,removeOwnership);
      saveStarted=true;
      backgroundThread=new NamedThread(debugTag,runnable);
      backgroundThread.run();
    }
	}

  public final void waitForSave() {
    // Polls in 100 ms steps until the field is null; an exception ends the wait early.
    try{while(backgroundThread!=null){
	    AppUtil.waitBusy(100,11, debugTag);
    }}catch(Exception e1){}
  }

  public final void waitForBurn(){
    try{
      while(burner!=null){
	      AppUtil.waitBusy(100,11, debugTag);
      }
    }catch(Exception e1){}
  }

  private boolean canClose(){
    boolean result=true;
    if(engine!=null){
      // Closing is allowed when there is no engine, when the engine has no pending work, or when
      // flag 114 overrides the pending work.
      result=!engine.hasPendingWork() || FeatureFlags.isSet(114);
    }
    return result;
  }

  private final void burnAnnotations(boolean waitBurn,boolean b2){
    boolean f0=canClose();
    if(isDocumentOpen() && f0){
      if(sourceUrl!=null){try{
	      if(canSaveAnnots() && !annotBurning) {
	        // Set before the check, so a later call made while the flag is set skips burning.
	        annotBurning = true;
					if(sourceUrl!=null){
						AnnotationCheck a=new AnnotationCheck(this,getCurrentAnnotationData());
				    if (a.canBurn()) {
				      burnIntoDocument(true,FeatureFlags.isSet(249));
				    }
				    a.release();
					}
	      }
	    }catch(Exception e){
	    	// A failure while burning is only logged, and the annotation save below is still
	    	// attempted.
	    	if(AppUtil.isDebugEnabled()){Log.debug(debugTag,hasDocument + ": Exception whilst trying to burn annotations: " + e.getMessage());}
	    }
      if(waitBurn){waitForBurn();}}
    	// The save runs whenever annotations changed, even without a source URL; with a source URL
    	// it also needs the check to allow saving.
    	if(annotationsChanged()){
        boolean a=true;
				if(sourceUrl!=null){
		      AnnotationCheck a2=new AnnotationCheck(this,getCurrentAnnotationData());
		      if(!a2.canSave()){a=false;}
					a2.release();
				}
				if(a){
	        if(AppUtil.isDebugEnabled()){Log.debug(debugTag,"" + hasDocument + ": Saving annots in thread");}
	        startAnnotSave(getCurrentAnnotationData(),
	        	engine.getDocumentContent(),
	        	b2,
	        	false);
	        if(waitBurn){
	        	if(AppUtil.isDebugEnabled()){Log.debug(debugTag,"" + hasDocument + ": Waiting for annot save");}
	          waitForSave();
	          if(AppUtil.isDebugEnabled()){Log.debug(debugTag,"" + hasDocument + ": Finished waiting for annot save");}
	        }
	      }
     	}
	  }
  }

  private void closeInternal(boolean b4,boolean closeEvents){
    try{

      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 1...");}

			annotSnap=true;
			if (!hasDocument){
	      releaseView();
  	    AppUtil.notifyClosed(debugTag);
	      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 2...");}
	      // With no document the annotations are burnt and saved, and the call waits for both to
	      // finish before teardown.
	      burnAnnotations(true,true);
	    }else if(isDocumentOpen()){
	      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 3...");}

	      syncAnnotations();
			}
      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 4...");}

      resetLayout();
      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 5...");}

      clearEventLog();
      if (b4 || (!closed && !closing && isDocumentOpen())){
	      if(!hasLoadedOnce){gridFilled=false;}

	      stopWatcher();
      	// closing is set before any teardown, so nested close calls made during it skip this
      	// block; closing and closed are both cleared in the finally block, so a later close can
      	// run again.
      	closing=true;
      	AppUtil.closingDocument=true;
        loaded=false;
        // Captured before teardown, because save actions are refreshed at the end only if a
        // document was open at the start.
        boolean wasOpen = isDocumentOpen();
        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 6...");}
				releaseAnnotations();

        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 7...");}

				if(isDocumentOpen()){
			  	runSearch(true,debugTag);
        	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 8...");}

					syncAnnotations();
	        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 9...");}
					if(!annotReady){pendingResult=null;}
		      AppUtil.lastCloseTime=System.currentTimeMillis();
		      AppUtil.lastCloseInfo=AppUtil.describe(AppUtil.getMemoryStatus(),false);
					if(engine!=null){
         		if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 10...");}
	          // Repainting stays off while the page, invert and rotation are reset, so those
	          // intermediate states are not drawn; it is switched back on further down.
	          engine.setRepaintEnabled(false);
	          engine.setActive(false);
	          Environment.setRendering(false);
	        }

         	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 11...");}
	        changePage(0);
	    	  applyInvert(false);
	    	  applyRotation(0);
					if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"" + "closeAction 12..." + AppUtil.savedX + ", " + AppUtil.savedY + ", " + AppUtil.savedScale + "");}
         	// The saved view position is restored only when isDirty is false.
         	if(!isDirty){setViewPosition(AppUtil.savedX,AppUtil.savedY,AppUtil.savedScale);}
				  if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 13...");}
			    loadPendingResources();

				  if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 14...");}
	      }
	      // With annotReady set, source data, cached images and view options survive the close,
	      // and pendingResult keeps the document id.
	      if(!annotReady){
		      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 15...");}
		      sourceData=null;
		      lockB=null;
		      backgroundImage=null;
		      backgroundImages=null;
		      zoomLevel3=1;
		      cacheObj=null;
		      docNames=null;
		      closeAnnotDoc();
		      closeWorkDoc();
	      }
      	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 16...");}

	      if(!annotReady){
	        busy3=false;
	        centered=false;
	        annotationsDirty=false;
	        annotationsShown=false;
	        fitWidth=false;
	        optionsChanged=false;
	      }
	     	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 17...");}

        Environment.resetState(true);

      	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 18...");}

        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 19...");}

        // closed stays true only for the rest of this call and blocks re-entry; the finally block
        // clears it.
        closed=true;
     		autoSave3=true;
      	isDocumentOpen();
      	setExiting(false);
      	updateSepEntries();
      	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 20...");}

        selectedPages =null;
        selectedCount=0;

      	if(engine!=null){
          if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 21...");}
	      	engine.setRepaintEnabled(true);
       	  if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 22...");}

	      	if (!hasDocument){
		        try{if (annotationContext!=null){annotationContext.setClosing(true);annotationContext.dispose();annotationContext=null;}}catch(Exception j){}
	        	try{
		        	AnnotationSet d=getCurrentAnnotationData();
          		if(d!=null){d.setClosing(true);d.dispose();}
		        	AnnotationSet alt=getAnnotationDataAlt();
		          if(alt!=null){alt.setClosing(true);alt.dispose();}
	          }catch(Exception j){}
		        try{
		          sendVisibility(true);
		        }catch(Exception j){}
			    }
	        engine.setOwner(this,false);
       	  if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 23...");}

	        setFrameTitle(frameTitle);
       	  if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 24...");}

	        applyFitMode(getCurrentPage2());
	       	if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 25...");}

	        engine.setActive(true);
	        Environment.setRendering(true);
	      }

        if (AppUtil.isCloseTraceEnabled()){Log.trace(debugTag,"closeAction 26...");}
        postMessage("");
        updateMagnifyState();
        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 27...");}
        if(wasOpen){updateSaveActions();}

        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 28...");}

        updateMenuStates();
        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 29...");}

        if (tooltipHandler!=null){tooltipHandler.attach(this);}

        if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 30...");}

        setStatusMessage("");
      }
    }catch(Exception f){AppUtil.handleException(f);return;}
    finally{
    	closing=false;
    	AppUtil.closingDocument=false;

 			setPrinting(false);
      if (AppUtil.isTraceEnabled()){Log.trace(debugTag,"closeAction 31...");}

      if (AppUtil.isTraceEnabled() || AppUtil.isCloseTraceEnabled()){Log.trace(debugTag,"closeAction 32...");}

			closed=false;
    }
  }

  public boolean isClosing(){return closing;}

  private void readFrameTitle(){
		if(frameTitle==null){
			Frame frc=AppUtil.getFrame((Component)this);
  		if(frc!=null){frameTitle=frc.getTitle();}
		}
  }

  public void setEditable(boolean burning){
  	this.burning=burning;
  	updateEnabledStates();
  	refreshButtons();
  }

  private void setFrameTitle(String frameTitle2){
    if(!titleFixed){try{
      	// The title is restored only when it is not fixed, editing is enabled and a saved title
      	// exists.
      	if(burning && frameTitle2!=null){
     	    Frame win = AppUtil.getFrame((Component)this);
      	 	if(win!=null){
      	 		win.setTitle(AppUtil.formatTitle((Object)frameTitle2));
      	 	}
      	}
    }catch(Exception g){}
    }
  }

  /** Shows the source of the open document in the frame title */
  private final void updateFrameTitle(){try{
    if (!isReady2() && engine!=null){
      DecodeParams info = engine.getDecodeParams();
      if(info!=null){
	      String srcStr;
	      if(info.source!=null){
	        srcStr=info.source.toString();
	      }else{
	        srcStr=info.name;
	      }
	      Frame win = AppUtil.getFrame((Component)this);
	    	if(win!=null){
		      String s2=win.getTitle();
		      if(s2!=null){
		        // Compared case-insensitively, so a title that differs only in letter case is left
		        // alone; for example "DOC.PDF" is kept for a source of "doc.pdf".
		        if(!s2.toLowerCase().equals(srcStr.toLowerCase())){
		          win.setTitle(AppUtil.formatTitle((Object)srcStr));
		        }
		      }else{
		        win.setTitle(AppUtil.formatTitle((Object)srcStr));
		      }
		    }
      }}
    }catch(Exception f){}
  }

  private final void sendStatus(int value2){
	  try{notifyListeners(new DocumentCommand(this,4,""+value2));}
	  catch(Exception e){}
  }

  /** Return id of document, or null while the document is aborted */
  public final Object getCurrentDocId(){
  	if(!aborted){return pendingResult;}
  	return null;
  }

  protected final void setCurrentDocId(Object o1){
  	pendingResult=o1;
  }

  public static final String getDefaultTitle(){
    return Environment.getDefaultTitle();
  }

  public void openPath(String path) throws Exception{
    openDocument(path,1);
  }

  public final void openDocument(String fileToLoad,int n3) throws Exception{
    busy3=false;
	 	// The path becomes the document id before loading starts, so the id is already available
	 	// while the load is still queued or running.
	 	pendingResult=fileToLoad;
	 	Environment.resetState(true);
    busy3=false;
    colorProfile=null;
    if(isBusy6()){
      dispatchCommand(new Command(3,fileToLoad,n3));
    }else{loadDocument(fileToLoad,n3);}
  }

  public final void setAllowSave(boolean allowSave){this.allowSave=allowSave;}

  /** Whether commands should be queued rather than run directly */
  private final boolean isBusy6(){
    if (AppUtil.isAsyncLoadEnabled()){
      // Commands are queued only while the timer runs, a reply is awaited and the panel is not
      // locked; without async loading, saving must also be allowed.
      return !timerStopped && awaitingReply && !annotDirty;
    }
    return !timerStopped && awaitingReply && allowSave && !annotDirty;
  }

  /** Open a document from a byte array */
  public final void openFromBytes(byte buf2[],int n3) {
  	busy3=false;
  	try{
      // The bytes go to a temp file named by the reader, and that temp name then serves as both
      // path and document id; failures are reported rather than thrown.
      String sks = DocumentReader.open(this, debugTag).nextTempName();
      ByteSink e = new ByteSink(sks,true,
        false,0,false,
        this,debugTag);
      e.write(buf2);
      e.finish(this);
      pendingResult = sks;
      Environment.resetState(true);
      colorProfile = null;
      if (isBusy6()) {
        dispatchCommand(new Command(3,
          sks,
          n3));
      }
      else {
        loadDocument(sks, n3);
      }
  	}
  	catch(Exception f){
  		AppUtil.reportError(f,"OpenList (URL)",this,30,this,debugTag);
  	}
  }

	protected void loadDocument(String string,int n3) throws Exception{
		busy3=false;
		// A chained panel forwards the load to its parent and still loads the document here too.
		if(chained && parentDocument!=null){
	    parentDocument.loadDocument(string,n3);
	  }
		pendingResult=string;
	  Environment.resetState(true);
	  colorProfile=null;
	  // Loading runs on the loader thread only when the panel is visible, not in sync or batch
	  // mode, and async loading is enabled; the path and page count are left in fields for that
	  // thread.
	  if (visibleFlag && !syncLoad && !inBatch && AppUtil.isAsyncLoadEnabled()) {
	    // A path load clears fromUrl, so a later close also clears currentUrl.
	    fromUrl=false;
	    loadMode=0;
	    pendingPath=string;
	    this.pageCountTotal=n3;
	    startLoaderThread();
	  } else {
	    loadFromPath(string,n3);
	  }
	}

  private void loadFromPath(String string,int n3) throws Exception{
	  openLocation(string,(String)null,n3);
  }
}
