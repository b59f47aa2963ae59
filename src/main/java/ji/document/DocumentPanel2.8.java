package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;
import app.annotate.Annotation;
import app.annotate.AnnotationLoader;
import app.annotate.AnnotationSet;
import app.annotate.AnnotationStyle;
import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.burn.jiBurnerListener;
import ji.ext.ViewState;
import ji.filter.Filter;
import ji.font.FontSettings;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.Image2;
import app.image.IntHolder;
import ji.io.ByteSink;
import ji.io.FileManager;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.EditEvent;
import ji.v1event.EventFilter;
import ji.v1event.EventFlag;
import ji.v1event.EventHandler;
import ji.v1event.ProgressListener;
import ji.v1event.RenderJob;
import ji.v1event.ScrollListener;
import ji.v1event.ValueListener;
import ji.wang.WangTypes;

/**
 * Display panel that hands most work to two helpers: engine renders the main page and noteHandler
 * lays out the thumbnails. Most public methods do nothing, or return false or null, while the
 * needed helper is null, and most swallow exceptions so that a failure in one helper never reaches
 * the caller.
 */
public class DocumentPanel2 extends jiPanel implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener {
   public StandardFonts standardFonts = new StandardFonts();
   private int pageCount = 0;
   public Object document = null;
   private IntHolder[] pageImages = null;
   public Filter overlayFilter = null;
   public Filter currentRenderer = null;
   public Filter cachedRenderer = null;
   public static ByteSink sharedSink = null;
   public ItemMap docProperties;
   public UrlLoader urlLoader = null;
   public Image2 displayPage = null;
   public boolean loaded = false;
   public Object[] extraArgs = null;
   private boolean invalid = false;
   private int currentPage;
   private int thumbWidth = 30;
   private int thumbHeight = 30;
   private Image2 engine = null;
   private PageLayout noteHandler = null;
   private BevelPanel drawer = null;
   private SplitterPane arrowButton = null;
   private int viewMode = -1;
   private ItemMap bookmarks;
   private boolean collate = false;
   private int pageIndex = -1;
   private boolean generating = false;
   private boolean thumbsDone = false;
   private boolean active = false;
   private boolean autoScroll = false;
   private boolean sheetDone = false;
   private boolean selectPending = false;
   private static FileManager fileManager = null;
   private boolean bookmarkAdded = false;
   private boolean suspended = false;
   private NamedThread generatorThread = null;
   private PrintTask printTask = null;
   private boolean layoutDone = false;
   private boolean renderingBusy = false;
   private boolean pageChanged = false;
   private DocumentPanel context = null;
   private boolean closed = false;
   private boolean locked = false;
   private String title = null;
   public String jobName = null;
   private boolean autoRefresh = true;
   private DecodeParams cachedImage = null;
   private Filter annotFilter = null;
   private String pageLabel = null;
   private boolean dirty = false;
   private boolean fpDirty = false;
   private RenderLoop renderLoop = null;
   private ItemMap pageProps = null;
   private EventHandler eventQueue = null;
   private boolean paused = false;
   private boolean cancelled = false;
   private boolean busy = false;
   private boolean opened = false;
   private boolean errorShown = false;
   private ViewState documentHandle = null;
   private Dimension pageSize = null;
   private String documentName = null;
   private NamedThread loaderThread = null;
   final Object lock = new Object();
   private int generationCount = 0;
   private boolean firstDraw = false;
   private int lastDrawn = 0;
   private boolean layoutPending = false;
   private boolean disposing = false;
   private boolean repaintEnabled = true;
   private ItemMap annotTemplates = null;
   private String pageCaption = null;
   private Filter outputFilter = null;
   private Filter pageFilter = null;
   private Filter headerFilter = null;
   private DecodeParams outputPage = null;
   private DecodeParams secondOutputPage = null;
   private DecodeParams previewImage = null;
   private boolean[] pageFlags = null;

   public final boolean checkOption(String name, String symbol) {
      if (this.engine != null) {
         return this.engine.checkOption(name, symbol);
      }

      return false;
   }

   public final boolean checkOptionWith(String name, String symbol, String kind, boolean enabled) {
      if (this.engine != null) {
         return this.engine.checkOptionWith(name, symbol, kind, enabled);
      }

      return false;
   }

   public final void setRenderEnabled(boolean enabled) {
      if (this.engine != null) {
         this.engine.setRenderFlag(enabled);
      }
   }

   public final boolean hasEntry(String name) {
      if (this.engine != null) {
         return this.engine.hasEntry(name);
      }

      return false;
   }

