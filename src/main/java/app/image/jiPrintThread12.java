package app.image;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.print.StreamPrintServiceFactory;

import app.graphic.ColorSelectionListener;
import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import ji.document.PageLayout;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1event.ProgressListener;

/**
 * The java.awt.print route of DocumentPanel2's printing; its PrintJobTask loads it by name.
 * initialize takes the print copy of the page view (src), the page view (masked), the panels and
 * which pages to print (the whole document, the flagged pages, or else the displayed page), gets a
 * PrinterJob and asks for the printer in its dialog. With no printer the job goes to a PostScript
 * file the user names; when none is chosen the print ends there. run then prints the pages, one
 * PagePrinter page each, and reports the end to the panel.
 */
public class jiPrintThread12 implements jiJ2Interface, Runnable, Printable
{
    private Image2 image = null;
    private Image2 view = null;
    private DocumentPanel2 document = null;
    private DocumentPanel panel = null;
    private String title = null;
    private String tag = null;
    private int[] pages = new int[0];
    private PrinterJob job = null;
    private PageFormat format = null;
    private PagePrinter printer = null;
    private OutputStream out = null;
    private boolean accepted = false;
    // index of the page the print copy shows
    private int shownIndex = -1;

    public void initialize(Image2 src, Image2 dst, Object[] memoryGuard, Image2 masked, PageLayout pl,
                           DocumentPanel2 editor, boolean fromBackground, boolean bRunInThread, int actionId,
                           boolean[] actionRestrictions, boolean isJI2OutFilePrefixed, boolean verify,
                           DocumentPanel engine, ProgressListener listener, String cancelKey, int progStart,
                           String outfile)
    {
        image = src;
        view = masked;
        document = editor;
        panel = engine;
        title = outfile;
        tag = cancelKey;
        accepted = false;
        try
        {
            pages = pagesToPrint(editor, fromBackground, actionRestrictions);
            job = PrinterJobFactory.createPrinterJob(false, pages.length, title);
            if (job == null || pages.length == 0)
                return;
            if (progStart > 1)
                job.setCopies(progStart);
            if (job.getPrintService() == null)
            {
                // no printer: the JDK's PostScript stream service writes the job to a file
                StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
                if (factories.length == 0 || !AppUtil.isPrintToFileEnabled() || !AppUtil.isFileAccessAllowed(tag))
                    return;
                String path = new ColorSelectionListener(tag).chooseSaveFile(1, null,
                        Environment.getPrintFilePrefix(tag) + ".ps", false, engine, tag);
                if (path == null)
                    return;
                out = new FileOutputStream(path);
                job.setPrintService(factories[0].getPrintService(out));
            }
            else if (AppUtil.isPrintDialogEnabled() && !job.printDialog())
            {
                return;
            }
            format = job.defaultPage();
            accepted = true;
        }
        catch (Exception e)
        {
            AppUtil.logException(e);
        }
        finally
        {
            // no printer chosen, or no file named: the print ends here
            if (!accepted)
                editor.printFinished(0, false);
        }
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    /** Page numbers (1-based) to print. */
    private static int[] pagesToPrint(DocumentPanel2 editor, boolean all, boolean[] flags)
    {
        int count = editor.countPages(true);
        int n = 0;
        int[] list = new int[Math.max(count, 1)];
        if (all)
        {
            for (int p = 1; p <= count; p++)
                list[n++] = p;
        }
        else if (flags != null)
        {
            for (int i = 0; i < flags.length && i < count; i++)
                if (flags[i])
                    list[n++] = i + 1;
        }
        else
        {
            list[n++] = editor.getDisplayedPage();
        }
        int[] pages = new int[n];
        System.arraycopy(list, 0, pages, 0, n);
        return pages;
    }

    public void run()
    {
        boolean completed = false;
        int printed = 0;
        try
        {
            image.beginPrint();
            DecodeParams params = view.getDecodeParams();
            image.load(document.documentStream, params.source, params.source, params.options, document.extraArgs2,
                    document.extraArgs2, false, document.overlayFilter, params.copy(true), document.currentPage3,
                    document.docLoader, null, document.pageData, view.getCacheKey());
            printer = new PagePrinter(document, job, !panel.isPrintOriginal(), pages.length, null, format, 100,
                    false, document.hasBorder(), false, title);
            job.setPrintable(this, format);
            job.print();
            completed = !job.isCancelled();
        }
        catch (Exception e)
        {
            AppUtil.reportError(e, "Print Problem", panel, 5, null, tag);
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                printed = image.getPrintedPageCount();
                image.endPrint();
            }
            catch (Exception e)
            {
            }
            document.printFinished(printed, completed && !document.aborted2);
        }
    }

    /** Page index of the job: the print copy is moved to that page, and PagePrinter prints it. */
    public int print(Graphics g, PageFormat pf, int pageIndex)
    {
        if (pageIndex >= pages.length)
            return Printable.NO_SUCH_PAGE;
        if (pageIndex != shownIndex)
        {
            image.flush();
            image.gotoPage(pages[pageIndex], 2);
            shownIndex = pageIndex;
        }
        return printer.print(g, pf, pageIndex);
    }
}
