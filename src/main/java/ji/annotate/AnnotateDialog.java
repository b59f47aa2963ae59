package ji.annotate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.image.Image2;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.KeyList;
import ji.v1base.BaseDialog;
import ji.v1base.TextInput;
import ji.v1base.jiPanel;

/**
 * Builds and shows the annotation dialog, and turns its option checkboxes into an association
 * string kept in label. An instance builds its dialog at most once, because showDialog does
 * nothing while dialog is set.
 */
public class AnnotateDialog
{
    //=======================  members  =================================================

    private AnnotateSupport support;

    private boolean dirty2            = false;
    private boolean editable          = false;

    private String title2             = null;
    private Rect bounds2;

    static int instanceCount          = 0;

    private static Object lock        = new Object();


    private Image2 canvas      = null;

    private String logName            = null;

    private DocumentPanel document    = null;

    private int cachedSize            = 0;

    private static boolean ready          = true;
    private boolean autoScale             = false;

    private boolean closed                = false;

    private BaseDialog dialog             = null;

    private jiPanel panel                = null;

    private TextInput context       = null;

    private TextInput secondaryInput = null;

    private KeyAdapter keyListener         = null;
    private FocusAdapter focusListener     = null;
    private ActionListener actionListener  = null;
    private MouseListener mouseListener    = null;
    private WindowAdapter windowListener   = null;
    private ChoiceListener itemListener    = null;

    private Button firstButton       = null;        // various buttons
    private Button cancelButton      = null;

    private Checkbox highlightBox          = null;
    private Checkbox nilCheckbox           = null;
    private Checkbox optionCheckbox3         = null;
    private Checkbox listTextCheckbox      = null;
    private Checkbox noneCheckbox          = null;
    private CheckboxGroup group            = null;
    private Button actionButton1      = null;
    private Button actionButton       = null;

    private jiPanel choicePanel          = null;

    //--------  interface objects  ----------------------

    private Annotation annotation     = null;    // reference to annotation obj

    private Label statusLabel         = null;
    private Label dateLabel           = null;
    private Label statusLabel2        = null;
    private Label hintLabel           = null;

    private Choice colorChoice        = null;
    private Choice modeChoice         = null;
    private TextInput commentField  = null;

    /**
     * refreshFields sets this true when annotation.c(document) is false and false otherwise. The
     * toggle action reads it to choose between document.jo() and null as the new label.
     */
    private boolean autoScroll        = true;

    //--------  parameters and values  ------------------

    private String initialKey         = null;
    private String initialText        = null;

    /**
     * Type code last shown by refreshFields (0 highlight, 1 NIL, 2 text, 3 list text), or -1 for
     * none. It lets refreshFields keep an existing palette or NIL list when the type has not
     * changed.
     */
    private int currentId             = -1;

    private int rowTop                = -1;     // vertical base position inside the choice panel

    private String label              = null;   // final annotation definition
    private String resultText         = null;

    //--------  utilities  ------------------------------

    private AssociationEntry[] entries  = null;

    private int fieldWidth     = 0;
    private int fontSize       = 0;
    private int choiceWidth    = 0;

    private int lastRow        = 0;

    private boolean changed    = false;
    private boolean finished   = false;

