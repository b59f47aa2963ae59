package app.applet;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.Window;
import app.annotate.AnnotationStyle;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.document.DocumentPanel;
import ji.font.FontFactory;
import ji.io.Log;
import ji.util.AppUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

public class jiApplet extends jiAppletContainer implements ActionHandler 
{
	private int appState = 0;
	private int annotationCount = 0;
	private Window hostWindow = null;
	private String altDocumentPath = null;
	private String[] cachedPageUrls = null;
	private String[] archiveList = null;
	private String cachedCode = null;
	private String baseUrl = null;
	private String errorText = null;
	private String lastResult = null;
	private String extraInfo = null;
	private String cacheDir2 = null;
	private String cookieDomain = null;
	private String extraInfo4 = null;
	private String extraInfo5 = null;
	private String extraInfo6 = null;

	/** Number of document-open calls currently running. */
	private static int openDepth = 0;
	private boolean openInProgress = false;
	/** Checked before a document is opened; when set, the open is skipped. */
	private boolean destroyRunning = false;
	private String statusText = null;
	private String intSpecJ = null;
	private String tagValue5 = null;
	private String tagValue6 = null;
	private String toolbarText = null;
	private String boolSpecA = null;
	private String boolSpecB = null;
	private boolean commandsEnabled = true;
	private static boolean aborting = false;

	String logTag = null;

