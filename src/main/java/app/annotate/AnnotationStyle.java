/*
 * Holds the editable style of one annotation as public fields, beside a set of default values that
 * reset restores. The constructor calls reset, so each new instance starts from those defaults.
 * copy builds a fresh instance the same way and then overwrites each current field with this one's
 * values.
 */
package app.annotate;

import java.awt.Color;

import ji.font.FontFactory;
import ji.font.FontSettings;

// annotation style values together with the defaults they are reset to
public class AnnotationStyle {

    // default values
    public String defaultName = null;
    private String defaultTitle = null;
    private String defaultCaption = null;
    private Color defaultColor = null;
    private Color defaultBackground = null;
    /**
     * Evaluated once per instance at construction, so each style keeps the font returned at that
     * moment.
     */
    private FontSettings defaultFont = FontFactory.getDefault();
    private String defaultText = null;
    private int defaultSize = 0;
    private int defaultIndex = -1;
    private boolean defaultBorderTop = true;
    private boolean defaultBorderLeft = true;
    private boolean defaultBorderBottom = true;
    private boolean defaultBorderRight = true;
    private boolean defaultShadow = true;
    private boolean defaultFilled = true;
    /**
     * Stored as int but assigned to the double opacity field, so reset gives 1.0.
     */
    private int defaultOpacity = 1;

    // current values
    public String name = null;
    public String title = null;
    public String caption = null;
    public Color color = null;
    public Color background = null;
    public FontSettings font = null;
    public int size = 0;
    public int index = -1;
    public String text = null;
    public String note = null;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underline = false;
    public boolean borderTop = true;
    public boolean borderLeft = true;
    public boolean borderBottom = true;
    public boolean borderRight = true;
    public boolean shadow = true;
    public boolean filled = true;
    public String prefix = null;
    public String suffix = null;
    public Color highlightColor = null;
    public String link = null;
    public String tooltip = null;
    public String hint = null;
    /**
     * This 0 is replaced by reset in the constructor.
     */
    public double opacity = 0;
    public Color lineColor = null;
    public int textOption = 0;
    /**
     * Boxed so that null is a third state apart from true and false; reset returns it to null.
     */
    public Boolean template = null;
    public int accessLevel = 2;
    public String creator = null;

    public AnnotationStyle() {
        reset();
    }

    /**
     * Final, so a subclass cannot override what the constructor runs. Fields with no default
     * counterpart go back to fixed literals instead, such as null, false, 0 and access level 2.
     */
    public final void reset() {
                
        name = defaultName;
        title = defaultTitle;    
        caption = defaultCaption;
        color = defaultColor;
        background = defaultBackground;
        font = defaultFont;
        index = defaultIndex;
        size = defaultSize;
        text = defaultText;

        borderTop = defaultBorderTop;
        borderLeft = defaultBorderLeft;
        borderBottom = defaultBorderBottom;
        borderRight = defaultBorderRight;
        shadow = defaultShadow;
        filled = defaultFilled;

        note = null;
        bold = false;
        italic = false;
        underline = false;

        prefix = null;
        suffix = null;
        highlightColor = null;
        link = null;
        tooltip = null;

        hint = null;
        opacity = defaultOpacity;

        lineColor = null;
        textOption = 0;
        template = null;
        accessLevel = 2;
        creator = null;
    }

    // create a copy of the style object
    public AnnotationStyle copy() {

        // Built through the constructor, so every field is first reset to defaults and then
        // overwritten below.
        AnnotationStyle copy = new AnnotationStyle();

        copy.name = name;
        copy.title = title;
        copy.caption = caption;
        copy.color = color;
        copy.background = background;
        // Colors, the font and the template Boolean are assigned by reference, so the copy shares
        // those objects with this style.
        copy.font = font;
        copy.size = size;
        copy.index = index;
        copy.text = text;

        copy.borderTop = borderTop;
        copy.borderLeft = borderLeft;
        copy.borderBottom = borderBottom;
        copy.borderRight = borderRight;
        copy.shadow = shadow;
        copy.filled = filled;

        copy.note = note;
        copy.bold = bold;
        copy.italic = italic;
        copy.underline = underline;

        copy.prefix = prefix;
        copy.suffix = suffix;
        copy.highlightColor = highlightColor;
        copy.link = link;
        copy.tooltip = tooltip;

        copy.hint = hint;
        copy.italic = italic;
        copy.opacity = opacity;

        copy.lineColor = lineColor;
        copy.textOption = textOption;
        copy.template = template;
        copy.accessLevel = accessLevel;
        copy.creator = creator;

        return copy;
    }
}
