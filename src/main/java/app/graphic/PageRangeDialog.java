/*
 * A modal dialog lets the user pick all pages, the pages flagged as selected, or a from/to range,
 * and reports the choice as a comma-separated list of 1-based page numbers. `init` builds the
 * components at fixed positions and turns off application-wide interaction. Each checkbox change,
 * and the OK button, rebuilds the `selection` string from whichever checkbox is on. OK, cancel and
 * window close all end in `submit`, which turns interaction back on, passes the selection to the
 * listener and hides the dialog; cancel and close pass null. While the dialog is showing, a
 * low-priority thread keeps raising it to the front for a limited time.
 */
package app.graphic;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.awt.NamedThread;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1base.BaseDialog;
import ji.v1base.DocumentBinding;

/**
 * Page-range chooser built on `BaseDialog`, with an absolute layout (null layout managers) sized
 * by `getSize`.
 */
public class PageRangeDialog extends BaseDialog {
    private static int margin = 18;
    private DocumentBinding okButton;       // OK button
    private DocumentBinding cancelButton;   // cancel button
    /**
     * Set by `complete`, cancel and window close; the OK button clears it before submitting.
     */
    private boolean done;
    private boolean active = true; // the dialog is showing
    private Color background = null;

    private Panel panel = new Panel();
    private ColorSelectionListener listener = null;
    private NamedThread refreshThread = null; // reminder thread
    /**
     * Stays null after cancel or window close, so the listener can tell a cancel from an empty
     * range.
     */
    private String selection = null; // the current selection (string representation)

    private Checkbox allPagesCheckbox = null;
    private Checkbox selectedPagesCheckbox = null;
    private Checkbox pageRangeCheckbox = null;
    private CheckboxGroup checkboxGroup = null;

    /**
     * Upper bound used both for the "all pages" list and for clamping the range end.
     */
    private int pageCount = 1;
    /**
     * Private copy of the caller's flags; index n stands for page n+1.
     */
    private boolean[] selectedFlags = null;
    private TextField fromField;
    private TextField toField;
    private Label pageLabel;
    private String language = null;

    /**
     * Both constructors create a modal dialog and hand all setup to `init`.
     */
    public PageRangeDialog(Frame parent, ColorSelectionListener _listener, String title, int _pageCount, boolean[] _selectedFlags, String _language) {
        super(parent, title, true);
        init(parent, _listener, title, _pageCount, _selectedFlags, _language);
    }

    public PageRangeDialog(Dialog parent, ColorSelectionListener _listener, String title, int _pageCount, boolean[] _selectedFlags, String _language) {
        super(parent, title, true);
        init(parent, _listener, title, _pageCount, _selectedFlags, _language);
    }

    /**
     * Initializes the page range dialog.
     *
     * @param parent the parent object, a Frame or Dialog
     * @param _listener the object to notify when the dialog is closed
     * @param title title of dialog
     */
    public void init(Component parent, ColorSelectionListener _listener, String title, int _pageCount, boolean[] _selectedFlags, String _language) {
        try {
            language = _language;
            pageCount = _pageCount;
            // Interaction stays off until `submit` turns it back on, so every exit path must go
            // through `submit`.
            AppUtil.setInteractionEnabled(false);

            Environment.register(parent);
            Environment.register(this);

            listener = _listener;
            getContentPane().setLayout(null);
            panel.setLayout(null);
            // OK button
            okButton = new DocumentBinding(_language, AppUtil.getString(232, _language));
            okButton.addActionListener(new OkAction());

            panel.add(okButton);
            // cancel button
            cancelButton = new DocumentBinding(_language, AppUtil.getString(235, _language));
            cancelButton.addActionListener(new CancelAction());

            panel.add(cancelButton);
            // setup page range checkboxes

            checkboxGroup = new CheckboxGroup();
            // Starts checked, so `computeSelection` yields every page if the user presses OK
            // without changing anything.
            allPagesCheckbox = new Checkbox("" + AppUtil.getString(541, _language) + " (" + _pageCount + ")", checkboxGroup, true);
            allPagesCheckbox.addItemListener(new ItemChangeHandler());
            panel.add(allPagesCheckbox);

            // count selected pages
            String selectedPagesString = "";
            boolean selectedPages = false;

            // Builds the label list while copying. For example, flags {false, true, true} give
            // "2,3".
            if (_selectedFlags != null) {
                selectedFlags = new boolean[_selectedFlags.length];

                for (int n = 0; n < _selectedFlags.length; n++) {
                    selectedFlags[n] = _selectedFlags[n];

                    if (_selectedFlags[n]) {
                        selectedPages = true;

                        if (!AppUtil.isEmpty(selectedPagesString)) {
                            selectedPagesString += ",";
                        }

                        selectedPagesString += (n + 1);
                    }
                }
            }

            // With no flagged pages, the middle option is shown but disabled and gets no listener,
            // so it can never become the active choice.
            if (selectedPages) {
                selectedPagesCheckbox = new Checkbox("" + AppUtil.getString(542, _language) + " (" + selectedPagesString + ")", checkboxGroup, false);
                selectedPagesCheckbox.setEnabled(true);
                selectedPagesCheckbox.addItemListener(new ItemChangeHandler());
            } else {
                selectedPagesCheckbox = new Checkbox(AppUtil.getString(542, _language), checkboxGroup, false);
                selectedPagesCheckbox.setEnabled(false);
            }

            panel.add(selectedPagesCheckbox);

            pageRangeCheckbox = new Checkbox(AppUtil.getString(543, _language), checkboxGroup, false);
            pageRangeCheckbox.addItemListener(new ItemChangeHandler());
            // The range defaults to the whole document, "1" through `pageCount`.
            fromField = new TextField("1");
            toField = new TextField("".concat(String.valueOf(String.valueOf(_pageCount))));
            pageLabel = new Label(AppUtil.getString(546, _language));

            panel.add(fromField);
            panel.add(toField);
            panel.add(pageLabel);

            // The range fields stay disabled until the range checkbox is chosen;
            // `computeSelection` switches them on and off.
            fromField.setEnabled(false);
            toField.setEnabled(false);
            pageLabel.setEnabled(false);
            fromField.repaint();
            toField.repaint();

            Environment.register(fromField);
            Environment.register(toField);
            Environment.register(pageLabel);

            AppUtil.flushState();
            Environment.register(this);
            Environment.register(panel);
            Environment.register(allPagesCheckbox);
            Environment.register(selectedPagesCheckbox);
            Environment.register(pageRangeCheckbox);
            panel.add(pageRangeCheckbox);

            getContentPane().add(panel);

            addWindowListener(new WindowCloseHandler());
            layoutComponents();
            setResizable(false);
            AppUtil.flushState();
        } catch (Exception e) {
            e. printStackTrace();
        }
    }