    /**
     * Builds the whole dialog on the first call with a non-null annotation. Later calls and calls
     * with null do nothing. Any exception during setup is printed and not rethrown.
     */
    public final void showDialog(Annotation annotation, DocumentPanel document)
    {

        try
        {
            if (annotation != null)
            {
                if (dialog == null)
                {

                    this.document = document;

                    ready = true;

                    // dualMode is true only when annotation.bq() and annotation.f(title2,
                    // editable) both hold. It alone decides whether the option checkboxes, the
                    // choice panel and the two action buttons exist, so later uses of those fields
                    // depend on the same condition.
                    boolean dualMode = false;

                    if (annotation.bq())
                    {
                        if (annotation.f(title2, editable))
                        {
                            dualMode = true;
                        }
                    }

                    // label and resultText start from the annotation's current values, so
                    // collectResult leaves label unchanged when no option is selected.
                    initialKey = annotation.b(document);
                    label      = initialKey;

                    initialText = annotation.dc();
                    resultText  = initialText;

                    int width  = 530;                                // total width
                    int height = 430;                                // total height
                    int left   = 0;
                    int center = 0;

                    // AppUtil.av(logName) adds 30 px here and again in the compact case below, and
                    // the bottom-button row subtracts the same 30. OK and Cancel therefore keep
                    // the same y either way.
                    if (AppUtil.av(logName))
                    {
                        height += 30;
                    }

                    mouseListener = new MousePressListener();
                    keyListener   = new DialogKeyListener();

                    String headline  = null;
                    Window window     = AppUtil.b(canvas, logName);      // the owner

                    if (annotation.bq())
                    {
                        headline = localize(492);
                    }
                    else
                    {
                        headline = localize(493);
                    }

                    // If the owner is neither a Frame nor a Dialog, dialog stays null, the next
                    // call throws, and setup ends in the catch at the bottom.
                    if (window instanceof Frame)
                    {
                        dialog = new BaseDialog((Frame) window, headline, true);
                    }
                    else
                        if (window instanceof Dialog)
                        {
                            dialog = new BaseDialog((Dialog) window, headline, true);
                        }

                    dialog.setResizable(false);
                    dialog.addKeyListener(keyListener);
                    dialog.addMouseListener(mouseListener);

                    windowListener = new DialogCloseListener();
                    dialog.addWindowListener(windowListener);

                    //-------------  manage main window components  -------------

                    panel = new jiPanel(logName);
                    panel.setBorderStyle(0);
                    dialog.d().add(panel, BorderLayout.CENTER);

                    context = new TextInput(logName, annotation.du());
                    context.addMouseListener(mouseListener);
                    context.addKeyListener(keyListener);

                    secondaryInput = new TextInput(logName, annotation.c9());
                    secondaryInput.addMouseListener(mouseListener);
                    secondaryInput.addKeyListener(keyListener);

                    commentField = new TextInput(logName);
                    commentField.addMouseListener(mouseListener);
                    commentField.addKeyListener(keyListener);

                    focusListener  = new FieldFocusListener();
                    context.addFocusListener(focusListener);
                    secondaryInput.addFocusListener(focusListener);
                    commentField.addFocusListener(focusListener);

                    if (dualMode)
                    {
                        autoScroll = true;
                        actionButton1 = new Button(localize(515));
                        Environment.a(actionButton1);

                        actionButton1.addMouseListener(mouseListener);
                        actionButton1.addKeyListener(keyListener);

                        actionButton = new Button(localize(517));
                        Environment.a(actionButton);
                        actionButton.addMouseListener(mouseListener);
                        actionButton.addKeyListener(keyListener);
                    }

                    firstButton = new Button(localize(232));
                    Environment.a(firstButton);
                    firstButton.addMouseListener(mouseListener);
                    firstButton.addKeyListener(keyListener);

                    cancelButton = new Button(localize(235));
                    Environment.a(cancelButton);
                    cancelButton.addMouseListener(mouseListener);
                    cancelButton.addKeyListener(keyListener);


                    firstButton.addFocusListener(focusListener);
                    cancelButton.addFocusListener(focusListener);


                    // this.annotation must be set before refreshFields runs, because the NIL
                    // branch there reads this.annotation.d0().
                    this.annotation = annotation;

                    actionListener = new ButtonActionListener();

                    firstButton.addActionListener(actionListener);
                    cancelButton.addActionListener(actionListener);

                    if (dualMode)
                    {
                        actionButton1.addActionListener(actionListener);
                        actionButton.addActionListener(actionListener);

                    }

                    context.addActionListener(actionListener);
                    secondaryInput.addActionListener(actionListener);
                    commentField.addActionListener(actionListener);

                    panel.setLayout(null);

                    // set up labels

                    statusLabel  = new Label(localize(495) + ":");
                    dateLabel    = new Label(localize(494) + ":");
                    statusLabel2 = new Label(localize(499) + ":");

                    hintLabel = new Label(localize(505));
                    hintLabel.setAlignment(Label.LEFT);

                    statusLabel.addMouseListener(mouseListener);
                    statusLabel.addKeyListener(keyListener);

                    dateLabel.addMouseListener(mouseListener);
                    dateLabel.addKeyListener(keyListener);

                    statusLabel2.addMouseListener(mouseListener);
                    statusLabel2.addKeyListener(keyListener);

                    hintLabel.addMouseListener(mouseListener);
                    hintLabel.addKeyListener(keyListener);

                    // compute layout rows  -----------------------------------------------------

                    int row        = 10;
                    int column     = 10;
                    int colsize    = width - 30;
                    int rowsize    = 20;


                    statusLabel.setBounds(column, row, colsize, rowsize);
                    panel.add(statusLabel);

                    row += 20;
                    secondaryInput.setBounds(10, row, colsize, rowsize);
                    panel.add(secondaryInput);

                    row += 30;
                    dateLabel.setBounds(column, row, colsize, rowsize);
                    panel.add(dateLabel);

                    row += 20;
                    context.setBounds(column, row, colsize, rowsize);
                    panel.add(context);


                    row += 40;

                    if (dualMode)
                    {
                        statusLabel2.setBounds(column, row, colsize, rowsize);
                        panel.add(statusLabel2);

                        row += 30;

                        //----------------------------------------------------------------------
                        //                              options
                        //----------------------------------------------------------------------

                        group        = new CheckboxGroup();
                        itemListener = new ChoiceListener();

                        // From here the checkbox column is at x 30 and 100 wide. left = 530 − 100
                        // − 20 − 30 = 380 is the width of the choice panel beside it.
                        column += 20;
                        colsize = 100;
                        left = width - colsize - 20 - column;     // width of the choice panel
                        int height2 = 165;        // height of choice panel

                        //------------------------  none-option  ------------------------------

                        noneCheckbox = new Checkbox(localize(504), group, false);
                        noneCheckbox.setBounds(column, row, colsize, rowsize);
                        noneCheckbox.addItemListener(itemListener);
                        noneCheckbox.addMouseListener(mouseListener);
                        noneCheckbox.addKeyListener(keyListener);
                        noneCheckbox.addFocusListener(focusListener);

                        panel.add(noneCheckbox);

                        // ------------------  create panel for the choice part -----
                        // note: the field references (colors, lists...) will be set in refreshFields()

                        row += 30;

                        choicePanel = new jiPanel(logName);
                        choicePanel.setLayout(null);
                        // With row 180 here, the panel sits at (130, 140) with size 380 x 165. Its
                        // top of 140 puts its internal y of rowTop (40) level with the highlight
                        // checkbox at y 180.
                        choicePanel.setBounds(column + 100, row - 10 - 30, left, height2);

                        choicePanel.addMouseListener(mouseListener);
                        choicePanel.addKeyListener(keyListener);

                        // Worked numbers: fieldWidth is 355, fontSize and choiceWidth are 235, and
                        // margin is (380 − 355) / 2 = 12 with integer division.
                        fieldWidth    = left - 25;                 // available width
                        fontSize      = fieldWidth - 120;
                        choiceWidth   = fieldWidth - 120;
                        int buttonWidth = 120;

                        int margin = (left - fieldWidth) / 2;
                        int top    = 10;

                        lastRow  = 20;                  // row height

                        colorChoice = new Choice();
                        modeChoice  = new Choice();


                        // rowTop is 40. refreshFields places each option's field at rowTop plus 0,
                        // 30, 60 or 90, one checkbox row per step. When the NIL checkbox exists,
                        // the fields line up with the highlight, NIL, text and list text
                        // checkboxes at y 180, 210, 240 and 270.
                        rowTop = top + 30;

                        commentField.setBounds(margin, top, fontSize, lastRow);

                        // --------------------------------------------------------------------------------

                        colorChoice.setBounds(margin, top, fieldWidth / 2, lastRow);    // adjusted when selecting fields
                        colorChoice.addFocusListener(focusListener);
                        colorChoice.addMouseListener(mouseListener);
                        colorChoice.addKeyListener(keyListener);

                        modeChoice.setBounds(margin + fieldWidth + 10, top, buttonWidth, lastRow);    // adjusted when selecting fields
                        modeChoice.addFocusListener(focusListener);
                        modeChoice.addMouseListener(mouseListener);
                        modeChoice.addKeyListener(keyListener);

                        hintLabel.setBounds(margin, top, fieldWidth, lastRow);

                        // ------------------------  highlight option  -------------------------

                        highlightBox = new Checkbox(localize(500), group, false);
                        highlightBox.setBounds(column, row, colsize, rowsize);
                        highlightBox.addMouseListener(mouseListener);
                        highlightBox.addKeyListener(keyListener);
                        highlightBox.addItemListener(itemListener);
                        highlightBox.addFocusListener(focusListener);

                        panel.add(highlightBox);

                        row += 30;

                        // ------------------------  NIL option  -------------------------------

                        if (AppUtil.a(document))
                        {
                            nilCheckbox = new Checkbox(localize(501), group, false);
                            nilCheckbox.setBounds(column, row, colsize, rowsize);
                            nilCheckbox.addItemListener(itemListener);
                            nilCheckbox.addMouseListener(mouseListener);
                            nilCheckbox.addKeyListener(keyListener);
                            nilCheckbox.addFocusListener(focusListener);

                            panel.add(nilCheckbox);

                            row += 30;
                        }

                        // ------------------------  Text Option  ------------------------------

                        optionCheckbox3 = new Checkbox(localize(502), group, false);
                        optionCheckbox3.setBounds(column, row, colsize, rowsize);
                        optionCheckbox3.addItemListener(itemListener);
                        optionCheckbox3.addMouseListener(mouseListener);
                        optionCheckbox3.addKeyListener(keyListener);
                        optionCheckbox3.addFocusListener(focusListener);

                        panel.add(optionCheckbox3);

                        row += 30;

                        //  - - - - - - -  List Text option - - - - - - - - - -

                        listTextCheckbox = new Checkbox(localize(503), group, false);
                        listTextCheckbox.setBounds(column, row, colsize, rowsize);
                        listTextCheckbox.addMouseListener(mouseListener);
                        listTextCheckbox.addKeyListener(keyListener);
                        listTextCheckbox.addItemListener(itemListener);
                        listTextCheckbox.addFocusListener(focusListener);

                        panel.add(listTextCheckbox);

                        row += 30;

                        // ------------------------  add control panel w. choice objects  --------

                        choicePanel.add(colorChoice);
                        choicePanel.add(modeChoice);
                        choicePanel.add(commentField);
                        choicePanel.add(hintLabel);


                        panel.add(choicePanel);

                        row += 30;
                    }

                    // ------------------------  bottom buttons  ---------------------------

                    int buttonWidth  = 85;
                    int buttonHeight = 25;
                    int space = 10;
                    int spacing   = 0;

                    if (dualMode)
                    {
                        // refreshFields needs every option component created above and sets the
                        // initial checkbox and field visibility from the annotation.
                        // Checkbox.setState fires no item events, so this does not trigger the
                        // ChoiceListener.
                        refreshFields(annotation, document);
                    }
                    else
                    {
                        // Without options the dialog shrinks to 180 px, or 210 with the AppUtil.av
                        // extra row.
                        height = 180;
                        if (AppUtil.av(logName))
                        {
                            height += 30;
                        }
                    }

                    // Worked example: 430 − 45 = 385, and 460 − 45 − 30 = 385. Without options,
                    // 180 − 45 = 135, and 210 − 45 − 30 = 135.
                    row = height - 45;

                    if (AppUtil.av(logName))
                    {
                        row -= 30;
                    }

                    if (dualMode)
                    {
                        // spacing = (380 − 10) / 2 = 185. The two action buttons sit at x 130 and
                        // 325 on y 315 (385 − 70) and end at x 510, the right edge of the choice
                        // panel.
                        spacing = (left - 10) / 2;

                        actionButton1.setBounds(column + colsize, row - 70, spacing, buttonHeight);
                        panel.add(actionButton1);

                        actionButton.setBounds(column + colsize + spacing + 10, row - 70, spacing, buttonHeight);
                        panel.add(actionButton);
                    }

                    row -= 20;
                    // center = (530 − 2 × 85 − 10) / 2 = 175. OK is at x 175 and Cancel at 270,
                    // both at y 365 with options or 115 without.
                    center = (width - 2 * buttonWidth - space) / 2;

                    firstButton.setBounds(center, row, buttonWidth, buttonHeight);
                    panel.add(firstButton);

                    cancelButton.setBounds(center + (space + buttonWidth), row, buttonWidth, buttonHeight);
                    panel.add(cancelButton);

                    // --------------------------------------------------------------------------------

                    int x = (int) Toolkit.getDefaultToolkit().getScreenSize().width / 2 - width / 2;
                    int y = (int) Toolkit.getDefaultToolkit().getScreenSize().height / 2 - height / 2;

                    dialog.setBounds(x, y, width, height);

                    dialog.show();

                }
            }
        }
        catch (Exception e) {e.printStackTrace(); }
    }        // showDialog
//-------------------------------------------------------------------------------------------
//
//    reads the selected association into the result string
//
//-------------------------------------------------------------------------------------------

