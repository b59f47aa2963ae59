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
 * Panel that hosts a document view and its toolbars. It registers as listener and handler for many
 * event kinds, so one instance receives all of them.
 */
public class DocumentPanel extends jiPanel implements  ActionListener, CommandListener, ProgressListener, BorderListener, ScrollListener,
	ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener, ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener,
	MenuActions, ModeListener

	{



	//
	// control flags
	//
	private boolean ready = true;
	/**
	 * Control flags start enabled. Only busy, pending and closing start cleared, so a fresh panel
	 * accepts input, painting and resizing at once.
	 */
	private boolean showToolbar = true;
	private boolean zoomEnabled = true;
	private boolean zoomEnabled2 = true;
	private boolean autoRefresh = true;
	private boolean allowInput = true;
	private boolean allowPaint = true;
	private boolean allowResize = true;
	/**
	 * Both timestamps start at zero and are kept as longs.
	 */
	private long lastClickTime = 0;
	private long lastMoveTime = 0;
	/**
	 * Null until a thread is assigned, so any use must check for null first.
	 */
	private NamedThread overlay = null;
	private boolean busy = false;
	private boolean pending = false;
	private boolean closing = false;

	//
	// toolbar control tables
	//
	private String[][] mainToolbarItems = new String[][] 
		{																			
		{ "22", "19" },
		{ "20", "17" },
		{ "link",				    "0, 1, 55, 0, 1, 0, 1, 1245, 1245, 1, 0", "0, 0" },
		{ "spacer",				"0, 0, 0,  0, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "annedit",			"0, 1, 39,  0, 1, 1, 1, 431, 432, 0, 1", "0, 1" },	
		{ "spacer",				"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "firstd", 			"0, 1, 43,  1, 0, 1, 1, 98, 98, 1, 1", "0, 1" },
		{ "prevd", 				"0, 1, 38,  1, 0, 1, 1, 97, 97, 1, 1", "0, 1" },
		{ "nextd", 				"0, 1, 37,  1, 0, 1, 1, 96, 96, 1, 1", "0, 1" },
		{ "lastd", 				"0, 1, 42,  1, 0, 1, 1, 99, 99, 1, 1", "0, 1" },
		{ "spacer",				"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "open", 				"0, 1, 0,  1, 0, 1, 1, 101, 101, 1, 0", "0, 1" },
		{ "close", 				"0, 1, 1,  1, 0, 0, 1, 102, 102, 0, 0", "0, 1" },
		{ "save", 				"0, 1, 2,  1, 0, 0, 1, 104, 104, 1, 0", "0, 1" },	
		{ "saveAttachments", 	"0, 1, 56, 0, 0, 0, 1, 1310, 1310, 1, 0", "0, 1" },	
		{ "spacer",				"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "print",			    "0, 1, 3,  1, 0, 0, 1, 367, 367, 1, 0", "0, 1" },	
		{ "spacer",				"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "crop", 				"0, 1, 30, 0, 1, 0, 1, 107, 107, 0, 0", "0, 0" },
		{ "undo",				"0, 1, 31, 0, 0, 0, 1, 108, 108, 0, 1", "0, 0" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 0" },
		{ "zoomarea", 			"0, 1, 4,  1, 1, 0, 1, 106, 106, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "zoomin", 			"0, 1, 5,  1, 0, 0, 1, 114, 114, 0, 0", "0, 1" },
		{ "zoomout", 			"0, 1, 6,  1, 0, 0, 1, 115, 115, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "magnify", 			"0, 1, 7,  1, 1, 0, 1, 119, 120, 0, 0", "0, 1" },
		{ "zoom100", 			"0, 1, 8,  1, 0, 0, 1, 121, 121, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "ftow", 				"0, 1, 9,  1, 1, 1, 1, 116, 116, 0, 0", "0, 1" },
		{ "ftoh", 				"0, 1, 10, 1, 1, 1, 1, 117, 117, 0, 0", "0, 1" },
		{ "best", 				"0, 1, 11, 1, 1, 1, 1, 118, 118, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "rotr", 				"0, 1, 12, 1, 0, 0, 1, 122, 122, 0, 0", "0, 1" },
		{ "rotl", 				"0, 1, 13, 1, 0, 0, 1, 123, 123, 0, 0", "0, 1" },
		{ "rotv", 				"0, 1, 40, 1, 0, 0, 1, 548, 548, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "fliph", 				"0, 1, 14, 0, 1, 0, 1, 124, 125, 0, 0", "0, 1" },
		{ "flipv", 				"0, 1, 15, 0, 1, 0, 1, 126, 127, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "invert", 			"0, 1, 16, 1, 1, 1, 1, 128, 129, 0, 0", "0, 1" },
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "adjustImage", 		"0, 1, 54, 0, 0, 0, 1, 1031, 1031, 0, 0", "0, 1" },				
		{ "spacersmall",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },				
		{ "help", 				"0, 1, 41,  1, 0, 1, 1, 553, 553, 1, 0", "0, 1" },
		{ "springy",			"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },
		{ "newwin", 			"0, 1, 17, 1, 1, 0, 1, 130, 130, 1, 0", "0, 0" }
		};

	/**
	 * Uses the same row layout as the main table. The first two rows are two-value header rows,
	 * not items, and anything reading items must skip them. Every item row has a name, eleven
	 * comma-separated numeric fields and a two-field string. Rows named spacer, spacerlarge,
	 * spacersmall or springy are entries too, so removing one shifts every row after it.
	 */
	private String[][] pageToolbarItems = new String[][] 
		{																			
		{ "22", "19" },
		{ "20", "17" },
		{ "page", "0, 1, 18, 1, 1, 0, 0, 136, 136, 0, 0", "0, 1" },
		{ "thumbs", "0, 1, 19, 1, 1, 0, 1, 131, 131, 0, 0", "0, 0" },
		{ "twopage", "0, 1, 20, 1, 1, 0, 1, 137, 137, 0, 0", "0, 0" },
		{ "thumbsleft", "0, 1, 21, 1, 1, 0, 1, 132, 132, 0, 0", "0, 1" },	
		{ "thumbsbottom", "0, 1, 22, 1, 1, 0, 1, 133, 133, 0, 0", "0, 0" },	
		{ "thumbsright", "0, 1, 23, 1, 1, 0, 1, 134, 134, 0, 0", "0, 0" },	
		{ "thumbstop", "0, 1, 24, 1, 1, 0, 1, 135, 135, 0, 0", "0, 0" },	
		{ "spacerlarge",		"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "1, 1" },				
		{ "sepk", "0, 1, 26, 1, 1, 0, 1, 399, 399, 0, 0", "1, 1" },	
		{ "sepc", "0, 1, 27, 1, 1, 0, 1, 400, 400, 0, 0", "1, 1" },	
		{ "sepm", "0, 1, 28, 1, 1, 0, 1, 401, 401, 0, 0", "1, 1" },	
		{ "sepy", "0, 1, 29, 1, 1, 0, 1, 402, 402, 0, 0", "1, 1" },	
		{ "spacer",				"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "1, 1" },				
		{ "sepall", "0, 1, 25, 1, 1, 0, 1, 408, 408, 0, 0", "1, 1" },	
		{ "springy",			"0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1" },
		{ "adjust",				"0, 1, 33, 1, 1, 0, 1, 148, 148, 1, 0", "0, 0" },
		{ "fnmode",				"0, 1, 36, 0, 0, 0, 1, 0, 0, 1, 0", "0, 0" }
		};

	/**
	 * Annotation rows add a twelfth, textual field after the eleven numbers, so a parser must not
	 * assume an all-numeric list here. annhighlight and annhighlightpoly share one value in the
	 * eighth and ninth fields, as do annredact and annredactpoly, so those fields are not unique
	 * across rows.
	 */
	private String[][] annotationToolbarItems = new String[][] 
		{																			
		{ "22", "19" },
		{ "32", "17" },
		{ "annrestore",			"0, 3, 1,   1, 0, 0, 1, 448, 448, 0, 1, restore", "0, 0" },
		{ "annburn",			"0, 3, 27,  0, 0, 0, 1, 1063, 1063, 0, 1, burn", "0, 0" },
		{ "spacersmall",		"0, 0, 1,   1, 1, 0, 1, 0, 0, 0, 1", "0, 1" },
		{ "annsave", 			"0, 3, 19,  1, 0, 0, 1,433, 433, 0, 1, save", "0, 0" },
		{ "spacersmall",		"0, 0, 1,   1, 1, 0, 1, 0, 0, 0, 1", "0, 1" },
		{ "annselect",			"0, 3, 18,  1, 1, 0, 1, 449, 449, 0, 1, select", "0, 0" },
		{ "annline",			"0, 3, 12,  1, 1, 0, 1, 446, 446, 0, 1, LINE", "0, 0" },
		{ "annarrow",			"0, 3, 11,  1, 1, 0, 1, 445, 445, 0, 1, ARROW", "0, 0" },
		{ "anntext",			"0, 3, 7,   1, 1, 0, 1, 442, 442, 0, 1, TEXT", "0, 0" },
		{ "anntext2",			"0, 3, 20,  1, 1, 0, 1, 443, 443, 0, 1, SOLIDTEXT", "0, 0" },
		{ "annnote",			"0, 3, 6,   1, 1, 0, 1, 441, 441, 0, 1, NOTE", "0, 0" },
		{ "annhighlight",		"0, 3, 3,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHT", "0, 0" },
		{ "annhyperlink",		"0, 3, 21,  1, 1, 0, 1, 435, 435, 0, 1, HYPERLINK", "0, 0" },
		{ "annhighlightpoly",	"0, 3, 2,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHTPOLY", "0, 0" },
		{ "annrectangle",		"0, 3, 16,  1, 1, 0, 1, 439, 439, 0, 1, RECTANGLE", "0, 0" },
		{ "annsquare",			"0, 3, 24,   1, 1, 0, 1, 782, 782, 0, 1, SQUARE", "0, 0" },
		{ "annredact",			"0, 3, 4,   1, 1, 0, 1, 436, 436, 0, 1, REDACT", "0, 0" },
		{ "annredactpoly",		"0, 3, 9,   1, 1, 0, 1, 436, 436, 0, 1, REDACTPOLY", "0, 0" },
		{ "annpoly",			"0, 3, 5,   1, 1, 0, 1, 437, 437, 0, 1, POLY", "0, 0" },
		{ "annpolyopen",		"0, 3, 14,  1, 1, 0, 1, 438, 438, 0, 1, OPENPOLY", "0, 0" },
		{ "annoval",			"0, 3, 17,  1, 1, 0, 1, 440, 440, 0, 1, OVAL", "0, 0" },
		{ "anncircle",			"0, 3, 25,   1, 1, 0, 1, 783, 783, 0, 1, CIRCLE", "0, 0" },
		{ "annfreehand",		"0, 3, 13,  1, 1, 0, 1, 447, 447, 0, 1, FREEHAND", "0, 0" },
		{ "annstamp",			"0, 3, 8,   1, 1, 0, 1, 444, 444, 0, 1, STAMP", "0, 0" },
		{ "annruler",			"0, 3, 22,   1, 1, 0, 1, 780, 780, 0, 1, RULER", "0, 0" },
		{ "annangle",			"0, 3, 23,   1, 1, 0, 1, 781, 781, 0, 1, ANGLE", "0, 0" }
		};

	/**
	 * The three tables below start null, unlike the toolbar tables above, and code reading them
	 * must handle null.
	 */
	private String[][] bookmarkEntries = null;
	private String[][] annotationEntries = null;
	private String[][] alternateTable = null;
}
