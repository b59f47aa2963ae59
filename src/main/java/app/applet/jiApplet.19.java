package app.applet;

import app.annotate.Annotation;
import app.annotate.AnnotationStyle;
import ji.document.Command;
import ji.document.DocumentPanel;
import ji.font.FontFactory;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

/**
 * Script-facing entry points for annotation work on the DocumentPanel. Most methods log when
 * FeatureFlags 6 is on, then check AppUtil.isScriptingAllowed and isReady5 before touching
 * document. Disallowed calls go through reportJsPrivilegeError and return a fallback value instead
 * of throwing.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {

	private int appState = 0;

	private int annotationCount = 0;
	DocumentPanel document = null;

	private String savedText = null;
	private String savedName = null;
	private String savedPath = null;
	private String savedLabel = null;
	private String savedProperties = null;
	private String savedStyleText = null;

	private boolean modifyingAnnotations = false;
	private boolean annotationsChanged = false;

	private String rulerUnits = null;
	private String rulerScale = null;

	// Tokens used when parsing annotation property strings.
	private String lessThanSymbol = "<";
	private String greaterThanSymbol = ">";
	private String eqToken = "=";

	private boolean traceEnabled = false;
	private String cachedValue = null;
	/**
	 * Static, so once set it makes isReady5 false for every jiApplet loaded by the same class
	 * loader, not just this one.
	 */
	private static boolean destroying2 = false;

	String logTag = null;

	// Sets the annotation save location, resolved against the code base.
	// @param String path to annotation
	public void setAnnotationSave(String strSaveName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationSave(" + strSaveName + ")");

		if (isReady5())
			document.openAnnotation(AppUtil.resolveUrl(getCodeBase(), strSaveName, logTag).toString());
	}


	// Sets the annotation save location for servlet saving, resolved against the code base.
	// @param String path to annotation
	public void setAnnotationSaveServlet(String strSaveName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationSaveServlet(" + strSaveName + ")");

		if (isReady5())
			document.openAnnotationFrom(AppUtil.resolveUrl(getCodeBase(), strSaveName, logTag).toString(), "servlet");
	}


	// Sets the annotation save location for post saving, resolved against the code base.
	// @param String path to annotation
	public void setAnnotationSavePost(String strSaveName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationSavePost(" + strSaveName + ")");

		if (isReady5())
			document.openAnnotationFrom(AppUtil.resolveUrl(getCodeBase(), strSaveName, logTag).toString(), "post");
	}


	// Sets the prefix used when posting annotations.
	public void setAnnotationPostPrefix(String strPrefix) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationPostPrefix(" + strPrefix + ")");

		if (isReady5())
			document.setAnnotationPath(strPrefix);
	}


	// APPLET ANNOTATION METHODS
	// Turns the document in and out of Annotation editing mode.
	// @param boolean True to turn on Annotation, False to turn off
	public void setAnnotateEdit(boolean isEnabled) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotateEdit(" + isEnabled + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				document.setAnnotationEditing(isEnabled, true);
		}
		else
			reportJsPrivilegeError("setAnnotateEdit");
	}

	// Returns true if Annotation editing mode is on.
	public boolean isAnnotateEdit() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: isAnnotateEdit()");

		if (isReady5())
			return document.isAnnotationEditing();

		return false;
	}


	// Toggles visibility of Annotation toolbar
	// @param boolean True to turn on Annotation, False to turn off
	public void showAnnotationToolbar(boolean isVisible) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: showAnnotationToolbar(" + isVisible + ")");

		// Any exception from the panel is swallowed, so the script gets no sign that the toggle
		// failed.
		try {
			if (isReady5()) {
				document.setAnnotationsVisible3(isVisible);
			}
		}
		catch (Exception e) {
		}
	}


	// Returns Visibility of Annotation toolbar
	public boolean isAnnotationToolbar() {
		if (FeatureFlags.isEnabled(6))
			Log.debug(logTag, traceEnabled + ">JS: isAnnotationToolbar()");

		if (isReady5()) {
			return document.isAnnotationToolbarVisible();
		}

		return false;
	}

	// Returns the number of annotations of the specified type on a certain page.
	// @param String Annotation type (e.g. rectangle).
	// @param int Page Number
	public int getNumAnnotations(String strType, int page) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getNumAnnotations(" + strType + ", " + page + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				return document.getAnnotationCount(strType, page);
		}
		else {
			reportJsPrivilegeError("getNumAnnotations");
		}

		return 0;
	}


	// Returns the annotation labels for the specified page.
	// @param String LABEL
	public String getAnnotationLabels(String strLABEL, int iPage, int maxLength) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotationLabels(" + strLABEL + ", " + iPage + ", "+ maxLength + ")");

		if (AppUtil.isScriptingAllowed())
			return (isReady5()) ? document.getAnnotationLabels(strLABEL, iPage, maxLength) : null;
		else
			reportJsPrivilegeError("getAnnotationLabels");

		return null;
	}


	// Returns the annotation properties for the given label, or "NONE".
	public String getAnnotation(String strLabel) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotation(" + strLabel + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// "NONE" is returned both for an unknown label and for a panel that is not ready,
				// so callers cannot tell the two apart. "OPTION DISABLED" means scripting is
				// disallowed.
				String strAnnotation = document.getAnnotation(strLabel);
				if (strAnnotation != null)
					return strAnnotation;
				else
					return "NONE";
			}
			else
				return "NONE";
		}
		else {
			reportJsPrivilegeError("getAnnotation");
			return "OPTION DISABLED";
		}
	}


	// Returns true if Javascript is ready to accept commands.
	private boolean isReady5() {
		// With traceEnabled set, only destroying2 is checked and document may still be null;
		// otherwise readiness needs a non-null document and destroying2 unset.
		if (traceEnabled)
			return (traceEnabled && !destroying2);
		else
			return (document != null && !destroying2);
	}

	// Returns annotation properties of the specified type on the specified page,
	// or "NONE" if no annotation is located.
	//
	// @param String Annotation type (e.g. rectangle).
	// @param int Page Number
	public String getAnnotationOnPage(String strType, int pageNumber) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotationOnPage(" + strType + ", " + pageNumber + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// Same return contract as getAnnotation: "NONE" for not found or not ready,
				// "OPTION DISABLED" when scripting is disallowed.
				String strAnnotation = document.getAnnotationOnPage(strType, pageNumber);
				if (strAnnotation != null)
					return strAnnotation;
				else
					return "NONE";
			}
			else
				return "NONE";
		}
		else {
			reportJsPrivilegeError("getAnnotationOnPage");
			return "OPTION DISABLED";
		}
	}


	// Sends the render signal to the document panel.
	public void signalRender() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: signalRender()");

		if (isReady5()) {
			// Only reachable with a null document when traceEnabled made isReady5 pass.
			if (document!=null)
				document.saveDocument3();
			else {
				if (FeatureFlags.isEnabled(6))
					Log.debug(logTag, traceEnabled + ">JS: signalRender(): Could not send signal to render.");
			}
		}
		else {
			if (FeatureFlags.isEnabled(6))
					Log.debug(logTag, traceEnabled + ">JS: signalRender(): JavaScript is not ready");
		}
	}

	// Add new annotation file.
	// @param String documentPath String to annotation file
	public boolean addAnnotation(String strDocumentPath) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: addAnnotation(" + strDocumentPath + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				return document.setDocumentPath(strDocumentPath);
			else
				return false;
		}
		else
			reportJsPrivilegeError("addAnnotation");

		return false;
	}


	// Notifies the panel that the scripter is starting a batch of annotation changes.
	// Must be paired with a call to endModifyAnnotations so the changes are applied once.
	public void startModifyAnnotations() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: startModifyAnnotation()");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				modifyingAnnotations = true;
		}
		else
			reportJsPrivilegeError("startModifyAnnotation");

		// Cleared even when scripting is disallowed or the panel is not ready. In that case
		// modifyingAnnotations stays false and later edits apply immediately.
		annotationsChanged = false;
	}

	// Notifies the panel that the scripter is done changing annotations.
	public void endModifyAnnotations() {
		if(FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: endModifyAnnotation()");

		if (AppUtil.isScriptingAllowed()) {
			// Only a batch that had at least one successful modifyAnnotation triggers
			// requestPrint. An empty or failed batch does nothing.
			if ((isReady5()) && (modifyingAnnotations) && (annotationsChanged))
				document.requestPrint();
		}
		else
			reportJsPrivilegeError("startModifyAnnotation");

		// Cleared unconditionally, so the next modifyAnnotation applies immediately even if the
		// batch never printed.
		modifyingAnnotations = false;
	}

	// Replaces an annotation, given by its old properties string, with new properties.
	// Inside a startModifyAnnotations batch the change is not applied immediately.
	public boolean modifyAnnotation(String strOld, String strNew) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: modifyAnnotation(" + strOld + ", " + strNew + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// false defers the change inside a batch. true applies it at once.
				if (modifyingAnnotations)
					ok = document.addFileAnnotation(strOld, strNew, false);
				else
					ok = document.addFileAnnotation(strOld, strNew, true);
			}
		}
		else
			reportJsPrivilegeError("modifyAnnotation");

		// annotationsChanged only records successful edits inside a batch, so endModifyAnnotations
		// skips the print when every edit failed.
		if (ok) {
			if (modifyingAnnotations)
				annotationsChanged = true;
		}

		return ok;
	}


	// Same as modifyAnnotation, but the change is never applied immediately.
	public boolean modifyMultipleAnnotation(String strOld, String strNew) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: modifyAnnotation(" + strOld + ", " + strNew + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// Always deferred, and annotationsChanged is never set here. Its changes are only
				// applied by endModifyAnnotations when some modifyAnnotation in the same batch
				// also succeeded.
				ok = document.addFileAnnotation(strOld, strNew, false);
			}
		}
		else
			reportJsPrivilegeError("modifyAnnotation");

		return ok;
	}

	// Delete a single annotation.
	// @param String Properties String to that needs to be deleted.
	public boolean deleteAnnotation(String strDel) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: deleteAnnotation(" + strDel + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				ok = document.hasAnnotation(strDel);
		}
		else
			reportJsPrivilegeError("deleteAnnotation");

		return ok;
	}


	// Delete all annotations of a specified type on a page.
	public boolean deleteAllAnnotations(String strLabel, int page) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: deleteAllAnnotations(" + strLabel + ", " + page + ")");

		boolean ok = false;

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				ok = document.addAnnotationOfType(strLabel, page);
		}
		else
			reportJsPrivilegeError("deleteAllAnnotations");

		return ok;
	}


	// Initiate addition of a single annotation on a document, identified
	// by an annotation type string (see getNumAnnotations).
	// A call to endAnnotation completes the annotation.
	// String Annotation type (e.g. rectangle).
	public void startAnnotation(String strType) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: startAnnotation(" + strType + ")");

		// Queued as a command rather than acting on document directly; endAnnotation triggers the
		// redraw that completes it.
		addCommand(new Command(89, strType, null));
	}


	// Same as startAnnotation, with an annotation properties string.
	// String Annotation type (e.g. rectangle).
	// Combination of annotation properties to be encoded.
	public void startAnnotationWithProperties(String type, String props) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: startAnnotation(" + type + ")");

		addCommand(new Command(89, type, props));
	}


	// Completes a single annotation after a call to startAnnotation.
	public void endAnnotation() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: endAnnotation()");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				document.requestRedraw();
		}
		else
			reportJsPrivilegeError("endAnnotation");
	}


	// Adds a stamp to the stamp menu and starts a stamp annotation with it.
	public void addAnnotationStamp(String strType, String strName) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: addAnnotationStamp(" + strType + "," + strName + ")");

		if (AppUtil.isScriptingAllowed()) {
			// The menu index returned by addStampMenuItem becomes the STAMPMENU suffix parsed back
			// in addAnnotationOfType.
			startAnnotation("STAMPMENU" + Integer.toString(document.addStampMenuItem(strType, strName, null)));
		}
		else
			reportJsPrivilegeError("addAnnotationStamp");
	}


	// Set stamp text and style
	// String Stamp text to import
	// int Stamp text style
	public boolean setAnnotationStampText(String strText, int style) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setAnnotationStampText(" + strText + "," + style + ")");

		return document.setStampText(strText, style);
	}


	// Clear out pre-defined stamps.
	public void clearAnnotationStamps() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: clearAnnotationStamps");

		document.clearStamps();
	}


	// Inserts a pre-defined stamp with the given width and style.
	public boolean insertAnnotationStamp(String strPathWithoutExtension, int widthPointsNotScale, String strStyle) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: insertAnnotationStamp(" + strPathWithoutExtension + "," + widthPointsNotScale + ")");

		AnnotationStyle style = null;

		// Starts from a reset style with the default font. Any exception while parsing leaves
		// style null, and insertStamp receives null.
		try {
			AnnotationStyle style2 = new AnnotationStyle();
			style2.reset();
			style2.index = FontFactory.defaultFontIndex;
			// null tokens here, unlike the angle-bracket and equals tokens used by the other
			// parseTagProps calls.
			style = parseTagProps(strPathWithoutExtension, style2, strStyle, null, null, null);
		}
		catch (Exception x) {
			// Using default style
		}

		return document.insertStamp(strPathWithoutExtension, widthPointsNotScale, style);
	}


	// Remove the specified stamp.
	public boolean removeAnnotationStamp(int scaleFactor) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: insertAnnotationStamp(" + scaleFactor + ")");

		return document.removeStamp(scaleFactor);
	}


	// Adds a stamp with properties to the stamp menu and starts a stamp annotation with it.
	// Combination of annotation properties to be encoded.
	public void addAnnotationStampWithProperties(String strType, String strName, String strProps) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: addAnnotationStamp(" + strType + "," + strName + ")");

		if (AppUtil.isScriptingAllowed()) {
			AnnotationStyle style = null;
			// Without props the stamp menu item gets a null style, and the raw props string is
			// still passed on to startAnnotationWithProperties.
			if(strProps!=null)
				style = parseTagProps(strName, null, strProps, lessThanSymbol, greaterThanSymbol, eqToken);

			startAnnotationWithProperties("STAMPMENU" + Integer.toString(document.addStampMenuItem(
						strType, strName, style)), strProps);
		}
		else {
			reportJsPrivilegeError("addAnnotationStamp");
		}
	}


	// Starts an annotation of the given type on the active document.
	// Ruler is a special case of LINE and Angle is a special case of OPENPOLY
	// Combination of annotation properties to be encoded.
	private void addAnnotationOfType(String strType, String strProps) {
		if (AppUtil.isScriptingAllowed()) {
			if (isReady5()) {
				// Props are parsed before the type checks, so they are parsed even when the type
				// turns out empty or invalid.
				AnnotationStyle style = null;
				if (strProps != null)
					style = parseTagProps(null, null, strProps, lessThanSymbol, greaterThanSymbol, eqToken);

				if (AppUtil.isEmpty(strType))
					return;

				// The type is validated before the alias mapping below, so isValidType must accept
				// the alias names (RULER, ANGLE, SQUARE, ...) or they never reach it.
				if (Annotation.isValidType(strType) == false) {
					Log.error(logTag, strType + " is an invalid annotation type.");
					return;
				}

				// map alias types onto their underlying types
				if (strType.toUpperCase().equals("RULER")) {
					strType = "LINE";
					if (style == null)
						style = new AnnotationStyle();
					style.bold = true;
				}

				if (strType.toUpperCase().equals("ANGLE")) {
					strType = "OPENPOLY";
					if (style == null)
						style = new AnnotationStyle();
					style.italic = true;
				}

				if (strType.toUpperCase().equals("ANGLEREVERSED")) {
					strType = "OPENPOLY";
					if (style == null)
						style = new AnnotationStyle();
					style.italic = true;
					style.underline = true;
				}

				if (strType.toUpperCase().equals("SQUARE")) {
					strType = "RECTANGLE";
					if (style == null)
						style = new AnnotationStyle();
					style.note = "1:1";
				}

				if (strType.toUpperCase().equals("CIRCLE")) {
					strType = "OVAL";
					if (style == null)
						style = new AnnotationStyle();
					style.note = "1:1";
				}

				if (strType.toUpperCase().equals("HYPERLINK")) {
					document.startHyperlinkAnnotation("annhyperlink", null, 0, style);
				}
				else if (strType.toUpperCase().equals("TEXTSOLID")) {
					document.startSolidTextAnnotation("anntext2", null, 0, style);
				}
				else if (strType.toUpperCase().startsWith("STAMPMENU")) {
					// 9 is the length of "STAMPMENU". The suffix is one-based, so "STAMPMENU3"
					// starts stamp menu entry 2.
					int stampID = AppUtil.parseInt(strType.substring(9), 1);
					document.startStampMenuAnnotation(stampID - 1, style);
				}
				else {
					// Types with no case here, including unknown ids, fall through and start
					// nothing, without any error.
					switch (Annotation.getTypeId(strType)) {
					case 1:
						document.startRectangleAnnotation("annrectangle", null, 0, style);
						break;
					case 2:
						document.startOvalAnnotation("annoval", null, 0, style);
						break;
					case 3:
						document.startPolygonAnnotation("annpoly", null, 0, style);
						break;
					case 4:
						document.startLineAnnotation("annline", null, 0, style);
						break;
					case 5:
						document.startArrowAnnotation("annarrow", null, 0, style);
						break;
					case 6:
						document.startOpenPolygonAnnotation("annpolyopen", null, 0, style);
						break;
					case 7:
						document.startTextAnnotation("anntext", null, 0, style);
						break;
					case 8:
						document.startNoteAnnotation("annnote", null, 0, style);
						break;
					case 9:
						document.startStampAnnotation("annstamp", null, 0, style);
						break;
					case 10:
						document.startFreehandAnnotation("annfreehand", null, 0, style);
						break;
					case 11:
						document.startRedactAnnotation("annredact", null, 0, style);
						break;
					case 12:
						document.startPolygonRedactAnnotation("annredactpoly", null, 0, style);
						break;
					case 13:
						document.startHighlightAnnotation("annhighlight", null, 0, style);
						break;
					case 14:
						document.startPolygonHighlightAnnotation("annhighlightpoly", null, 0, style);
						break;
					default:
						break;
					}
				}
			}
		}
		else {
			reportJsPrivilegeError("startAnnotationAction");
		}
	}


	// Get last annotation error message
	public final String getAnnotationError() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getAnnotationError()");

		if (AppUtil.isScriptingAllowed())
			return document.getDescription2();
		else {
			reportJsPrivilegeError("getAnnotationError");
			return "OPTION DISABLED";
		}
	}


	// Return current annotation selections.
	public final String getSelectedAnnotations() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getSelectedAnnotations()");

		if (AppUtil.isScriptingAllowed()) {
			// Returns "" rather than null for both not ready and disallowed.
			if (isReady5())
				return document.getAnnotationPath();
			else
				return "";
		}
		else {
			reportJsPrivilegeError("getSelectedAnnotations");
			return "";
		}
	}


	// Select the specified annotation using string which uniquely defines item
	public boolean selectAnnotation(String strPath) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: selectAnnotation(" + strPath + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				return document.addDocumentItem(strPath);
		}
		else
			reportJsPrivilegeError("selectAnnotation");

		return false;
	}


	// Sets the default selection flag for annotations.
	public void setDefaultSelectAnnotation(boolean isSelected) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setDefaultSelectAnnotation(" + isSelected + ")");

		if (AppUtil.isScriptingAllowed()) {
			if (isReady5())
				document.setRenderFlags(isSelected);
		}
		else
			reportJsPrivilegeError("setDefaultSelectAnnotation");
	}

	// Parse the given item and property and return the output.
	public final String parseProperty(String strItem, String strProperty) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: parseProperty(" + strItem + ", " + strProperty + ")");

		return AppUtil.parseProperty(strItem, strProperty);
	}

	// sets the delimiter character sequence
	public final void setDelimiter(String del) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setDelimiter(" + del + ")");

		AppUtil.setDelimiter(del);
	}

	// returns current delimiter character sequence.
	public final String getDelimiter() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getDelimiter()");

		return AppUtil.getDelimiter();
	}

	// returns current number of pages in the document
	public final int getNumPages() {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: getNumPages()");

		if (isReady5())
			return document.getPageCount(true);

		return 0;
	}

	//Set ruler Scale
	public final void setRulerScale(double dpScale) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setRulerScale(" + dpScale + ")");

		// The scale is also kept as text, e.g. 1.5 becomes "1.5" and 2 becomes "2.0".
		rulerScale = Double.toString(dpScale);
		AppUtil.setRulerScale(dpScale);
	}

	//set the units ruler displays units in
	public final void setRulerUnits(String displayUnit) {
		if (FeatureFlags.isEnabled(6))
				Log.debug(logTag, traceEnabled + ">JS: setRulerUnits(" + displayUnit + ")");

		applyRulerUnits(displayUnit);
	}

	private final void applyRulerUnits(String displayUnit) {
		rulerUnits = displayUnit;
		// Prefix match, so "cm2" counts as cm. "inchesandcm" starts with neither "cm" nor "mm", so
		// the branch order is safe. A null argument throws NullPointerException here, after
		// rulerUnits is already assigned.
		if(rulerUnits.startsWith("cm")) {
			AppUtil.setRulerUnits(1);
		}
		else if(rulerUnits.startsWith("mm")) {
			AppUtil.setRulerUnits(2);
		}
		else if(rulerUnits.startsWith("inchesandcm")) {
			AppUtil.setRulerUnits(3);
		}
		else {
			// Any unrecognised unit string falls back to 0.
			AppUtil.setRulerUnits(0);
		}
	}
}
