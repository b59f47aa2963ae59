package ji.document;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.StringTokenizer;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationSet;
import app.applet.jiApplet;
import ji.awt.NamedThread;
import ji.burn.jiBurnerListener;
import ji.filter.output.jiImageSaveFailedException;
import app.graphic.ButtonConfig;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import app.image.IntHolder;
import ji.io.ByteSink;
import ji.io.PrefReader;
import ji.io.SinkWriter;
import ji.res.LocalStrings;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentBinding;
import ji.v1base.DocumentModel;
import ji.v1base.TextBox;
import ji.v1base.jiPanel;
import ji.v1event.ActionHandler;
import ji.v1event.BorderListener;
import ji.v1event.ClosingListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.ImageStateListener;
import ji.v1event.LoadListener;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;

/**
 * Panel that displays a document and saves its pages and attachments.
 */
public class DocumentPanel extends jiPanel
    implements ActionListener, CommandListener, ProgressListener,
		BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener,
		ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener,
		ClosingListener, MenuActions, ModeListener
{
	
	public static boolean                    verbose = false;
    private boolean                      ready = true;
    private DocumentModel                 host = null;
    private MenuFactory                toolbar2 = null;  
    protected DocumentPanel2             engine      = null;
    private String                     fileName      = null;
    private String                     baseUrl4      = null;
    private ColorSelectionListener annotationRenderer = null;
    private boolean                    showToolbar = true;
    private boolean                       zoomEnabled = true;
    private boolean                          zoomEnabled2 = true;
    private boolean                          flagAh = true;
    private boolean                      flagAi = true;
    private boolean                           flagAj = true;
    private boolean                   flagAk = true;
    private long                             lastClickTime = 0;
    private long                             lastMoveTime  = 0;
    private NamedThread                   overlay = null;
    private boolean                          busy = false;
    private boolean                              flagAp = false;
    private boolean   closing                      = false;
    private boolean                    flagAx       = true;
    private boolean                          antialias2 = true;
    private boolean                     showToolbar2 = true;
    private boolean                                 saveEnabled = true;
    private boolean                               flagBi = true;
    private boolean            [] pageFlags = new boolean[11];
    private boolean                            flagBo = false;
	private boolean                            antialias4 = true;
    private int                                  errorCode = 0;
    private CacheBuffer textBuffer = new CacheBuffer();
    private PrefReader prefReader = null;
    private boolean                         flagCl       = true;
    private boolean                                built = false;
    private DocumentModel                     altState = null;
    private boolean                               flagC3 = false;
    private boolean                           active = true;
    private boolean                        appletMode = false;
    private boolean                     flagDd = false;
    private CommandProcessor                     commandProcessor = null;
	private int                                 selectedCount = 0;
    private boolean                            hidden = false;
	private Applet                                applet = null;
    private jiApplet                            applet2 = null;
	private boolean                          flagE1 = false;
    private boolean                              flagE2 = false;
    private boolean                    annotationsDirty = false;
    private boolean                    annotationsShown = false;
    private boolean                   filterApplied = false;
    private static int                   instanceCount = 0;
    private static String                     cacheKey = null;
    private String                           cachePath = null;
    private static int                           activeIndex = -1;
    private ButtonConfig activeEntry = null;
    private String                   pathLabel = null;
	private Object                      extras [] = null;
	private boolean                     compressed2 = false;
    private int                   currentPage3 = 0;
    private boolean                 drawing = false;
    private IntHolder                 frameList[] = null;
	private boolean                    multiPage = false;
	private boolean                     selectedPages[] = null;
	private boolean                     pagesSelected[] = null;
    private int                        savePageCount = 0;
    private int                        saveSelectedCount = 0;
	private NamedThread                dialog = null;
	private boolean                       burning = false;
    private static boolean                     globalFlag = false;
	private NamedThread                          helperThread = null;
	private boolean                   autoSaveOnClose = true;
	private boolean[]                 pageMarks = null;
	private boolean                       formSubmit = true;
	private AdjustSettings                  depthOptions[] = null;
	private AnnotationSet                               annotationSet = null;
	private static int saveLevel = 1;
	private LayoutPanel                       annotationListener = null;
	private ResizablePanel annotationSettings   = null;
	private DocumentBinding     annotationStore;
	private TextBox                   annotationHelper  = null;
	private boolean                       cleaning = false;
	private String                                saveDirectory = null;
	private String                                documentName = null;
	private static String                                sharedText = null;
	private String                                extraText = null;
	private boolean                         allowSave2 = true;
    private String                            instanceName = null;
	private boolean                       annotReady=false;
	private boolean                       attachmentsAllowed = false;
    private boolean                       debugLog = false;
    private String       pendingText = null;
    private String       liveLookAhead = null;
    private boolean                       saveFinished = false;
    private boolean                       nextSaveOption = false;
    boolean                               dirty2 = false;
    private boolean                       forceOverwrite = false;
    private ButtonConfig                         fileItems [] = null;

    class ResizablePanel extends jiPanel {
        public ResizablePanel(String name) { super(name); }
        public void setBounds(Rectangle rect) {
            super.setBounds(rect);
            // Every bounds change re-lays out the window's children, so the text box and button
            // follow resizes.
            layoutOf(DocumentPanel.this).layoutChildren();
        }
        public void setBounds(int x,int y,int w, int h) {
            super.setBounds(x,y,w,h);
            layoutOf(DocumentPanel.this).layoutChildren();
        }
    }

    class WindowCloseAdapter extends WindowAdapter   {  // window closer for the progress window
        public void windowClosing(WindowEvent e)     {
            // Closing the progress window is best effort; errors are dropped.
            try { closeWindow(DocumentPanel.this); } catch (Exception ignored) { }
        }
    }

    class CancelListener implements ActionListener   {  // cancel button listener for the progress window
        public void actionPerformed(ActionEvent ignored) {
            setCancelled(DocumentPanel.this, false);
            closeWindow(DocumentPanel.this);
        }
    }

    class FocusRunner implements Runnable { // keeps the progress window focused while it exists
        public void run()      {
            try {
                // Polls once a second and ends once there is no focus target, that is after the
                // window is released.
                while (focusTarget(DocumentPanel.this) != null) {
                    if (focusRequested(DocumentPanel.this)) {
                        focusTarget(DocumentPanel.this).requestFocus();
                        layoutOf(DocumentPanel.this).toFront();
                    }
                    AppUtil.sleep(1000, 8, instanceNameOf(DocumentPanel.this));
                }
            } catch (Exception ignored) { }
        }
    }


    /**
	* Saves the chosen pages one by one through a temporary panel,
	* reporting progress in a window.
	*/
	private void exportPages(String fn) {
        DocumentPanel      dp2 = null;

        try {
        if (!isDocumentOpen()) return;

		try {
			String defaultString = "";
			formSubmit=true;
            String pages = "";
            int ct = getPageCount();

            // Default list of every page, for example "1,2,3" when ct is 3. It is used as is for a
            // one-page document.
            for (int i=0;i<ct;i++)  {
                if (!AppUtil.isEmpty(pages)) pages += ",";
                pages += (i+1);
            }

			if (getPageCount() > 1) {
				AppUtil.setSelectionMode(true);
				// A null return means Cancel. The cancel message is sent and nothing is exported.
				pages = AppUtil.selectPages(getLocalString(540)+"...",ct,selectedPages,instanceName);
				if (pages == null) {  // User pressed Cancel
		            buildPageMessage(this, 47, "SaveDocument cancelled", getPageNumber(),
							             getPageCount(), 0, 0);
					return;
				}
			}

			// Pages are rendered and saved through a second panel carrying this panel's colours,
			// labels, frames and engine content. The shown document is not paged through.
			dp2 = new DocumentPanel(appletMode,applet,applet2,null,this,null,null,flagE1);
			dp2.loadTemplates(getNames(),getColors(),getGroupNames(),getGroupColors());
			dp2.setColorSchemeSimple(getAltNames(),getAltColors());
			dp2.sendStrings(getLabels());
			dp2.applyPageColors(frameList);
			dp2.setCurrentDocId(getCurrentDocId());
			dp2.applyEngineState(engine.getContent(),engine.getDisplayedPage(),
                          engine.getPageUrls(),engine.getCurrentContent(),engine.getPageImages());
			dp2.applyEngineView(getImages(),engine.getDisplayedPage());
			// Parse the chosen page numbers.
			StringTokenizer st = new StringTokenizer(pages, ",");
			int nt = st.countTokens();
            int pgs[] = new int[nt];
			for (int j=0;st.hasMoreTokens();++j) {
				String m = st.nextToken();
                // A token that can't be read as a number becomes page 1.
                int m2 = AppUtil.toInt(m,1);
                pgs[j] = m2;
			}
            String fn2 = "page";
			showProgressWindow();
            String allContent = "";
			String content = null;
			// formSubmit is cleared by hideProgressWindow and in the finally below, which ends the
			// loop early.
			for (int i=0; (i<pgs.length) && formSubmit;++i) {
				if (annotationHelper != null) {
					String message = "";
					if (AppUtil.isEmpty(allContent)) {
						 message = getLocalString(269);
	                } else
						message = allContent+"\r\n"+getLocalString(269);
					annotationHelper.setText(message+" "+getLocalString(271)+" "+pgs[i]+"...");
					postMessage(getLocalString(269)+" "+getLocalString(271)+" "+pgs[i]+"...");
					String value = annotationHelper.getText();
	                // Moves the caret to the end so the newest progress line is the one in view.
	                annotationHelper.setSelectionStart(value.length());
    	            annotationHelper.setSelectionEnd(value.length());
					annotationHelper.requestFocus();
				}
				dp2.setPage(pgs[i],true, false);
				content = dp2.savePage(fn2+"-"+pgs[i], false, annotationListener, pgs[i]);
				if (!AppUtil.isEmpty(dp2.getDocumentName())) fn2 = dp2.getDocumentName();
				// An empty result means the folder choice was cancelled or the document was not
				// open, so export stops at this page.
				if (AppUtil.isEmpty(content)) {
					hideProgressWindow();
					break;
                }
				if (content != null)
					allContent += (AppUtil.isEmpty(allContent)?"":"\r\n") + content;
				if (annotationHelper != null)  {
					annotationHelper.setText(allContent+"...");
					String value = annotationHelper.getText();
	                annotationHelper.setSelectionStart(value.length());
    	            annotationHelper.setSelectionEnd(value.length());
				}
			}
			if (annotationHelper != null) annotationHelper.setText(allContent+"\r\n"+getLocalString(544)+".");
				if (annotationHelper != null) {
					String value = annotationHelper.getText();
	                annotationHelper.setSelectionStart(value.length());
    	            annotationHelper.setSelectionEnd(value.length());
				}
		} catch (Exception exc) {
			AppUtil.showError(exc, getLocalString(539), this, 30, this, instanceName);
			}
		finally {
			postMessage("");
			// Cleared on every exit so a later loop can't see a stale true.
			formSubmit=false;
			try {
				if (annotationStore != null)
					annotationStore.setEnabled(true);
                } catch (Exception ignored) { }
			try {
				if (dp2 != null) {
					dp2.redrawDocument();
					dp2.releaseResources();
					dp2.stopMonitor();
					dp2 = null;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				} } 
        } finally {
        // Set on every exit, including the early returns, so anything waiting on saveFinished is
        // released.
        saveFinished = true;
        }
        }

	private boolean canSaveDocument() {
		if (!hasFlag(30)) return false;
		if (engine == null) return false;
		// Needs feature 30, an engine, an open document, more than one page mode and an available
		// attachment. Any missing one gives false.
		if (isDocumentOpen( )) return (multiPage && engine.isAttachmentAvailable2());
		else return false;
	}

	private void saveAttachments()  throws Exception {
        Attachment[] attachments = engine.getAttachments();
        // The chooser is created before the empty check, so it exists even when there is nothing
        // to save.
        if (annotationRenderer==null) annotationRenderer = new ColorSelectionListener(instanceName);
		if (attachments.length == 0) {
			return;
		}
		String cd = null;
		if (prefReader!=null) cd = prefReader.getDirectory(this);
		if (cd==null) cd = "";
		AttachmentSelection adr = annotationRenderer.chooseAttachments(attachments,cd,getLocalString(1310),this,instanceName);
		Attachment[] selectedAttachments = adr.getAttachments();
		// An empty folder or an empty selection counts as cancel and only sends the cancel
		// message.
		if (AppUtil.isEmpty(adr.getDirectory()) || selectedAttachments.length == 0) {
            buildPageMessage(this, 47, "Save attachment cancelled",
							     0, selectedAttachments.length, 0, 0);
			return;
		}
		Command command = new Command(145,selectedAttachments);
		command.directory = adr.getDirectory();
        // Writing is deferred: command 145 with its folder is queued, and the files are written in
        // saveEmbeddedFiles.
        commandProcessor.enqueue(command,false);
	}
	
	private final void saveEmbeddedFiles(Command command) {
		Attachment[] selectedAttachments = (Attachment[]) command.data;
        ByteSink fileWriter = null;
		SinkWriter attachmentWriter = null;
		for (int i=0;i<selectedAttachments.length;i++) {
			String attachmentName = attachmentFileName(selectedAttachments[i].getName());
			if (attachmentName == null) continue;
			try {
                // The folder is joined to the name with no separator added.
                if (ByteSink.exists(command.directory+""+attachmentName,instanceName)) {
					// An existing file is overwritten only after the user confirms; otherwise this
					// attachment is skipped.
					if (! annotationRenderer.confirm("Info",command.directory+""+attachmentName+LocalStrings.get(1192,instanceName),
                                       this,true,null,instanceName,null,true,false)) continue;
				}
				fileWriter = new ByteSink(command.directory+""+attachmentName,true,true,256,this, instanceName);
				attachmentWriter = new SinkWriter(fileWriter,this);
                engine.saveAttachment(selectedAttachments[i],attachmentWriter);
			}
			catch (Exception exc) {
				// A failure on one attachment is printed and the loop goes on with the next.
				exc.printStackTrace();
			}
			finally {
				if (attachmentWriter != null) {
					attachmentWriter.flush();
					attachmentWriter.close();
				}
			} }
	}

	// Attachment file name without any folder part, or null if nothing usable remains
	private static String attachmentFileName(String name) {
		// Returns the part after the last '/' or '\', so a name from an attachment can't point
		// into another folder. With neither separator, both indexes are -1 and the whole name is
		// kept: "a/b\c.pdf" gives "c.pdf", and "c.pdf" stays "c.pdf".
		if (name == null) return null;
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// A name ending in a separator leaves "", and "." or ".." would name a folder, so all
		// three give null and the attachment is skipped.
		if (base.length() == 0 || base.equals(".") || base.equals("..")) return null;
		return base;
	}

    /**
     * The stored flag is passed as the overwrite argument of every saveImages call here.
     */
    public final void     setUpdating(boolean forceOverwrite) { this.forceOverwrite = forceOverwrite; }
    public final boolean  isForceOverwrite() { return forceOverwrite; }

	private final void setDebugMode(boolean flag) {
		flagE1 = flag;
        AppUtil.setDebug(flag);
		// Prompts are turned off and editing disabled only when debug mode is switched on.
		// Switching it off does not restore them.
		if (flagE1) {
			AppUtil.setPromptsEnabled(false);
            FeatureFlags.set(180,true);
            FeatureFlags.set(182,false);
            FeatureFlags.set(181,true);
            FeatureFlags.set(183,false);
            AppUtil.setModuleName(getModuleName());
            setEditingEnabled(false);
		}
	}

    /**
        * Burns document pages to a file through the engine,
        * if an engine is present.
        */
    public final void     burnTo(jiBurnerListener listener, String outPath, int facing, int rotation) {
        if (engine != null) engine.startBurn(listener, outPath, facing, rotation);
    }

	/**
	 * Save selected document pages to file.
	 * @param path Path on local file system.
	 * @return true if file was saved
	 */
	public final boolean     saveSelectedPages(String path, Properties props)  throws Exception {
		return exportDocument(path,false,true, props, true);
	}

	/**
	 * Save entire document to file.
	 * @param path Path on local file system.
	 * @return true if the file was saved to disk.
	 */
	public final boolean     saveAllPages(String path, Properties props)  throws Exception {
		return exportDocument(path,false,true, props, false);
	}

 	/**
	 * Save current document page to file.
	 * @param path Path on local file system.
	 * @return true if the file was saved to disk.
	 */
	public final boolean     saveCurrentPage(String path)  throws Exception {
		return exportDocument(path,false,false, null, false);
	}

    /**
	 * Save current document page to file, with the given properties.
	 * @param path Path on local file system.
	 * @return true if the file was saved to disk.
	 */
	public final boolean     exportCurrentPage(String path, Properties props)  throws Exception {
		return exportDocument(path,false,false, props, false);
	}

	/**
	 * <p>Save current document page to file, with the rename option set.</p>
	 * @param path Path on local file system.
	 * @return true if the file was saved to disk.
	 */
	public final boolean     saveNamedPages(String path)  throws Exception {
		return exportDocument(path,true,false, null, false);
	}

	/**
	 * Save document pages to image files through the engine.
	 * @param path Path on local file system.
	 * @return true if the file was saved to disk.
	 */
	private final boolean     exportDocument(String path, boolean renamePages, boolean allPages, Properties properties, boolean selectedPages)  throws Exception {

        int       totalPages     = getPageCount();
        boolean[] selectedFlags = new boolean[totalPages];

        // Only the all-pages branch raises this above 1. The selected-pages and current-page
        // branches pass 1 while the flags array marks the pages.
        int pagesToSave = 1;

        if (selectedPages) {
            selectedFlags = selectedFlags();
            if (selectedFlags == null)  throw new jiImageSaveFailedException("No pages selected");
        }
        else if (allPages) {        // all pages
            pagesToSave = totalPages;
            for (int i=0;i<totalPages;++i) selectedFlags[i] = true;
        }
        else  {  // current page only
            // Page numbers are 1-based, so page 1 sets index 0. This needs a page number in
            // 1..totalPages.
            selectedFlags[getPageNumber() - 1] = true;
        }

        boolean[] result;
		try {
            result = engine.saveImages(path, pagesToSave, selectedFlags,
                                      this, false, false, forceOverwrite, false, renamePages, nextSaveOption, false, properties);
		}
        finally { nextSaveOption = false; }
        if (result == null) return false;
        // In background mode, success also requires depthOptions() to be null.
        if (AppUtil.isBackgroundMode()) return depthOptions() == null;
        return true;
	}
	
	private final void showProgressWindow() {
        try {

			// The window is built once and reused. hideProgressWindow nulls these fields, so the
			// next call builds a fresh one.
			if (annotationListener == null)	{
				drawing = false;
				annotationListener = new LayoutPanel(getLocalString(545) +"...");
				annotationSettings = new ResizablePanel(instanceName);
				annotationSettings.setLayout(null);
				annotationListener.setVisible(false);
				annotationListener.getContent().add(annotationSettings);
				annotationListener.addWindowListener(new WindowCloseAdapter());
				annotationHelper = new TextBox("",10,1,0);
				annotationHelper.setEditable(false);
				annotationSettings.add(annotationHelper);
				annotationStore = new DocumentBinding(instanceName,getLocalString(232));
				annotationStore.setEnabled(false);
				annotationStore.addActionListener(new CancelListener());
				Environment.applyStyle(annotationSettings);
				Environment.applyStyle(annotationListener);
				Environment.applyStyle(annotationHelper);
				Environment.applyStyle(annotationStore);
				annotationSettings.add(annotationStore);
				new NamedThread(instanceName,new FocusRunner()).start();
			}

			annotationListener.setBounds(200,150,200,200);
			Dimension loc = getSize();
			Dimension d = getToolkit().getScreenSize();
			loc.width /= 2;
			loc.height /= 2;
			// Position is half the panel's size; width and height split what is left of the
			// screen. A panel of 800x600 on a 1920x1080 screen gives bounds 400,300 with size
			// 760x390.
			annotationListener.setBounds(loc.width, loc.height, (d.width-loc.width)/2,(d.height-loc.height)/2);

			}
		catch (Exception ignored){}
	}
	
	private final void hideProgressWindow() {
		// The cleaning flag keeps a second call made during teardown from running the removals
		// twice.
		if (!cleaning) {
			formSubmit = false;
			drawing = false;
			cleaning = true;
			try {
				// Each removal has its own try, so one failure does not stop the others from being
				// nulled.
				try { if (annotationHelper != null) {
					if (annotationSettings != null) annotationSettings.remove(annotationHelper);
					annotationHelper=null;
				}} catch (Exception ignored){}
				try { if (annotationStore != null) {
					if (annotationSettings != null) annotationSettings.remove(annotationStore);
					annotationStore=null;
				}} catch (Exception ignored){}
				try { if (annotationSettings != null) {
					if (annotationSettings != null) annotationListener.getContent().remove(annotationSettings);
					annotationSettings = null;
				}} catch (Exception ignored){}
				try { if (annotationListener != null) {
					annotationListener.setVisible(false);
					annotationListener.removeAll();
					annotationListener.release();
					annotationListener = null;
				}} catch (Exception ignored){}
			}
			finally { cleaning = false; }
		}
	}
	
	// File name handling
	private final String withAntExtension(String filename)  {
		// The base name from AppUtil gets the "ant" extension used for annotation files.
		return AppUtil.baseName(filename)+"."+"ant";
	}
	

	public String getDocumentName()	                        { return documentName; }

    public String savePage(String allContent, boolean renamePages, LayoutPanel inst, int pageNum)  throws Exception {

        String result = null;
        int pagesToSave;

        if (!isDocumentOpen( )) return result;
        engine.prepareSave();
        pagesToSave = getPageNumber();
        result = allContent + "." + AppUtil.extensionFor(engine.getFileType());

        // Accepted range is 1..getPageCount(); the check runs before the page is used as
        // pagesSelected index pagesToSave-1.
        if (pagesToSave <= 0 || pagesToSave > getPageCount())
            throw new Exception("Page " + pagesToSave + " invalid. Please specify a page number in the range 1-"+getPageCount()+".");

		// The folder is asked for only once and kept in saveDirectory. Later pages exported
		// through the same panel reuse it without prompting again.
		if (saveDirectory == null) {
			String cd = null;
			if (prefReader!=null) cd = prefReader.getDirectory(this);
			if (cd==null) cd = "";
			if (annotationRenderer==null) annotationRenderer = new ColorSelectionListener(instanceName);
			annotationRenderer.chooseFile(1,cd,result,false,this,instanceName);
			saveDirectory = annotationRenderer.getChosenDirectory();
			// An empty choice means the user cancelled. The null result makes exportPages hide the
			// progress window and stop its loop.
			if (AppUtil.isEmpty(saveDirectory)) {
    	        buildPageMessage(this, 47, "SaveDocument cancelled", pagesToSave,
						             getPageCount(), 0, 0);
				return null;
	        }
            try {
				// Drops one trailing separator because "/" is added before the file name.
				// "C:\out\" becomes "C:\out", giving "C:\out/page-2.tif".
				if (saveDirectory.endsWith("/") || saveDirectory.endsWith("\\")) saveDirectory = saveDirectory.substring(0,saveDirectory.length()-1);
                prefReader.setDirectory(saveDirectory, this);
                Environment.setCheckEnabled(false, null);
                Environment.setCheckTarget(null);
				if (!AppUtil.isEmpty(annotationRenderer.getChosenName())) {
                    String firstName = AppUtil.normalizeName(annotationRenderer.getChosenName(),false, instanceName);
                    String secondName = AppUtil.normalizeName(result, false, instanceName).toLowerCase();
					// if document has been renamed, name subsequent pages successively
					if (!firstName.toLowerCase().equals(secondName)) {
						documentName = firstName;
						result = firstName+"-"+pageNum+"."+AppUtil.extensionFor(engine.getFileType());
					}
				}
            }
			catch (Exception exc) {
				AppUtil.showError(exc, getLocalString(539), this, 30, this, instanceName);
			}
			if (inst != null) {
				inst.setVisible(true);
				drawing = true;
			} }
		savePageCount = getPageCount();
        // The array covers every page, but only the current page is marked. So each call writes a
        // single page.
        pagesSelected = new boolean[savePageCount];
        pagesSelected[pagesToSave-1] = true;
        saveSelectedCount = 1;
        boolean customName = false;
        String resultFile = saveDirectory+"/"+result;
        // A set output name replaces the folder and generated name for the engine call. The
        // returned path is still built from saveDirectory and result.
        if (getOutputName() != null) {
			resultFile = getOutputName();
			customName = true;
		}
        boolean[] result2;
        try {
            result2 = engine.saveImages(resultFile, savePageCount, pagesSelected, this, customName,
                               !annotReady || !AppUtil.isRestricted(instanceName) && !AppUtil.isLocked() && !AppUtil.isProtected(instanceName), forceOverwrite,
                               false, false, nextSaveOption, FeatureFlags.isSet(184), null);
        } finally {
		    // Same one-shot reset as in exportDocument.
		    nextSaveOption = false;
        }
		if (renamePages && extras != null && isAnnotationSaveEnabled() &&
                       getCurrentAnnotationData() != null) {
            // The annotation file sits next to the page, named by withAntExtension.
            saveAnnotations(withAntExtension(saveDirectory+"/"+result), result2, false, true);
            }
        return saveDirectory+"/"+result;
    }

	public void saveDocument()  throws Exception {
		continueSave(null);
	}

	public void continueSave(String path)  throws Exception {
        // Does nothing without an open document or at least one selected page.
        if (!isDocumentOpen( ) || selectedCount <= 0) return;
        // Cleared before the save starts, so waiters see the save as still running.
        saveFinished = false;
			liveLookAhead = path;
		savePageCount = selectedCount;
		pagesSelected = selectedPages;
        saveSelectedCount = selectedCount;
		saveDocument(true);
	}


}