    /**
     * Rebuilds `selection` from the checked box and enables the range fields only for the range
     * option. Exceptions are printed, and in that case `selection` keeps its previous value.
     */
    private final void computeSelection() {
        try {
            if (allPagesCheckbox.getState()) {
                fromField.setEnabled(false);
                toField.setEnabled(false);
                pageLabel.setEnabled(false);
                selection = "";
                for (int n = 0; n < pageCount; n++) {
                    if (!AppUtil.isEmpty(selection)) {
                        selection += ",";
                    }
                    selection += (n + 1);
                }
            } else if (selectedPagesCheckbox.getState()) {
                selection = "";
                // Unlike the label in `init`, this rebuild also runs when the user returns to the
                // option after other changes, so it always reflects the stored flags.
                for (int n = 0; n < selectedFlags.length; n++) {
                    if (selectedFlags[n]) {
                        if (!AppUtil.isEmpty(selection)) {
                            selection += ",";
                        }
                        selection += (n + 1);
                    }
                }

                fromField.setEnabled(false);
                toField.setEnabled(false);
                pageLabel.setEnabled(false);
            } else if (pageRangeCheckbox.getState()) {
                fromField.setEnabled(true);
                toField.setEnabled(true);
                pageLabel.setEnabled(true);
                // Unparseable text falls back to the full range, and both ends are clamped. With
                // `pageCount` 5, "0" to "99" becomes 1 to 5 and gives "1,2,3,4,5". If from is
                // greater than to, the result is an empty string.
                int from = Math.max(AppUtil.parseInt(fromField.getText(), 1), 1);
                int to = Math.min(AppUtil.parseInt(toField.getText(), pageCount), pageCount);
                selection = "";
                for (int n = from; n <= to; n++) {
                    if (!AppUtil.isEmpty(selection)) {
                        selection += ",";
                    }
                    selection += ("" + n);
                }
            }
        } catch (Exception e) {
            e. printStackTrace();
        }
    }
    /**
      * This methods ends the modal dialog by closing the dialog
      * and notifiying the listener
      */

    public void complete() {
        // Marks the dialog done and goes through `submit`, so the listener receives the current
        // selection.
        done = true;
        submit();
    }

    /** Hides the dialog instead of disposing it. */
    public void dispose() {
        // Because `submit` only hides the dialog, the same instance can be shown again; `show`
        // restarts the refresh thread if the previous one has ended.
        hide();
    }

    /** Returns preferred dialog size. */
    public Dimension getSize() {
        // Returns a fixed size, not the real bounds; `layoutComponents` relies on this size, and
        // the taller variant makes room for buttons raised by 20 pixels.
        if (AppUtil.needsTallLayout(language)) {
            return new Dimension(350, 260);
        } else {
            return new Dimension(350, 240);
        }
    }