   public final boolean checkPair(int cmd1, int cmd2) {
      if (this.engine != null) {
         return this.engine.checkPair(cmd1, cmd2);
      }

      return false;
   }

   public final boolean drawText(int page, Color color, Color backColor, String fontName, FontSettings fontSettings, int xOffset, int yOffset, String outlineKey, String fillKey, String text, AnnotationStyle style) {
      if (this.engine != null) {
         return this.engine.drawText(page, color, backColor, fontName, fontSettings, xOffset, yOffset, outlineKey, fillKey, text, style);
      }

      return false;
   }

   public final void startBurn(jiBurnerListener listener, String landscapeKey, int numImages, int imageIndex) {
      if (this.engine != null) {
         this.engine.startBurn(listener, landscapeKey, numImages, imageIndex);
      }
   }

   public final void clearSelection3() {
      if (this.engine != null) {
         this.engine.clearSelection(false);
      }
   }

   public final void refreshView4() {
      if (this.engine != null) {
         this.engine.refreshView();
      }
   }

   public final void stopThumbnails() {
      try {
         if (this.noteHandler != null) {
            this.noteHandler.stopThumbs();
         }
      } catch (Exception var2) {
      }

   }

   public final void startThumbnails() {
      try {
         if (this.noteHandler != null) {
            this.noteHandler.startThumbs();
         }
      } catch (Exception var2) {
      }

   }

   /**
    * The noteHandler applies the page only when the engine did not report that it handled it. When
    * thumbnails are shown (viewMode not 0), they are laid out again and refreshed afterwards.
    */
   public final void applyPage(AnnotationSet annotations, ItemMap properties, Object state, boolean replace) {
      try {
         boolean done = false;
         if (this.engine != null) {
            done = this.engine.applyPage(annotations, properties, state, replace);
         }

         if (this.noteHandler != null) {
            if (!done) {
               this.noteHandler.applyPage(annotations, properties, state, replace);
            }

            if (this.viewMode != 0) {
               this.engine.setThumbnailBusy(true);
               this.noteHandler.layoutPages();
               this.fpDirty = true;
               this.thumbsDone = true;
               this.engine.refreshEngine();
               this.refreshThumbnails();
            }
         }
      } catch (Exception var7) {
      }

   }

   public final void updateViewState() {
      try {
         if (this.engine != null) {
            this.engine.updateView();
         }
      } catch (Exception var2) {
      }

   }

   public final void updateLayout() {
      try {
         if (this.engine != null) {
            this.engine.layoutEngine();
         }
      } catch (Exception var2) {
      }

   }

   public final void resetThumbnails() {
      try {
         if (this.noteHandler != null) {
            this.noteHandler.resetLayout();
         }
      } catch (Exception var2) {
      }

   }

   public final AnnotationSet currentPageInfo() {
      try {
         return this.engine != null ? this.engine.getMainAnnotationSet() : null;
      } catch (Exception var2) {
         return null;
      }
   }

   public final AnnotationSet thumbnailPage() {
      try {
         return this.noteHandler != null ? this.noteHandler.getActiveAnnotationSet() : null;
      } catch (Exception var2) {
         return null;
      }
   }

   public final AnnotationSet getPageInfo(int index) {
      try {
         return this.engine != null ? this.engine.getAnnotationSetAt(index) : null;
      } catch (Exception var3) {
         return null;
      }
   }

   /**
    * Two separate try blocks, so a failure while clearing the engine viewport still lets the
    * thumbnail layout refresh.
    */
   public final void refreshAll() {
      try {
         if (this.engine != null) {
            this.engine.clearViewport();
         }
      } catch (Exception var3) {
      }

      try {
         if (this.noteHandler != null) {
            this.noteHandler.refreshLayout();
         }
      } catch (Exception var2) {
      }

   }

   public final Object getDocumentState() {
      try {
         return this.engine != null ? this.engine.getPageObject() : null;
      } catch (Exception var2) {
         return null;
      }
   }

   public final ItemMap getPageProps() {
      try {
         return this.engine != null ? this.engine.getItemMap() : null;
      } catch (Exception var2) {
         return null;
      }
   }

   public final AnnotationSet getCurrentInfo() {
      try {
         return this.engine != null ? this.engine.getSecondaryAnnotationSet() : null;
      } catch (Exception var2) {
         return null;
      }
   }

   public final void invalidateAll() {
      try {
         if (this.engine != null) {
            this.engine.invalidateEngine();
         }

         if (this.noteHandler != null) {
            this.noteHandler.invalidateLayout();
         }
      } catch (Exception var2) {
      }

   }