    private final void collectResult()
    {
        // Checks the options in the order none, highlight, text, list text, NIL; the group lets
        // only one be set. If none is set, label keeps its value. Any exception sets label to
        // null.
        try
        {
            String parameters = localize(302);

            if (noneCheckbox.getState())
            {
                label = null;
            }
            else
                if (highlightBox.getState())
                {
                    // getSelectedIndex is -1 for an empty or unselected choice. The fallback is
                    // color 1, the first palette entry, since palette colors are numbered from 1.
                    if (colorChoice.getSelectedIndex() >= 0)
                    {
                        // The entries index equals the choice index. Both lists are filled in the
                        // same order, and in the NIL list only the leading entries are non-null.
                        if (entries[colorChoice.getSelectedIndex()] != null)
                        {
                            label = entries[colorChoice.getSelectedIndex()].g();
                        }
                        else
                        {
                            label = new AssociationEntry(0, 1, logName).g();
                        }
                    }
                    else
                    {
                        label = new AssociationEntry(0, 1, logName).g();
                    }
                }
                else
                    if (optionCheckbox3.getState())
                    {
                        label = new AssociationEntry(2, commentField.getText(), logName).g();
                    }
                    else
                        if (listTextCheckbox.getState())
                        {
                            String modes[] = Environment.ak(logName);
                            int modeIndex  = 0;

                            try
                            {
                                // An unselected choice gives -1, which is clamped to the first
                                // mode.
                                modeIndex = Math.max(modeChoice.getSelectedIndex(), 0);
                            }
                            catch (Exception e) {}

                            label = new AssociationEntry(3, commentField.getText(), modes[modeIndex], logName).g();
                        }
                        else
                            if ((nilCheckbox != null) && (nilCheckbox.getState()))
                            {
                                if (colorChoice.getSelectedIndex() >= 0)
                                {
                                    if (entries[colorChoice.getSelectedIndex()] != null)
                                    {
                                        label = entries[colorChoice.getSelectedIndex()].g();
                                    }
                                    else
                                    {
                                        // "-" is the NIL value used when no listed entry is
                                        // selected.
                                        label = new AssociationEntry(1, "-", logName).g();
                                    }
                                }
                                else
                                {
                                    label = new AssociationEntry(1, "-", logName).g();
                                }
                            }
        }
        catch (Exception e)
        {
            label = null;
        }
    }

//-------------------------------------------------------------------------------------------
//
//    updates interface (when switching association)
//
//-------------------------------------------------------------------------------------------

