package app.applet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import ji.document.DocumentPanel;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

/**
 *  Viewer applet; its public methods are callable from JavaScript.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {

	private int				cacheWidth		= 0;
	private int				cacheHeight		= 0;
	/**
	 * Window whose size is used when the applet reports no size.
	 */
	private Window			hostWindow		= null;

	/**
	 * Document view.
	 */
	DocumentPanel 			document 		= null;
	private String			archiveList2	= null;
	private String			acmRemove		= null;
	private String[]		pageNames		= null;

	private String[]		docNames		= null;
	private String			agentName		= null;
	/** Paths or URL's of background images. */
	private String[]		backUrls		= null;
	private String			annotationProperties	= null;
	private String			byteStreamName	= null;
	private String			errorText		= null;
	/** Event handler function name. */
	private String			eventHandler	= null;
	private String			defaultRotateDoc	= null;
	private String			extraInfo		= null;
	private String			cacheDir2		= null;
	private String			foregroundColor			= null;
	/**
	 * Override foreground colors set from JavaScript.
	 */
	private String[]		foregroundColors		= null;
	/** Last error message for eventHandler. Null if no errors. */
	private String			eventHandlerError	= null;

	private String outputSlots = null;
	private int				layoutPasses	= 0;
	/**
	 * Inner bounds set by setInnerBounds(); null if none are set.
	 */
	private Rectangle		clipBounds		= null;
	
	Object[]		pageObjects		= null;
	Object[]		pageObjectsCache= null;
	private boolean			traceEnabled	= false;
	private int				initCount		= 0;
	private boolean			layoutDeferred	= false;
	
	/** 
	 * Tag passed with each log line.
	 */
	String			logTag			= null;	
	/** Last bounds applied by setBounds() while bounds are locked. */
	Rectangle lastBounds = new Rectangle();




	/**
	 *  JavaScript javadoc
	 *  Sets a flag for autorotation in printable images.
	 */
	public void setPrintAutoRotate(boolean autoRotate) {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setPrintAutoRotate("
				+ autoRotate + ")");
		}
		if (document != null) {
			document.setDebugEnabled(autoRotate);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the name of this print job.
	 */
	public void setPrintJobName(String name) {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setPrintJobName("
				+ name + ")");
		}
		if (document != null) {
			document.setStatusText2(name);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the applet's version.
	 */
	public String getAppletInfo() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getAppletInfo()");
		}
		return getVersion();
	}

	/**
	 *  JavaScript javadoc
	 *  No parameter info is provided.
	 */
	public String[][] getParameterInfo() {
	   return null;
    }

	/**
	 *  JavaScript javadoc
	 *  Waits until the document's pending save is done.
	 */
	public void waitForAnnotationSave()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: waitForAnnotationSave()");
		}
		if (isReady5()) {
			document.waitForSave();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Closes the current document.
	 */
	public void closeDocument()
	{
		closeDocumentWithMode(true);
	}

	/**
	 *  Closes the current document, clearing the cached page objects.
	 */
	private void closeDocumentWithMode(boolean redraw)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: closeDocument()");
		}
		if (isReady5()) {
			pageObjects = null;
			pageObjectsCache = null;
			if (redraw) {
				document.redrawDocument();
			}
			else {
				document.redrawDocumentOnly();	
			}
			document.waitForSave();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Resizes the applet.
	 */
	public void setSize(int width, int height)
	{
		AppUtil.lastEventTime = System.currentTimeMillis();
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setSize(" + width + ", " + height + ")");
		}
		super.setSize(width, height);
		validate();
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the bounds of the document view inside the applet.
	 */
	public void setInnerBounds(int x, int y, int width, int height) {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setInnerBounds()");
		}
		clipBounds = null;
		clipBounds = new Rectangle(x, y, width, height);
		applyInnerBounds();
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the image width of the current page.
	 */
	public final int getImageWidth()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getImageWidth()");
		}
		try {
			return document.getPageWidth();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the image height of the current page.
	 */
	public final int getImageHeight()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getImageHeight()");
		}
		try {
			return document.getPageHeight();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the horizontal resolution of the current page image.
	 */
	public final int getXResolution()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getXResolution()");
		}
		try {
			return document.getLeft();
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the vertical resolution of the current page image.
	 */
	public final int getYResolution()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getYResolution()");
		}
		try {
			return document.getTop();
		}
		catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 *  JavaScript javadoc
	 *  Gets the width of the applet.
	 */
	public int getWidth() {
		int result = 0;
		try {
			result = getSize().width;
		}
		catch (Exception ex) {
			if (AppUtil.isDebugEnabled()) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the inner width, or the applet width if no inner bounds are set.
	 */
	public int getInnerWidth()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerWidth()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.width;
			}
			else {
				return getSize().width;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the height of the applet.
	 */
	public int getHeight()
	{
		int result = 0;
		try {
			result = getSize().height;
		}
		catch (Exception ex) {
			if (AppUtil.isDebugEnabled()) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the applet size, falling back to the host window's size
	 * when the applet reports none.
	 */
	public Dimension getSize()
	{
		Dimension size = super.getSize();
		if (size == null || (size.width == 0 && size.height == 0)) {
			if (AppUtil.usesHostWindow(logTag) && hostWindow != null) {
				size = hostWindow.getSize();
			}
		}
		return size;
	}
	
	/**
	 *  JavaScript javadoc
	 *  Gets the inner height, or the applet height if no inner bounds are set.
	 */
	public int getInnerHeight()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerHeight()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.height;
			}
			else {
				return getSize().height;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the inner x position, or 0 if no inner bounds are set.
	 */
	public int getInnerX()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerX()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.x;
			}
			else {
				return 0;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the inner y position, or 0 if no inner bounds are set.
	 */
	public int getInnerY()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getInnerY()");
		}
		try {
			if (clipBounds != null) {
				return clipBounds.y;
			}
			else {
				return 0;
			}
		}
		catch (Exception ex) {
			return 0;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Returns the load count.
	 */
	public final int getLoadCount() {
	   return initCount;
    }

	/** 
	 * Sets the applet bounds. While bounds are locked, a call with the
	 * same bounds as the last one is ignored.
	 */
	public final void setBounds(int x, int y, int width, int height)
	{
		AppUtil.lastEventTime = System.currentTimeMillis();
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBounds(" + x + ", " + y + ", " + width + ", " + height + ")");
		}
		if (AppUtil.isBoundsLocked(logTag)) {
			Rectangle newBounds = new Rectangle(x, y, width, height);
			if (!newBounds.equals(lastBounds))
			{
				lastBounds = newBounds;
				super.setBounds(x, y, width, height);
				if (!isReservedName(logTag)) {
					applyInnerBounds();
				}
			}
		}
		else {
			super.setBounds(x, y, width, height);
			if (!isReservedName(logTag)) {
				applyInnerBounds();
			}
		}
	}

   /**
	 * Sets the applet bounds without laying out the document view again.
	 */
	public final void setBounds(Rectangle r)
	{
		AppUtil.lastEventTime = System.currentTimeMillis();
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBounds(" + r + ")");
		}
		super.setBounds(r);
	}

	/**
	 *  Lays out the document view within the inner bounds, or over the
	 *  whole applet if none are set.
	 */
	private void applyInnerBounds()
	{
		if (Environment.canLayout(logTag)) {
			try
			{
				if (layoutDeferred) {
					if (document != null) {
						document.validate();
					}
				}
				else
				{
					if (!layoutDeferred) {
						if (layoutPasses > 0 && layoutPasses > 0) {	
							updateBounds(false);
						}
					}
					if (clipBounds == null)	{
						if (document != null) {
							Rectangle bounds = getBounds();
							document.setBounds(0, 0, bounds.width, bounds.height);
						}
					}
					else {
						if (document != null) {
							Rectangle rect = document.getBounds();
							if (rect == null) {
								rect = new Rectangle(0, 0, 0, 0);
							}
							if (clipBounds.width == 0 && clipBounds.height == 0) {  
								// zero inner size: keep the view's size, move it to the origin
								document.setBounds(0, 0, rect.width, rect.height);
							}
							else if (rect.width != clipBounds.width || rect.height != clipBounds.height
							  || rect.x != clipBounds.x || rect.y != clipBounds.y) {
								document.setBounds(clipBounds);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Tests whether the JavaScript event handler can be called.
	 *  On failure the reason is available from <code>getEventHandlerError()</code>.
	 * @return True if handler is defined. False if otherwise; with error message.
	 */
	public boolean isEventHandlerOK() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isEventHandlerOK()");
		}
		eventHandlerError = null;
		if (isMayScript()) {
			if (eventHandler == null) {
				eventHandlerError = "No EventHandler tag";
				return false;
			}
			if (!isReservedName(logTag) && !AppUtil.isNetscapeOrIe(logTag)) {
				eventHandlerError = "Not Netscape or Internet Explorer";
				return false;
			}
			callEventHandler(eventHandler + "(0, 'test')", -1);
			if (eventHandlerError != null) {
				eventHandlerError = "function " + eventHandler + "(id, text) not found";
				return false;
			}
			return true;
		}
		else {
			eventHandlerError = "No Mayscript tag";
			return false;
		}
	}
	
	/**
	 *  JavaScript javadoc
	 * @return Error message that <code>isEventHandlerOK()</code> produced.
	 */
	public String getEventHandlerError() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getEventHandlerError()");
		}
		return eventHandlerError;
	}

	/**
	 *  JavaScript javadoc
	 *  Returns true when the applet is ready and, if a document is open,
	 *  it has finished loading.
	 */
	public boolean isReady()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isReady()");
		}
		if (traceEnabled) {	
			if (document.getCurrentDocId() != null) {
				boolean result = document.isLoaded3();
				if (FeatureFlags.isEnabled(6)) {
					Log.write(logTag, ">JS: doc loaded? " + result);
				}
				return result;
			}
			else {
				if (FeatureFlags.isEnabled(6)) {
					Log.write(logTag, ">JS: orginaldoc is null");					
				}
			}
		}
		return traceEnabled;
	}
	
	/**
	 *  JavaScript javadoc
	 *  Sets the image description string.
	 */
	public void setDescription(String description)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setDescription(" + description + ")");
		}
		if (isReady5() && description != null) {
			document.setStatusText(description);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Gets the image description string.
	 *  @return A string, or null if none is available.
	 */
	public String getDescription()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: getDescription()");
		}
		String result = null;
		if (isReady5()) {
			try {
				if (document != null) {
					result = document.getTitle2();
				}
			}
			catch (Exception ex) {}
		}
		return result;
	}

	/**
	 *  JavaScript javadoc
	 *  Save document.
	 */
	public void save(String redactionOptionKey)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: save(" + redactionOptionKey + ")");
			}
			if (isReady5()) {
				document.reloadWithKey(redactionOptionKey);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Save page.
	 */
	public void savePage(String redactionOptionKey)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: savePage(" + redactionOptionKey + ")");
			}
			if (isReady5()) {
				document.reloadAllWithKey(redactionOptionKey);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Save selected.
	 */
	public void saveSelected(String selectedRows)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: saveSelected(" + selectedRows + ")");
			}
			if (isReady5()) {
				document.continueSave(selectedRows);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if saving is complete, or if the applet is not ready.
	 */
	public boolean isSaveComplete()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isSaveComplete()");
		}	
		if (isReady5()) {
			return document.isStopped();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the default file name for saving.
	 */
	public void setDefaultSaveFilename(String prefix)
	{
		try {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: setDefaultSaveFilename(" + prefix + ")");
			}
			if (isReady5()) {
				document.setPageLabel(prefix);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if the document is a multipage TIFF, or if the applet is not ready.
	 */
	public boolean isMultipageTif()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isMultipageTif()");
		}
		if (isReady5()) {
			return document.hasSavableChanges();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if the image supports pages and is in a single file,
	 *  or if the applet is not ready.
	 */
	public boolean isMultipageSingleFile()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isMultipageSingleFile()");
		}
		if (isReady5()) {
			return document.canNavigatePages();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Opens the directory at the given path.
	 */
	public void openDirectory(String path)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: openDirectory(" + path + ")");
		}
		if (isReady5()) {
			if (document != null) {
				Object value = AppUtil.resolveLocation(getCodeBase(), path, logTag);
				if (value != null) {
					if (value instanceof String) {
						document.openDirectoryPath((String) value, 1);
					}
					else {
						if (FeatureFlags.isEnabled(6)) {
							Log.write(logTag, (traceEnabled) + ">JS: invalid path specified");
						}
					}
				}
				else {
					if (FeatureFlags.isEnabled(6)) {
						Log.write(logTag, (traceEnabled) + ">JS: invalid path specified");
					}
				}
			}
			else {
				if (FeatureFlags.isEnabled(6)) {
					Log.write(logTag, (traceEnabled) + ">JS: image not ready");
				}
			}
		}
		else {
			if (FeatureFlags.isEnabled(6)) {
				Log.write(logTag, (traceEnabled) + ">JS: not ready");
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets whether redactions are drawn semi-transparent.
	 */
	public void setRedactionIsSemiTransparent(boolean onoff)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setRedactionIsSemiTransparent(" + onoff + ")");
		}
		if (isReady5()) {
			if (AppUtil.isRedactionAllowed()) {
				document.setPreviewMode(onoff);
			}
			else {
				reportJsPrivilegeError("setRedactionIsSemiTransparent");
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Copies image page to clipboard.
	 */
	public void copyPageToClipboard()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: copyPageToClipboard()");
		}
		if (isReady5()) {
			if (AppUtil.isCopyAllowed()) {
				document.handleCommandKey();
			}
			else {
				reportJsPrivilegeError("copyPageToClipboard");
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Show and hide background image.
	 * @param	onoff	Flag specifying whether background image is active.
	 */
	public void setBackgroundImageEnabled(boolean onoff)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImageEnabled(" +
				onoff + ")");
		}
		if (isReady5()) {
			document.setDirtyFlag(onoff);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  @return True if background image is active, or if the applet is not ready.
	 */
	public boolean isBackgroundImageEnabled()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: isBackgroundImageEnabled()");
		}
		if (isReady5()) {
			return document.isReadOnly();
		}
		else {
			return true;
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the background image mode.
	 */
	public void setBackgroundImageMode(int mode)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImage(" + mode + ")");
		}
		if (isReady5()) {
			document.setDelay(mode);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the background image from a path or URL.
	 */
	public void setBackgroundImage(String imgsrc, int alpha)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImage(" + imgsrc + ", " + alpha + ")");
		}
		if (isReady5()) {
			Object value = AppUtil.resolveLocation(getCodeBase(), imgsrc, logTag);
			if (value != null) {
				if (value instanceof String) {
					document.setBackgroundImage((Object) imgsrc, alpha);
				}
				else {
					document.setBackgroundImage((Object) (URL) value, alpha);
				}
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Initializes element array of background images.
	 * After filling it, call <code>useBackgroundImageArray</code>.
	 * @param filesize Size of array.
	 */
	public void initializeBackgroundImageArray(int filesize)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: initializeBackgroundImageArray(" + filesize + ")");
		}
		try {
			if (isReady5()) {
				backUrls = new String[filesize];
				agentName = null;
			}
		}
		catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Fills background image array element.
	 * Call <code>initializeBackgroundImageArray</code> first.
	 * @param filename	Path or URL of the image.
	 * @param element	Array index.
	 */
	public void setBackgroundImageArrayItem(String filename, int element)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setBackgroundImageArrayItem(" + filename + ", " + element + ")");
		}
		try {
			if (isReady5()) {
				backUrls[element] = filename;
			}
		}
		catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Applies the background images filled in by
	 * <code>initializeBackgroundImageArray</code> and <code>setBackgroundImageArrayItem</code>.
	 */
	public void useBackgroundImageArray(int alphaIncrement)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: useBackgroundImageArray(" + alphaIncrement + ")");
		}
		try {
			if (isReady5() && backUrls != null) {
				Object[] imageObjects = new Object[backUrls.length];
				try {
					for (int i = 0; i < backUrls.length; ++i) {
						imageObjects[i] = AppUtil.resolveLocation(getFileBase(), backUrls[i], logTag);
					}
				}
				catch (Exception ex) {}
				document.setBackgroundImages(imageObjects, alphaIncrement);
			}
		}
		catch (Exception ex) {
			AppUtil.logError(ex);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets the override foreground color of the image.
	 */
	public void setOverrideImageForeColor(String agentName)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setOverrideImageForeColor(" + agentName + ")");
		}
		if (isReady5()) {
			document.setBackgroundColor(AppUtil.parseColor(agentName));
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Initializes element array of override foreground colors.
	 * @param filesize Size of array.
	 */
	public void initializeOverrideForeColorArray(int filesize)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: initializeOverrideForeColorArray(" + filesize + ")");
		}
		try {
			if (isReady5()) {
				foregroundColors = new String[filesize];
				foregroundColor = null;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Fills override foreground color array element.
	 * Call <code>initializeOverrideForeColorArray</code> first.
	 * @param color	A color name.
	 * @param i	Array index.
	 */
	public void setOverrideForeColorArrayItem(String color, int i)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setOverrideForeColorArrayItem(" + color + ", " + i + ")");
		}
		try {
			if (isReady5()) {
				foregroundColors[i] = color;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 *  JavaScript javadoc.
	 *  Applies the override foreground color array.
	 */
	public void useOverrideForeColorArray()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: useOverrideForeColorArray()");
		}
		try {
			if (isReady5() && foregroundColors != null) {
				Color[] colorObjects = new Color[foregroundColors.length];
				try {
					for (int i = 0; i < foregroundColors.length; ++i) {
						colorObjects[i] = AppUtil.parseColor(foregroundColors[i]);
					}
				}
				catch (Exception ex) {}
				document.setGradientColors(colorObjects);
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 *  JavaScript javadoc
	 *  Displays the image back color dialog.
	 */
	public final void showImageBackColorDialog() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: showImageBackColorDialog()");
		}
		if (isReady5()) {
			document.startBackgroundColorJob();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Displays the image fore color dialog.
	 */
	public final void showImageForeColorDialog() {
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: showImageForeColorDialog()");
		}
		if (isReady5()) {
			document.startForegroundColorJob();
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Sets whether annotations are sticky.
	 */
	public void setStickyAnnotations(boolean toggle)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: setStickyAnnotations(" + toggle + ")");
		}	
		if (isReady5()) {
			document.setVisibleFlag(toggle);
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Opens a file from a path or URL.
	 */
	public void openFile(String opencommand, int filter)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: openFileName(" + opencommand + ", " + filter + ")");
		}
		if (isReady5()) {
			Object value = AppUtil.resolveLocation(getCodeBase(), opencommand, logTag);
			if (value != null) {
				if (document.isNavEnabled()) {
					document.setNavEnabled(false);
				}
				try {
					if (value instanceof String) {
						document.openDocument((String) value, filter);
					}
					else {
						document.openUrl((URL) value, filter);
					}
				}
				catch (Exception ex) {ex.printStackTrace();}
			}
		}
	}

	/**
	 *  JavaScript javadoc
	 *  Opens a document from a byte array.
	 */
	public void openByteArray(byte[] data, int filter)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.write(logTag, (traceEnabled) + ">JS: openByteStream(<data>, " + filter + ")");
		}
		if (isReady5()) {
			if (data != null) {
				document.openFromBytes(data, filter);
			}
		}
	}
}
