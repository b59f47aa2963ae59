/*
 * Paints a document page image for a java.awt.print.PrinterJob, which calls print once or more per
 * page index. Each call takes the document's display page or its current image, lays it out in the
 * printable area and paints it. The job is cancelled when the document is aborted, when a
 * print-restricted image has no border, or when rendering throws. lastPage records the page last
 * painted in full. Under clip printing, a repeated call for that index repaints only the requested
 * band.
 */
package app.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import ji.document.DocumentPanel2;
import ji.util.AppUtil;
import ji.util.Environment;

public class PagePrinter implements Printable {
    boolean  fitToPage = false;
    int pageCount = 0;
    /**
     * Index of the page last painted in full. The starting value of -1 sends the first call down
     * the full-paint path.
     */
    int lastPage = -1;
    int paintCount = 0;
    int pageOffset = 0;
    int firstPage = 0;
    int scale = 0;
    int startPage = 0;
    PrinterJob printerJob = null;
    Dimension pageSize = null;
    PageFormat pageFormat = null;
    DocumentPanel2  document = null;
    double specVersion = 1.2;
    boolean autoSize = false;
    boolean drawBorder = false;
    boolean useAltView = false;
    String title = null;

    public PagePrinter(DocumentPanel2 docPanel, PrinterJob printerJob, boolean fitToPage, int pageCount, Dimension pageSize,PageFormat pageFormat, int scale, boolean autoSize, boolean drawBorder, boolean useAltView, String title) {
        this.title = title;
        this.document = docPanel;
        this.printerJob = printerJob;
        this.fitToPage = fitToPage;
        this.pageCount = pageCount;
        this.pageSize = pageSize;
        this.pageFormat = pageFormat;
        this.scale = scale;
        this.autoSize = autoSize;
        this.drawBorder = drawBorder;
        this.useAltView = useAltView;
        // Falls back to 1.2 when the property cannot be parsed. Compared against 1.3 in print.
        this.specVersion = AppUtil.parseDouble(System.getProperty("java.specification.version"),1.2);
    }
    
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        try {
            if (document.aborted2) {
                printerJob.cancel();
                return Printable.NO_SUCH_PAGE;
            }
            // Indices run from 0 to pageCount-1. With pageCount 3, index 3 ends the job, and a
            // pageCount of 0 yields no pages.
            if (pageIndex > pageCount-1) {
                return Printable.NO_SUCH_PAGE;
            }
            Image2 prtImage = null;
            if (useAltView) {
                prtImage = document.displayPage;
            }
            else {
                prtImage = document.currentImage;
            }
            if (prtImage != null && prtImage.isPrintRestricted() && !document.hasBorder()) {
                try {
                    printerJob.cancel();
                }
                catch (Exception ex99) {}
                return Printable.NO_SUCH_PAGE;
            }
            if (specVersion < 1.3) {
                prtImage.setBuffered(false);
            }
            boolean useTemplate = true;
            // The imageable-area offset is applied unless the title matches and the environment
            // already handles the offset, with no forced offset.
            if (AppUtil.isTitleMatch(title) && Environment.isPrintOffsetHandled() && !AppUtil.isOffsetForced()) {
                useTemplate = false;
            }
            if (useTemplate) {
                g.translate((int)pf.getImageableX(), (int)pf.getImageableY());
            }
            // Taken from the PageFormat passed on each call, replacing the size given to the
            // constructor.
            pageSize = new Dimension((int)pf.getImageableWidth(), (int)pf.getImageableHeight());
            g.setColor(Color.black);
            int rotation = 0;
            // Orientation 1 is PageFormat.PORTRAIT, printed unrotated. Landscape and reverse
            // landscape both get 90 degrees. The stored pageFormat is checked here, not pf.
            if (pageFormat.getOrientation() == 1) {
                rotation = 0;
            }
            else {
                rotation = 90;
            }
            // the same page is requested again: only repaint the clipped band
            if (pageIndex == lastPage && AppUtil.isClipPrinting()) {
                Rectangle r1 = g.getClipBounds();
                // A clip starting within 50 units of the page top resets the image's print state
                // before the band is drawn.
                if (r1.y < 50) {
                    prtImage.resetPrintState();
                }
                prtImage.printClip(g, r1, pageSize);
            }
            else {
                paintCount = 0;
                lastPage = pageIndex;
                if (!autoSize || useAltView) {
                    // The fixed scale applies unless auto-sizing is on for the main view. The
                    // alternate view always uses it.
                    prtImage.setScale(scale,2);
                }
                Dimension dim1 = prtImage.getImageSize();
                if (!autoSize || useAltView) {
                    prtImage.setBounds(0, 0, dim1.width, dim1.height);
                }
                AppUtil.printPageCount++;
                prtImage.preparePrint(AppUtil.isClipPrinting(),pageSize);
                Image2.setPrinting(true);
                prtImage.resetPrintState();
                // Painted at 72 units per inch, the resolution of Java2D printer user space.
                prtImage.printPage(null,null, g, 72, pageSize, true, fitToPage, rotation, null, drawBorder);
                // Reports one-based progress: pageIndex 0 with pageCount 3 gives "printpage: page
                // 1 of 3".
                document.lookupText(3, String.valueOf(new StringBuffer("printpage: page ").append(pageIndex+1).append(" of ").append(pageCount)), false);
            }
            try {
                g.dispose();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            // A page that cannot be rendered cancels the whole job.
            try {
                printerJob.cancel();
            }
            catch (Exception ex98) {}
            return Printable.NO_SUCH_PAGE;
        }
        // tell the caller that this page is part of the printed document
        return Printable.PAGE_EXISTS;
    }
}