    private final void refreshFields(Annotation annotation, DocumentPanel document)
    {
        // Only annotations with bq() true are handled. Any failure inside is swallowed, and the
        // interface stays as far as it got.
        if (annotation.bq())
        {
            try
            {
                // highlightBox is null when the dialog was built without options, so all option
                // updates are skipped in that case.
                if ((highlightBox != null) && (annotation != null))
                {
                    String key = annotation.b(document);

                    int dup = -1;

                    autoScroll = false;

                    // When annotation.c(document) holds, the toggle button reads 516 and the
                    // second action button is enabled. Otherwise it reads 515 with that button
                    // disabled. autoScroll records which case applies.
                    if (annotation.c(document))
                    {
                        actionButton1.setLabel(localize(516));
                        actionButton.setEnabled(true);

                        autoScroll = false;
                    }
                    else
                    {
                        actionButton1.setLabel(localize(515));
                        actionButton.setEnabled(false);

                        autoScroll = true;
                    }

                    // A null key leaves dup at -1, which selects the none option below.
                    if (annotation.b(document) != null)
                    {
                        AssociationEntry object = new AssociationEntry(annotation.b(document), logName);
                        // dup is the entry's type code, the same code as the first constructor
                        // argument in collectResult: 0 highlight, 1 NIL, 2 text, 3 list text.
                        dup = object.b();
                        String parameter = localize(302);

                        AnnotationSet blackset = null;

                        ItemMap newAnnotList = null;
                        AwtHelper nextError2     = null;

                        switch (dup)       // choose appropriate entry in palette menu
                        {
//
// ------------------------  HIGHLIGHT  ------------------------------
//
                            case 0:
                                // The palette is rebuilt only when the previous call showed
                                // another type or nothing, so a repeated highlight keeps the
                                // existing items.
                                if ((currentId != dup) || (currentId < 0))
                                {
                                    // create new color palette
                                    entries = null;
                                    colorChoice.removeAll();
                                    int colors = canvas.fu();

                                    entries = new AssociationEntry[colors];

                                    for (int i = 0; i < colors; i++)
                                    {
                                        // Colors run from 1 to canvas.fu(); entry i holds color i
                                        // + 1.
                                        entries[i] = new AssociationEntry(0, (i + 1), logName);        // create color entry for palette
                                        colorChoice.add(entries[i].h());                 // take display string
                                    }
                                }

                                Point nextFrame1 = colorChoice.getLocation();
                                colorChoice.setBounds(nextFrame1.x, rowTop, fieldWidth / 2, lastRow);
                                // Colors are 1-based and choice items 0-based, so color 3 selects
                                // item 2.
                                colorChoice.select(object.c() - 1);

                                highlightBox.setState(true);
                                colorChoice.setVisible(true);

                                commentField.setVisible(false);
                                hintLabel.setVisible(false);
                                modeChoice.setVisible(false);

                                break;
//
// ------------------------  NIL  ------------------------------------
//
                            case 1:

                                // The NIL list is already shown, so the list, checkbox and
                                // visibility are left unchanged.
                                if ((currentId == dup) && (currentId >= 0))
                                {
                                    break;
                                }

                                // The choice is cleared before the set is checked. A null or empty
                                // set therefore leaves it empty and falls to the none option.
                                colorChoice.removeAll();
                                blackset = canvas.cj();


                                if (blackset != null)
                                {
                                    if (blackset.d() > 0)
                                    {
                                        String other      = localize(507);
                                        String owner   = this.annotation.d0();

                                        int directive3      = 0;
                                        String string7  = ("");

                                        canvas.fu();
                                        int counter2        = 0;
                                        Object address = null;

                                        // The array is sized for every annotation in the set. Only
                                        // those passing the filters below are filled, from index 0
                                        // without gaps, so any null entries all trail.
                                        entries        = new AssociationEntry[blackset.d()];
                                        int index          = 0;

                                        newAnnotList = new ItemMap("newAnnotList2");

                                        nextError2 = blackset.g();
                                        KeyList error2 = new KeyList(blackset.d());

                                        // fill table with elements that match, stored by sort key_string

                                        while (nextError2.a())
                                        {
                                            Annotation anyAnnotation = blackset.b(nextError2.b());

                                            if (anyAnnotation.b(title2, editable))
                                            {
                                                String poSeq = AppUtil.a(anyAnnotation.i(-1), 10);

                                                String all = (poSeq + anyAnnotation.du() + anyAnnotation.ce() + anyAnnotation.d0());

                                                // Each key goes into both the map and the key list.
                                                // The loop below takes keys back from the list to
                                                // fetch the annotations.
                                                newAnnotList.a(all, anyAnnotation);
                                                error2.a(all);
                                            }
                                        }

                                        for (int i = 0; i < newAnnotList.b(); i++)
                                        {
                                            Annotation ctxt = (Annotation) newAnnotList.d(error2.b());

                                            String classline = ctxt.du();

                                            if (ctxt.i(-1) >= 0)                    // exclude annotations with a negative ID from menu
                                            {
                                                // Annotations for which AppUtil.by(du()) holds are
                                                // listed under the shared text 507.
                                                if (AppUtil.by(classline))
                                                {
                                                    entries[index] = new AssociationEntry(1, other, logName);         // others
                                                }
                                                else
                                                {
                                                    entries[index] = new AssociationEntry(1, classline, logName);     // create entry for palette
                                                }

                                                entries[index].a(ctxt.i(-1));                           // store object id

                                                index++;
                                            }
                                        }

                                        String entry = object.g();

                                        // The match is case-insensitive. Without a match counter2
                                        // stays 0, and the first item is selected.
                                        for (int i = 0; i < entries.length; i++)                      // find index of matching entry
                                        {
                                            if (entries[i] != null)
                                            {
                                                colorChoice.add(entries[i].h());

                                                if (entry.toLowerCase().equals(entries[i].g().toLowerCase()))
                                                {
                                                    counter2 = i;                                             // store it for selection
                                                }
                                            }
                                        }

                                        Point nextFrame2 = colorChoice.getLocation();
                                        // The NIL list sits one row below the palette's position
                                        // and uses the wider choiceWidth (235 against 177).
                                        colorChoice.setBounds(nextFrame2.x, rowTop + 30, choiceWidth, lastRow);
                                        colorChoice.select(counter2);
                                    }
                                    else
                                    {
                                        dup = -1;
                                    }
                                }
                                else
                                {
                                    dup = -1;
                                }

                                // dup is -1 here when the set was null or empty, which leads to
                                // the none option below.
                                if ((dup >= 0) && (nilCheckbox != null))
                                {
                                    nilCheckbox.setState(true);

                                    hintLabel.setVisible(false);
                                    colorChoice.setVisible(true);
                                    modeChoice.setVisible(false);
                                    commentField.setVisible(false);
                                }

                                break;
//
// ------------------------  TEXT  ------------------------------------
//
                            case 2:
                                commentField.setText(object.h());

                                Point nextFrame3 = commentField.getLocation();
                                // The text field takes the full fieldWidth (355) on the text
                                // option's row.
                                commentField.setBounds(nextFrame3.x, rowTop + 60, fieldWidth, lastRow);

                                optionCheckbox3.setState(true);
                                commentField.setVisible(true);

                                hintLabel.setVisible(false);
                                colorChoice.setVisible(false);
                                modeChoice.setVisible(false);

                                break;
//
// ------------------------  COMMENT  ------------------------------------
//
                            case 3:
                                commentField.setText(object.h());

                                // Modes are added only once; later calls keep the existing items.
                                if (modeChoice.getItemCount() == 0)
                                {
                                    String entry[] = Environment.aj(logName);

                                    for (int i = 0; i < entry.length; i++)
                                    {
                                        modeChoice.addItem(entry[i]);
                                    }
                                }

                                Point nextFrame4 = commentField.getLocation();
                                commentField.setBounds(nextFrame4.x, rowTop + 90, fontSize, lastRow);
                                // Worked numbers: with the field at x 12 and 235 wide, the mode
                                // choice starts at x 249 on y 130 inside the panel and ends at
                                // 369, within the 380 panel width.
                                modeChoice.setLocation(nextFrame4.x + fontSize + 2, rowTop + 90);
                                modeChoice.select(Environment.d(object.a(), logName));

                                listTextCheckbox.setState(true);
                                modeChoice.setVisible(true);
                                commentField.setVisible(true);

                                hintLabel.setVisible(false);
                                colorChoice.setVisible(false);

                                break;

                            default:
                                // Unknown type codes are shown as the none option.
                                dup = -1;
                                break;
                        }
                    }

                    // Also reached for a null key or an empty NIL set. The hint label replaces all
                    // option fields.
                    if (dup < 0)
                    {
                        noneCheckbox.setState(true);

                        colorChoice.setVisible(false);
                        modeChoice.setVisible(false);
                        commentField.setVisible(false);
                        hintLabel.setVisible(true);
                    }

                    // Remembered so the next call can keep an unchanged palette or NIL list.
                    currentId = dup;
                }
            }
            catch (Exception e) {}
        }
    }        //refreshFields


//----------------------  closes the dialog when its window is closed  ----------------------

