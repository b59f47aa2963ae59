package ji.document;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import ji.adjustment.Adjustable;
import ji.awt.NamedThread;
import app.graphic.DocumentListener;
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

/**
 * One panel instance serves as the listener for action, command, progress, border, scroll, mouse,
 * item, page, color, load, closing and mode events, so the same object can be registered with many
 * event sources at once.
 */
public class DocumentPanel
        extends jiPanel
        implements
        ActionListener,
        CommandListener,
        ProgressListener,
        BorderListener,
        ScrollListener,
        ActionHandler,
        MouseListener,
        ImageStateListener,
        ItemListener, PageListener, ColorListener, Adjustable
        , LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

    /**
     * Starts true, so a newly built panel counts as ready before any load or progress event has
     * arrived.
     */
    private boolean ready = true;
    /**
     * The toolbar flag starts true, so a panel that is never configured shows its toolbar.
     */
    private boolean showToolbar = true;
    /**
     * The two zoom flags are separate fields that both start true. Changing one does not change
     * the other.
     */
    private boolean zoomEnabled = true;
    private boolean zoomEnabled2 = true;

    /**
     * The option, mode, tool and action flags all start true, so every group is enabled until
     * something turns it off.
     */
    private boolean optionEnabled = true;
    private boolean modeEnabled = true;
    private boolean toolEnabled = true;
    private boolean actionEnabled = true;

    /**
     * The click and move timestamps start at 0 instead of a real clock reading. Any elapsed-time
     * comparison made before the first event will see a very large gap.
     */
    private long lastClickTime = 0;
    private long lastMoveTime = 0;
    /**
     * Starts null and stays null until a thread is assigned, so every use must handle the absent
     * case.
     */
    private NamedThread overlay = null;

    /**
     * Starts false, so a fresh panel is not busy.
     */
    private boolean busy = false;

    /**
     * Starts false, so nothing is pending on a fresh panel.
     */
    private boolean pending = false;

    /**
     * Starts false and is kept apart from ready and busy, so a panel can be closing while those
     * two flags hold any value.
     */
    private boolean closing = false;

    // Menu layout: name, item options, visibility flags
    private String[][] menuItems =
            {
                    {"file", "1, -, 1, 1, 1, 1, 188, 188, 0, 0", "0, 1"},
                    {"openFile", "0, O, 1, 0, 1, 1,190, 190, 1, 0", "0, 1"},
                    {"openURL", "0, S-O, 1, 0, 1, 1, 191, 191, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"close", "0, C, 1, 0, 0, 1, 192, 192, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"newwin", "0, W, 1, 1, 0, 0, 193, 193, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"find", "0, C-F, 1, 0, 0, 0, 1264, 1264, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"link", "0, V, 1, 1, 0, 0, 1245, 1245, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"saveDocument", "0, F, 0, 0, 0, 1, 194, 194, 1, 0", "0, 0"},
                    {"savePage", "0, 0, 1, 0, 0, 1, 195, 195, 1, 0", "0, 1"},
                    {"saveSelected", "0, 0, 0, 0, 0, 1, 196, 196, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"saveAll", "0, 0, 1, 0, 0, 1, 539, 539, 1, 0", "0, 1"},
                    {"saveAttachments", "0, 0, 1, 0, 0, 1, 1310, 1310, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"exit", "0, -, 1, 0, 1, 1, 197, 197, 0, 0", "0, 1"},
                    {"view", "1, -, 1, 1, 0, 1, 180, 180, 0, 0", "0, 1"},
                    {"page", "0, F2, 1, 1, 0, 1, 181, 181, 0, 0", "0, 1"},
                    {"thumbs", "0, F3, 1, 1, 0, 0, 187, 187, 0, 0", "0, 0"},
                    {"twopage", "0, F4, 1, 1, 1, 0, 182, 182, 0, 0", "0, 0"},
                    {"-", "0, -, 1, 1, 1, 0, 0, 0, 0, 0", "0, 1"},
                    {"thumbsLeft", "0, F5, 1, 1, 0, 0, 183, 183, 0, 0", "0, 1"},
                    {"thumbsBottom", "0, F6, 1, 1, 0, 0, 184, 184, 0, 0", "0, 0"},
                    {"thumbsRight", "0, F7, 1, 1, 0, 0, 185, 185, 0, 0", "0, 0"},
                    {"thumbsTop", "0, F8, 1, 1, 0, 0, 186, 186, 0, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"thumbsSwitch", "0, F12, 0, 0, 1, 1, 626, 626, 0, 0", "0, 1"},
                    {"image", "1, -, 1, 1, 1, 1, 150, 150, 0, 0", "0, 1"},
                    {"ftow", "0, F9, 1, 1, 1, 0, 156, 156, 0, 0", "0, 1"},
                    {"ftoh", "0, F10, 1, 1, 1, 0, 157, 157, 0, 0", "0, 1"},
                    {"best", "0, F11, 1, 1, 1, 0, 158, 158, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"zoomin", "0, ADD, 1, 0, 0, 0, 152, 152, 0, 0", "0, 1"},
                    {"zoomout", "0, SUB, 1, 0, 0, 0, 155, 155, 0, 0", "0, 1"},
                    {"zoom100", "0, Z, 1, 0, 0, 0, 154, 154, 0, 0", "0, 1"},
                    {"zoomArea", "0, A, 1, 1, 0, 0, 151, 151, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"crop", "0, -, 0, 1, 0, 0, 165, 165, 0, 0", "0, 0"},
                    {"undo", "0, -, 0, 0, 0, 0, 166, 166, 0, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 0"},
                    {"magnify", "0, M, 1, 1, 0, 0, 153, 153, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"rotr", "0, R, 1, 0, 0, 0, 159, 159, 0, 0", "0, 1"},
                    {"rotl", "0, L, 1, 0, 0, 0, 160, 160, 0, 0", "0, 1"},
                    {"rotv", "0, -, 1, 0, 0, 0, 549, 549, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"fliph", "0, -, 1, 1, 0, 0, 161, 161, 0, 0", "0, 1"},
                    {"flipv", "0, -, 1, 1, 0, 0, 162, 162, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"enhance", "0, E, 1, 0, 1, 1, 163, 163, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"invert", "0, I, 1, 1, 1, 0, 164, 164, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"imagegrayscale", "0, -, 1, 1, 1, 0, 169, 169, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"enhancemenu", "2, -, 0, 0, 1, 0, 1212, 1212, 0, 0", "0, 1"},
                    {"enhance0", "3, -, 1, 1, 1, 0, 1205, 1205, 1, 0", "0, 1"},
                    {"enhanceauto", "3, -, 1, 1, 1, 0, 1211, 1211, 1, 0", "0, 1"},
                    {"enhanceautosharp", "3, -, 1, 1, 1, 0, 1209, 1209, 1, 0", "0, 0"},
                    {"enhanceautosharper", "3, -, 1, 1, 1, 0, 1210, 1210, 1, 0", "0, 0"},
                    {"enhance1", "3, -, 1, 1, 1, 0, 1206, 1206, 1, 0", "0, 0"},
                    {"enhance2", "3, -, 1, 1, 1, 0, 1207, 1207, 1, 0", "0, 0"},
                    {"enhance3", "3, -, 1, 1, 1, 0, 1208, 1208, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, -, -, 0, 0", "0, 1"},
                    {"info", "0, S-I, 1, 0, 0, 0, 246, 246, 0, 0", "0, 1"},
                    {"scrollEast", "0, LEFT, 0, 1, 1, 0, -, -, 0, 0", "0, 1"},
                    {"scrollWest", "0, RIGHT, 0, 1, 1, 0, -, -, 0, 0", "0, 1"},
                    {"scrollNorth", "0, DOWN, 0, 1, 1, 0, -, -, 0, 0", "0, 1"},
                    {"scrollSouth", "0, UP, 0, 1, 1, 0, -, -, 0, 0", "0, 1"},
                    {"1011", "1, -, 0, 0, 0, 1, -, -, 0, 0", "0, 0"},
                    {"1012", "0, C-LEFT, 0, 0, 0, 0,1012,-, 0, 0", "0, 1"},
                    {"1013", "0, C-RIGHT, 0, 0, 0, 0,1013,-, 0, 0", "0, 1"},
                    {"1014", "0, C-UP, 0, 0, 0, 0,1014,-, 0, 0", "0, 1"},
                    {"1015", "0, C-DOWN, 0, 0, 0, 0, 1015,-, 0, 0", "0, 1"},
                    {"1022", "0, -, 0, 0, 0, 0, 1022,-, 0, 0", "0, 1"},
                    {"1023", "0, -, 0, 0, 0, 0, 1023,-, 0, 0", "0, 1"},
                    {"1016", "0, S-LEFT, 0, 0, 0, 0, 1016,-, 0, 0", "0, 1"},
                    {"1017", "0, S-RIGHT,0, 0, 0, 0, 1017,-, 0, 0", "0, 1"},
                    {"1018", "0, S-UP,0, 0, 0, 0,1018,-, 0, 0", "0, 1"},
                    {"1019", "0, S-DOWN, 0, 0, 0, 0, 1019,-, 0, 0", "0, 1"},
                    {"1020", "0, -, 0, 0, 0, 0, 1020,-, 0, 0", "0, 1"},
                    {"1021", "0, -, 0, 0, 0, 0, 1021,-, 0, 0", "0, 1"},
                    {"adjust", "1, -, 1, 1, 0, 1,208, 208, 0, 0", "0, 0"},
                    {"increaseLuminance", "0, -, 1, 0, 0, 0, 215, 215, 0, 0", "0, 0"},
                    {"decreaseLuminance", "0, -, 1, 0, 0, 0, 216, 216, 0, 0", "0, 0"},
                    {"resetLuminance", "0, -, 1, 0, 0, 0, 217, 217, 0, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 0"},
                    {"increaseContrast", "0, -, 1, 0, 0, 0, 212, 212, 0, 0", "0, 0"},
                    {"decreaseContrast", "0, -, 1, 0, 0, 0, 213, 213, 0, 0", "0, 0"},
                    {"resetContrast", "0, -, 1, 0, 0, 0, 214, 214, 0, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 0"},
                    {"increaseBrightness", "0, -, 1, 0, 0, 0, 209, 209, 0, 0", "0, 0"},
                    {"decreaseBrightness", "0, -, 1, 0, 0, 0, 210, 210, 0, 0", "0, 0"},
                    {"resetBrightness", "0, -, 1, 0, 0, 0, 211, 211, 0, 0", "0, 0"},
                    {"print", "1, -, 1, 1, 0, 1, 170, 170, 0, 0", "0, 1"},
                    {"printPage", "0, P, 1, 0, 0, 1, 171, 171, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 0"},
                    {"printRange", "0, C-P, 1, 0, 0, 1, 174, 174, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 0"},
                    {"printSelected", "0, S-C-P, 1, 0, 0, 1, 175, 175, 1, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printDocument", "0, S-P, 1, 0, 0, 1, 172, 172, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printVisible", "0, -, 1, 0, 0, 1, 173, 173, 1, 0", "0, 1"},
                    {"printTransformed", "0, -, 1, 0, 0, 1, 617, 617, 1, 0", "0, 1"},
                    {"pages", "1, -, 1, 1, 0, 1, 198, 198, 0, 0", "0, 1"},
                    {"pageNext", "0, PAGEDOWN, 1, 0, 0, 1, 199, 199, 0, 0", "0, 1"},
                    {"pagePrev", "0, PAGEUP, 1, 0, 0, 1, 200, 200, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"pageFirst", "0, HOME, 1, 0, 0, 1, 201, 201, 0, 0", "0, 1"},
                    {"pageLast", "0, END, 1, 0, 0, 1, 202, 202, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"pageGoto", "0, G, 1, 0, 0, 1, 632, 632, 0, 0", "0, 1"},
                    {"selection", "1, -, 1, 1, 0, 1, 203, 203, 0, 0", "0, 1"},
                    {"pageSelect", "0, S, 1, 1, 0, 0, 204, 204, 0, 0", "0, 1"},
                    {"clearSelect", "0, C-S, 1, 0, 0, 0, 205, 205, 0, 0", "0, 1"},
                    {"clipboard", "1, -, 1, 1, 0, 1, 538, 538, 0, 0", "0, 1"},
                    {"clipCopy", "0, C-C, 1, 0, 0, 0, 533, 533, 0, 0", "0, 1"},
                    {"clipCopyArea", "0, -, 1, 0, 0, 0, 534, 534, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"clipEmpty", "0, -, 1, 1, 0, 1, 779, 779, 1, 0", "0, 1"},
                    {"colorSep", "1, -, 1, 1, 0, 1, 206, 206, 0, 0", "1, 1"},
                    {"preference", "1, -, 1, 1, 1, 1, 176, 176, 0, 0", "0, 1"},
                    {"thumbslarger", "0, -, 1, 0, 0, 0, 177, 177, 0, 0", "0, 1"},
                    {"thumbssmaller", "0, -, 1, 0, 0, 0, 178, 178, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"thumbsreset", "0, -, 1, 0, 0, 0, 179, 179, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"imagebackcolor", "0, -, 1, 0, 1, 0, 167, 167, 0, 0", "0, 1"},
                    {"imageforecolor", "0, -, 1, 0, 1, 0, 168, 168, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"displayprog1", "0, -, 1, 1, 1, 0, 1203, 1203, 0, 0", "0, 1"},
                    {"displayprog2", "0, -, 1, 1, 1, 0, 1204, 1204, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"optperf", "0, -, 1, 1, 1, 0, 1229, 1229, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"pixeldepthpref", "2, -, 1, 0, 1, 0,804, 804, 0, 0", "0, 1"},
                    {"depth1", "3, -, 1, 1, 1, 0, 787, 787, 0, 0", "0, 1"},
                    {"depth8", "3, -, 1, 1, 1, 0, 788, 788, 0, 0", "0, 1"},
                    {"depth24", "3, -, 1, 1, 1, 0, 789, 789, 0, 0", "0, 1"},
                    {"resolutionpref", "2, -, 1, 0, 1, 0, 805, 805, 0, 0", "0, 1"},
                    {"res50", "3, -, 1, 1, 1, 0, 791, 791, 0, 0", "0, 1"},
                    {"res100", "3, -, 1, 1, 1, 0, 792, 792, 0, 0", "0, 1"},
                    {"res200", "3, -, 1, 1, 1, 0, 793, 793, 0, 0", "0, 1"},
                    {"res300", "3, -, 1, 1, 1, 0, 794, 794, 0, 0", "0, 1"},
                    {"res400", "3, -, 1, 1, 1, 0, 795, 795, 0, 0", "0, 1"},
                    {"res500", "3, -, 1, 1, 1, 0, 796, 796, 0, 0", "0, 1"},
                    {"res600", "3, -, 1, 1, 1, 0, 797, 797, 0, 0", "0, 1"},
                    {"res700", "3, -, 1, 1, 1, 0, 798, 798, 0, 0", "0, 1"},
                    {"res800", "3, -, 1, 1, 1, 0, 799, 799, 0, 0", "0, 1"},
                    {"res900", "3, -, 1, 1, 1, 0, 800, 800, 0, 0", "0, 1"},
                    {"res1000", "3, -, 1, 1, 1, 0, 801, 801, 0, 0", "0, 1"},
                    {"res1100", "3, -, 1, 1, 1, 0, 802, 802, 0, 0", "0, 1"},
                    {"res1200", "3, -, 1, 1, 1, 0, 803, 803, 0, 0", "0, 1"},
                    {"-", "3, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"resAutoLimit", "3, -, 1, 1, 1, 0, 814, 814, 0, 0", "0, 1"},
                    {"oiresolutionpref", "2, -, 1, 0, 1, 0, 1156, 1156, 0, 0", "0, 1"},
                    {"oires50", "3, -, 1, 1, 1, 0, 791, 791, 0, 0", "0, 1"},
                    {"oires100", "3, -, 1, 1, 1, 0, 792, 792, 0, 0", "0, 1"},
                    {"oires200", "3, -, 1, 1, 1, 0, 793, 793, 0, 0", "0, 1"},
                    {"oires300", "3, -, 1, 1, 1, 0, 794, 794, 0, 0", "0, 1"},
                    {"oires400", "3, -, 1, 1, 1, 0, 795, 795, 0, 0", "0, 1"},
                    {"oires500", "3, -, 1, 1, 1, 0, 796, 796, 0, 0", "0, 1"},
                    {"oires600", "3, -, 1, 1, 1, 0, 797, 797, 0, 0", "0, 1"},
                    {"oires700", "3, -, 1, 1, 1, 0, 798, 798, 0, 0", "0, 1"},
                    {"oires800", "3, -, 1, 1, 1, 0, 799, 799, 0, 0", "0, 1"},
                    {"oires900", "3, -, 1, 1, 1, 0, 800, 800, 0, 0", "0, 1"},
                    {"oires1000", "3, -, 1, 1, 1, 0, 801, 801, 0, 0", "0, 1"},
                    {"oires1100", "3, -, 1, 1, 1, 0, 802, 802, 0, 0", "0, 1"},
                    {"oires1200", "3, -, 1, 1, 1, 0, 803, 803, 0, 0", "0, 1"},
                    {"-", "3, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"oiresAutoLimit", "3, -, 1, 1, 1, 0, 814, 814, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printMono", "0, -, 1, 1, 1, 0, 634, 634, 0, 0", "0, 0"},
                    {"printColor", "0, -, 1, 1, 1, 0, 635, 635, 0, 0", "0, 0"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printOriginalSize", "0, -, 1, 1, 0, 1, 683, 683, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"printStickyNotes", "0, -, 1, 1, 1, 1, 1087, 1087, 1, 0", "0, 1"},
                    {"printStickyNotesText", "0, -, 1, 1, 1, 1, 1088, 1088, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"quickstart", "0, -, 1, 1, 1, 0, 1105, 1105, 1, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"acmcache", "1, -, 1, 1, 1, 1, 731, 731, 0, 0", "0, 1"},
                    {"acmshow", "0, -, 1, 0, 1, 1, 732, 732, 0, 0", "0, 1"},
                    {"acmcleardoc", "0, -, 1, 0, 1, 1, 733, 733, 0, 0", "0, 1"},
                    {"acmclearres", "0, -, 1, 0, 1, 1, 734, 734, 0, 0", "0, 1"},
                    {"acmclearmod", "0, -, 1, 0, 1, 1, 735, 735, 0, 0", "0, 1"},
                    {"acmclearall", "0, -, 1, 0, 1, 1, 736, 736, 0, 0", "0, 1"},
                    {"help", "1, -, 1, 1, 1, 1, 550, 550, 0, 0", "0, 1"},
                    {"helpURL", "0, F1, 1, 0, 1, 1, 551, 551, 0, 0", "0, 1"},
                    {"-", "0, -, 1, 0, 1, 1, 0, 0, 0, 0", "0, 1"},
                    {"about", "0, F1, 1, 0, 1, 1, 552, 552, 0, 0", "0, 1"}
            };

}