   /**
    * Registers markedText with the file manager at most once until removeBookmark() runs. A name
    * already known only gains another reference; an unknown name is created first. Null text and a
    * closed panel are ignored.
    */
   private final void addBookmark(String markedText) {
      if (!this.closed) {
         try {
            if (markedText == null || this.bookmarkAdded) {
               return;
            }

            if (this.hasBookmark(markedText)) {
               fileManager.addFile(markedText);
            } else {
               fileManager.createFile(markedText, markedText);
               fileManager.addFile(markedText);
            }

            this.bookmarkAdded = true;
         } catch (Exception var3) {
         }

      }
   }

   public final boolean hasBookmark(String markedText) {
      boolean found = false;

      try {
         if (fileManager.countFile(markedText) > 0) {
            found = true;
         }
      } catch (Exception var4) {
      }

      return found;
   }

   /**
    * Removes one reference and deletes the file only when no references remain. The page is
    * reported again even when the removal failed or nothing was added, and the context's secondary
    * key, if present, is reported too.
    */
   private final void removeBookmark(String markedText) {
      if (!this.closed) {
         try {
            if (markedText != null && this.bookmarkAdded) {
               fileManager.removeFile(markedText);
               if (!this.hasBookmark(markedText)) {
                  fileManager.deleteFile(markedText);
               }

               this.bookmarkAdded = false;
            }
         } catch (Exception var3) {
         }

         this.reportPage(markedText);
         if (this.context.getSecondaryKey() != null) {
            this.reportPage("" + this.context.getSecondaryKey());
         }

      }
   }

   private final void reportPage(String name) {
      try {
         // Blank names, and contexts not allowed by AppUtil, are skipped. Failures are printed and
         // never passed on to the caller.
         if (!AppUtil.isBlank(name) && AppUtil.isAllowedFor(this.context)) {
            AnnotationLoader.load(this.jobName, this.context, name);
         }
      } catch (Exception var3) {
         var3.printStackTrace();
      }

   }

   /**
    * Both helpers share one try block, so if the engine call throws, the noteHandler's flag is
    * left unchanged.
    */
   public final void setPaused(boolean state) {
      if (!this.closed) {
         try {
            this.engine.setPausedState(state);
            this.noteHandler.setLayoutFlag(state);
         } catch (Exception var3) {
         }

      }
   }

   public final void setPrinting(boolean state) {
      try {
         this.engine.setPrintingFlag(state);
      } catch (Exception var3) {
      }

   }

   public void setEnded(boolean msg) {
      if (!this.closed) {
         // sheetDone gates generation, fingerprints, page display and thumbnail refresh.
         this.sheetDone = msg;
         this.engine.setEndedFlag(msg);
         if (this.noteHandler != null) {
            this.noteHandler.setLayoutEnd(msg);
         }

      }
   }

   public final boolean isReady2() {
      try {
         if (this.context != null) {
            return this.context.isReady();
         }
      } catch (Exception var2) {
      }

      return false;
   }

   /**
    * Generation needs both sheetDone and autoScroll, and does nothing once the context is ready.
    * In synchronous mode it runs on the calling thread. Otherwise only one generator thread exists
    * at a time: a live task is signalled instead of a second one being started.
    */
   public final void startGeneration() {
      if (this.sheetDone && this.autoScroll) {
         this.getSize();
         if (!this.isReady2()) {
            if (AppUtil.isSynchronous()) {
               this.generatePages();
            } else if (this.printTask == null) {
               if (FeatureFlags.isEnabled(142)) {
                  this.printTask = new CountedPageGenerator();
               } else {
                  this.printTask = new PageGenerateTask();
               }

               this.generatorThread = new NamedThread(this.jobName, this.printTask);
               this.generatorThread.start();
            } else {
               this.printTask.signal();
            }

         }
      }
   }

   public Object getSavedState() {
      return this.engine.getSavedViewState();
   }

   public String[] getPageNames() {
      return this.engine.getPageNames();
   }

   public String getDocumentTitle() {
      return this.engine.getDocumentTitle();
   }

