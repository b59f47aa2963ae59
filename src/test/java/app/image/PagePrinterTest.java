/*
 * Builds a one-page TIFF, decodes it, and opens it in a page view that it sets as the document's
 * current image. It then prints through a PrinterJob whose print service writes PostScript into a
 * file or buffer. The first test checks that the output looks like real PostScript. The second
 * leaves the document with no current image and expects the job to be aborted.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.decode.TiffSamples;
import ji.document.DocumentPanel2;
import ji.filter.FilterEffect;
import ji.io.ByteSink;

/**
 * PagePrinter prints the engine's current page through a java.awt.print job. With no printer here,
 * the JDK's stream print service writes the job as PostScript to a file.
 */
public class PagePrinterTest {

    @TempDir
    File dir;

    @Test
    void printsThePageAsPostScript() throws Exception {
        File tif = new File(dir, "page.tif");
        FileOutputStream out = new FileOutputStream(tif);
        // Writes a single bilevel page of 200 by 100 pixels, CCITT T.6 compressed, to the temp
        // file.
        out.write(TiffSamples.write(new BufferedImage[] {TiffSamples.bilevel(200, 100, 1)}, "CCITT T.6", 0, -1, 0));
        out.close();
        ByteSink sink = new ByteSink(tif.getPath(), false, false, 0, null, "test");
        // decode yields the params whose filter and settings view.open needs next; the same path
        // is passed in several roles.
        DecodeParams params = FilterEffect.decode(tif.getPath(), sink, tif.getPath(), tif.getPath(), null, false, null,
                "tif", "image/tiff", "test", false, 0, 0, 1, false, 0, new Dimension(100, 100), false, false, false, null,
                null, null, false, false, false, false);
        DocumentPanel2 document = new DocumentPanel2(false, null, "test", null);
        Image2 view = new Image2(null, document, "test", 0, false, false);
        view.open(sink, tif.getPath(), tif.getPath(), tif.getPath(), null, null, false, params.filter, params, null, null,
                null, tif.getPath(), false);
        // Page 1 must be shown and the view made the document's current image, because PagePrinter
        // prints the document's current image.
        view.showPage(1, 0);
        document.currentImage = view;

        PrinterJob job = PrinterJobFactory.createPrinterJob(false, 1, "test job");
        assertEquals("test job", job.getJobName());
        File ps = new File(dir, "out.ps");
        FileOutputStream psOut = new FileOutputStream(ps);
        // The test fails here, rather than inside print, if the JDK offers no PostScript stream
        // service.
        StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
        assertTrue(factories.length > 0);
        StreamPrintService service = factories[0].getPrintService(psOut);
        job.setPrintService(service);
        PageFormat format = job.defaultPage();
        job.setPrintable(new PagePrinter(document, job, true, 1, new Dimension(612, 792), format, 100, false, false, false,
                "test job"), format);
        // print calls PagePrinter's print for each page, and the stream service writes the result
        // into psOut.
        job.print();
        // Closed only after print returns, so the file is complete before it is read back.
        psOut.close();

        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(ps);
        in.read(head);
        in.close();
        // PostScript output begins with the "%!PS" marker; ISO-8859-1 maps the four bytes one to
        // one to characters.
        assertEquals("%!PS", new String(head, "ISO-8859-1"));
        // More than 1000 bytes means page content was written, not just a header.
        assertTrue(ps.length() > 1000);
    }

    /** A page that cannot be printed (here: no page view) cancels the job, which its caller then reports. */
    @Test
    void aPageThatCannotBePrintedCancelsTheJob() throws Exception {
        DocumentPanel2 document = new DocumentPanel2(false, null, "test", null);
        // With no current image, PagePrinter cannot print the page.
        document.currentImage = null;
        PrinterJob job = PrinterJobFactory.createPrinterJob(false, 1, "test job");
        job.setPrintService(PrinterJob.lookupStreamPrintServices("application/postscript")[0]
                .getPrintService(new ByteArrayOutputStream()));
        PageFormat format = job.defaultPage();
        job.setPrintable(new PagePrinter(document, job, true, 1, new Dimension(612, 792), format, 100, false, false, false,
                "test job"), format);
        // The job is cancelled rather than finishing silently, so print throws
        // PrinterAbortException.
        assertThrows(PrinterAbortException.class, job::print);
    }
}

