/*
 * Document window whose close handler saves its bounds, shuts down the document panel and then
 * ends the process.
 */
package app.applet;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.document.DocumentPanel;
import ji.io.PrefReader;
import ji.util.AppUtil;
import ji.v1base.DocumentModel;

class ProgramWindow extends DocumentModel {

    DocumentPanel document = null;
    int bottomInset = 0;
    String filePath = null;


    public ProgramWindow(String title, DocumentPanel component, String fp) {

        super(title);

        document = component;
        filePath = fp;

        addWindowListener(new WindowCloseListener());
    }

    class WindowCloseListener extends WindowAdapter {

        public void windowClosing(WindowEvent we) {

            Rectangle r = getBounds();
            // The stored height excludes bottomInset.
            r.height -= bottomInset;

            PrefReader pf = new PrefReader(filePath);
            pf.saveBounds(r, null);

            // A redraw failure is ignored so the shutdown steps below still run.
            try {
                document.redrawDocument();
            } catch (Exception e) {
            }

            document.setNewWindow(false, -1);

            document.stopApplet();

            // In debug mode the process keeps running and only a message is printed.
            if (AppUtil.debugMode)
                System.out.println("System Exit 10");
            else
                System.exit(0);
        }
    }
}