    /** Lays out all components. */
    private void layoutComponents() {
        Dimension d = getSize();

        d.height += 5;

        int vclose = 0;

        // shift components up when needed
        if (shouldShiftUp()) {
            vclose = 30;
        }

        Dimension scrd = getToolkit().getScreenSize();
        setBounds((scrd.width - d.width) / 2, (scrd.height - d.height) / 2, d.width, d.height);

        // lay out dialog components

        panel.setBounds(0, 0, d.width, d.height);
        // buttons, bottom row

        Dimension bd = new Dimension(80, 25); // button dimension
        int gap = 20;
        // Centers the two buttons. At width 350: (350 − 160 − 20) / 2 = 85, and with the height of
        // 245 the button row sits at 245 − 25 − 20 = 200.
        int left = (d.width - 2 * bd.width - gap) / 2;
        int bottom = d.height - bd.height - gap;

        // for some languages, shift buttons one row up
        if (AppUtil.needsTallLayout(language)) {
            bottom -= 20;
        }

        okButton.setBounds(left, bottom - vclose, bd.width, bd.height);
        cancelButton.setBounds(left + bd.width + gap, bottom - vclose, bd.width, bd.height);

        int top = 50;
        gap = 45;
        // Checkboxes start at half the button indent, for example 42, and sit 45 pixels apart at y
        // 50, 95 and 140.
        left /= 2;

        int w = d.width - 20;
        int h = 20;
        allPagesCheckbox.setBounds(left, top - vclose, w, h);
        top += gap;
        selectedPagesCheckbox.setBounds(left, top - vclose, w, h);
        top += gap;
        pageRangeCheckbox.setBounds(left, top - vclose, w, h);
        w = 30;
        // Right-aligns the range fields on the third checkbox row. At width 350 the from field is
        // at x 210, the label at 250 and the to field at 280, each 30 pixels wide.
        left = d.width - 80 - 2 * w;
        fromField.setBounds(left, top - vclose, w, h);
        pageLabel.setBounds(left + w + 10, top - vclose, w, h);
        toField.setBounds(left + w + 40, top - vclose, w, h);
        top += gap;
    }

    /** Shows the dialog. */
    public void show() {
        active = true;
        // Only one refresh thread exists at a time; the thread clears this field itself when it
        // ends.
        if (refreshThread == null) {
            refreshThread = new NamedThread(language, new RefreshLoop());
            refreshThread.setPriority(Thread.MIN_PRIORITY);
            refreshThread.start();
        }

        super.show();
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Sets the background color of this dialog instance.
     */
    public void setBackground(Color bgColor) {
        // SystemColor values are ignored, so the components keep their defaults. Any exception,
        // such as one from a component not yet created, is printed and skipped.
        if (!(bgColor instanceof SystemColor)) {
            try {
                background = bgColor;
                super.setBackground(bgColor);
                panel.setBackground(bgColor);
                okButton.setBackground(bgColor);
                cancelButton.setBackground(bgColor);
                allPagesCheckbox.setBackground(bgColor);
                selectedPagesCheckbox.setBackground(bgColor);
                pageRangeCheckbox.setBackground(bgColor);

                if (pageLabel != null) {
                    pageLabel.setBackground(bgColor);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clearing `active` first stops the refresh loop. Interaction is turned back on before the
     * listener runs, and the dialog is hidden even if the listener throws.
     */
    private void submit() {
        active = false;
        AppUtil.setInteractionEnabled(true);

        if (listener != null) {
            try {
                listener.selectionCompleted(this, selection);
            } catch (Exception e) { // errors from the listener are ignored
            }
        }

        dispose();
    }

    /** Cancel actions with WindowListener events. */
    class WindowCloseHandler extends WindowAdapter {
        public void windowClosing(WindowEvent we) {
            // Window close acts as cancel, so the listener gets null.
            selection = null;
            done = true;
            // Marks the dialog done like cancel does, then flushes application state after the
            // dialog has been hidden.
            submit();
            AppUtil.flushState();
        }
    }

    /** Observes state changes to page range checkboxes */
    class ItemChangeHandler implements ItemListener {
        public void itemStateChanged(ItemEvent ie) {
            computeSelection();
        }
    }

    /** Handles OK button actions. */
    class OkAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            computeSelection();
            // The selection is recomputed here because the range text fields have no listeners;
            // edits to them only take effect at this point.
            done = false;
            submit();
        }
    }

    /** Handles cancel button actions. */
    class CancelAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            selection = null;
            done = true;
            submit();
        }
    }

    /**
     * Makes sure that this dialog stays on top of all other Java windows.
     */
    class RefreshLoop implements Runnable {
        /**
         * Executes active loop.
         */
        public final void run() {
            try {
                final int timeout = 2000;
                int cycle = 0;

                // Each pass pauses 20 times and adds 10 to `cycle` each time, so the loop ends
                // after 10 passes (200 pauses) even if the dialog stays active.
                while (active && (cycle < timeout)) {
                    try {
                        for (int i = 0; (i < 20) && active; i++) {
                            AppUtil.pause(10, 108, language);
                            cycle += 10;
                        }

                        if (active && AppUtil.keepOnTop()) {
                            toFront();
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                return;
            } finally {
                // Runs on every exit, so a later `show` can start a new thread.
                refreshThread = null;
            }
        }
    }
}
