/*
 * Gets the platform PrinterJob and names it with the title. Any exception is printed and yields
 * null instead of a job.
 */
package app.image;

import java.awt.print.PrinterJob;

class PrinterJobFactory {
   public static final PrinterJob createPrinterJob(boolean printInSeparateProcess, int pageCount, String title) {
      try {
         PrinterJob printerJob = PrinterJob.getPrinterJob();
         if (printerJob != null) {
            printerJob.setJobName(title);
         }
         return printerJob;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return null;
   }
}