   /**
    * The generating flag turns nested calls into no-ops and is always cleared in finally. viewMode
    * 0 has no thumbnails, so fingerprints are started instead. thumbsDone is false until the
    * engine refresh has run.
    */
   public final void generatePages() {
      if (this.document != null && this.sheetDone && !this.generating) {
         try {
            this.generating = true;
            this.thumbsDone = false;
            if (this.viewMode != 0) {
               this.engine.setThumbnailBusy(true);
               this.noteHandler.layoutPages();
               this.fpDirty = true;
               this.engine.refreshEngine();
               this.thumbsDone = true;
               if (AppUtil.isTraceOn()) {
                  Log.debug(this.jobName, "Gen thumbs (0)...");
               }

               this.refreshThumbnails();
            } else {
               if (AppUtil.isTraceOn()) {
                  Log.debug(this.jobName, "Gen fp (0)...");
               }

               this.startFingerprints();
            }
         } catch (Exception var1) {
         } finally {
            this.generating = false;
            if (AppUtil.isTraceOn()) {
               Log.debug(this.jobName, "Gen thumbs/fp done.");
            }

         }
      }
   }

   /**
    * The displayed page is 1-based, so its image state sits at index page - 1. States 0 to 3 map
    * to messages 399 to 402, and any other value leaves the text empty. A non-zero pending count
    * is appended to the text.
    */
   private final void updateStatusText() {
      try {
         int numPages = this.getPageCount();
         if (this.getDisplayedPage() > 0 && numPages > 0) {
            String pgx = "";
            if (AppUtil.getLogLevel() == 1 && this.pageImages != null) {
               switch (this.pageImages[this.getDisplayedPage() - 1].value) {
                  case 0:
                     pgx = this.getMessage(399);
                     break;
                  case 1:
                     pgx = this.getMessage(400);
                     break;
                  case 2:
                     pgx = this.getMessage(401);
                     break;
                  case 3:
                     pgx = this.getMessage(402);
               }
            } else {
               pgx = AppUtil.formatPageLabel(this.getDisplayedPage(), this.getPageCount(), this.jobName);
            }

            if (this.engine.getPendingCount() != 0) {
               pgx = new StringBuffer(String.valueOf(pgx)) + ", " + this.getMessage(304) + " " + this.engine.getPendingCount() + "'";
            }

            this.setMessage(pgx + "...");
         } else {
            this.setMessage("");
         }
      } catch (Exception var2) {
      }

   }

   public void setSecondaryFilter(Filter renderer) {
      this.currentRenderer = renderer;
   }

   /**
    * Compares by identity against the two output pages only. Null never matches.
    */
   public final boolean isOutputPage(DecodeParams page) {
      if (page != null) {
         if (page == this.outputPage) {
            return true;
         }

         if (page == this.secondOutputPage) {
            return true;
         }
      }

      return false;
   }

   /**
    * Each close runs in its own try block, so one failing filter does not keep the others open. A
    * field is cleared only after its close returns.
    */
   private final void closeOutputs() {
      try {
         if (this.outputFilter != null) {
            this.outputFilter.close(this.outputPage, this.context);
            this.outputFilter = null;
         }
      } catch (Exception var4) {
      }

      try {
         if (this.pageFilter != null) {
            this.pageFilter.close(this.secondOutputPage, this.context);
            this.pageFilter = null;
         }
      } catch (Exception var3) {
      }

      try {
         if (this.headerFilter != null) {
            this.headerFilter.close(this.previewImage, this.context);
            this.headerFilter = null;
         }
      } catch (Exception var2) {
      }

   }

   private final void closeFilters() {
      this.closeOutputs();

      // The overlay filter takes precedence over the current renderer. Each image is aborted
      // before it is closed. The current renderer is cleared in both cases. One try block covers
      // everything, so an exception leaves the remaining filters open.
      try {
         if (this.overlayFilter != null) {
            DecodeParams image = this.engine.getPrimaryImage();
            this.overlayFilter.abort(image);
            this.overlayFilter.close(image, this.context);
            DecodeParams thumbImage = this.noteHandler.getThumbImage();
            this.overlayFilter.abort(thumbImage);
            this.overlayFilter.close(thumbImage, this.context);
            this.overlayFilter = null;
         } else if (this.currentRenderer != null) {
            this.currentRenderer.abort(this.engine.getPrimaryImage());
            this.currentRenderer.close(this.engine.getPrimaryImage(), this.context);
            this.currentRenderer.abort(this.noteHandler.getThumbImage());
            this.currentRenderer.close(this.noteHandler.getThumbImage(), this.context);
         }

         this.currentRenderer = null;
         if (this.cachedRenderer != null) {
            this.cachedRenderer.close(this.noteHandler.getThumbImage(), this.context);
            this.cachedRenderer = null;
         }

         if (this.annotFilter != null) {
            this.annotFilter.close(this.cachedImage, this.context);
            this.annotFilter = null;
         }
      } catch (Exception var4) {
      }

   }

