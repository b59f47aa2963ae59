package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.StringTokenizer;

import ji.adjustment.Adjustable;
import app.annotate.Annotation;
import app.annotate.AnnotationDialog;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.font.FontFactory;
import ji.font.FontSettings;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.graphic.PageDecoder;
import ji.io.Log;
import ji.res.ResourceStrings;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ComponentBase;
import ji.v1base.DocumentBinding;
import ji.v1base.DocumentModel;
import ji.v1base.FieldEditor;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.EventHandler;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

public class DocumentPanel extends jiPanel implements ActionListener,
  CommandListener, ProgressListener,BorderListener,ScrollListener,ActionHandler,MouseListener,ImageStateListener,ItemListener,PageListener,ColorListener,Adjustable,LoadListener,DocumentListener,ClosingListener,MenuActions,ModeListener {

  public static boolean verbose = false;

  private boolean ready=true;
  private DocumentModel host=null;
  private MenuFactory toolbar2=null;
  protected DocumentPanel2 engine=null;
  private String fileName=null;
  private String baseUrl4=null;
  private String documentName=null;
  private String caption=null;
  private boolean loaded=false;
  private boolean visible=true;
  private URL documentUrl=null;
  private boolean annotBurning=false;
  private boolean busy6=false;
  private boolean burning2=false;
  private boolean closing11=false;
  private ColorSelectionListener annotationRenderer=null;
  private NamedThread scroller=null;
  private boolean alwaysSaveAnnotations=false;
  private boolean showToolbar=true;
  private boolean zoomEnabled=true;
  private boolean zoomEnabled2=true;
  private boolean featureOn=true;
  private boolean controlsOn=true;
  private boolean toolsOn=true;
  private boolean menusOn=true;
  private long lastClickTime=0;
  private long lastMoveTime=0;
  private NamedThread overlay=null;
  private boolean busy=false;
  private boolean pendingAction=false;
  private boolean closing=false;
  private boolean displayOn=true;
  private boolean inputOn=true;
  private boolean drawGrid=true;
  private boolean cacheEnabled=false;
  private boolean autoHide=true;
  private boolean refreshOn=true;
  private boolean[] pageFlags=new boolean[11];
  private boolean flagsChanged=false;
  private boolean[] toolFlags=new boolean[11];
  private boolean allowResize=true;
  private boolean displayName=false;
  protected FontSettings colorMode=null;
  protected int colorDepth=0;
  private int cachedMode=initialMode;
  private boolean awaitingReply=false;
  private boolean layoutOn=true;
  private PageDecoder currentMenu=null;
  private DocumentListener annotationCursor=null;
  private boolean selecting=false;
  private boolean childMode=false;
  private boolean documentKey=false;
  private DocPopupMenu documentPopup=null;
  private DocPopupMenu bodyStyle=null;
  private int selectedCount=0;
  private int displayMode=0;
  private boolean rotated=false;
  private boolean suspended=false;
  private boolean paused=false;
  private boolean stopWaiting=false;
  private ItemMap annotationLayer=null;
  private static int instanceCount=0;
  private static String lastFileName;
  private static String cacheKey;
  private String cachePath;
  private static int activeIndex=-1;
  private boolean annotationsVisible=false;
  private String fileLabel=null;
  private String pathLabel=null;
  private boolean caseSensitive2=false;
  private boolean frozen=false;
  private int caretPage=0;
  private boolean clearOnClose=false;
  private boolean drawing=false;
  private boolean closed=false;
  private boolean actionsEnabled=false;
  private boolean aborted=false;
  private ItemMap hiddenItemNames=new ItemMap("jiDocument1");
  protected ItemMap adCanvas1=new ItemMap("jiDocumentAD1");
  protected ItemMap adCanvas2=new ItemMap("jiDocumentAD2");
  private boolean anyChanged=false;
  private static boolean globalOption=false;
  private AnnotationDialog annotateLoader=null;
  private String actionName=null;
  private boolean borderVisible=true;
  private boolean autoCreate=true;
  private AnnotationSet baseAnnotations=null;
  private String baseUrl3=null;
  private boolean externallyModified=false;
  private ItemMap annotationsHost=null;
  private Object sourceData=null;
  private boolean allowAnnots=true;
  private static int instanceSequence=1;
  private final String annotcustom="annotcustom";
  private boolean annotSelected=true;
  private boolean annotMovable=true;
  private boolean annotEditing=false;
  private LayoutPanel annotationListener=null;
  private ResizablePanel annotationSettings=null;
  private DocumentBinding annotationStore;
  private FieldEditor annotationHelper=null;
  private boolean cleaning=false;
  private String primaryText=null;
  private String secondaryText=null;
  private static String sharedText=null;
  private boolean gridHorizontal=false;
  private AnnotationPlacer placer=null;
  private String debugTag=null;
  private boolean annotationLocked=false;
  EventHandler eventHandler=null;
  private boolean closing8=false;
  private boolean overlayOpen=false;
  private boolean menuOpen=false;
  private Thread worker=null;
  ji.adjustment.PageListener adjustments=null;
  private ItemMap hiddenButtons=new ItemMap("jiDocumentHiddenAnnotButtons");
  private ButtonConfig[] pageItems=null;
  private ButtonConfig[] thumbItems=null;

  // Inner Classes

  class ListenerComponent extends ComponentBase {

    private DocumentPanel owner;

    public void releaseResources() {
      // The owner's mouse listener is removed before the base class releases its resources.
      removeMouseListener(DocumentPanel.mouseListenerOf(owner));
      super.releaseResources();
    }
  }

  /**
   * Registers the default annotation stamps.
   */
  public final void setupAnnotationButtons() {
    FontSettings baseFont=FontFactory.defaultFont();
    int tStyle_size = baseFont.size;
    // In restricted mode, stamps are registered only when feature 41 is on. The signature item
    // additionally needs feature 28 and annotationsVisible.
    if (AppUtil.isRestricted()) {
      if (FeatureFlags.isEnabled(41)) {
        String tTag = null;
        Color vBack = null, vBack2 = null;
        FontSettings altFont = FontFactory.largeFont();
        tTag = "599";
        vBack = new Color(255, 0, 0);
        vBack2 = null;
        addAnnotationStamp(tTag,getLocalString(600),vBack,vBack2,baseFont,12,0,null,null,null,null,false,1.0);
        tTag = "601";
        vBack = new Color(0, 0, 255);
        vBack2 = null;
        caseSensitive2=false;
        addAnnotationStamp(tTag,getLocalString(602),vBack,vBack2,baseFont,12,45,null,null,null,null,false,1.0);
        tTag = "603";
        vBack = new Color(198, 195, 198);
        vBack2 = null;
        addAnnotationStamp(tTag,getLocalString(604),vBack,vBack2,altFont,24,45,null,null,null,null,false,1.0);
        tTag = "605";
        vBack = new Color(0, 0, 255);
        vBack2 = null;
        addAnnotationStamp(tTag,getLocalString(606),vBack,vBack2,baseFont,12,0,null,null,null,null,false,1.0);
        tTag = "607";
        vBack = new Color(0, 130, 0);
        vBack2 = null;
        addAnnotationStamp(tTag,getLocalString(608),vBack,vBack2,baseFont,12,0,null,null,null,null,false,1.0);
        tTag = "609";
        vBack = new Color(0, 255, 255);
        vBack2 = null;
        addAnnotationStamp(tTag,getLocalString(610),vBack,vBack2,altFont,24,45,null,null,null,null,false,1.0);
        tTag = "611";
        vBack = new Color(255, 0, 0);
        vBack2 = null;
        addAnnotationStamp(tTag,getLocalString(612),vBack,vBack2,baseFont,12,0,null,null,null,null,false,1.0);
        tTag = "613";
        vBack = new Color(255, 0, 0);
        vBack2 = new Color(255, 255, 0);
        addAnnotationStamp(tTag,getLocalString(614),vBack,vBack2,baseFont,22,45,null,null,null,null,false,1.0);
        if (FeatureFlags.isEnabled(28))
          if (annotationsVisible)
            createSignatureItem();
      }
      // Both branches end with caseSensitive2 set to true, whatever was set while the stamps were
      // being added.
      caseSensitive2 = true;
    }
    else {
      String tTag = null;
      Color vBack = null, vBack2 = null;
      FontSettings altFont = FontFactory.stampFont();
      int fontSize = FontFactory.stampSize();
      tTag = "467";
      vBack = null;
      vBack2 = null;
      addStamp(tTag, getLocalString(468), vBack, vBack2, altFont, fontSize, null);
      tTag = "469";
      vBack = null;
      vBack2 = null;
      addStamp(tTag, getLocalString(470), vBack, vBack2, altFont, fontSize, null);
      tTag = "471";
      vBack = null;
      vBack2 = null;
      addStamp(tTag, getLocalString(472), vBack, vBack2, altFont, fontSize, null);
      tTag = "473";
      vBack = null;
      vBack2 = null;
      addStamp(tTag, getLocalString(474), vBack, vBack2, altFont, fontSize, null);
      tTag = "475";
      vBack = null;
      vBack2 = null;
      addStamp(tTag, getLocalString(476), vBack, vBack2, altFont, fontSize, null);
      tTag = "477";
      vBack = null;
      vBack2 = null;
      addStamp(tTag, getLocalString(478), vBack, vBack2, altFont, fontSize, null);
      caseSensitive2 = true;
    }
  }

  private String getLocalString(int key) {
    return AppUtil.getString(key,debugTag);
  }

  private String lookupString(String key) {
    return ResourceStrings.get(key);
  }

  /**
   * Shows or hides the border of the panel.<br><br>
   * @param vFlag     If <b>vFlag</b> is <i>true</i>, a border is shown, unless displayName is set. If <b>vFlag</b> is <i>false</i>, the panel has no border.
   */
  public final void setBorderVisible3(boolean vFlag) {
    try {
      // When displayName is set, the border is always off, whatever vFlag says. Exceptions from
      // the border calls are ignored.
      if (!displayName)
        borderVisible = vFlag;
      else
        borderVisible = false;
      if (borderVisible == true) {
        Environment.setRaised(this, true);
        setBorderStyle(6);
      }
      else {
        setBorderStyle(0);
      }
    }
    catch (Exception ex) {}
  }

  private final void prepareChild() {
    if (AppUtil.isHeadless()) {}
    else {
      if (rotated == false) {
        if (currentMenu != null) {
          try {
            Dimension u = currentMenu.getSize();
            // Moves the child to three times its own size up and to the left, so it sits outside
            // the visible area: a 100x40 child goes to (-300,-120). It is added at index 1, and
            // rotated stops it from being added twice. In headless mode nothing is added.
            currentMenu.setLocation( -3 * (u.width), -3 * (u.height));
          }
          catch (Exception ex) {}
          add(currentMenu, 1);
          rotated = true;
        }
      }
    }
  }

  private final void hideSizingOverlay() {
    // The reverse of prepareChild. It runs only if the child was added, and it resets cachedMode.
    // The display is flushed before the child is removed.
    if (rotated == true) {
      rotated = false;
      cachedMode=0;
      if (currentMenu != null) {
        if (AppUtil.trace)
          Log.debug(debugTag, displayName + ": Rem1");
        flushDisplay();
        remove(currentMenu);
        if (AppUtil.trace)
          Log.debug(debugTag, displayName + ": Rem2");
      }
    }
  }

  public final void setUpdating(boolean vFlag) {
    awaitingReply = vFlag;
  }

  public final void setLocked4(boolean zFlag) {
    closing8=zFlag;
  }

  public static final void setDebugOption1(boolean vFlag) {
    // Static and process-wide: these debug switches affect every panel.
    AppUtil.setDebugOutput(vFlag);
  }

  public static final void setDebugOption2(boolean vFlag) {
    AppUtil.setDebugTiming(vFlag);
  }

  public static final void setLoggingEnabled2(boolean vFlag) {
    FeatureFlags.setEnabled(6, vFlag);
  }

  public static final void setDebugOption3(boolean vFlag) {
    AppUtil.setDebugEvents(vFlag);
  }

  public static final void setDebugOption4(boolean vFlag) {
    AppUtil.debugPaint = vFlag;
  }

  public final void setAnnotationEditing(boolean eFlag,boolean iFlag) {
    // With actions enabled and busy6 set, the change is queued as command 55 instead of being
    // applied at once. In every other case it is applied immediately.
    if (actionsEnabled) {
      if (isBusy6())
        dispatchCommand(new Command(55, eFlag, iFlag));
      else
        applyEditMode(eFlag, iFlag);
    }
    else
      applyEditMode(eFlag,iFlag);
  }

  private final void applyEditMode(boolean eFlag,boolean iFlag) {
    // The engine's hidden state is set before the edit button is enabled, so isViewable2() and the
    // menus read the new mode. Turning editing off also clears the visible flag first.
    engine.setHidden2(eFlag);
    if (eFlag == false)
      setVisibleFlag2(false);
    setButtonState("annedit", eFlag == true && isViewable2() == true && FeatureFlags.isEnabled(0) == true &&
                   AppUtil.canEdit(debugTag) == true, pageItems);
    refreshPanels();
    // View mode goes on only when both editing and iFlag are true. Any other combination resets
    // the view mode flags.
    if (eFlag == true && iFlag == true)
      setViewing(true);
    else
      setViewModeFlags(false, true);
    updateMenuStates();
    finishAnnotation();
    updateToolIcons();
    updateVisibility(eFlag,true);
  }

  public final void setGlobalFlag3(boolean vFlag) {
    Environment.setGlobalFlag(vFlag);
  }

  public final void setCurrentUser(String uName) {
    baseUrl3=uName;
  }

  public final String getCurrentUser() {
    return baseUrl3;
  }

  public final void setStatusMessage2(String statusMsg) {
    AppUtil.setStatus(statusMsg);
  }

  private final void updateToolIcons() {
    try {
      int selectedTool=engine.getPageIndex();
      AnnotationStyle styleCfg=getAnnotationSettings();
    String tName="";
      // Maps the engine's page index to a tool button name. A "1:1" style note picks the square or
      // circle variant, bold picks the ruler and italic picks the angle. An index outside 1 to 15
      // leaves the name empty, so only buttons with an empty name count as current.
      switch (selectedTool) {
        case 1:tName="annrectangle";
          if (styleCfg != null) {
            if (!AppUtil.isEmpty(styleCfg.note)) {
              if (styleCfg.note.equals("1:1"))
                tName="annsquare";
            }
          }
          break;
        case 2:
          tName="annoval";
          if (styleCfg != null) {
            if (!AppUtil.isEmpty(styleCfg.note)) {
              if (styleCfg.note.equals("1:1"))
                tName="anncircle";
            }
          }
          break;
        case 3:
            tName="annpoly";
          break;
        case 4:
          tName="annline";
          if (styleCfg != null) {
            if (styleCfg.bold == true)
              tName="annruler";
         }
          break;
        case 5:
          tName="annarrow";
          break;
        case 6:
          tName="annpolyopen";
          if (styleCfg != null) {
            if (styleCfg.italic == true)
              tName="annangle";
          }
          break;
         case 7:
           if (getToolSubtype()==0)
             tName="anntext";
           else
             tName="anntext2";
         break;
        case 8:tName="annnote";
          break;
        case 9:tName="annstamp";
                   break;
        case 10:tName="annfreehand";
            break;
        case 11:tName="annredact";
            break;
        case 12:tName="annredactpoly";
            break;
        case 13:
          if (getHyperlinkMode()==0)
            tName="annhighlight";
          else
            tName="annhyperlink";
         break;
        case 14:tName="annhighlightpoly";
            break;
        case 15:tName="annselect";
            break;
        default:
          break;
      }
      // annselect follows canUndo() (state 1 or 2), and annedit is never touched. The button
      // matching the current tool is set to state 1. Every other button that is shown, enabled,
      // unlocked and not a spacer is set to state 2. setState is skipped when the state would not
      // change.
      if(thumbItems!=null){
        int bCount=thumbItems.length,i;
        String cName=tName.toLowerCase();
        for(i=0;i<bCount;i++){
        String name=thumbItems[i].name;
          if(name!=null){
           if (name.equals("annselect")) {
             if (canUndo() == true) {
               thumbItems[i].button.setState(1);
             }
             else {
               thumbItems[i].button.setState(2);
             }
           }
           else if(name.equals("annedit")==true){
            //don't change state of edit button
           }
           else if(name.toLowerCase().equals(cName)==true){
             if (thumbItems[i].button !=null) {
               if (thumbItems[i].button.getState() != 1)
                 thumbItems[i].button.setState(1);
             }
           }
           else {
             if ((thumbItems[i].hidden == false && thumbItems[i].enabled == true) &&
                 (thumbItems[i].locked == false)) {
                 if (thumbItems[i].button != null && thumbItems[i].button.isSpacer() == false) {
                   if (thumbItems[i].button.getState() != 2)
                     thumbItems[i].button.setState(2);
                 }
               }
           }
          }
        }
      }
    }
    catch (Exception ex) {
    }
  }

  private final void setToolIndex(int tIndex) {
    if (engine != null)
      engine.setCurrentPage(tIndex);
  }

  private final int getToolSubtype() {
    if (engine != null)
      return engine.getRotation2();
    else
      return 0;
  }

  private final void setAnnotationSettings(AnnotationStyle aSet) {
    if (engine != null)
      engine.setAnnotationFilter(aSet);
  }

  private final AnnotationStyle getAnnotationSettings() {
    if (engine != null)
      return engine.getAnnotationFilter();
    return null;
  }

  private final void setCurrentAnnotationIndex(int cIndex) {
    if (engine!=null)
      engine.setThumbnailSize(cIndex);
  }

  private final int getHyperlinkMode(){
    if (engine!=null)
      return engine.getThumbnailSize();
    return 0;
  }

  public boolean setDocumentPath(String filePath) {
    // Always returns true; the value does not report the outcome of command 59.
    dispatchCommand(new Command(59, filePath));
    return true;
  }

  public boolean addFileAnnotation(String filePath, String caption, boolean zoomToFit) {
    // zoomToFit selects command 62, otherwise command 129. The result is always true.
    if(zoomToFit)
      dispatchCommand(new Command(62, filePath, caption));
    else
      dispatchCommand(new Command(129, filePath, caption));
    return true;
  }

  public boolean requestPrint() {
    dispatchCommand(new Command(130));
    return true;
  }

  public void setAnnotationsVisible3(boolean vFlag) {
    dispatchCommand(new Command(63, vFlag));
  }

  private void refreshAnnotations(boolean vFlag) {
    // documentKey is forced to true while the flag is applied and then restored, so a nested call
    // keeps the caller's value.
    boolean oldFlag=documentKey;// documentKey is held set while the flag is applied
    documentKey=true;
    int index=0;
    setVisibleFlag2(vFlag);
    documentKey=oldFlag;
  }

  public final boolean hasPendingAnnotations() {
    return engine.isSelectionActive();
  }

  public final boolean hasAnnotation(String pathName){
    // When busy6 is set, the query runs as command 60 through executeCommand and its result is
    // read back. Otherwise it runs directly, and that path blocks in waitForIdle.
    if (isBusy6()){
      Command c=new Command(60,pathName);
      executeCommand(c);
      return c.result();
    }else
      return hasAnnotationType(pathName);
  }

  public final String getAnnotationPath(){
    return engine.getSearchText();
  }

  private final boolean checkAnnotation(String pathName){
    waitForIdle();
    boolean exist=false;
    if (engine!=null)
      exist=engine.hasText(pathName);
    return exist;
  }

  public final boolean addDocumentItem(String itemGIF) {
    dispatchCommand(new Command(64,itemGIF));
    return true;
  }

  public final void setNeedsRender(boolean vFlag) {
    clearOnClose=vFlag;
  }

  public final void setRenderFlags(boolean vFlag) {
    // The render flag is stored before the view mode is applied.
    setNeedsRender(vFlag);
    applyViewMode(vFlag);
  }

  public final void requestRedraw() {
    // When busy6 is set, the redraw is queued as command 138. Otherwise the placer stops drawing
    // directly.
    if (isBusy6()) {
      dispatchCommand(new Command(138));
    }
    else {
     placer.stopDrawing();
    }
  }

  /**
   * Polls in 10 ms steps while canPrint() is false, against a budget of 60000 ms, so it makes at
   * most 6000 checks. The budget counts requested sleeps, not elapsed time. It gives up early when
   * the panel is closed or aborted, when actions are disabled, or when stopWaiting is set. Nothing
   * waits unless canSaveAs() is true, and any exception ends the wait silently.
   */
  public final void waitForIdle(){
    try{
      if(canSaveAs()){
        // Cleared on entry so an old request to stop cannot cut short this wait. Set it during the
        // loop to break out early.
        stopWaiting=false;
         int waitTime=60000,sleepVal=10;
           while (!canPrint()) {
             if(waitTime<=0)
               break;
             else if(closed==true)
               break;
             else if(aborted==true)
               break;
             else if (actionsEnabled == false) {
               break;
             }
             else if (stopWaiting == true) {
               break;
             }
             waitTime-=sleepVal;
             AppUtil.sleep(sleepVal,1,debugTag);
           }
      }
    }catch(Exception ex){}
  }

  private final boolean queryAnnotation(String urlString){
    waitForIdle();
    boolean exist=false;
    if (engine!=null)
      exist=engine.checkOption(urlString,baseUrl3);
    return exist;
  }

  private final boolean modifyAnnotation(String urlString,String fAction,boolean eFlag){
    waitForIdle();
    boolean exist=false;
    if (engine!=null)
      exist=engine.checkOptionWith(urlString,fAction,baseUrl3,eFlag);
    return exist;
   }

  private final void refreshGraphics() {
    waitForIdle();
    if (engine != null) {
      engine.setRenderEnabled(true);
    }
  }

  private final boolean hasAnnotationType(String eType){
   boolean exist=false;
    waitForIdle();
    if (engine!=null)
      exist=engine.hasEntry(eType);
   return exist;
  }

  public boolean addAnnotationOfType(String eTag,int eType){
    // Same split as hasAnnotation: command 126 when busy6 is set, otherwise a direct call that
    // blocks in waitForIdle.
    if (isBusy6()){
      Command c=new Command(126,eTag,eType);
     executeCommand(c);
     return c.result();
    }else
      return createAnnotationOfType(eTag,eType);
  }

  private final boolean createAnnotationOfType(String eTag,int eType){
     boolean exist=false;
    int annotType=Annotation.typeOf(eTag);
    // A type code of -2 from Annotation.typeOf means the tag is not recognised. That case logs an
    // error and returns false without waiting.
    if (annotType!=-2) {
      waitForIdle();
      if (engine!=null){
        exist=engine.checkPair(annotType,eType);
        // Only while recording is the layer logged and applied on the engine. Otherwise checkPair
        // alone decides the result.
        if (AppUtil.isRecording(this)){
          logEvent(eType);
          engine.setLayer(eType);
        }

      }
    }else
      Log.error(debugTag,eTag+" is an invalid annotation type.");
    return exist;
  }

  private final boolean addAnnotationById(int eType,int itemCode){
    // Starts as true, so with no engine this returns true, unlike createAnnotationOfType, which
    // returns false.
    boolean exist=true;
    waitForIdle();
    if (engine!=null){
      exist=engine.checkPair(eType,itemCode);
      if (AppUtil.isRecording(this)){
        logEvent(itemCode);
        engine.setLayer(itemCode);
        }
      }
    return exist;
  }

  protected final void loadFontSettings() {
   	// The font and its size are both chosen from whether the panel has content.
   	colorMode = FontFactory.fontFor(hasContent());
    colorDepth = FontFactory.sizeFor(hasContent());
  }

  private final void finishAnnotation() {
    if (engine != null)
      engine.clearSelection3();
  }

  // this panel is never double buffered
  public boolean isDoubleBuffered() {
    return false;
  }

  protected final void flushPendingChanges(){
    try{
      engine.startThumbnails();
    }catch(Exception ex){}
  }

  // expects "name:color"
  public final void setPrimaryColors(String colorStri){
    // Accepts exactly two ':'-separated tokens, such as "name:color". Any other count is silently
    // ignored. Both parts are trimmed, and the colour is stored under the name.
    try{
      StringTokenizer m=new StringTokenizer(colorStri,":");
      if(m.countTokens()==2){
        String vName=AppUtil.trim(m.nextToken());
        String colorName=AppUtil.trim(m.nextToken());
        Color vColor=AppUtil.parseColor(colorName);
        adCanvas1.putColor(vName,vColor);
      }
    }catch(Exception ex){ex.printStackTrace();}
  }

  private final void bindStamps(ItemMap x){
    adCanvas1=x.copy();
  }

  public final void setSessionId(String vName){
    // lastFileName is static, so this session id is shared by every panel in the process.
    lastFileName=vName;
  }

  public final String getSessionId(){
    return lastFileName;
  }

  public final void setStorageKey(String uName){
    // cacheKey is static and shared by all panels, while cachePath is kept per panel.
    cacheKey=uName;
  }

  public final String getStorageKey(){
    return cacheKey;
  }

  public final void setCachePath(String cPath){
    cachePath=cPath;
  }

  public final String getCachePath(){
    return cachePath;
  }

  public final void setCurrentPage2(int cIndex){
    // activeIndex is static, shared by all panels, and starts at -1.
    activeIndex=cIndex;
  }

  public final int getPageIndex2(){
    return activeIndex;
  }

  public final void setUseFlag(boolean vFlag){
    annotationsVisible=vFlag;
  }

  public final void setPrefixText(String vName) {
    fileLabel=vName;
  }

  public final void setSuffixText(String vName){
    pathLabel=vName;
  }

  // expects "name:color"
  public final void setSecondaryColors(String colorStri){
    try{
      // Same format and rules as setPrimaryColors, but the colour goes into the second colour map.
      StringTokenizer m=new StringTokenizer(colorStri,":");
      if(m.countTokens()==2){
        String vName=AppUtil.trim(m.nextToken());
        String colorName=AppUtil.trim(m.nextToken());
        Color vColor=AppUtil.parseColor(colorName);
        adCanvas2.putColor(vName,vColor);
      }
    }catch(Exception ex){ex.printStackTrace();}
  }

  private final void setSecondaryStyle(ItemMap x){
    adCanvas2=x.copy();
  }

  public final void refreshAll(){
    // If the view is not yet ready, remote painting is turned on. The hidden name list is cleared
    // in every case.
    if(!isDocumentReady()){
      setRemoteFlag(true);
    }
    hiddenItemNames.clear();
  }

  public final void filterByName(String vName) {
    // Names are lower-cased before they are stored, and empty names are ignored.
    if (!AppUtil.isEmpty(vName)){
      hiddenItemNames.addName(vName.toLowerCase());
    }
  }

  public boolean isAnnotationLocked(){
    return annotationLocked;
  }

   public final void setRemoteFlag(boolean vFlag){
    try{
      if(engine!=null)
         engine.setPaintEnabled(vFlag);
    }catch(Exception ex){}
  }

  public final boolean isDocumentReady() {
    try{
      // Reports ready when there is no engine or the engine call throws.
      if(engine!=null)
        return engine.isEmptyView();
    }catch(Exception ex){}
    return true;
  }

  public final void addColorStyle(String name,String[] vColors) {
    // Names are stored in lower case, and an empty name is ignored. A name starting with
    // "transparent" in any case sets the transparency flag. clearHiddenButtons does not reset that
    // flag.
    if (!AppUtil.isEmpty(name)) {
      hiddenButtons.putValues(name.toLowerCase(),vColors);
      if (name!=null){
        if (name.toLowerCase().startsWith("transparent"))
            gridHorizontal=true;
      }
    }
  }

  public final boolean isTransparent(){
    return gridHorizontal;
  }

  public final void clearHiddenButtons(){
    hiddenButtons.clear();
  }

  public final ItemMap getHiddenButtons() {
    return hiddenButtons;
  }

  public final void setHiddenButtons(ItemMap x) {
    hiddenButtons=x;
  }

  public final boolean hasUnsavedChanges(){
    try{
      // Reports no unsaved changes when there is no engine or the check throws.
      if (engine!=null)
        return (engine.isBusy()||externallyModified);
    }catch(Exception ex){}
    return false;
  }

  protected void applyAnnotationWithStyle(AnnotationSet annots,ItemMap hostMap,boolean useText) {
    // A null hostMap keeps the current host. A different map clears the old host before replacing
    // it.
    if (hostMap!=null){
      if (annotationsHost!=null)
        if (!annotationsHost.equals(hostMap))
          annotationsHost.clear();
      annotationsHost=hostMap;
    }
    applyAnnotationData(annots,useText);
  }

  protected void applyAnnotationData(AnnotationSet annots, boolean useText) {
     try{
       if (engine!=null){
         engine.startThumbnails();
          // The base annotations are merged into the incoming set before it is applied, so the
          // caller's set is changed.
          if (baseAnnotations!=null)
            annots.merge(baseAnnotations);
        engine.applyPage(annots,getCurrentState(),sourceData,useText);
            try{
              // An undo state is saved only when the view is viewable and autoCreate is on. When
              // the view is not viewable, its annotations are released instead. Errors here do not
              // stop the apply.
              if (isViewable()){
                if (autoCreate)
                  saveUndoState();
              }
              else
                releaseAnnotations();
            }catch(Exception ex){}


       }
     }catch(Exception ex){}
  }

  public final void commitAnnotations() {
    if (engine != null)
      engine.refreshView3();
  }

  private final void saveDocumentState(){
    if (engine!=null)
      engine.clearSelection2();
  }

  private String saveAnnotations(String uName,boolean[] fFlags,boolean uFlag,boolean root) throws Exception {
    return saveAnnotationsTo(getCurrentAnnotationData(),uName,fFlags,uFlag,root);
  }

  protected String saveAnnotationsTo(AnnotationSet annots,
  String uName,boolean[] fFlags,boolean uFlag,boolean root) throws Exception {
    // Saving happens only while anyChanged is false. In every other case, including restricted
    // mode or a null set, this returns null.
    if (anyChanged==false){
      try {
        if (AppUtil.isRestricted()){
          return null;
          }
          else {
            if (annots != null) {
              // Makes sure the annotation loader exists before its saveToFile method is called.
              ensureAnnotator();
              Object sParam=null;
              String tString=annotateLoader.saveToFile(annots, this, uFlag, uName, fFlags, baseUrl3,canNavigatePages(),engine.computeFlags(fFlags,canSelectText()),hasFlag(13));
              if (hasFlag(17)) {
                if(hasFlag(13)==false) {
                  Log.info(debugTag,"Annotation Data is not gzipped when saved to a local file when annotationGZip parameter is set to true.");
                }
              }
	      // On success the updated flag is cleared, annotations are hidden and document state is
	      // saved before the message goes out. On failure only message 25 is built. Both paths
	      // then post string 480, turn printing off and return the saved string, which is null on
	      // failure.
	      if (tString != null) {
                 setAnnotsUpdated(false);
                 hideAnnotations();
                 saveDocumentState();
        	 buildPageMessage(this,24,"annotationsave: ok",1,1,0,0);
		}else
        	 buildPageMessage(this,25,"annotationsave: failed",1,1,0,0);
                 postMessage(getLocalString(480));
                 setPrinting(false);
		return tString;
	      }
            }
          }
        catch (Exception ex) {
          // A failed save is reported in a message box and the method returns null. The exception
          // does not reach the caller.
          ex.printStackTrace();
          String errMsg=new StringBuffer(String.valueOf(getLocalString(486))).append("\n").append(ex.toString()).toString();
          AppUtil.showMessage(getLocalString(479),errMsg,this,60,null,null,debugTag);
        }
      }
      return null;
   }

   protected final AnnotationSet getCurrentAnnotationData(){
     try{
       // Returns null when printing is not allowed, when there is no engine, or on any exception.
       if(isPrintAllowed()){
         if(engine!=null)
           return engine.currentPageInfo();
          else
            return null;
       }
       else
         return null;
     }
     catch(Exception ex){return null;}
   }

   protected final AnnotationSet getAnnotationDataAlt(){
     try{
       if(isPrintAllowed()){
         if(engine!=null)
           return engine.thumbnailPage();
          else
            return null;
       }
       else
         return null;
     }
     catch(Exception ex){return null;}
   }

   protected final AnnotationSet getAnnotationAt(int aIndex) {
     try {
       if (isPrintAllowed()) {
         if (engine != null)
           return engine.getPageInfo(aIndex);
         else
           return null;
       }
       else
         return null;
     }
       catch (Exception ex) {
         return null;
       }
   }

  public final void flushDocument(){
    try{
       if (engine!=null)
         engine.invalidateAll();
    }catch(Exception ex){}

  }

  // modes 0, 3 and 4 are kept, any other value becomes 1
  public void setDisplayMode4(int mode)  {
    try {
      // Only modes 0, 3 and 4 are kept, and anything else becomes 1, so a request for 2 stores 1.
      // displayMode is stored before the engine call, so it changes even when that call fails.
      if (mode == 0)
        displayMode = mode;
      else if (mode == 3)
        displayMode = mode;
      else if (mode == 4)
        displayMode = mode;
      else
        displayMode = 1;
      engine.applyRotation(displayMode);
    }
    catch (Exception ex) {}
  }

  public final int getDisplayMode(){
    return displayMode;
  }
}