    class DialogCloseListener extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing the window takes the same close() path as Cancel and Escape.
            close();
        }
    }        // AnnotateDialog.DialogCloseListener ===========================================

//-------------------------------------------------------------------------------------------
//
//    ACTION events of buttons and text fields
//
//-------------------------------------------------------------------------------------------

    class ButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            // Dispatches by event source. Sources matching none of the four buttons are ignored,
            // and exceptions are swallowed.
            try
            {
                if (evt.getSource().equals(AnnotateDialog.accessOkButton(AnnotateDialog.this)))
                {
                    AnnotateDialog.accessConfirm(AnnotateDialog.this);
                }
                else
                    if (evt.getSource().equals(AnnotateDialog.accessCancelButton(AnnotateDialog.this)))
                    {
                        close();
                    }
                    else
                        if (evt.getSource().equals(AnnotateDialog.accessToggleButton(AnnotateDialog.this)))
                        {
                            // The label set before annotation.a(...) depends on the toggle text
                            // refreshFields last showed. refreshFields then rereads the annotation
                            // to update the interface.
                            if (AnnotateDialog.accessAutoScroll(AnnotateDialog.this))
                            {
                                AnnotateDialog.accessSetLabel(AnnotateDialog.this, AnnotateDialog.accessDocument(AnnotateDialog.this).jo());
                            }
                            else
                            {
                                AnnotateDialog.accessSetLabel(AnnotateDialog.this, null);
                            }

                            AnnotateDialog.accessAnnotation(AnnotateDialog.this).a(AnnotateDialog.accessTitle(AnnotateDialog.this), AnnotateDialog.accessDocument(AnnotateDialog.this));
                            AnnotateDialog.accessRefreshFields(AnnotateDialog.this, AnnotateDialog.accessAnnotation(AnnotateDialog.this), AnnotateDialog.accessDocument(AnnotateDialog.this));
                        }
                        else
                            if (evt.getSource().equals(AnnotateDialog.accessActionButton(AnnotateDialog.this)))
                            {
                                // Hands the annotation's dc() value to the document before
                                // accessFinish runs.
                                AnnotateDialog.accessDocument(AnnotateDialog.this).a6(AnnotateDialog.accessAnnotation(AnnotateDialog.this).dc());
                                AnnotateDialog.accessFinish(AnnotateDialog.this);
                            }
            }
            catch (Exception e)
            {
            }
        }
    }        // AnnotateDialog.ButtonActionListener ============================================