   /**
    * An index that is negative or past the end, or a null pageFlags, yields false instead of
    * throwing.
    */
   private final boolean isPageFlagged(int index) {
      return this.pageFlags != null && index >= 0 && index < this.pageFlags.length ? this.pageFlags[index] : false;
   }

   /**
    * Returns one flag per entry of selected. A null selected gives a single-element array holding
    * the default flag. With perPage, entries that are not selected stay false. Example:
    * {true,false,true} gives {flag0,false,flag2}. Without perPage, every entry gets the default
    * flag.
    */
   public boolean[] computeFlags(boolean[] selected, boolean perPage) {
      boolean[] flags;
      if (selected == null) {
         flags = new boolean[1];
         flags[0] = this.getDefaultFlag();
      } else {
         flags = new boolean[selected.length];
         if (perPage) {
            for(int i = 0; i < selected.length; ++i) {
               if (selected[i]) {
                  flags[i] = this.getFlag(i, perPage);
               }
            }
         } else {
            boolean def = this.getDefaultFlag();

            for(int i = 0; i < selected.length; ++i) {
               flags[i] = def;
            }
         }
      }

      return flags;
   }

   public boolean getFlag(int index, boolean perPage) {
      boolean flag = false;
      // With perPage, the result is false whenever engine is null, even if pageFlags holds a value
      // for that index.
      if (perPage) {
         if (this.engine != null) {
            flag = this.isPageFlagged(index);
         }
      } else {
         flag = this.getDefaultFlag();
      }

      return flag;
   }

   /**
    * The default flag is true only while an overlay filter exists and reports itself active.
    */
   public boolean getDefaultFlag() {
      boolean flag = false;
      if (this.overlayFilter != null) {
         flag = this.overlayFilter.isActive();
      }

      return flag;
   }

   public final void setLocked(boolean locked) {
      this.locked = locked;
   }

