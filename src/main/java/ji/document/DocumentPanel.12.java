package ji.document;

import java.awt.Color;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.annotate.AnnotationStyle;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.font.FontFactory;
import ji.font.FontSettings;
import app.graphic.ButtonConfig;
import app.graphic.DocumentListener;
import app.graphic.PageDecoder;
import app.graphic.jiImageButton;
import ji.io.Log;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
import ji.v1base.LabelledMenuItem;
import ji.v1base.MenuButton;
import ji.v1base.MenuContainer;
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

// Panel displaying a document.
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener
{
   public static boolean verbose = false;
   private boolean ready = true;

   private DocumentModel host = null;
   private MenuFactory   toolbar2 = null;
   private String        fileName = null;
   private boolean       loaded = false;
   private boolean       antialias3 = true;
   private boolean       showToolbar = true;
   private boolean       zoomEnabled = true;
   private boolean       zoomEnabled2 = true;
   private boolean       flagAh = true;
   private boolean       flagAi = true;
   private boolean       flagAj = true;
   private boolean       flagAk = true;
   private long          lastClickTime = 0;
   private long          lastMoveTime = 0;
   private NamedThread   overlay = null;

   private boolean    busy = false;
   private boolean    flagAp = false;
   private boolean    closing = false;
   private boolean    flagA6 = true;
   private boolean    antialias = true;
   private boolean    antialias2 = true;
   /**
    * Indexed 0 to 10 by updateEnabledStates: 0 ZoomArea, 1 ZoomIn, 2 ZoomOut, 3 FtoW, 4 FtoH, 5
    * Best, 6 RotR, 7 RotL, 8 RotV, 9 imagegrayscale, 10 both displayprog entries. The size must
    * stay 11.
    */
   private boolean[]  menuStates = new boolean[11];
   private boolean    flagBo = false;
   private boolean    allowResize = true;
   private boolean    displayName = false;
   private Vector     dialogOpen = new Vector();
   private PageDecoder currentMenu = null;
   private DocumentListener annotationCursor = null;

   private DocPopupMenu  annotateMenu = null;
   private DocPopupMenu  editMenu = null;
   private DocPopupMenu  buttonGroupC = null;
   private DocPopupMenu  footerStyle = null;
   private DocPopupMenu  bodyStyle = null;   // Stamp popup menu
   private DocPopupMenu  buttonGroupF = null;
   private DocPopupMenu  searchMenu = null;  // Search popup menu

   private boolean       cacheEnabled2 = true;
   private MenuBar       menuBar = null;
   private MenuButton       toolbar = null;
   private boolean       hasMenuBar = false;
   private boolean       hasPermission = true;
   private boolean       flagE1 = false;
   /**
    * Static, so shared by every panel.
    */
   private static int    activeIndex = -1;
   private ButtonConfig    activeEntry = null;

   private ConfigData    annotationWriter = null;
   private boolean       caseSensitive2 = false;
   private boolean       focused = false;
   private boolean       errorShown = false;
   private int           currentPage2 = 0;
   private int           caretPage = 0;

   private boolean       clipboardEnabled = true;
   private boolean       flipped = false;
   private boolean       closeRequested = false;
   private boolean       adjustEnabled = true;
   private boolean       magnifyEnabled = true;
   private boolean       zoom100Enabled = true;
   private boolean       burning = false;
   private boolean       canPaste = false;
   /**
    * Static, so shared by every panel.
    */
   private static boolean sharedFlag = false;
   private NamedThread      helperThread = null;
   private Thread        backgroundThread = null;
   private boolean       allowLoad = true;
   private boolean       animating = true;

   private boolean       enabledTools = true;
   private boolean       busy4 = false;
   private NamedThread    annotThread = null;
   private ItemMap        docName = new ItemMap("jiDocument2");
   private boolean       firstLoad = false;
   private boolean       gridFilled = true;
   private AnnotationPlacer annotationPlacer = null;

   static String         displayUrlPrefix = "displayurl:";
   private Object        obj = null;
   private int           zoomLevel3 = 1;
   private Object[]      objs = null;

   private int           clickCount2 = 0;
   jiImageButton         adjustButton = null;
   jiImageButton         nextButton = null;
   private String        logSource = null;
   private boolean       attachmentsAllowed = false;
   private int           selectionCount = 0;
   private ButtonConfig[]   buttonsGroupD = null;
   private ButtonConfig[]   annotationStyles = null;
   private ButtonConfig[]   annotItems = null;
   private ButtonConfig[]   editItems = null;
   private ButtonConfig[]   fallbackShortcuts = null;
   private ButtonConfig[]   fileItems = null;

   private ButtonConfig[]   searchItems = null;
   class DocPopupMenu extends MenuContainer {
      MouseListener listener;
      private final DocumentPanel owner;
   
      /**
       * Each popup registers its own trigger on the panel. A popup that is dropped must be
       * detached first, or its trigger stays registered for the panel's mouse events.
       */
      public DocPopupMenu(String name) {
         super(name);
         owner = DocumentPanel.this;
         listener = owner.new DocPopupTrigger();
         DocumentPanel.this.addMouseListener(listener);
      }
   
      // Detach the mouse listener from the owning document panel
      public void detach() {
         owner.removeMouseListener(listener);
      }
   }
   class ConfigData {
      String name = null;
      String label = null;
      String description = null;
      Color color = null;
      Color background = null;
      FontSettings font = FontFactory.getDefaultFont();
      int fontSize = FontFactory.defaultSize;
      int alignment = 0;
      String author = null;
      String linkUrl = null;
      String target = null;
      boolean locked = false;
      AnnotationStyle appearance = null;
      double opacity = 1.0;
   
      public ConfigData(String name, String label, String description,
                        Color color, Color background, FontSettings font,
                        int fontSize, int alignment, String author,
                        String linkUrl, String target, AnnotationStyle style,
                        boolean locked, double opacity) {
         this.name = name;
         this.label = label;
         this.description = description;
         // font must not be null, since copy() is called on it. A null style, colour or background
         // leaves that field null.
         this.font = font.copy();
         this.fontSize = fontSize;
         this.alignment = alignment;
         this.author = author;
         this.linkUrl = linkUrl;
         this.target = target;
         this.locked = locked;
   
         if (style != null)
            this.appearance = style.copy();
         // Colours are rebuilt from their ARGB value, so the entry holds its own Color instances.
         if (color != null)
            this.color = new Color(color.getRGB());
         if (background != null)
            this.background = new Color(background.getRGB());
         this.opacity = opacity;
      }
   }
   // Arrange the menu entries into their menus and update their enabled state.
   private final void applyMenuItems(ButtonConfig[] data, boolean loaded, boolean info) {
      try {
         // Nothing happens unless entries exist and loaded is true; updateEnabledStates passes
         // cacheEnabled2 here.
         if (data != null && loaded) {
            boolean collapse = true;
   
            MenuButton[] menus = new MenuButton[10];
            for (int i = 0; i < menus.length; i++)
               menus[i] = null;
   
            // Starts at the last slot, which is never filled. Entries met before the first style 1
            // header therefore find no menu and are not added anywhere.
            int level = menus.length - 1;
            String command;
            int stateIndex = AppUtil.getStateIndex();
            boolean separatorAdded = false;
   
            clearMenus(data);
            int hiddenLevel = 0;
            boolean hiding = false;
   
            // The entries form a flat list: style 1 opens a top-level menu, style 2 a submenu
            // under it, style 3 an item in the current submenu, and any other style an item in the
            // current top-level menu.
            for (int i = 0; i < data.length; i++) {
               // Entries nested below a hidden submenu are hidden as well
               if (collapse) {
                  // While hiding, any entry whose style is at least hiddenLevel is marked
                  // invisible in data itself, so it stays hidden on later calls too. The first
                  // entry with a lower style ends the run. Example: a hidden style 1 header sets
                  // hiddenLevel to 2, so the style 2 and 3 entries after it are hidden until a
                  // style 0 or 1 entry appears.
                  if (data[i].style >= hiddenLevel && hiding)
                     data[i].visible = false;
                  else {
                     hiding = false;
                  }
               }
   
               if (data[i].visible && data[i].states[stateIndex]) {
                  if ((data[i].style == 1) && (data[i].owner != null)) {
                     level = 1;
                     menus[level] = data[i].owner;
                     command = data[i].command;
   
                     // With info false, hasFocus is reset from armed; with info true, the stored
                     // hasFocus is kept. setEnabled is only called when the item's state actually
                     // differs.
                     if (!info)
                        data[i].hasFocus = data[i].armed;
                     if (data[i].owner.isEnabled() != data[i].hasFocus)
                        data[i].owner.setEnabled(data[i].hasFocus);
   
                     separatorAdded = false;
                  } else if ((data[i].style == 2) && (data[i].owner != null)) {
                     // The submenu hangs under the current top-level menu. Without one it is still
                     // tracked as level 2 for the items that follow, but is attached nowhere.
                     int parent = 1;
                     if (menus[parent] != null) {
                        menus[parent].add(data[i].owner);
                     }
   
                     level = 2;
                     menus[level] = data[i].owner;
                     command = data[i].command;
   
                     if (!info)
                        data[i].hasFocus = data[i].armed;
                     if (data[i].owner.isEnabled() != data[i].hasFocus)
                        data[i].owner.setEnabled(data[i].hasFocus);
                     separatorAdded = false;
   
                  } else if ((menus[level] != null) && data[i].hasTooltip) {
                     if (!separatorAdded) {
                        if (data[i].style == 3)
                           level = 2;
                        else {
                           level = 1;
                        }
                        menus[level].addSeparator();
                        separatorAdded = true;
                     }
                  } else if (data[i].focusable && data[i].border != null) {
                     prepareItem(data[i].border);
                     data[i].border.setActionCommand(data[i].keyText);
   
                     if (!info)
                        data[i].hasFocus = data[i].armed;
                     if (data[i].border.isEnabled() != data[i].hasFocus)
                        data[i].border.setEnabled(data[i].hasFocus);
   
                     if (data[i].style == 3)
                        level = 2;
                     else {
                        level = 1;
                     }
   
                     if (menus[level] != null) {
                        menus[level].add(data[i].border);
                        separatorAdded = false;
                     }
                  } else if (data[i].layout != null) {
                     prepareItem(data[i].layout);
                     data[i].layout.setActionCommand(data[i].keyText);
   
                     if (!info)
                        data[i].hasFocus = data[i].armed;
                     if (data[i].layout.isEnabled() != data[i].hasFocus)
                        data[i].layout.setEnabled(data[i].hasFocus);
   
                     if (data[i].style == 3)
                        level = 2;
                     else {
                        level = 1;
                     }
                     if (menus[level] != null) {
                        menus[level].add(data[i].layout);
                        separatorAdded = false;
                     }
                  }
               } else if (collapse && !hiding)
                  if (data[i].style > 0) {
                     hiding = true;
                     hiddenLevel = data[i].style + 1;
                  }
            }
   
            // Menus are finished only after every entry is placed, so items further down the list
            // are included.
            for (int i = 0; i < data.length; i++) {
               if (((data[i].style == 1) || (data[i].style == 2)) && (data[i].owner != null))
                  MenuButton.finishMenu(data[i].owner);
            }
   
            for (int i = 0; i < menus.length; i++)
               menus[i] = null;
         }
      } catch (Exception ex) {
         AppUtil.handleException(ex);
      }
   }
   // Refresh the enabled state of the menu items.
   private final void refreshToolbar() {
      updateEnabledStates(false);
   }
   // Change the enabled or disabled state of every menu item.
   private final void updateEnabledStates(boolean info) {
      // Leaves every entry untouched when menus are disabled globally.
      if (AppUtil.menusDisabled())
         return;

      try {
         setButtonState("exit", hasMenuBar && (burning || canPaste), buttonsGroupD);
         setButtonState("FtoW", menuStates[3], buttonsGroupD);
         setButtonState("FtoH", menuStates[4], buttonsGroupD);
         setButtonState("Best", menuStates[5], buttonsGroupD);
         setButtonState("ZoomIn", menuStates[1], buttonsGroupD);
         setButtonState("ZoomOut", menuStates[2], buttonsGroupD);
         setButtonState("ZoomArea", menuStates[0], buttonsGroupD);
         setButtonState("RotR", menuStates[6], buttonsGroupD);
         setButtonState("RotL", menuStates[7], buttonsGroupD);
         setButtonState("RotV", menuStates[8], buttonsGroupD);
         setButtonState("imagegrayscale", menuStates[9], buttonsGroupD);
         setButtonState("displayprog1", menuStates[10], buttonsGroupD);
         setButtonState("displayprog2", menuStates[10], buttonsGroupD);
         setButtonState("info", antialias3, buttonsGroupD);
         setButtonState("Zoom100", zoom100Enabled, buttonsGroupD);
         setButtonState("Magnify", magnifyEnabled, buttonsGroupD);
         setButtonState("FlipH", flipped, buttonsGroupD);
         setButtonState("FlipV", flipped, buttonsGroupD);
         setButtonState("Invert", allowResize, buttonsGroupD);
         setButtonState("Adjust", adjustEnabled, buttonsGroupD);
         setButtonState("clipboard", clipboardEnabled && canClipboard(), buttonsGroupD);
         setButtonState("clipCopy", clipboardEnabled, buttonsGroupD);
         setButtonState("clipCopyArea", clipboardEnabled, buttonsGroupD);
         setButtonState("clipEmpty", clipboardEnabled, buttonsGroupD);
         setButtonState("saveAll", closeRequested, buttonsGroupD);
         setButtonState("saveAttachments", canSaveDocument(), buttonsGroupD);
         // The flag is inverted here: with info false, applyMenuItems keeps the hasFocus values
         // stored on the entries instead of resetting them from armed.
         applyMenuItems(buttonsGroupD, cacheEnabled2, !info);

      } catch (Exception ex) {
      }
   }
   // Create the toolbar menubar.
   private final void buildMenuBar()  {
      if (AppUtil.menusDisabled())
         return;

      try {
         // The menu bar and its button are created once, and only when the panel has a menu bar.
         // Later calls only rebuild the menus.
         if (hasMenuBar && menuBar == null) {
            menuBar = new MenuBar();
            toolbar = new MenuButton(" ");
         }

         buildMainMenu();
         rebuildMenuBar();

      } catch (Exception ex) {
      }
   }
   private final void buildMainMenu() {
      try {
         if (buttonGroupF == null) {
            // The popup is created once. It gets the resource title only when the option is set
            // for logSource and the platform supports menu titles; otherwise it has no title. The
            // other popup builders follow the same rule.
            if (AppUtil.hasOption(logSource) && Environment.menuTitlesSupported())
               buttonGroupF = new DocPopupMenu(Resources.getMenuTitle());
            else
               buttonGroupF = new DocPopupMenu(null);
         }

      } catch (Exception ex) {
      }
   }
   private final ButtonConfig newStampItem(String stampName, String suffix, String label, String command,
                                            Color color, Color background, FontSettings font, int fontSize,
                                            int alignment, String author, String linkUrl, String target,
                                            AnnotationStyle style, boolean locked) {
      ButtonConfig data = new ButtonConfig();
      // Callers append the list index to the stamp label, so keys stay distinct even for equal
      // labels. For example, label "Draft" at index 2 gives "annotcustomdraft2".
      data.label = "annotcustom";

      if (stampName != null)
         data.label += stampName.toLowerCase();
      data.suffix = suffix;
      // The command text becomes both help text and keyText, and applyMenuItems sets keyText as
      // the item's action command.
      data.helpText = command;
      data.command = AppUtil.toDisplayText(label);
      data.foreground = color;
      data.background = background;
      data.font = font.copy();
      data.leftMargin = fontSize;
      data.topMargin = alignment;
      data.keyText = command;
      // locked is stored in enabled. applyMenuItems enables the menu item from hasFocus, not from
      // this field.
      data.enabled = locked;

      data.mnemonic = author;
      data.accessibleName = linkUrl;
      data.accessibleDescription = target;
      if (style != null)
         data.alignment = style.copy();

      data.accessibleDescription = target;
      data.hasImage = false;
      data.hasText = true;
      data.hasTooltip = false;
      // Style 0 with focusable false makes applyMenuItems place the entry through its layout item
      // into the top-level menu. States 0 and 1 both true keep it shown for either state index.
      data.style = 0;
      data.visible = true;
      data.focusable = false;
      data.armed = true;
      data.hasFocus = true;
      data.borderStyle = 1;
      data.pressedFlag = false;
      data.toggled = true;
      data.states[0] = true;
      data.states[1] = true;

      return data;
   }

   // Add a stamp to the menu.
   public final void addStamp(String menuLabel, String title, Color foreground, Color background, FontSettings font, int leftMargin, AnnotationStyle appearance) {
      addAnnotationStamp(menuLabel, title, foreground, background, font, leftMargin, 0, null, null, null, appearance, false, 1.0);

   }
   // Prepare the signature picker entry of the stamp menu.
   public final void createSignatureItem() {
      String stampName = "615";
      String command = getLocalString(616);
      // The suffix string doubles as the resource number of the label; an unparsable value gives
      // -1.
      String label = getLocalString(AppUtil.parseInt(stampName, -1));

      ButtonConfig data = new ButtonConfig();
      data.label = "signaturepicker";

      data.suffix = stampName;
      data.helpText = command;
      data.command = AppUtil.toDisplayText(label);

      data.keyText = command;
      data.enabled = false;
      data.hasImage = false;
      data.hasText = true;
      data.hasTooltip = false;

      data.style = 0;
      data.visible = true;
      data.focusable = false;

      data.armed = true;
      data.hasFocus = true;
      data.borderStyle = 1;
      data.pressedFlag = false;
      data.toggled = true;
      data.states[0] = true;
      data.states[1] = true;

      // Only stored here. buildStampMenu appends it after the stamps the next time it builds the
      // entry array.
      activeEntry = data;
   }
   // Update the stamp at the given index with new text.
   public final boolean setStampText(String command, int index) {
      boolean result = false;
      try {
         // An index at or beyond the list size changes nothing and returns false, but the built
         // menu is still discarded.
         if ((docName != null) && (docName.size() > index)) {
            ((ConfigData)docName.get(index)).description = AppUtil.toDisplayText(command);
            result = true;
         }

         // Dropping both the entry array and the popup, after detaching its trigger, makes
         // buildStampMenu rebuild from docName on its next call. Every stamp-changing method does
         // this.
         disposeMenus(annotationStyles);
         if (bodyStyle != null)
            ((DocPopupMenu)bodyStyle).detach();
            bodyStyle = null;
         annotationStyles = null;

      } catch(Exception ex) {
         Log.write(logSource, displayName + ": Changing of annotation stamp text failed (index:" + index + "):" + ex.getMessage());
         Log.writeException(logSource, ex);
      }

      return result;
   }
   // Remove all stamps from the menu.
   public final void clearStamps() {
      try {
         if (docName != null)
            docName.clear();

         disposeMenus(annotationStyles);
         if (bodyStyle != null)
            ((DocPopupMenu)bodyStyle).detach();
            bodyStyle = null;
         annotationStyles = null;

      } catch(Exception ex) {
         Log.write(logSource, displayName + ": Clearing of annotation stamp menu failed:" + ex.getMessage());
         Log.writeException(logSource, ex);
      }
   }
   // Remove one stamp from the menu.
   public final boolean removeStamp(int index) {
      boolean result = false;
      try {
         if ((docName != null) && (docName.size() > index)) {
            docName.remove(index);
            result = true;
         }

         disposeMenus(annotationStyles);
         if (bodyStyle != null)
            ((DocPopupMenu)bodyStyle).detach();
            bodyStyle = null;
         annotationStyles = null;

      } catch(Exception ex) {
         Log.write(logSource, displayName + ": Removing of annotation stamp failed (index:" + index + "):" + ex.getMessage());
         Log.writeException(logSource, ex);
      }

      return result;
   }
   // Insert a stamp at the given position of the menu.
   public final boolean insertStamp(String command, int index, AnnotationStyle style) {
      boolean result = false;
      try {
         ConfigData writer = null;

         if (docName != null) {
            // An index past the end appends instead. For example, with 3 stamps, index 7 inserts
            // at position 3.
            if (docName.size() < index)
               index = docName.size();

            // With a style, the label is its prefix or, failing that, the display form of command,
            // and the entry is locked. Without a style, the entry is unlocked and uses fixed
            // defaults.
            if (style != null) {
               String description = style.prefix;
               if (description == null)
                  description = AppUtil.toDisplayText(command);

               writer = new ConfigData(command, description, AppUtil.toDisplayText(command),
                          style.highlightColor, style.color, FontFactory.getStampFont(),
                          style.index, style.size, style.name, style.caption, style.title, style, true, style.opacity);
            }
            else
               writer = new ConfigData(command, AppUtil.toDisplayText(command), AppUtil.toDisplayText(command),
                          new Color(0, 0, 255), null, FontFactory.getStampFont(), 12, 45, null, null, null, null, false, 1.0);

            docName.insert(writer, index);
            result = true;
         }

         disposeMenus(annotationStyles);
         if (bodyStyle != null)
            ((DocPopupMenu)bodyStyle).detach();
            bodyStyle = null;
         annotationStyles = null;

      } catch(Exception ex) {
         Log.write(logSource, displayName + ": Adding of annotation stamp failed (index:" + index + "):" + ex.getMessage());
         Log.writeException(logSource, ex);
      }

      return result;
   }
   // Add or update the signature stamp of the menu.
   public final int setSignatureStamp(String imageURL, String imageHost, AnnotationStyle appearance) {
      try {
         // Null or empty arguments are logged like any other failure, and the method still returns
         // the current count.
         if (imageURL == null || imageURL.length() < 1) {
            throw new Exception("Stamp resource must be set to a value, not an empty string");
         } else if (imageHost == null || imageHost.length() < 1) {
            throw new Exception("Menu text must be set to a value, not an empty string");
         } else {
            // When a base location is configured and getClipboard() returns an object, the image
            // location is resolved against that object's string form.
            if (AppUtil.hasBaseLocation()) {
               Object base = this.getClipboard();
               if (base != null) {
                  imageURL = AppUtil.resolveLocation(base.toString(), imageURL);
               }
            }

            // The signature entry is appended once and updated in place afterwards, so repeated
            // calls never add a second one.
            if (this.annotationWriter == null) {
               FontSettings font = FontFactory.getSignatureFont();
               this.annotationWriter = new ConfigData(
                  "lastsignature",
                  AppUtil.toDisplayText(imageHost),
                  imageURL,
                  new Color(0, 0, 255),
                  null,
                  font,
                  12,
                  45,
                  null,
                  null,
                  null,
                  appearance,
                  false,
                  1.0
               );
               this.docName.add(this.annotationWriter);
            } else {
               this.annotationWriter.description = imageURL;
               this.annotationWriter.label = AppUtil.toDisplayText(imageHost);
            }

            disposeMenus(this.annotationStyles);
            if (this.bodyStyle != null) {
               this.bodyStyle.detach();
            }

            this.bodyStyle = null;
            this.annotationStyles = null;
         }
      } catch (Exception ex) {
         Log.write(
            this.logSource,
            String.valueOf(this.displayName) + ": Adding of signature stamp failed:" + ex.getMessage()
         );
         Log.writeException(this.logSource, ex);
      }

      // Returns the number of stamps, including the signature entry, whether or not this call
      // succeeded.
      return this.docName.size();
   }
   // Add a stamp entry to the stamp list.
   public final void addAnnotationStamp(String menuLabel, String title, Color foreground, Color background, FontSettings font, int leftMargin, int topMargin, String keyText, String author, String altTag, AnnotationStyle style, boolean enabled, double opacity) {
      String description = "";

      // A "raw:" label is taken literally, so "raw:Draft" gives "Draft". Any other label is parsed
      // as a resource number (-1 if not numeric). menuLabel must not be null.
      if (menuLabel.startsWith("raw:"))
         description = menuLabel.substring(4);
      else
         description = getLocalString(AppUtil.parseInt(menuLabel, -1));

      // While caseSensitive2 is set, the first stamp added with a description and title replaces
      // the whole list, once. focused blocks any further clearing, and hasPermission limits
      // disposal of an already built menu to a single time.
      if (caseSensitive2 && (description != null) &&
                            (title != null) && !focused) {
         if ((annotationStyles != null) && hasPermission) {
            hasPermission = false;

            disposeMenus(annotationStyles);
         }
         docName.clear();
         focused = true;
      }

      docName.add(new ConfigData(menuLabel, description, title, foreground, background,
                                  font, leftMargin, topMargin, keyText, author, altTag,
                                  style, enabled, opacity));
   }
   // Return current stamp menu items.
   public ItemMap getStamps() {
      return docName;
   }
   // Replace the stamp menu items.
   public void setStamps(ItemMap data) {
      // Stores the map itself, so the caller's later changes show here. A stamp menu that is
      // already built keeps its old entries until it is discarded.
      docName = data;
   }
   // Create the stamp menu.
   private final void buildStampMenu()  {
      try {
         // Builds only after the popup was discarded, and reuses the entry array if it is still
         // present.
         if (bodyStyle == null) {
            boolean useTitle = AppUtil.hasOption(logSource) && Environment.menuTitlesSupported();

            if (useTitle)
               bodyStyle = new DocPopupMenu(Resources.getMenuTitle());
            else
               bodyStyle = new DocPopupMenu(null);

            int extra = 0;
            if (activeEntry != null)
               extra = 1;

            if (annotationStyles == null) {
               ConfigData data;
               // One slot per stamp plus one for the signature picker. For example, 3 stamps and a
               // picker give 4 entries, with the picker at index 3.
               annotationStyles = new ButtonConfig[(docName.size() + extra)];

               for (int i = 0; i < (docName.size()); i++) {
                  data = (ConfigData)docName.get(i);
                  annotationStyles[i] = newStampItem((data.label + (i)), data.name, data.label, data.description,
                                                      data.color, data.background,
                                                      data.font, data.fontSize, data.alignment,
                                                      data.author, data.linkUrl, data.target,
                                                      data.appearance, data.locked);
               }

               if (activeEntry != null)
                  annotationStyles[docName.size()] = activeEntry;
            }

            buildMenus(annotationStyles);
            applyMenuItems(annotationStyles, true, false);
            MenuContainer.preparePopup(bodyStyle);

            for (int i = 0; i < (annotationStyles.length); i++)
               addMenuEntry((annotationStyles[i]).label, annotationStyles,
                             bodyStyle, false, false);
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private final void buildAnnotateMenu()  {
      try {
         if (annotateMenu == null) {
            boolean useTitle = AppUtil.hasOption(logSource) && Environment.menuTitlesSupported();

            if (useTitle)
               annotateMenu = new DocPopupMenu(Resources.getMenuTitle());
            else
               annotateMenu = new DocPopupMenu(null);

            buildMenus(annotItems);
            applyMenuItems(annotItems, true, false);
            MenuContainer.preparePopup(annotateMenu);

            // Entries labelled "-" are added with the last flag set. A null label throws and ends
            // the build with the popup already assigned, so later calls skip it.
            for (int i = 0; i < (annotItems.length); i++) {
               if (((annotItems[i]).label).equals("-"))
                  addMenuEntry((annotItems[i]).label, annotItems, annotateMenu, false, true);
               else
                  addMenuEntry((annotItems[i]).label, annotItems, annotateMenu, false, false);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private final void buildEditMenu()  {
      try {
         if (editMenu == null) {
            boolean useTitle = AppUtil.hasOption(logSource) && Environment.menuTitlesSupported();

            if (useTitle)
               editMenu = new DocPopupMenu(Resources.getMenuTitle());
            else
               editMenu = new DocPopupMenu(null);

            buildMenus(editItems);
            applyMenuItems(editItems, true, false);
            MenuContainer.preparePopup(editMenu);

            for (int i = 0; i < (editItems.length); i++) {
               if (((editItems[i]).label).equals("-"))
                  addMenuEntry((editItems[i]).label, editItems, editMenu, false, true);
               else
                  addMenuEntry((editItems[i]).label, editItems, editMenu, false, false);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private final void buildViewMenu()  {
      try {
         // Built only when feature flag 186 is on; otherwise the popup stays null.
         if (FeatureFlags.isEnabled(186) && buttonGroupC == null) {
            boolean useTitle = AppUtil.hasOption(logSource) && Environment.menuTitlesSupported();

            if (useTitle)
               buttonGroupC = new DocPopupMenu(Resources.getMenuTitle());
            else
               buttonGroupC = new DocPopupMenu(null);

            buildMenus(fallbackShortcuts);
            applyMenuItems(fallbackShortcuts, true, false);
            MenuContainer.preparePopup((DocPopupMenu)buttonGroupC);

            for (int i = 0; i < (fallbackShortcuts.length); i++) {
               if (((fallbackShortcuts[i]).label).equals("-"))
                  addMenuEntry((fallbackShortcuts[i]).label, fallbackShortcuts, (DocPopupMenu)buttonGroupC, false, true);
               else
                  addMenuEntry((fallbackShortcuts[i]).label, fallbackShortcuts, (DocPopupMenu)buttonGroupC, false, false);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private final void buildSearchMenu2()  {
      try {
         if (searchMenu == null) {
            boolean useTitle = AppUtil.hasOption(logSource) && Environment.menuTitlesSupported();

            if (useTitle)
               searchMenu = new DocPopupMenu(Resources.getMenuTitle());
            else
               searchMenu = new DocPopupMenu(null);

            buildMenus(searchItems);
            applyMenuItems(searchItems, true, false);
            MenuContainer.preparePopup(searchMenu);

            for (int i = 0; i < (searchItems.length); i++) {
               if (((searchItems[i]).label).equals("-"))
                  addMenuEntry((searchItems[i]).label, searchItems, searchMenu, false, true);
               else
                  addMenuEntry((searchItems[i]).label, searchItems, searchMenu, false, false);
            }
         }

         // Drop the previous search history entries before appending the current ones
         while(searchMenu.getItemCount() > (searchItems.length))
            searchMenu.remove(searchMenu.getItemCount() - 1);

         int count = dialogOpen.size();
         if (count > 0) {
            searchMenu.addSeparator();
            String text;
            MenuItem item;
            // History is added in reverse order of dialogOpen, with j counting from 0. For
            // ["a","b","c"] the items are c (searchhistory0), b (searchhistory1), a
            // (searchhistory2).
            for (int i = count, j = 0; i > 0; i--, j++) {
               text = (String)dialogOpen.elementAt(i - 1);
               item = new LabelledMenuItem(text);
               item.setActionCommand("searchhistory" + j);
               item.addActionListener(this);
               searchMenu.add(item);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   private final void buildFileMenu()  {
      try {
         // Built only when feature flag 216 is on; otherwise the popup stays null.
         if (FeatureFlags.isEnabled(216) && footerStyle == null) {
            boolean useTitle = AppUtil.hasOption(logSource) && Environment.menuTitlesSupported();

            if (useTitle)
               footerStyle = new DocPopupMenu(Resources.getMenuTitle());
            else
               footerStyle = new DocPopupMenu(null);

            buildMenus(fileItems);
            applyMenuItems(fileItems, true, false);
            MenuContainer.preparePopup(footerStyle);

            for (int i = 0; i < (fileItems.length); i++) {
               if (((fileItems[i]).label).equals("-"))
                  addMenuEntry((fileItems[i]).label, fileItems, footerStyle, false, true);
               else
                  addMenuEntry((fileItems[i]).label, fileItems, footerStyle, false, false);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
