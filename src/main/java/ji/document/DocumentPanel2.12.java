package ji.document;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import app.annotate.AnnotationSet;
import app.annotate.Annotation;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.ext.ViewState;
import ji.filter.Filter;
import app.graphic.SplitterPane;
import app.image.Image2;
import app.image.DecodeParams;
import app.image.IntHolder;
import ji.io.ByteSink;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.jiPrinti;
import ji.v1base.jiPanel;
import ji.v1event.CommandListener;
import ji.v1event.ProgressListener;
import ji.v1event.BorderListener;
import ji.v1event.ScrollListener;
import ji.v1event.ColorListener;
import ji.v1event.ValueListener;
import ji.v1event.EventFlag;

public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener{
 
 public DisplayFlags cache = new DisplayFlags(); 
 private int state = 0;
 public Object pageData = null;
 public ByteSink documentStream = null;
 public Filter overlayFilter = null;
 public static ByteSink sharedSource = null;
 public ItemMap currentPage3;
 public UrlLoader docLoader = null;
 public UrlLoader backgroundLoader = null;                    
 public boolean cancelled3 = false;
 public Image2 currentImage = null;
 public Image2 displayPage = null;
 public boolean aborted2 = false;
 public Object[] extraArgs2 = null;
 public Object[] pageObjectsAlt = null;
 private boolean generating2 = false;
 private boolean cancelled4 = false;
 private boolean dragging = false;
 private boolean firstLayout = true;
 private boolean closing = false;                           
 private boolean closing2 = false; 
 private Rectangle clipRect = new Rectangle(0, 0, 0, 0);
 private int currentIndex;
 private int thumbWidth = 30, thumbHeight = 30;
 private Image2 engine = null;
 private PageLayout noteHandler = null;                                       
 private SplitterPane arrowButton = null; 
 private ItemMap defaultSettings; 
 private boolean jobStarted = false;
 private boolean autoFit = false;
 private boolean sheetDone = false;
 private boolean collate = false;
 private PrintTask printTask = null;
 private boolean cancelRequested = false;
 private boolean directFlag = false;
 private boolean enabledFlag = false;
 private boolean pageChangePending = false;
 private boolean jobDone = false;
 private boolean drawing = false;
 private boolean hidden2 = false;
 private boolean aborted = false;
 private Object lastSelection = null;
 private boolean closed = false;
 private boolean showAnnotations = true;
 private boolean annotationLayer = false;
 private Thread currentThread = null;
 private boolean annotationsOn = false;
 private int copies = 0;
 public String jobName = null;
 private DecodeParams cachedImage = null;
 private boolean constrained = false;
 private Filter annotFilter = null;
 private String pageTitle = null;
 private String titleText = null;
 private boolean fitToPage = false;
 private boolean available = true;
 private boolean dirty = false;
 private PrintScheduler printScheduler = null;
 private ItemMap altSettings = null;
 private int selectedIndex = -1;
 private boolean busy = false;
 private ViewState viewState = null;
 private String sourceName = null;
 private String targetName = null;
 private Filter printFilter = null;
 
 /**
  * A thread whose isNameValid is true only if its name's base key is registered.
  */
 private class NamedPrintThread extends NamedThread{
  String name = null;
  
  public NamedPrintThread(String varName, Runnable target){
   super(varName, target);
   this.name = varName;
  }
   
  public boolean isNameValid(){
   String name2 = DocumentPanel.baseKey(name);
   
   if (AppUtil.isRegistered(name2)) return true;
   return false;
  }
 }
 
 class PrintJobRunner implements Runnable{
  
  DocumentPanel2 owner;
  boolean collate;
  int copies;
  PrintJob printJob;
  jiPrinti printerInterface; 
  boolean duplex;   
  boolean reverse;   
  int sheetCount; 
  private final DocumentPanel2 document = DocumentPanel2.this;
  
  /**
   * Prints max copies of the document using one of three page strategies, then note pages for
   * direct prints. Cleanup and the printFinished report always follow. When direct print notes are
   * on, printerInterface must be non-null.
   */
  public void printPages(DocumentPanel2 owner, PrintJob job, jiPrinti printerInterface, int tiling, boolean extUseful, boolean forceSeparate, int totalCount, boolean[] selections, boolean sample, boolean useSepForAnnot, int maxPage){
   
   boolean flag2 = true;
   boolean[] pageArray = null;
   boolean stageA = false;
   boolean started = true;
 
   boolean debug = false;
   // Debug tracing stays off when owner or its settings are null.
   if (owner != null && DocumentPanel2.getSettings(owner) != null) debug = DocumentPanel2.getSettings(owner).isDebug();
   
   // Unless the caller's copy count is used, the maxPage argument is replaced by the application
   // copy count, at least 1.
   if (!AppUtil.useCallerCopies()){
    if (AppUtil.getCopies() > 1){
     maxPage = AppUtil.getCopies();
    }
    else maxPage = 1;
   }

   // The finally block always runs, so the viewer is restored, the job ended and the image
   // released even when printing throws.
   try{
    if (sample){
     // Event 12 is fired for a sample and 13 for a normal print. Event 11 is fired when the job
     // ends.
     DocumentPanel2.fireEvent(document, new EventFlag(this, 12, document.getDisplayedPage()));
    }
    else DocumentPanel2.fireEvent(document, new EventFlag(this, 13, document.getDisplayedPage()));
    // Cleared at the start so an abort from an earlier job does not stop this one's page loops.
    document.aborted2 = false;
    
    DecodeParams dp = DocumentPanel2.getViewer(document).getDecodeParams();
     
    try{
     DocumentPanel2.setState(document, 1);
     document.currentImage.beginPrint();
     DocumentPanel2.getViewer(document).setMode(DocumentPanel2.getPointerMode(document));
     DocumentPanel2.getViewer(document).setScaleMode(DocumentPanel2.getScaleMode(document));
     DocumentPanel2.getController(document).setMode(DocumentPanel2.getPointerMode(document));
     DocumentPanel2.getViewer(document).setPrinting(true);
     DocumentPanel2.getController(document).setPrinting(true);
     
     // A sample skips reloading, so it prints with the image's current content and settings.
     if (!sample){
      document.currentImage.setAntialias(DocumentPanel2.getViewer(document).isAntialias());
      document.currentImage.setRenderOptions(DocumentPanel2.getRenderOptions(document));
      if (DocumentPanel2.getResolution(document) > 0){
       document.currentImage.setResolution(DocumentPanel2.getResolution(document));
       document.currentImage.setResolutionUnit(DocumentPanel2.getResolutionUnit(document));
       // The resolution is written into dp before the copy below is taken, so dp2 carries it too.
       dp.resolution = DocumentPanel2.getResolution(document);
      }
       
      DecodeParams dp2 = dp.copy(true);
       
      document.currentImage.load(document.documentStream, dp.source, dp.source, dp.options, document.extraArgs2, document.extraArgs2, false, document.overlayFilter, dp2, document.currentPage3, document.docLoader, null, document.pageData, DocumentPanel2.getViewer(document).getCacheKey());
       
      // Annotations are layered into the print when the application prints them or separate
      // annotation output is requested.
      if (AppUtil.printAnnotations() || useSepForAnnot){
       document.currentImage.setAnnotationLayer(DocumentPanel2.getViewer(document).getAnnotationLayer(), -1);
      }
     }
     
     Object image = null;
     Object image2 = null;
     Object image3 = null;
     Object image4 = null;
     new ItemMap("docsepproperties1");
     Object graphics3 = null;
     Object largeImage = null;
     Object largeImage2 = null;
     
     if (document.displayPage != null){
      DocumentPanel2.prepareDisplayPage(document, owner);
     }             
     
     // Annotation state is only copied for real prints and only when annotations are enabled.
     if (Environment.annotationsEnabled() && !sample){                             
      document.currentImage.setAnnotationOptions(DocumentPanel2.getViewer(document).getAnnotationOptions());
      document.currentImage.setAnnotations(DocumentPanel2.getViewer(document).getAnnotations(), DocumentPanel2.getViewer(document).getAnnotationScale(), DocumentPanel2.getViewer(document).getAnnotationOrigin(), false);
      document.currentImage.setAnnotationFilter(DocumentPanel2.getViewer(document).getAnnotationFilter());
     }
               
     document.currentImage.setDirectPrint(DocumentPanel2.isDirectPrint(document));
     document.currentImage.setOutputMode(DocumentPanel2.getOutputMode(document)); 
     
     // In range mode 1, stageA becomes true only if at least one page is selected. An all-false
     // selection falls through to the other branches as if no range were set.
     if (AppUtil.getPrintRangeMode() == 1){
      pageArray = DocumentPanel2.getViewer(document).getSelectedPages();  
      stageA = false;
      for (int i = 0; i < pageArray.length; i++){
       if (pageArray[i]){
        stageA = true;
       }
      }
     }        
     
     // Whether startDoc may use a separate thread. It is off for single-threaded or synchronous
     // jobs, and feature flag 148 forces it off.
     boolean flag = !Environment.isSingleThreaded(document.jobName) && !Environment.isSynchronous(document.jobName);
     
     if (FeatureFlags.isSet(148)){
      if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Threading disabled by override");
      flag = false;
     }
     
     // Only direct printing opens a printer document. The title count is 0 for a page selection,
     // the page count for a multi-page extUseful job, and totalCount when it is above 1. Otherwise
     // it is 0.
     if (DocumentPanel2.isDirectPrint(document)){
      if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc1...");
      if (FeatureFlags.isSet(38)) DocumentPanel2.getPrinter(document).reverseMonoColors();
      if (FeatureFlags.isSet(39)) DocumentPanel2.getPrinter(document).forgetPrintSettings();
      if (stageA){
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc2...");
       // started keeps the startDoc result. When it is false, every printing branch in the copy
       // loop is skipped.
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(0), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
      else if (extUseful && document.hasMultiplePages()){
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc3...");
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(document.countPages(true)), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
      else if (totalCount > 1){
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc4...");
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(totalCount), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
      else{
       if (debug) AppUtil.trace(document.jobName, System.currentTimeMillis() + "p86: StartDoc5...");
       started = DocumentPanel2.getPrinter(document).startDoc(document.getTitleWithCount(0), flag);
       DocumentPanel2.setDocStarted(document, true);
      }
     }      
     
     if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: StartDoc6...");
                
     int actualCount = 0;
     
     // Clamped to at least 1, so one pass always runs even when maxPage is 0 or negative.
     int max = java.lang.Math.max(maxPage, 1);
     
     // Labelled so that a cancel seen inside a page loop can leave all remaining copies, not just
     // the current page loop.
     copyLoop:
     for (int i = 0; i < max && DocumentPanel2.isPrinting(document); i++){    
      // This branch needs a started document, totalCount above 0, no range selection and no
      // sample. selections must then hold at least countPages(true) entries, indexed from 0.
      if (started && totalCount > 0 && !stageA && !sample){
       if (forceSeparate){
        int pageCount = document.countPages(true);
        
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageA...");
        
        // forceSeparate prints in reverse. First comes a separator with index pageCount, then for
        // each page a separator with index p - 1 before the page itself.
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
        
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageB...");
        
        for (int p = pageCount; p > 0 && !document.aborted2 && DocumentPanel2.isPrinting(document); p--){    
         // p is 1-based while selections is 0-based. With 3 pages, p runs 3, 2, 1 and reads
         // selections[2], [1], [0].
         if (selections[p - 1]){
          printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
          
          document.currentImage.flush();
          // flush comes before gotoPage so the next page is not drawn from the previous page's
          // buffers.
          document.currentImage.gotoPage(p, 2); 
          
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageA...");
          
          if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
           document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
          }
          else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
           
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageB...");
          
          if (document.currentImage != null) document.currentImage.setPending(false);
         } 
         // A cancel only ends this page loop. The check below then leaves the copy loop.
         if (document.currentImage != null && document.currentImage.isCancelled()) break;
        }
       }
       else{
        int pageCount = document.countPages(true);
        for (int p = 1; p < pageCount + 1 && !document.aborted2 && DocumentPanel2.isPrinting(document); p++){    
         if (selections[p - 1]){
          
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageC...");
  
          printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
                                                                        
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageD...");
  
          document.currentImage.flush();
          document.currentImage.gotoPage(p, 2); 
          
          if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageC...");
          
          if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
           document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
          }
          else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
       
          if (DocumentPanel2.getSettings(owner).isDebug()){
           Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageD...");
          }
          
          if (document.currentImage != null) document.currentImage.setPending(false);
         }
         if (document.currentImage != null && document.currentImage.isCancelled()) break;
        }
        
        // This leaves every copy and also skips the trailing separator.
        if (document.currentImage != null && document.currentImage.isCancelled()) break copyLoop;
        
        // The trailing separator uses index pageCount, one past the last 0-based page.
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
       }
       
       if (document.currentImage != null && document.currentImage.isCancelled()) break;
       
       // Note pages follow the document pages. The current printer page is ended first, and only
       // once through the shared page-ended flag, so notes start on a fresh sheet.
       if (DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrintNotes(document)){
        if (!Environment.isPageEnded()){ 
         DocumentPanel2.getPrinter(document).endPage();
         Environment.setPageEnded(true);
        }
        
        int trigger = 0;
        AnnotationSet annotations = DocumentPanel2.getViewer(document).getAnnotations();
  
        if (annotations != null){
         boolean disabledAnnotations2 = DocumentPanel2.getViewer(document).showDisabledAnnotations();
         int pageCount = document.countPages(true);
         for (int i2 = 0; i2 < pageCount && DocumentPanel2.isPrinting(document); i2++){ 
          if (selections[i2]){
           // Annotations are fetched per 1-based page number and filtered by the viewer's user,
           // group, disabled setting and note filter.
           Annotation[] anArray = annotations.getAnnotations(i2 + 1, 8, true, DocumentPanel2.getViewer(document).getAnnotationUser(), DocumentPanel2.getViewer(document).getAnnotationGroup(), disabledAnnotations2, document.isNoteFilterOn());
           int length2 = anArray.length;
            
           String[] keyArray = new String[length2]; 
           String[] valueArray = new String[length2];
          
           for (int i4 = 0; i4 < length2; i4++){
            keyArray[i4] = anArray[i4].getTitle();
            valueArray[i4] = anArray[i4].getText();
           }
             
           if (length2 > 0){
            // trigger makes sure startNoteAnnotationPages runs once, and only when some page has
            // annotations. endNoteAnnotationPages is called only if it ran.
            if (trigger == 0){
             printerInterface.startNoteAnnotationPages(DocumentPanel2.getSettings(document), document.jobName);
             trigger = 1;
            }
            printerInterface.printNoteAnnotationPageText(DocumentPanel2.getSettings(document), i2 + 1, keyArray, valueArray, document.jobName, pageCount);
           }
          }
         }
        
         if (trigger != 0){
          printerInterface.endNoteAnnotationPages();
         }
        }
       }                   
      }
      else if (started && extUseful && !stageA && !sample){
       // In the extUseful branch, every page is printed and selections are not consulted.
       if (forceSeparate && DocumentPanel2.isPrinting(document)){
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageE...");
         
        int pageCount = document.countPages(true);
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
         
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageF...");
  
        for (int p = pageCount; p > 0 && !document.aborted2 && DocumentPanel2.isPrinting(document); p--){    
         printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
                                                                        
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2); 
          
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageE...");
          
         if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
          document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         }
         else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
           
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageF...");
          
         if (document.currentImage != null) document.currentImage.setPending(false);
        }
       }
       else if (DocumentPanel2.isPrinting(document)){  
        int pageCount = document.countPages(true);
         
        for (int p = 1; p < pageCount + 1 && !document.aborted2 && DocumentPanel2.isPrinting(document); p++){    
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageG...");
          
         printSeparatorPage(job, printerInterface, tiling, extUseful, p - 1, document.getPageUrl(p - 1), pageCount);
       
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageH...");
                                                                        
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2); 
          
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageG...");
          
         if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
          document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         }
         else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
           
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageH...");
          
         if (document.currentImage != null) document.currentImage.setPending(false);
          
         if (document.currentImage != null && document.currentImage.isCancelled()) break;
        }

        if (document.currentImage != null && document.currentImage.isCancelled()) break copyLoop;
         
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageI...");
         
        printSeparatorPage(job, printerInterface, tiling, extUseful, pageCount, document.getPageUrl(pageCount), pageCount);
       
        if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print Sep PageJ...");
       }
       
       if (DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrintNotes(document) && DocumentPanel2.isPrinting(document)){
        if (!Environment.isPageEnded()){ 
         DocumentPanel2.getPrinter(document).endPage();
         Environment.setPageEnded(true);
        }
        
        int trigger = 0;
        AnnotationSet annotations = DocumentPanel2.getViewer(document).getAnnotations();
  
        if (annotations != null){
         boolean disabledAnnotations2 = DocumentPanel2.getViewer(document).showDisabledAnnotations();
         // Annotations are refreshed before they are collected for the note pages in this branch.
         DocumentPanel2.getViewer(document).refreshAnnotations();
         int pageCount = document.countPages(true);
         for (int i2 = 0; i2 < pageCount && DocumentPanel2.isPrinting(document); i2++){ 
          Annotation[] anArray = annotations.getAnnotations(i2 + 1, 8, true, DocumentPanel2.getViewer(document).getAnnotationUser(), DocumentPanel2.getViewer(document).getAnnotationGroup(), disabledAnnotations2, document.isNoteFilterOn());
          int length2 = anArray.length;
           
          String[] keyArray = new String[length2]; 
          String[] valueArray = new String[length2];
         
          for (int i4 = 0; i4 < length2; i4++){
           keyArray[i4] = anArray[i4].getTitle();
           valueArray[i4] = anArray[i4].getText();
          }
            
          if (length2 > 0){
           if (trigger == 0){
            printerInterface.startNoteAnnotationPages(DocumentPanel2.getSettings(document), document.jobName);
            trigger = 1;
           }
           printerInterface.printNoteAnnotationPageText(DocumentPanel2.getSettings(document), i2 + 1, keyArray, valueArray, document.jobName, pageCount);
          }
         }
        
         if (trigger != 0){
          printerInterface.endNoteAnnotationPages();
         }
        }
       }                   
      }
      else if (started && DocumentPanel2.isPrinting(document)){
       boolean allow2 = true;
       
       // Range printing first prints the displayed page with the region's last flag true. It then
       // prints each selected page with that flag false.
       if (AppUtil.getPrintRangeMode() == 1 && !sample && stageA && DocumentPanel2.isPrinting(document)){
        if (printerInterface != null && DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrinting(document)){
         IntHolder[] ar2 = DocumentPanel2.getViewer(document).getPageRanges();
         
         // applyPageRange sets the region values that the getRegion calls below read for that
         // page.
         DocumentPanel2.applyPageRange(document, ar2, document.getDisplayedPage());
         
         document.currentImage.setPrintRegion(true, DocumentPanel2.getRegionX(document), DocumentPanel2.getRegionY(document), DocumentPanel2.getRegionWidth(document), DocumentPanel2.getRegionHeight(document), true, true);
         int p = document.getDisplayedPage();
         
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2); 
         
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageK...");
         
         document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageL...");

         // pageArray is non-null here because stageA is only set where it was assigned.
         for (int p2 = 0; p2 < pageArray.length && DocumentPanel2.isPrinting(document); p2++){
          if (pageArray[p2]){
           DocumentPanel2.applyPageRange(document, ar2, p2 + 1);
           
           document.currentImage.setPrintRegion(true, DocumentPanel2.getRegionX(document), DocumentPanel2.getRegionY(document), DocumentPanel2.getRegionWidth(document), DocumentPanel2.getRegionHeight(document), true, false);
           document.currentImage.flush();
           document.currentImage.gotoPage(p2 + 1, 2); 
           
           if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageM...");
           
           document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);        
           
           if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageN...");
           
           if (document.currentImage != null) document.currentImage.setPending(false);
          }
          if (document.currentImage != null && document.currentImage.isCancelled()) break;
         }
          
         if (DocumentPanel2.isDirectPrint(document) && DocumentPanel2.isPrintNotes(document) && DocumentPanel2.isPrinting(document)){
          if (!Environment.isPageEnded()){ 
           DocumentPanel2.getPrinter(document).endPage();
           Environment.setPageEnded(true);
          }
          
          int trigger = 0;
          AnnotationSet annotations = DocumentPanel2.getViewer(document).getAnnotations();
          
          if (annotations != null){
           boolean disabledAnnotations2 = DocumentPanel2.getViewer(document).showDisabledAnnotations();
           
           for (int i2 = 0; i2 < pageArray.length && DocumentPanel2.isPrinting(document); i2++){ 
            Annotation[] anArray = annotations.getAnnotations(i2 + 1, 8, true, DocumentPanel2.getViewer(document).getAnnotationUser(), DocumentPanel2.getViewer(document).getAnnotationGroup(), disabledAnnotations2, document.isNoteFilterOn());
            int length2 = anArray.length;
              
            String[] keyArray = new String[length2]; 
            String[] valueArray = new String[length2];
           
            for (int i4 = 0; i4 < length2; i4++){
             keyArray[i4] = anArray[i4].getTitle();
             valueArray[i4] = anArray[i4].getText();               
            }
              
            if (length2 > 0){
             if (trigger == 0){
              printerInterface.startNoteAnnotationPages(DocumentPanel2.getSettings(document), document.jobName);
              trigger = 1;
             }
             // Note pages loop over pageArray, but the page total passed is the document page
             // count.
             int pageCount21 = document.countPages(true);
             printerInterface.printNoteAnnotationPageText(DocumentPanel2.getSettings(document), i2 + 1, keyArray, valueArray, document.jobName, pageCount21);
            }
           }
           
           if (trigger != 0){
            printerInterface.endNoteAnnotationPages();
           }
          }
         }
         
         // The print region is reset and allow2 cleared, so the single displayed-page print below
         // does not repeat the range output.
         document.currentImage.setPrintRegion(false, 0, 0, 0, 0, false, false);
         allow2 = false; 
        }
        else document.currentImage.setSelectedPages(DocumentPanel2.getViewer(document).getSelectedPages());
       }
       
       if (document.currentImage != null && document.currentImage.isCancelled()) break;
       
       if (allow2 && DocumentPanel2.isPrinting(document)){
        int pageCount = document.countPages(true);
        
        // The separator takes the 0-based index of the displayed page.
        printSeparatorPage(job, printerInterface, tiling, extUseful, document.getDisplayedPage() - 1, document.getPageUrl(document.getDisplayedPage() - 1), pageCount);
        // A sample prints the image as it stands, without flushing or moving to a page.
        if (!sample){
         int p = document.getDisplayedPage();
           
         document.currentImage.flush();
         document.currentImage.gotoPage(p, 2);
        }
          
        if (DocumentPanel2.isPrinting(document)){
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageO...");
                      
         if (printerInterface != null && DocumentPanel2.isDirectPrint(document)){
          document.currentImage.print(job, printerInterface, null, tiling, printerInterface.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
         }                   
         else document.currentImage.print(job, null, job.getGraphics(), tiling, job.getPageDimension(), true, extUseful, actualCount, null, useSepForAnnot);
          
         if (document.currentImage != null) document.currentImage.setPending(false);
          
         if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print PageP...");
        }
       }
      }
       
      // This runs after every copy, so the next copy starts with no pending page.
      if (document.currentImage != null) document.currentImage.setPending(false);
     }   
    }
    catch (Exception ex){
     // Any exception marks the result as failed for printFinished, and printing stops for every
     // remaining copy.
     flag2 = false;
     AppUtil.reportError(ex, "Print Problem", owner, 5, null, document.jobName);
    }
    
    try{
     // Pointer mode 7 is set only when the job was neither aborted nor cancelled.
     if (!document.aborted2 && !document.cancelled3){
      if (DocumentPanel2.getViewer(document) != null) DocumentPanel2.getViewer(document).setMode(7);
      if (DocumentPanel2.getController(document) != null) DocumentPanel2.getController(document).setMode(7);
     }                
    }
    catch (Exception ex){
    }
    DocumentPanel2.refreshState(document);
    document.setMessage("");
   }
   finally{
    // restore the viewer and report the result, also when printing failed
    DocumentPanel2.fireEvent(document, new EventFlag(this, 11, document.getDisplayedPage()));
    DocumentPanel2.refreshState(document);
    
    // job.end has its own try so a failure there still lets the image be released.
    try{
     if (job != null){
      job.end();
      job = null;
     }
    }
    catch (Exception ex){
     if (AppUtil.isDebug()) ex.printStackTrace();
    }
    DocumentPanel2.refreshState(document);
    
    try{
     if (document.currentImage != null){
      document.currentImage.endPrint();
      // For a sample only endPrint runs, and the other release calls are skipped. The reference is
      // dropped either way.
      if (!sample){
       document.currentImage.clear();
       document.currentImage.disposeImages();
       document.currentImage.stop();
       document.currentImage.releaseResources();
      }
      document.currentImage = null;
     }
    }
    catch (Exception ex){
    }
    DocumentPanel2.closeCachedCalc(document);

    if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print CloseA...");
    
    DocumentPanel2.closePrinter(document);
    
    if (debug) Log.debug(document.jobName, System.currentTimeMillis() + "p86: Print CloseB...");
    
    try{
     if (DocumentPanel2.getViewer(document) != null) DocumentPanel2.getViewer(document).setPrinting(false);
     if (DocumentPanel2.getController(document) != null) DocumentPanel2.getController(document).setPrinting(false);
    }
    catch (Exception ex){
    }
    
    // Defaults to 1 when no image is left to ask or the query throws.
    int pagesPrinted = 1;
    
    try{
     if (document.currentImage != null) pagesPrinted = document.currentImage.getPrintedPageCount();
    }
    catch (Exception ex){
    }
    
    // Success requires both no exception and no abort.
    owner.printFinished(pagesPrinted, flag2 && !document.aborted2);
    owner = null;
    
    // Message 382 is shown after an abort and 381 otherwise.
    if (document.aborted2) document.setMessage(DocumentPanel2.getString(document, 382) + ".");   
    else document.setMessage(DocumentPanel2.getString(document, 381) + ".");
    
    // The print thread is cleared so a new print can be scheduled.
    DocumentPanel2.setPrintThread((NamedPrintThread) null); 
    
    // Reset after reporting, so the abort still counts for this job's result but does not carry
    // over to the next one.
    document.aborted2 = false;
    
    if (DocumentPanel2.getViewer(document) != null) DocumentPanel2.getViewer(document).setEnabled(true);
    if (DocumentPanel2.getController(document) != null) DocumentPanel2.getController(document).setEnabled(true);
    
    // Event 11 is fired again once the viewer and controller are enabled, so listeners see the
    // restored state.
    DocumentPanel2.fireEvent(document, new EventFlag(this, 11, document.getDisplayedPage()));
   }
  }
 }
}