   /**
    * Returns true as soon as one child of parent matches. ids limits the match to children whose
    * getIndex(-1) is listed, and a null ids accepts every child. In page range mode 0, any type-1
    * child matches. In other modes, a type-1 child must have state 1. A type-0 child must have a
    * non-zero state, a visible kind, and a set flag for its page. Ids are 1-based, so id 3 checks
    * flag index 2.
    */
   public boolean hasMatchingPage(AnnotationSet parent, boolean option, int[] ids) {
      boolean flag = false;
      boolean selected = this.isSelected();
      if (parent != null) {
         AwtHelper iterator = parent.indexIterator();
         if (AppUtil.getPageRangeMode(option) == 0) {
            for(int i = 0; i < parent.size() && !flag; ++i) {
               Annotation child = parent.getAnnotation(iterator.next());
               if (child.getType() == 1) {
                  if (ids == null) {
                     flag = true;
                  } else {
                     int id = child.getIndex(-1);

                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id) {
                           flag = true;
                        }
                     }
                  }
               }
            }
         } else {
            int mode = AppUtil.getPageRangeMode(option) == 1 ? 1 : 0;

            // The `!flag` condition ends the scan at the first match. Inside the ids loop, a later
            // matching id can still overwrite the result of an earlier one for the same child.
            for(int i = 0; i < parent.size() && !flag; ++i) {
               Annotation child = parent.getAnnotation(iterator.next());
               if (child.getType() == 1) {
                  if (ids == null) {
                     flag = child.getState() == 1;
                  } else {
                     int id = child.getIndex(-1);

                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id) {
                           flag = child.getState() == 1;
                        }
                     }
                  }
               } else if (child.getType() == 0) {
                  int id = child.getIndex(-1);
                  if (ids == null) {
                     flag = child.getState() != 0 && this.getFlag(id - 1, selected) && WangTypes.isVisible(child.getKind());
                  } else {
                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id && this.getFlag(id - 1, selected)) {
                           flag = child.getState() != 0 && WangTypes.isVisible(child.getKind());
                        }
                     }
                  }
               }
            }

            // Fallback when the forward scan found nothing: scan in reverse and accept any child
            // of visible kind. With ids given, the child's page flag must also be set.
            if (!flag) {
               AwtHelper reverse = parent.reverseIterator();

               while(reverse.hasNext() && !flag) {
                  Annotation child = parent.getAnnotationRev(reverse.next());
                  if (WangTypes.isVisible(child.getKind())) {
                     if (ids == null) {
                        flag = true;
                        continue;
                     }

                     int id = child.getIndex(-1);

                     for(int j = 0; j < ids.length; ++j) {
                        if (ids[j] == id && this.getFlag(id - 1, selected)) {
                           flag = true;
                        }
                     }
                  }
               }
            }
         }
      }

      return flag;
   }

   /**
    * The map is rebuilt on every call. Image properties are copied last and can replace the
    * standard keys. If imageToFill is null, the map holds only Page, Document and NumPages.
    */
   private final void fillProperties(DecodeParams imageToFill) {
      try {
         this.docProperties = null;
         this.docProperties = new ItemMap("docproperties2");
         this.docProperties.put("Page", "" + this.currentPage);
         this.docProperties.put("Document", this.document);
         this.docProperties.put("NumPages", new Integer(this.getPageCount()));
         this.docProperties.put("Width", new Integer(imageToFill.width));
         this.docProperties.put("Height", new Integer(imageToFill.height));
         this.docProperties.put("ImageType", imageToFill.imageType);
         this.docProperties.put("FileLength", new Long(imageToFill.fileLength));
         if (imageToFill.properties != null && imageToFill.properties.size() > 0) {
            Enumeration keys = imageToFill.properties.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               this.docProperties.put(key.toString(), imageToFill.properties.get(key));
            }
         }
      } catch (Exception var5) {
      }

   }

   /**
    * Fingerprints start only while rendering is busy. The deferred step checks the remaining
    * conditions.
    */
   private final void startFingerprints() {
      if (!this.locked) {
         if (this.renderingBusy) {
            this.startFingerprintsDeferred();
         }

      }
   }

   private final void startFingerprintsDeferred() {
      if (!this.locked) {
         if (this.renderingBusy && this.sheetDone && this.autoScroll) {
            try {
               // pageChanged stays set until the engine has been moved to currentPage and
               // pageIndex. View modes 5 and 6 do not raise the refresh and pending flags.
               if (this.engine.getCurrentPage() != this.currentPage) {
                  this.pageChanged = true;
               }

               if (this.pageChanged) {
                  this.engine.setPageAndIndex(this.currentPage, this.pageIndex);
                  this.pageChanged = false;
               }

               if (this.viewMode != 5 && this.viewMode != 6) {
                  this.engine.setRefreshFlag(true);
                  this.engine.setPendingFlag(true);
               }
            } catch (Exception var2) {
            }
         }

      }
   }

   private final void showPage(int page, boolean flag) {
      if (this.sheetDone && this.autoScroll && this.renderingBusy) {
         try {
            if (Environment.supportsThumbnails()) {
               this.noteHandler.applyPage(this.currentPageInfo(), this.getPageProps(), this.getDocumentState(), false);
            }

            // When the layout mode equals the requested page value, the layout switches its view
            // directly. Otherwise the page is queued as a one-element request.
            if (this.noteHandler.getLayoutMode() == page) {
               this.noteHandler.setLayoutView(page, flag);
            } else {
               this.showSinglePage(page, flag);
            }
         } catch (Exception var4) {
         }

      }
   }

   private final void refreshPages(Vector pages, boolean flag) {
      if (this.sheetDone && this.autoScroll && this.renderingBusy) {
         try {
            if (Environment.supportsThumbnails()) {
               this.noteHandler.applyPage(this.currentPageInfo(), this.getPageProps(), this.getDocumentState(), false);
            }

            this.queuePages(pages, flag);
         } catch (Exception var4) {
         }

      }
   }

   private final void showSinglePage(int page, boolean flag) {
      if (!this.locked) {
         Vector pages = new Vector();
         pages.addElement(new Integer(page));
         this.queuePages(pages, flag);
      }
   }

   /**
    * Every call starts its own thread. Requests are not merged, and nothing is queued while
    * rendering is idle or the panel is locked.
    */
   private final void queuePages(Vector pages, boolean flag) {
      if (!this.locked) {
         if (this.renderingBusy) {
            try {
               (new NamedThread(this.jobName, new PageRequest(pages, flag))).start();
            } catch (Exception var4) {
            }

         }
      }
   }

   private final void refreshThumbnails() {
      if (!this.locked) {
         if (this.sheetDone && this.autoScroll) {
            try {
               if (this.viewMode != 0) {
                  // A pending selection is applied once and then cleared, before the notes are
                  // refreshed.
                  if (this.selectPending) {
                     this.selectPending = false;
                     this.noteHandler.selectPage(this.currentPage);
                  }

                  this.dirty = true;
                  this.noteHandler.refreshNotes();
               }
            } catch (Exception var2) {
               AppUtil.logError(var2);
            }

         }
      }
   }

   public final void selectThumb(int page) {
      if (this.sheetDone && this.autoScroll) {
         try {
            if (this.viewMode != 0) {
               this.noteHandler.selectPage(page);
            }
         } catch (Exception var3) {
         }

      }
   }

   /**
    * Each command is handled at most once per panel. Marking it first stops a loop when helpers
    * pass the same command back here.
    */
   public final void handleEvent(DocumentCommand e) {
      if (!this.locked) {
         if (!e.isHandledBy(this)) {
            e.markHandledBy(this);
            // Type 14 goes only to the context. Type 4 goes only to the context when feature 7 is
            // on in single-window mode. Otherwise it goes to the thumbnails, then the engine, then
            // the context. All other types reach only the two helpers.
            if (e.getType() == 14) {
               if (this.context != null) {
                  this.context.handleDocEvent(e);
               }
            } else if (e.getType() == 4) {
               if (FeatureFlags.isEnabled(7) && Environment.isSingleWindow()) {
                  if (this.context != null) {
                     this.context.handlePageEvent(e);
                  }

               } else {
                  this.forwardToThumbs(e);
                  this.forwardToEngine(e);
                  if (this.context != null) {
                     this.context.handlePageEvent(e);
                  }

               }
            } else {
               this.forwardToThumbs(e);
               this.forwardToEngine(e);
            }
         }
      }
   }

   private final void forwardToEngine(DocumentCommand e) {
      if (!this.locked) {
         // Commands with target 1 are kept from the engine.
         if (this.engine != null && e.getTarget() != 1) {
            this.engine.handleCommand(e);
         }

      }
   }

   private final void forwardToThumbs(DocumentCommand e) {
      if (!this.locked) {
         // Commands with target 2 are kept from the thumbnails.
         if (this.noteHandler != null && e.getTarget() != 2) {
            this.noteHandler.handleLayoutEvent(e);
         }

      }
   }

   public final void resetThumbState() {
      if (this.noteHandler != null) {
         this.noteHandler.flushLayout();
      }
   }

   public final void onEvent(EventFilter e) {
      Object obj = e.getPayload();
      if (obj instanceof DocumentCommand) {
         this.dispatchToListeners2((DocumentCommand)e.getPayload());
      } else if (obj instanceof EventFlag) {
         // Flag 62 is turned into a page event for the page title instead of being passed to the
         // listeners.
         if (((EventFlag)obj).getId() == 62) {
            this.dispatchPageEvent(this.pageTitleValue(), true, true);
         } else {
            this.dispatchToListeners((EventFlag)e.getPayload());
         }
      } else if (obj instanceof EditEvent) {
         this.dispatchToObservers((EditEvent)e.getPayload());
      } else if (obj instanceof RenderJob) {
         this.dispatchDocumentEvent((RenderJob)e.getPayload());
      }
   }

   /**
    * Forwarded flags are always delivered directly. When the event queue is required, the flag is
    * posted instead, with id 47 marked specially. If no queue exists, the flag is dropped.
    */
   private final void dispatch(EventFlag e) {
      if (e.isForwarded()) {
         this.dispatchToListeners(e);
      } else if (AppUtil.isEventQueueRequired()) {
         boolean flag = false;
         if (e.getId() == 47) {
            flag = true;
         }

         if (this.eventQueue != null) {
            this.eventQueue.post(new EventFilter(this, e, flag));
         }
      } else {
         this.dispatchToListeners(e);
      }

   }

   /**
    * Only one loader thread runs at a time. LayoutWaiter clears the field when it ends.
    */
   private final void startLoader() {
      try {
         if (this.loaderThread == null) {
            this.loaderThread = new NamedThread(this.jobName, new LayoutWaiter());
            this.loaderThread.start();
         }
      } catch (Exception var2) {
      }

   }

   /**
    * Generator used when feature 142 is off. It runs once per thread. Calling signal() during a
    * pass makes run() repeat generatePages, so a request that arrives mid-pass is not lost.
    */
   class PageGenerateTask implements Runnable, PrintTask {
      boolean dirty = false;

      public void signal() {
         this.dirty = true;
      }

      public void run() {
         try {
            this.dirty = true;
            if (AppUtil.isTraceOn()) {
               Log.debug(DocumentPanel2.this.jobName, "Gen page (0)...");
            }

            // wait until no other page requests are outstanding
            while(DocumentPanel2.pendingRequestCount() > 0) {
               AppUtil.pauseFor(100, 127, DocumentPanel2.this.jobName);
            }

            if (AppUtil.isTraceOn()) {
               Log.debug(DocumentPanel2.this.jobName, "Gen page (1)...");
            }

            DocumentPanel2.drainRequests();

            // The flag is cleared before each pass. A signal() that arrives during generatePages
            // sets it again and forces one more pass.
            while(this.dirty) {
               this.dirty = false;
               DocumentPanel2.this.generatePages();
            }

            if (AppUtil.isTraceOn()) {
               Log.debug(DocumentPanel2.this.jobName, "Gen page done.");
            }
         } catch (Throwable var5) {
            AppUtil.logError(var5);
         } finally {
            // These run even when generation throws, so the next startGeneration() creates a new
            // task and thread instead of signalling a task that has finished.
            DocumentPanel2.this.generatorThread = null;
            DocumentPanel2.this.printTask = null;
            DocumentPanel2.releaseRequests();
         }

      }
   }

   class PageRequest implements Runnable {
      Vector items = null;
      private boolean enabled;

      public PageRequest(Vector items, boolean enabled) {
         this.items = items;
         this.enabled = enabled;
      }

      public final void run() {
         DocumentPanel2.this.noteHandler.queueItems(this.items, this.enabled);
      }
   }

   /**
    * Generator used when feature 142 is on. It lives until the job is cancelled and counts
    * requests instead of using a single flag. The constructor counts the first request, so the
    * first loop runs at once without waiting for a signal.
    */
   class CountedPageGenerator implements Runnable, PrintTask {
      int pending = 0;

      public CountedPageGenerator() {
         synchronized(this) {
            ++this.pending;
         }
      }

      public void signal() {
         synchronized(this) {
            ++this.pending;
            this.notify();
         }
      }

      private synchronized int getPending() {
         return this.pending;
      }

      private synchronized void clearPending() {
         this.pending = 0;
      }

      public void run() {
         while(!AppUtil.isCancelled(DocumentPanel2.this.jobName)) {
            try {
               if (AppUtil.isTraceOn()) {
                  Log.debug(DocumentPanel2.this.jobName, "Gen page (0)...");
               }

               // The count is reset before each pass, so signals that arrive during generatePages
               // start another pass. Example: two signals during one pass give one extra pass, not
               // two.
               while(this.getPending() > 0) {
                  this.clearPending();
                  DocumentPanel2.this.generatePages();
               }

               synchronized(this) {
                  if (this.getPending() <= 0 && !AppUtil.isCancelled(DocumentPanel2.this.jobName)) {
                     // The wait is bounded at 500 ms, so cancellation is noticed within about half
                     // a second even when no signal() arrives.
                     this.wait(500L);
                  }
               }

               if (AppUtil.isTraceOn()) {
                  Log.debug(DocumentPanel2.this.jobName, "Gen page done.");
               }
            } catch (Throwable var5) {
               AppUtil.logError(var5);
            }
         }
      }
   }

   /**
    * Waits for the panel to be given a size, then either finishes the layout or reports the page
    * as ready.
    */
   class LayoutWaiter implements Runnable {
      public void run() {
         try {
            // Event 63 is dispatched before any waiting, carrying the currently displayed page.
            DocumentPanel2.this.dispatch(new EventFlag(this, 63, DocumentPanel2.this.getDisplayedPage()));
            Dimension s = DocumentPanel2.this.getSize();
            if (s.width <= 0) {
               // wait until the panel has been given a size
               while(s.width <= 0 && !DocumentPanel2.this.isLoadAborted() && DocumentPanel2.this.isLoadRequested() && DocumentPanel2.this.document != null && !DocumentPanel2.this.isReady2()) {
                  AppUtil.pauseFor(500, 2004, DocumentPanel2.this.jobName);
                  s = DocumentPanel2.this.getSize();
               }
            } else {
               AppUtil.pauseFor(200, 2004, DocumentPanel2.this.jobName);
            }

            // Layout is finished here only if the context is not ready yet. Otherwise the load is
            // marked as no longer pending and event 3 reports the displayed page.
            if (!DocumentPanel2.this.isReady2()) {
               DocumentPanel2.this.finishLayout();
            } else {
               DocumentPanel2.this.setLoadPending(false);
               DocumentPanel2.this.dispatch(new EventFlag(this, 3, DocumentPanel2.this.getDisplayedPage()));
            }
         } catch (Exception var5) {
         } finally {
            // Cleared even on failure, so startLoader() can start a new waiter later.
            DocumentPanel2.this.loaderThread = null;
         }

      }
   }
}
