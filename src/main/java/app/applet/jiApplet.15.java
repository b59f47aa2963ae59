package app.applet;

import java.awt.Color;
import java.awt.Point;
import java.net.URL;
import ji.document.DocumentPanel;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

/**
 * Viewer applet embedded into an HTML page. This part holds the JavaScript
 * scripting API for documents, pages, labels and display settings.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {
  private int annotationCount = 0;
  DocumentPanel document = null;

  private String archiveList2 = null;
  private String[] docThumbs = null;
  private String annotationProperties = null;

  // documents
  private String[] docArrayCopy = null; // local copy for openDocumentArray()

  private int currentDocIndex = 0;

  private String errorText = null;

  private String extraInfo = null;

  private String cacheDir2 = null;

  private String cookieDomain = null;

  private String pageCountText = null;
  private String currentPageText = null;

  Object[] pageObjects = null;
  URL[] separatorUrls = null;
  Object[] pageObjectsCache = null;
  String[] appletArgs = null; // normal label texts
  Color[] labelColors = null;
  String[] altLabelTexts = null;
  Color[] altLabelColors = null;
  String[] docLabelTexts = null;
  Color[] docLabelColors = null;

  // prefixed to every scripting log message
  private boolean traceEnabled = false;
  private String statusText = null;

  private static boolean destroying2 = false;

  String logTag = null;

  /**
   * Opens a document list resolved against the code base.
   * 
   * @param userDoc
   *            url to user defined document list file
   * @param resourceIndex
   *            index in list of document to open
   */
  public void openList(String userDoc, int resourceIndex) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: openList(" + userDoc + ", "
          + resourceIndex + ")");
    // Like most entry points here, this does nothing until isReady5() returns true.
    if (isReady5()) {
      Object document = AppUtil.resolveResource(getCodeBase(), userDoc, logTag);
      if (document != null) {
        // resolveResource yields either a name String or a URL. Null means nothing resolved, so
        // nothing is opened. The local variable shadows the field, hence this.document.
        if (document instanceof String) {
          this.document.openListByName((String) document, resourceIndex);
        } else
          this.document.openListByUrl((URL) document, resourceIndex);
      }
    }
  }

  /**
   * Reloads the current list
   */
  public void reloadList() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: reloadList()");
    if (isReady5())
      document.reloadList();
  }

  /**
   * Initializes the file array with the given number of entries (use before
   * openDocumentArray).
   */
  public void initializeDocumentArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializeDocumentArray(" + noEntries
          + ")");
    if (isReady5()) {
      closeDocumentWithMode(false);
      // A negative noEntries throws NegativeArraySizeException here, after the current document
      // has already been closed.
      docArrayCopy = new String[noEntries];
      document.setDocumentList(null);
      // clear global state
      Environment.documentList = null;
      Environment.documentArray = null;
    }
  }

  /**
   * Sets an element of the filename array used in openDocumentArray.
   * 
   * @param value
   *            element value
   * @param index
   *            element index into table
   */
  public void setDocumentArray(String value, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setDocumentArray(" + value + ", "
          + index + ")");
    if (isReady5()) {
      try {
        // An index outside the array, or a call before initializeDocumentArray, drops the value
        // silently.
        docArrayCopy[index] = value;
      } catch (Exception exception) {
        // can occur if setDocumentArray called before initializeDocumentArray()
      }
    }
  }

  /**
   * Opens the filename table, previously defined by initializeDocumentArray and
   * setDocumentArray, at given start offset (1 based).
   */
  public void openDocumentArray(int indexToOpen) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: openDocumentArray(" + indexToOpen
          + ")");
    if (isReady5()) {
      // This is published globally before the checks below. Even a failed open leaves
      // Environment.documentArray pointing at this array, or at null if none was initialized.
      Environment.documentArray = docArrayCopy;
      try {
        if (docArrayCopy != null) { // sanity check filename 0 exists
          // Entry 0 must be non-blank. Otherwise nothing is opened and only an error is logged.
          if (!AppUtil.isBlank(docArrayCopy[0])) {

            // Reset before openDoc is called, so the previous value never carries into the new
            // array.
            currentDocIndex = -1;
            if (FeatureFlags.isEnabled(115)) {
              // Thumbnail names, when set, replace the file names. The flag tells the panel which
              // kind it was given.
              if (docThumbs!=null)
              	document.setDocumentNames(docThumbs,true);
            	else
              	document.setDocumentNames(docArrayCopy,false);
            }

            // The index is 1 based and clamped into the array. With 5 entries, 0 or less opens
            // entry 0, 3 opens entry 2, and 9 opens entry 4.
            openDoc(Math.max(Math.min(indexToOpen - 1, docArrayCopy.length - 1),
                0));
          } else {
            Log.debug(logTag,
                traceEnabled
                    + ">JS: Error - openDocumentArray(), document 0 not defined.");
          }
        } else {
          Log.debug(logTag, traceEnabled
              + ">JS: Error - openDocumentArray(), documents not defined.");
        }
      } catch (Exception exception) {
        // can occur if setDocumentArray called before initializeDocumentArray()
      }
    }
  }

  /**
   * Initializes page table.
   * 
   * @param noEntries
   *            no of entries required in page array
   */
  public void initializePageArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializePageArray(" + noEntries
          + ")");
    if (isReady5()) {
      document.prepareForPageArray();
      closeDocumentWithMode(false);
      pageObjects = new Object[noEntries];
      // With the thumbnail array dropped, openPageArray calls openPages instead of
      // openPagesAndThumbs.
      pageObjectsCache = null;

    }
  }

  /**
   * Create arrays used for prefetch pages and thumbnails.
   * 
   * @param noEntries
   *            Number of entries to create.
   */
  public void initializePageAndThumbsArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializePageAndThumbsArray("
          + noEntries + ")");
    if (isReady5()) {
      closeDocumentWithMode(false);
      pageObjects = new Object[noEntries];
      // Both arrays get the same length, so any valid page index is also valid for its thumbnail.
      pageObjectsCache = new Object[noEntries];
    }
  }

  /**
   * Initializes tables used to hold label strings and colors.
   * 
   * @param noEntries
   *            no of entries required in label arrays.
   */
  public void initializeLabels(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializeLabels(" + noEntries + ")");
    if (isReady5()) {
      appletArgs = new String[noEntries];
      altLabelTexts = new String[noEntries];
      labelColors = new Color[noEntries];
      altLabelColors = new Color[noEntries];
    }
  }

  /**
   * Creates the separator array.
   * 
   * @param noEntries
   *            Number of entries to create.
   */
  public void initializeSeparatorArray(int noEntries) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: initializeSeparatorArray(" + noEntries
          + ")");
    if (isReady5()) {
      // The separator array is not reset by the page or document initializers.
      separatorUrls = new URL[noEntries];
    }
  }

  /**
   * Sets the URL to be used when saving an image.
   * 
   * @param value
   *            URL string.
   */
	public final void setImageSaveURL(String value, int attachmentLen, boolean addRctSettings) {
	    if (FeatureFlags.isEnabled(6))
	    	Log.debug(logTag, traceEnabled + ">JS: setImageSaveURL(" + value +"," + attachmentLen + "," + addRctSettings +")");
		// Besides readiness, this one also checks document for null.
		if (isReady5() && document!= null){
			document.setImageSaveUrl(value,attachmentLen,addRctSettings);
		}
	}  

  /**
   * Clear all label strings and colors.
   */
  public void clearLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: clearLabels()");
    try {
      appletArgs = null;
      altLabelTexts = null;
      // Color entries are nulled before the arrays are dropped. This runs whether or not the
      // viewer is ready.
      if (labelColors != null)
        for (int iIndex = 0; iIndex < labelColors.length; iIndex++)
          labelColors[iIndex] = null;
      if (altLabelColors != null)
        for (int iIndex = 0; iIndex < altLabelColors.length; iIndex++)
          altLabelColors[iIndex] = null;
      labelColors = null;
      altLabelColors = null;
    } catch (Exception exception) {
    }
    // This sits in its own try so the panel is still cleared if dropping the local tables fails.
    try {
      if (document != null) {
        document.setLabels((String[]) null, (Color[]) null, (String[]) null,
            (Color[]) null);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Sets the normal and alternate label text and color at an index.
   * 
   * @param value
   *            normal string value. Empty or null leaves it unchanged.
   * @param colorString
   *            normal color. May be null for no color.
   * @param altValue
   *            alternate string value. Empty or null leaves it unchanged.
   * @param altColorString
   *            alternate color. May be null for no color.
   * @param index
   *            index; value must be between 0 and no labels available-1.
   */
  public void setLabel(String value, String colorString, String altValue,
      String altColorString, int index) {
	    if (FeatureFlags.isEnabled(6))
	      Log.debug(logTag, traceEnabled + ">JS: setLabel(" + value + ", " + colorString + ", " + altValue + ", " + altColorString + ", " + index + ")");

    // Label setters are not gated by isReady5. The arrays are null until initializeLabels and
    // after clearLabels. An out-of-range index or a null array throws, the exception is swallowed,
    // and any remaining assignments in this call are skipped.
    try {
      // Blank text keeps the previous entry, but a null color clears it. setLabel("", null, "",
      // null, 2) leaves both texts at index 2 and removes both colors.
      if (value != null && !AppUtil.isBlank(value)) {
        appletArgs[index] = value;
      }
      if (altValue != null && !AppUtil.isBlank(altValue)) {
        altLabelTexts[index] = altValue;
      }
      if (colorString != null) {
        labelColors[index] = AppUtil.parseColor(colorString);
      } else {
        labelColors[index] = null;
      }
      if (altColorString != null) {
        altLabelColors[index] = AppUtil.parseColor(altColorString);
      } else {
        altLabelColors[index] = null;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Refresh with current labels. A label set is only passed on if it has at
   * least one non-empty entry.
   */
  public void useLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: useLabels()");

    try {
      boolean isNormalLabel = false, isPleasantLabel = false;
      if (appletArgs != null)
        for (int iIndex = 0; iIndex < appletArgs.length; iIndex++)
          if (!AppUtil.isBlank(appletArgs[iIndex])) {
            isNormalLabel = true;
            break;
          }
      if (altLabelTexts != null)
        for (int iIndex = 0; iIndex < altLabelTexts.length; iIndex++)
          if (!AppUtil.isBlank(altLabelTexts[iIndex])) {
            isPleasantLabel = true;
            break;
          }
      String[] textToUse = null;
      String[] altTextToUse = null;
      Color[] colorsToUse = null;
      Color[] altColorsToUse = null;
      // A set whose texts are all blank is passed as null together with its colors, so colors
      // alone never reach the panel.
      if (isNormalLabel) {
        textToUse = appletArgs;
        colorsToUse = labelColors;
      }
      if (isPleasantLabel) {
        altTextToUse = altLabelTexts;
        altColorsToUse = altLabelColors;
      }
      // If document is null, the exception is swallowed and nothing is refreshed.
      document.setLabels(textToUse, colorsToUse, altTextToUse, altColorsToUse);
    } catch (Exception exception) {
    }
  }

  /**
   * Clears all doclabels.
   */
  public void clearDocLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: clearDocLabels()");
    try {
      docLabelTexts = null;
      if (docLabelColors != null)
        for (int iIndex = 0; iIndex < docLabelColors.length; iIndex++)
          docLabelColors[iIndex] = null;
      docLabelColors = null;
    } catch (Exception exception) {
    }
    try {
      if (document != null) {
        document.setDocLabels((String[]) null, (Color[]) null);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Initializes tables used to hold doclabel strings and colors.
   * 
   * @param noEntries
   *            no of entries required in doclabel arrays.
   */
  public void initializeDocLabels(int noEntries) {
    try {
      if (FeatureFlags.isEnabled(6))
        Log.debug(logTag, traceEnabled + ">JS: initializeDocLabels(" + noEntries
            + ")");
      if (isReady5()) {
        docLabelTexts = new String[noEntries];
        docLabelColors = new Color[noEntries];
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Sets doclabel index to string value.
   * 
   * @param value
   *            normal string value. Empty or null leaves it unchanged.
   * @param colorString
   *            normal color. May be null for no color.
   * @param index
   *            index; value must be between 0 and no labels available-1.
   */
  public void setDocLabel(String value, String colorString, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setDocLabel(" + value + ", "
          + colorString + ", " + index + ")");
    try {
      if (value != null && !AppUtil.isBlank(value)) {
        docLabelTexts[index] = value;
      }
      // As with setLabel, a null color clears the entry while blank text keeps the old one.
      if (colorString != null) {
        docLabelColors[index] = AppUtil.parseColor(colorString);
      } else {
        docLabelColors[index] = null;
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Refresh with current doclabels.
   */
  public void useDocLabels() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: useDocLabels()");
    try {
      boolean isNormalLabel = false;
      if (docLabelTexts != null)
        for (int iIndex = 0; iIndex < docLabelTexts.length; iIndex++)
          if (!AppUtil.isBlank(docLabelTexts[iIndex])) {
            isNormalLabel = true;
            break;
          }
      String[] textToUse = null;
      Color[] colorsToUse = null;
      // Same rule as useLabels: all-blank texts pass null for both texts and colors.
      if (isNormalLabel) {
        textToUse = docLabelTexts;
        colorsToUse = docLabelColors;
      }
      document.setDocLabels(textToUse, colorsToUse);
    } catch (Exception exception) {
    }
  }

  /**
   * Sets an entry of the prefetch page array.
   * 
   * @param name
   *            url/file to read.
   * @param index
   *            entry within page array to define.
   */
  public void setPageArray(String name, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPageArray(" + name + ", " + index + ")");
    if (isReady5()) {
      try {
        Object page = AppUtil
            .resolveResource(getCodeBase(), name, logTag);
        // An unresolved name leaves whatever the entry held before. A bad index or a call before
        // initialization is ignored.
        if (page != null) {
          pageObjects[index] = page;
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Sets an entry of the separator array; only URLs are stored.
   * 
   * @param name
   *            url/file to read.
   * @param index
   *            entry within separator array to define.
   */
  public void setSeparatorArray(String name, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setSeparatorArray(" + name + ", "
          + index + ")");
    if (isReady5()) {
      try {
        Object page = AppUtil
            .resolveResource(getCodeBase(), name, logTag);
        // Only URL results are kept. A resolved name String is dropped and the entry stays
        // unchanged.
        if (page != null)
          if (page instanceof URL) {
            separatorUrls[index] = (URL) page;
          }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Sets an entry of the prefetch thumbnail array.
   * 
   * @param name
   *            url/file to read.
   * @param index
   *            entry within thumbnail array to define.
   */
  public void setThumbsArray(String name, int index) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setThumbsArray(" + name + ", "
          + index + ")");
    if (isReady5()) {
      try {
        Object page = AppUtil
            .resolveResource(getCodeBase(), name, logTag);
        if (page != null) {
          pageObjectsCache[index] = page;
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Opens the page array, together with the thumbnail array if one was
   * initialized.
   * 
   * @param numPages
   *            no of pages to load.
   */
  public void openPageArray(int numPages) {
    try {
      if (FeatureFlags.isEnabled(6))
        Log.debug(logTag, traceEnabled + ">JS: openPageArray(" + numPages + ")");
      if (isReady5()) {
        if (document.hasOpenDocument())
          document.closeDocument(false);
          
        // Thumbnails are used only when initializePageAndThumbsArray created both arrays. With no
        // page array, only finishPageArray runs.
        if (pageObjects!=null && pageObjectsCache != null)
        	document.openPagesAndThumbs(pageObjects,pageObjectsCache,numPages);                                         	     
        else if (pageObjects != null)
          document.openPages(pageObjects, numPages);

        document.finishPageArray();
      }
    } catch (Exception exception) {
      // Unlike the other entry points, a failure here is printed rather than silently ignored.
      exception.printStackTrace();
    }
  }
  
  /**
   * Opens the separator array.
   */
  public void openSeparatorArray() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: openSeparatorArray()");
    // Requires initializeSeparatorArray first. Entries never set are passed on as null.
    if (isReady5() && separatorUrls!=null) {
      document.openSeparators(separatorUrls);
    }
  }

  /**
   * Makes the thumbnail defined by page number visible.
   * 
   * @param pageNo
   *            page number to make visible.
   */
  public final void makeThumbnailVisible(int pageNo) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: makeThumbnailVisible(" + pageNo + ")");
    if (isReady5()) {
      try {
			document.makeThumbnailVisible(pageNo);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Selects the page defined by page number.
   * 
   * @param pageNo
   *            page number to select.
   */
  public void selectPage(int pageNo) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: selectPage(" + pageNo + ")");
    if (isReady5())
      try {
      document.selectPage(pageNo);
      } catch (Exception exception) {
      }
  }

  /**
   * Returns the prefetch pages setting.
   * 
   * @return prefetch pages value, 0 if not ready.
   */
  public final int getPrefetchPages() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPrefetchPages()");
    int prefetchPages = 0;
    if (isReady5()) {
      try {
        prefetchPages = document.getPrefetchPages();
      } catch (Exception exception) {
      }
    }
    // The result is also 0 if the panel throws.
    return prefetchPages;
  }

  /**
   * Sets the prefetch pages setting.
   */
  public void setPrefetchPages(int noThreads) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPrefetchPages(" + noThreads + ")");
    if (isReady5()) {
      try {
      document.setPrefetchPages(noThreads);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Returns the prefetch thumbnails setting.
   * 
   * @return prefetch thumbnails value, 0 if not ready.
   */
  public final int getPrefetchThumbs() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPrefetchThumbs()");
    int prefetchThumbs = 0;
    if (isReady5()) {
      try {
        prefetchThumbs = document.getPrefetchThumbs();
      } catch (Exception exception) {
      }
    }
    // The result is also 0 if the panel throws.
    return prefetchThumbs;
  }

  /**
   * Sets the prefetch thumbnails setting.
   */
  public void setPrefetchThumbs(int noThreads) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPrefetchThumbs(" + noThreads + ")");
    if (isReady5()) {
      try {
      document.setPrefetchThumbs(noThreads);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Changes page to specified page.
   * 
   * @param pageNo
   *            one of pages loaded.
   */
  public void setPage(int pageNo) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPage(" + pageNo + ")");
    if (isReady5()) {
      try {
        // restart the page timing
        AppUtil.pageStatistics.startTime = System.currentTimeMillis();
        AppUtil.pageStatistics.elapsed = 0;
        
        AppUtil.pageStatistics.pageStartTime = System.currentTimeMillis();
        AppUtil.pageStatistics.pageElapsed = 0;
        
        document.setPage(pageNo);
		
      } catch (Exception exception) {
      }
    }
    // This is logged even when the viewer is not ready and no page was set.
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setPage(" + pageNo + ") finished");
  }

  /**
   * Changes page to next page from current page.
   */
  public void nextPage() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: nextPage()");
    if (isReady5()) {
      try {
       AppUtil.pageStatistics.startTime = System.currentTimeMillis();
       AppUtil.pageStatistics.elapsed = 0;
        
       AppUtil.pageStatistics.pageStartTime = System.currentTimeMillis();
       AppUtil.pageStatistics.pageElapsed = 0;
        
	  // There is no bounds check here. On the last page this requests one page past it, and
	  // previousPage on page 1 requests page 0.
	  document.setPage(document.getCurrentPage()+1);
        
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Changes page to the previous page from current page.
   */
  public void previousPage() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: previousPage()");
    if (isReady5()) {
      try {
       AppUtil.pageStatistics.startTime = System.currentTimeMillis();
       AppUtil.pageStatistics.elapsed = 0;
        
       AppUtil.pageStatistics.pageStartTime = System.currentTimeMillis();
       AppUtil.pageStatistics.pageElapsed = 0;
        
	  document.setPage(document.getCurrentPage()-1);
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Fetches the current page no. Page no starts from 1.
   * 
   * @return returns current page.
   */
  public int getPage() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPage()");
    int page = 0;
    if (isReady5()) {
      int availablePages = document.getPageCount();
      int activePage = document.getCurrentPage();
      if (FeatureFlags.isEnabled(6))
        Log.debug(logTag, traceEnabled + ">JS: p=" + availablePages + ", a=" + activePage);    
      // A current page of 0 or below is reported as 1, so a ready viewer never returns 0.
      page = Math.max(activePage, 1);
    } else { // page 1 if content loaded.
      // When the viewer is not ready, 0 means no content and 1 means content is loaded.
      if (document.getContent() != null)
        page = 1;
    }
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPage() result " + page);    
    return page;
  }

  /**
   * Returns the current page object as a string.
   * 
   * @return page object text, null if none, "unknown" if not ready.
   */
  public final String getPageObject() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPageObject()");
    String pageName = null;
    if (isReady5()) {
      Object pageData = document.getPageObject();
      pageName = (pageData==null ? null : pageData.toString());
    } else {
      pageName = "unknown";
    }

    return pageName;
  }

  /**
   * Returns the currently loaded page objects, or null if not available.
   * 
   * @return Returns an array of page objects.
   */
  public final String[] getPageObjects() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getPageObjects()");
    if (traceEnabled)
      if (!destroying2) {
        if (AppUtil.isPageListReady()) {
          String[] pageArrayCopy = document.getPageObjects();
          return pageArrayCopy;
        }
      }
    return null;
  }

  /**
   * Sets the hyperlink for the current doc.
   * 
   * @param pageHyperlink
   *            The URL to navigate to, resolved against the code base.
   * @param updateLink
   *            flag passed on to the document panel.
   */
  public  void setHyperlink(String pageHyperlink, boolean updateLink) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setHyperlink(" + pageHyperlink
          + ", " + updateLink + ")");
    if (isReady5()) {
      Object httpHyperlink = AppUtil
            .resolveResource(getCodeBase(), pageHyperlink, logTag);
      if (httpHyperlink != null)
			document.setHyperlink((URL) httpHyperlink, getAppletContext(), updateLink);
    }
  }

  /**
   * Gets page selection. Returns "" (empty) or list of ',' separated page nos.
   */
  public String getSelection() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: getSelection()");
    // This stays empty when nothing is selected, when the viewer is not ready, or when the panel
    // throws.
    String selection = "";
    try {
      if (isReady5()) {
        boolean[] selectionList = document.getSelection();
        if (selectionList != null) {
          for (int index = 0; index < selectionList.length; index++) {
            if (selectionList[index]) { // page is selected
              if (selection.length() > 0)
                selection += ",";
              // Selection flags are 0 based but the reported page numbers are 1 based. Flags
              // false,true,true,false,true give "2,3,5".
              selection += index + 1; // converts from zero based array to 1 ..
										// no pages.
            }
          }
        }
      }
    } catch (Exception exception) {
    }
    return selection;
  }

  /**
   * Clears any hyperlink set by setHyperlink method.
   */
  public void clearHyperlink() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: clearHyperlink()");
    if (isReady5()) {
	document.setHyperlink((URL) null, getAppletContext(), false);
    }
  }

  /**
   * Toggles the invert flag.
   */
  public  void invert() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: invert()");
    if (isReady5()) {
      // Toggles by reading the current flag and writing back its negation.
      document.setInverted(!document.isInverted());
    }
  }

  /**
   * Sets the invert flag.
   * 
   * @param inverted
   *            new invert flag.
   */
  public void setInverted(boolean inverted) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setInverted()");
    if (isReady5()) {
      document.setInverted(inverted);
    }
  }

  /**
   * Returns the invert flag.
   * 
   * @return true if inverted, false if not or not ready.
   */
  public boolean isInverted() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: isInverted()");
    if (isReady5()) {
      return document.isInverted();
    }
    return false;
  }

  /**
   * Toggles the adjust tool.
   */
  public void toggleAdjustTool() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: toggleAdjustTool()");
    if (isReady5()) {
      document.toggleAdjustTool(new Point(0, 0));
    }
  }

  /**
   * Returns if adjust tool is visible.
   * 
   * @return Returns true if adjust tool, false if not visible.
   */
  public boolean isAdjustToolVisible() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: isAdjustTool()");
    if (isReady5()) {
      return document.isAdjustToolVisible();
    } else
      return (false);
  }

  /**
   * Sets the visibility of the adjust tool.
   * 
   * @param visible
   *            If true shows the adjust tool.
   */
  public void setAdjustToolVisible(boolean visible) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setAdjustToolVisible(" + visible + ")");
    if (isReady5())
      document.setAdjustToolVisible(visible, new Point(0, 0));
  }

  /**
   * Turns enhance on/off.
   * 
   * @param value
   *            new enhance flag.
   */
  public  void setEnhance(boolean value) {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: setEnhance("+value+")");
    if (isReady5()) {
      document.setEnhance(value);
    }
  }

  /**
   * Return current enhance status.
   * 
   * @return Returns false if turned off or not ready, true if enabled.
   */
  public boolean isEnhance() {
    if (FeatureFlags.isEnabled(6))
      Log.debug(logTag, traceEnabled + ">JS: isEnhance()");
    if (isReady5())
      return document.isEnhance();
    return false;
  }

 
}