	/**
	 * Adds an annotation stamp to the panel for each entry, applying any properties
	 * tagged in the display name at the same index.
	 */
	private static final void addTaggedEntries(DocumentPanel panel, String[] accessories, String[] dispNames,
			String annStart, String annEnd, String annEqual) {
		if (accessories != null) {
			// One try covers the whole loop, so an exception escaping a single entry, such as one
			// thrown by addAnnotationStamp, skips every entry after it.
			try {
				AnnotationStyle props = new AnnotationStyle();
				Object stampFontO = null;
				Object colorBorderO = null;
				Object colorBackgroundO = null;
				Object colorFillO = null;
				Object colorTextO = null;
				Object colorTFillComboO = null;
				Object colorShadowO = null;
				int rotation = 0;
				int stampFontHeight = FontFactory.defaultHeight;
				double opacity = 1.0;
				int surroundMarkup = 0;

				for (int i = 0; i < accessories.length; i++) {
					if (accessories[i] != null) {
						String listValue = accessories[i];
						boolean isImage = (listValue.toLowerCase().startsWith("image:".toLowerCase()));
						// The same style object is reused for every entry, so it is reset first to
						// stop values from carrying over from the previous entry.
						props.reset();
						props.index = FontFactory.defaultHeight;
						String list = listValue;
						Color textColor = null;
						Color fillColor = null;
						String pwdModifyV = null;
						String pwdSecurityV = null;
						String pwdTextV = null;
						int itemRotation = 0;
						int fontHeight = FontFactory.defaultHeight;
						double scale = 1.0;

						if (dispNames != null && dispNames.length > i) {
							if (annStart == null)
								annStart = "<";
							if (annEnd == null)
								annEnd = ">";
							if (annEqual == null)
								annEqual = "=";
							String[] subTokens = AppUtil.splitTagged(list, dispNames[i], annStart, annEnd);

							if (subTokens != null) {
								// Every non-blank tag must hold the equals text with at least one
								// character after it. For example, "color=red" passes, but
								// "color=" or "color" fails and sends the entry to the positional
								// fallback below.
								boolean haveProps = true;

								// Token 0 is not a tag and is skipped. The same start index is
								// used in parseTagProps.
								for (int ii=1; ii < subTokens.length; ii++) {
									String trimA = subTokens[ii];
									if (trimA.startsWith(annStart))
										trimA = trimA.substring(1);
									if (trimA.endsWith(annStart))
										trimA = trimA.substring(0, trimA.length() - 1);
									int indexX = trimA.toLowerCase().indexOf(annEqual.toLowerCase());

									if (AppUtil.isBlank(trimA)) {
										continue;
									}
									if (indexX < 0 || indexX >= trimA.length() - 1) {
										haveProps = false;
										break;
									}
								}

								if (haveProps) {
									parseTagProps(listValue, props, dispNames[i], annStart, annEnd, annEqual);
									list = props.prefix;
									listValue = props.suffix;
									textColor = props.highlightColor;
									fillColor = props.color;
									fontHeight = props.index;
									itemRotation = props.size;
									String modifyPwd = props.name;
									pwdSecurityV = props.caption;
									pwdTextV = props.title;
									pwdModifyV = props.name;
									scale = props.opacity;
								}
								else if (subTokens.length > 1) {
									list = subTokens[1];
									try {
										if (subTokens.length > 2) {
											// For an image entry the third token is appended to
											// the value in angle brackets instead of being parsed
											// as a color. Fill and rotation are never read for
											// images.
											if (isImage) {
												listValue += ("<" + subTokens[2] + ">");
											}
											else {
												textColor = AppUtil.parseColor(subTokens[2]);
												if (textColor != null) {
													// A color equal to SystemColor.control counts as no
													// color, so null reaches the stamp.
													if (textColor.equals(SystemColor.control)) {
														textColor = null;
													}
													props.lineColor = textColor;
												}
											}
										}

										if (!isImage) {
											if (subTokens.length > 3) {
												fillColor = AppUtil.parseColor(subTokens[3]);
												if (fillColor != null) {
													if (fillColor.equals(SystemColor.control)) {
														fillColor = null;
													}
													props.color = fillColor;
												}
											}
											if (subTokens.length > 5) {
												// A negative rotation is clamped to 0.
												itemRotation = Math.max(parseIntParam(subTokens[5]), 0);
												props.size = itemRotation;
											}
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						// Every non-null entry gives exactly one stamp, whether or not its tags
						// could be read.
						panel.addAnnotationStamp("raw:" + list, listValue, textColor, fillColor, FontFactory.getDefaultFont(),
								fontHeight, itemRotation, pwdModifyV, pwdSecurityV, pwdTextV, props, true, scale);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the key/value properties tagged in dispName into props; accessory is kept as the
	 * raw value of the entry.
	 */
	private static final AnnotationStyle parseTagProps(String accessory, AnnotationStyle props, String dispName, String annStart, String annEnd, String annEqual) {
		try {
			if (props == null) {
				props = new AnnotationStyle();
			}

			if (annStart == null)
				annStart = "<";
			if (annEnd == null)
				annEnd = ">";
			if (annEqual == null)
				annEqual = "=";

			String list2 = dispName + annStart + annEnd;
			String[] tokens = AppUtil.splitTagged("", list2, annStart, annEnd);
			boolean havePropsA = true;
			ItemMap tempProps = null;

			if (tokens != null) {
				tempProps = new ItemMap("jiAppletTagProps");

				for (int ii=1; ii < tokens.length; ii++) {
					String trimA = tokens[ii];
					if (trimA.startsWith(annStart))
						trimA = trimA.substring(1);
					if (trimA.endsWith(annStart))
						trimA = trimA.substring(0, trimA.length() - 1);
					int indexX = trimA.toLowerCase().indexOf(annEqual.toLowerCase());

					if (AppUtil.isBlank(trimA)) {
						continue;
					}

					// One malformed pair rejects the whole list. The props are then returned as
					// passed in, without being reset.
					if (indexX < 0 || indexX >= trimA.length() - 1) {
						havePropsA = false;
						System.out.println("Property list seems ot be missing a value pair (see '" + trimA + "')");
						break;
					}
					else {
						tempProps.add(trimA);
					}
				}
			}

			if (havePropsA) {
				props.reset();
				props.index = FontFactory.defaultHeight;
				props.suffix = accessory;
				boolean isImage = false;
				if (accessory != null) {
					props.link = accessory;
					isImage = accessory.toLowerCase().startsWith("image:".toLowerCase());
				}
				for (int ii=0; ii < tempProps.size(); ii++) {
				// Each pair has its own try, so a bad value does not stop the pairs after it.
				try {
					String triptych = (String) tempProps.get(ii);

					int indexX = triptych.toLowerCase().indexOf(annEqual.toLowerCase());
					if (indexX < 0 || indexX >= triptych.length() - 1) {
						continue;
					}
					// Keys are matched case-insensitively, and the value starts after the first
					// equals text. For example, "FontHeight=12" gives the key "fontheight" and the
					// value "12". Keys that are not listed are ignored.
					String keyName = triptych.substring(0, indexX).toLowerCase();

					String theVal = AppUtil.cleanValue(triptych.substring(indexX + 1));

					if (keyName.equals("menu")) {
						// The caller uses this as the stamp's menu text, in place of the raw
						// entry.
						props.prefix = theVal;
					}
					else if (keyName.equals("color")) {
						if (isImage) {
							props.suffix += ("<" + theVal + ">");
						}
						else {
							props.highlightColor = AppUtil.parseColor(theVal);
							if (props.highlightColor != null && props.highlightColor.equals(SystemColor.control)) {
								props.highlightColor = null;
							}
							props.lineColor = props.highlightColor;
						}
					}
					else if (keyName.equals("fillcolor")) {
						if (!isImage) {
							props.color = AppUtil.parseColor(theVal);
							if (props.color != null && props.color.equals(SystemColor.control)) {
								props.color = null;
							}
						}
					}
					else if (keyName.equals("rotation")) {
						if (!isImage) {
							// An unreadable rotation becomes 0 and an unreadable font height
							// becomes -1.
							props.size = AppUtil.toInt(theVal, 0);
						}
					}
					else if (keyName.equals("fontheight")) {
						if (!isImage) {
							props.index = AppUtil.toInt(theVal, -1);
						}
					}
					else if (keyName.equals("pwmodify")) {
						props.name = theVal;
					}
					else if (keyName.equals("pwsecurity")) {
						props.caption = theVal;
					}
					else if (keyName.equals("pwtext")) {
						props.title = theVal;
					}
					else if (keyName.equals("read")) {
						// The permission flags are stored in the border, shadow and filled fields
						// of the style.
						props.borderTop = parseBoolean(theVal);
					}
					else if (keyName.equals("modify")) {
						props.borderLeft = parseBoolean(theVal);
					}
					else if (keyName.equals("print")) {
						props.borderBottom = parseBoolean(theVal);
					}
					else if (keyName.equals("execute")) {
						props.borderRight = parseBoolean(theVal);
					}
					else if (keyName.equals("delete")) {
						props.shadow = parseBoolean(theVal);
					}
					else if (keyName.equals("modifysecurity")) {
						props.filled = parseBoolean(theVal);
					}
					else if (keyName.equals("owner")) {
						props.text = theVal;
					}
					else if (keyName.equals("label")) {
						props.tooltip = theVal;
					}
					else if (keyName.equals("helptext")) {
						props.hint = theVal;
					}
					else if (keyName.equals("scale")) {
						props.opacity = parseDoubleParam(theVal);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
		}
		catch (Exception e) {	}
		return props;
	}

	private final void openDocument(boolean async) throws Exception {
		try {
			// openDepth is static, so it counts open calls across all instances. The finally block
			// keeps it balanced even when this method throws. It counts only the call itself, not
			// the work done by the started thread.
			openDepth++;
			// The flag is set here and never cleared in this method.
			openInProgress = true;
			if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
				Log.write(logTag, "A-doOpenDoc1");
			}
			// While destroy is running, nothing is started; the attempt is only logged when
			// aborting or tracing.
			if (this.isShutdown()) {
				if (aborting || AppUtil.traceOn) {
					Log.write(logTag, getResourceText("OpenDocAction") + ": task start-up aborted due to pending shutown for this task.");
				}
			}
			else {
				if (!AppUtil.isTaskStopping(logTag)) {
					// The open itself runs on its own named thread, so this method returns before
					// the document is open.
					new NamedThread(logTag, new DocOpener(async)).start();
				}
			}
			if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
				Log.write(logTag, "A-doOpenDoc2");
			}
		}
		finally {
			openDepth--;
		}
	}

	private boolean isShutdown() {
		return destroyRunning;
	}

	/**
	 * Unlike openDocument, this opens on the calling thread and never throws. Exceptions are
	 * printed or dropped.
	 */
	private final void openDocQuietly(boolean async) {
		try {
			openDepth++;
			if (isShutdown()) {
				if (aborting || AppUtil.traceOn) {
					Log.write(logTag, getResourceText("OpenDocAction") + ": task aborted due to pending shutown for this task.");
				}
			}
			else {
				if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
					Log.write(logTag, "A-jiOpenDoc1");
				}
				openDocument2(async);
				if (AppUtil.isDebugging() || AppUtil.traceOn || AppUtil.verboseOn || AppUtil.isTraceEnabled()) {
					Log.write(logTag, "A-jiOpenDoc2");
				}
			}
		}
		catch(Exception e) {
			// Errors mentioning "null" are only reported while debugging.
			if (e.toString().toLowerCase().indexOf("null") >= 0 && !AppUtil.isDebugging()) {

			}
			else {
				e.printStackTrace();
			}
		}
		finally {
			openDepth--;
		}
	}

}