//-------------------------------------------------------------------------------------------
//
//    MOUSE listener for pressed mouse button
//
//-------------------------------------------------------------------------------------------

    class MousePressListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            try
            {
                // On mouse press only the toggle and second action buttons become the default
                // button; other components get it through focus.
                if (e.getSource().equals(AnnotateDialog.accessToggleButton(AnnotateDialog.this)) || e.getSource().equals(AnnotateDialog.accessActionButton(AnnotateDialog.this)))
                {
                    AnnotateDialog.setDefaultButton(AnnotateDialog.this, (Component) e.getSource());
                }
            }
            catch (Exception x) {}

            // The first-click flag is set on every press, even when the check above throws, and
            // cleared on release.
            AnnotateDialog.setFirstClick(AnnotateDialog.this, true);
        }

        public void mouseReleased(MouseEvent e)
        {
            AnnotateDialog.setFirstClick(AnnotateDialog.this, false);
        }
    }        // AnnotateDialog.MousePressListener ==================

//-------------------------------------------------------------------------------------------
//
//    KEY listener events
//
//-------------------------------------------------------------------------------------------

    class DialogKeyListener extends KeyAdapter
    {
        public void keyPressed(KeyEvent ke)
        {
            try
            {
                // Escape closes the dialog from any component carrying this listener.
                if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    close();
                }
                else
                    if (ke.getKeyCode() == KeyEvent.VK_ENTER)
                    {
                        // Enter confirms only when the OK button is the event source. From any
                        // other component it closes the dialog, like Escape. Nothing happens while
                        // accessOkButton returns null.
                        if (AnnotateDialog.accessOkButton(AnnotateDialog.this) != null)
                        {
                            if (ke.getSource().equals(AnnotateDialog.accessOkButton(AnnotateDialog.this)))
                            {
                                AnnotateDialog.accessConfirm(AnnotateDialog.this);
                            }
                            else
                            {
                                close();
                            }
                        }
                    }
            }
            catch (Exception e) {}
        }
    }        //AnnotateDialog.DialogKeyListener  ==================

