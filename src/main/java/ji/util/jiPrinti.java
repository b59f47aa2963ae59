package ji.util;

import java.awt.Dimension;

/**
 * The native print accelerator's interface: a printer job driven page by page through a
 * platform library (see ji.ext.PageInfo, which loads it). Only hosts with that library have an
 * implementation.
 */
public interface jiPrinti
{
	boolean isLoaded();

	void setDebug(boolean on);

	void setMessages(boolean on);

	void initTopWindow();

	/** Opens the platform print dialog (or the given printer) for a job; false when cancelled. */
	boolean getPrintJob(String title, int copies, int flags, boolean sequential, String filePrefix,
			boolean showDialog, Object printFile, boolean toFileAllowed, Object printer, int fromPage,
			int toPage, boolean collate);

	int getFromPage();

	int getToPage();

	/** Copies requested; a negative count asks the caller to repeat the job itself. */
	int getCopies();

	int getXResolution();

	Dimension getPageDimension();

	void reverseMonoColors();

	void forgetPrintSettings();

	boolean startDoc(String title, boolean separateThread);

	void endPage();

	void endDoc();

	void startNoteAnnotationPages(Object settings, String tag);

	void printNoteAnnotationPageText(Object settings, int page, String[] titles, String[] texts, String tag,
			int pageCount);

	void endNoteAnnotationPages();

	void releasePrintingResources();

	void releaseResources();
}