//-------------------------------------------------------------------------------------------
//
//    FOCUS listener: the focused component becomes the default button
//
//-------------------------------------------------------------------------------------------

    class FieldFocusListener extends FocusAdapter
    {
        public void focusGained(FocusEvent fe)
        {
            try
            {
                // Every focused component is passed on, including text fields, choices and
                // checkboxes.
                AnnotateDialog.setDefaultButton(AnnotateDialog.this, (Component) fe.getSource());
            }
            catch (Exception e) {}
        }
    }        // AnnotateDialog.FieldFocusListener  ==================

//===========================================================================================
//
//    ITEM listener for the option checkboxes
//
//===========================================================================================

    class ChoiceListener implements ItemListener
    {
        /**
         * The order is: clear the text field, clear the choice, collect the result, store it with
         * l(), then refresh. refreshFields therefore rebuilds from the stored value.
         */
        public void itemStateChanged(ItemEvent e)
        {
            try
            {
                // Each clearing step has its own try, so a failure there does not stop the result
                // from being collected.
                try
                {
                    if (AnnotateDialog.accessCommentField(AnnotateDialog.this) != null)
                    {
                        AnnotateDialog.accessCommentField(AnnotateDialog.this).setText("");
                    }
                }
                catch (Exception e0) {}

                try
                {
                    if (AnnotateDialog.accessChoice(AnnotateDialog.this) != null)
                    {
                        if ((e.getSource().equals(AnnotateDialog.accessHighlightBox(AnnotateDialog.this))) ||
                                (e.getSource().equals(AnnotateDialog.accessOptionCheckbox3(AnnotateDialog.this))) ||
                                (e.getSource().equals(AnnotateDialog.accessNoneCheckbox(AnnotateDialog.this))) ||
                                (e.getSource().equals(AnnotateDialog.accessListTextCheckbox(AnnotateDialog.this))))
                        {
                            AnnotateDialog.accessChoice(AnnotateDialog.this).removeAll();
                        }

                        // Tested on its own because nilCheckbox is null when the NIL option was
                        // not created.
                        if ((AnnotateDialog.accessNilCheckbox(AnnotateDialog.this) != null) && (e.getSource().equals(AnnotateDialog.accessNilCheckbox(AnnotateDialog.this))))
                        {
                            AnnotateDialog.accessChoice(AnnotateDialog.this).removeAll();
                        }
                    }
                }
                catch (Exception e1) {}

                AnnotateDialog.accessCollectResult(AnnotateDialog.this);
                AnnotateDialog.accessAnnotation(AnnotateDialog.this).l(AnnotateDialog.accessLabel(AnnotateDialog.this));
                AnnotateDialog.accessRefreshFields(AnnotateDialog.this, AnnotateDialog.accessAnnotation(AnnotateDialog.this), AnnotateDialog.accessDocument(AnnotateDialog.this));
            }
            catch (Exception e2)
            {
                // Unlike the other listeners, this one prints its failures.
                e2.printStackTrace();
            }
        }
    }        // AnnotateDialog.ChoiceListener  ==================

}
