package app.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Rectangle;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.document.DocumentPanel;
import ji.font.FontFactory;
import ji.font.FontSettings;
import ji.io.Log;
import ji.secure.Permission;
import ji.secure.PermissionSet;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1base.ViewerContext;
import ji.v1event.ProgressListener;
import ji.wang.WangSupport;

public class AnnotationDialog
{
private static Object lock = new Object();
private AnnotationContext annotationContext;
private boolean annotationsVisible = false;
private String tooltipEncoding = null;
private double zoom;
private int pageWidth;
private int arrowLength = 40;
private int markerWidth = 0;
private int annotationCount = 0;
private String errorMessage = null;
private ViewerContext context = null;
private ChoiceListener itemListener = null;
private Label statusLabel = null;
private Label statusLabel2 = null;
private boolean dirty2 = false;
private AnnotationCallback startHandle = null;
private String logName = null;
private int serverMode = 0;
private ItemMap annotationParams = null;
private boolean dirty3 = false;

/**
*  Parse annotation definition lines into a set of annotations
*  @param document the document the annotations belong to
*  @param listener progress listener used when loading font files
*  @param encoding the encoding of the parameter values
*  @param lines the annotation definition lines
*  @param transformed true if the data was produced by the XSL transformation
*  @param useSize true if saved width and height are applied
*  @param wangSaving true if Wang annotation saving has been specified
*  @return the loaded annotations, or null if nothing was loaded or the data is marked empty
*/
public final AnnotationSet parseAnnotations(DocumentPanel document, ProgressListener listener, String encoding,
  String[] lines, boolean transformed, boolean useSize, boolean wangSaving) throws Exception
{
  AnnotationSet annotations = null;
  document.setAnnotationError(null);
  boolean customBytesMode = AppUtil.isCustomBytesMode(serverMode);
  boolean contentEngine = AppUtil.isContentEngineMode(serverMode);
  int hasErrors = 0;
  int progressShown = 0;
  if (lines != null)
  {
    new Rectangle(0, 0, 0, 0);
    new Dimension(0, 0);
    int posX = 0;
    int page = 0;
    int posY = 0;
    long hashValue = 0L;
    int rotationValue = 0;
    String textLine = "";
    boolean transparent = false;
    int widthValue = 0;
    int heightValue = 0;
    double scaleX = 1.0;
    double scaleY = 1.0;
    int flipValue = 0;
    Color lineColor = null;
    Object fontObject = null;
    int lineWidth = 0;
    Object pointsObject = null;
    Object shapeObject = null;
    String userId = null;
    int lineNumber = 1;
    int xslVersion = 0;
    Object propertiesObject = null;
    boolean selectable = AppUtil.defaultSelectable || FeatureFlags.isEnabled(234);
    Color selectColor = AppUtil.defaultSelectColor;
    String selector = AppUtil.defaultSelector;
    boolean blankOut = false;
    int paramPage = -1;
    int textRotationValue = 0;
    boolean template = false;
    int borderWidthValue = 0;
    int alignmentValue = 0;
    String documentId = null;
    int trackProgress = 1;
    int ordinalValue = 0;
    long startTime = System.currentTimeMillis();
    if (FeatureFlags.isEnabled(253))
    {
      Log.print(logName, "");
      Log.print(logName, "Original Annotation Data:");
      if (lines != null)
      {
        for (int n = 0; n < lines.length; n++)
        {
          if (lines[n] != null)
          {
            Log.print(logName, lines[n]);
          }
        }
      }
      Log.print(logName, "End Original Annotation Data");
      Log.print(logName, "");
      Log.print(logName, "");
    }
    try
    {
      // Data whose first characters are all letters or digits is hex-encoded
      if (lines.length > 0 && lines[0] != null && !AppUtil.isBlank(lines[0]))
      {
        int prefixLength = Math.min(lines[0].length(), 6);
        int isEncoded = 1;
        for (int n = 0; n < prefixLength; n++)
        {
          char ch = lines[0].toLowerCase().toCharArray()[n];
          if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z'))
          {
            isEncoded = 0;
            break;
          }
        }
        if (isEncoded != 0)
        {
          ItemMap decodedLines = new ItemMap("jiAnnotate8");
          String prefix = "";
          String suffix = "";
          for (int n = 0; n < lines.length; n++)
          {
            String encodedLine = lines[n];
            String decoded = "";
            String hexDigits = "";
            for (int pos = 0; pos < encodedLine.length(); pos += 2)
            {
              String hexPair = encodedLine.substring(pos, pos + 2);
              hexDigits = hexDigits + hexPair;
              int charCode = Integer.valueOf(hexPair, 16);
              if (charCode != 13 && charCode != 10)
              {
                decoded = decoded + (char)charCode;
              }
              else
              {
                if (decoded != null)
                {
                  String cleaned = AppUtil.cleanLine(AppUtil.trimText(decoded));
                  if (!AppUtil.isBlank(cleaned))
                  {
                    decodedLines.add(cleaned);
                  }
                }
                decoded = "";
                hexDigits = "";
              }
            }
            if (decoded != null && decoded.length() > 0)
            {
              String lastLine = AppUtil.cleanLine(AppUtil.trimText(decoded));
              if (!AppUtil.isBlank(lastLine))
              {
                decodedLines.add(lastLine);
              }
            }
          }
          if (decodedLines.size() > 0)
          {
            lines = new String[decodedLines.size()];
            for (int n = 0; n < decodedLines.size(); n++)
            {
              String line = AppUtil.cleanLine(AppUtil.trimText((String)decodedLines.get(n)));
              if (!AppUtil.isBlank(line) && !line.startsWith("//"))
              {
                lines[n] = line;
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    int foundBracket = 0;
    for (int n = 0; n < lines.length; n++)
    {
      if (!AppUtil.isBlank(lines[n]))
      {
        lines[n] = AppUtil.normalizeLine(lines[n]);
        if (foundBracket == 0 && lines[n].indexOf("[") >= 0)
        {
          foundBracket = 1;
          if (n > 0)
          {
            // Drop everything before the first section header
            for (int m = 0; m < n; m++)
            {
              lines[m] = null;
            }
          }
        }
      }
    }
    Vector loaded = new Vector<>(Math.max(lines.length / 5, 10));
    int ordinalsFound = 0;
    int formatError = 1;
    int lineCount = lines.length;
    int linesDone = 0;
    int progressStep = Math.max(lineCount / 50, 1);
    int untilNextReport = progressStep;
    for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
    {
      int startIndex = lineIndex;
      try
      {
        if (!AppUtil.isBlank(lines[lineIndex]))
        {
          String customBytes = "";
          if (AppUtil.isDebug())
          {
            Log.print(logName, " \n");
          }
          String sectionType = AppUtil.parseSectionType(lines[lineIndex], true);
          if (AppUtil.isDebug())
          {
            Log.print(logName, "Type:" + sectionType);
          }
          Annotation item = null;
          int sectionIndex = 0;
          if (sectionType != null)
          {
            String type = sectionType.toLowerCase(Locale.ENGLISH);
            errorMessage = null;
            int transparencySet = 0;
            try
            {
              Color fillColor = null;
              lineColor = Color.black;
              if (AppUtil.needsColorAdjust())
              {
                lineColor = AppUtil.adjustColor(lineColor);
              }
              paramPage = -1;
              String pageText = findParamValue("page", lines, lineIndex + 1, false, -1, encoding);
              if (pageText != null && annotationParams != null)
              {
                paramPage = parseIntParam(pageText, "page", -1);
              }
              template = false;
              String templateText = findParamValue("template", lines, lineIndex + 1, false, 0, encoding);
              if (!AppUtil.isBlank(templateText))
              {
                template = parseBoolParam(templateText, "template", 0);
              }
              String fillColorText = findParamValue("fillcolor", lines, lineIndex + 1, false, paramPage, encoding);
              if (!AppUtil.isBlank(fillColorText))
              {
                fillColor = parseColor(fillColorText, "fillcolor", document, paramPage);
                if (AppUtil.needsColorAdjust())
                {
                  fillColor = AppUtil.adjustColor(fillColor);
                }
              }
              String colorText = findParamValue("color", lines, lineIndex + 1, false, paramPage, encoding);
              if (!AppUtil.isBlank(colorText))
              {
                lineColor = parseColor(colorText, "color", document, paramPage);
                if (AppUtil.needsColorAdjust())
                {
                  lineColor = AppUtil.adjustColor(lineColor);
                }
              }
              String lineWidthText = findParamValue("linewidth", lines, lineIndex + 1, false, paramPage, encoding);
              if (lineWidthText != null)
              {
                lineWidth = parseIntParam(lineWidthText, "linewidth", paramPage);
              }
              int bracketIndex = type.indexOf("[");
              if (bracketIndex > 0)
              {
                type = type.substring(bracketIndex);
              }
              selectable = AppUtil.defaultSelectable;
              selectColor = AppUtil.defaultSelectColor;
              selector = AppUtil.defaultSelector;
              blankOut = false;
              String selectableText = findParamValue("SELECTABLE", lines, lineIndex + 1, false, paramPage, encoding);
              if (selectableText != null)
              {
                selectable = parseBoolParam(selectableText, "SELECTABLE", paramPage);
              }
              String blankOutText = findParamValue("BLANKOUTIMAGE", lines, lineIndex + 1, false, paramPage, encoding);
              if (blankOutText != null)
              {
                blankOut = parseBoolParam(blankOutText, "BLANKOUTIMAGE", paramPage);
              }
              String selectColorText = findParamValue("SELECTCOLOR", lines, lineIndex + 1, false, paramPage, encoding);
              if (selectColorText != null)
              {
                selectColor = parseColor(selectColorText, "SELECTCOLOR", document, paramPage);
              }
              String selectorText = findParamValue("SELECTOR", lines, lineIndex + 1, false, paramPage, encoding);
              if (selectorText != null)
              {
                Log.info(logName, "SELECTOR = " + selectorText);
                selector = selectorText;
              }
              if (customBytesMode)
              {
                String customBytesText = findParamValue("CUSTOMBYTES", lines, lineIndex + 1, false, paramPage, encoding);
                if (customBytesText != null)
                {
                  Log.info(logName, "CUSTOMBYTES = " + customBytesText);
                  customBytes = parseByteString(customBytesText);
                }
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0..: " + type);
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0A..." + AppUtil.isFileNetMode());
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0B..." + document.isRemote());
              }
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation: FN0C..." + contentEngine);
              }
              if (isVersionMarker(type))
              {
                if (AppUtil.isDebug())
                {
                  Log.print(logName, "Version section");
                }
                String versionText = findParamValue("xslversion", lines, lineIndex + 1, false, paramPage, encoding);
                if (versionText != null)
                {
                  xslVersion = parseIntParam(versionText, "xslversion", paramPage);
                }
                formatError = 0;
              }
              else if (matchesTag(type, 18))
              {
                Log.info(logName, "Remove section");
                formatError = 0;
              }
              else if (matchesTag(type, 16))
              {
                if (AppUtil.isDebug())
                {
                  Log.print(logName, "Custom section");
                }
                String[] sectionLines = collectValues(lines, lineIndex, paramPage);
                item = new Annotation("Custom", logName, serverMode, document.getDocumentKey());
                item.setDocument(document);
                item.setProperties(16, sectionLines);
                formatError = 0;
              }
              else if (matchesTag(type, 17))
              {
                if (AppUtil.isDebug())
                {
                  Log.print(logName, "Document section");
                }
                String[] sectionLines = collectValues(lines, lineIndex, paramPage);
                int idFound = 0;
                int k = 0;
                while (k < sectionLines.length)
                {
                  if (!sectionLines[k].startsWith("ID"))
                  {
                    k++;
                    continue;
                  }
                  if (sectionLines[k].length() > 3)
                  {
                    documentId = sectionLines[k].substring(4).trim();
                  }
                  else
                  {
                    documentId = "";
                  }
                  idFound = 1;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Document ID = " + documentId);
                  }
                  break;
                }
                if (idFound == 0)
                {
                  hasErrors = 1;
                  errorMessage = "No Document ID Tag present";
                }
                item = new Annotation("Document", logName, serverMode, document.getDocumentKey());
                item.setDocument(document);
                item.setProperties(17, sectionLines);
                if (AppUtil.isFileNetMode() && document.isRemote())
                {
                  if (serverMode == 0)
                  {
                    String clientPermission = searchParamValue("fndefaultclientpermission", lines, lineIndex + 1, false, true,
                      paramPage, encoding);
                    if (clientPermission != null)
                    {
                      Log.info(logName, "fndefaultclientpermission = " + clientPermission);
                      Permission.defaultClientPermission = clientPermission;
                    }
                    String readValue = searchParamValue("fndefaultread", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (readValue != null)
                    {
                      Log.info(logName, "fndefaultread = " + readValue);
                      Permission.defaultRead = readValue;
                    }
                    String readType = searchParamValue("fndefaultreadtype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (readType != null)
                    {
                      Log.info(logName, "fndefaultreadtype = " + readType);
                      Permission.defaultReadType = parseGroupFlag(readType);
                    }
                    String writeValue = searchParamValue("fndefaultwrite", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (writeValue != null)
                    {
                      Log.info(logName, "fndefaultwrite = " + writeValue);
                      Permission.defaultWrite = writeValue;
                    }
                    String writeType = searchParamValue("fndefaultwritetype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (writeType != null)
                    {
                      Log.info(logName, "fndefaultwritetype = " + writeType);
                      Permission.defaultWriteType = parseGroupFlag(writeType);
                    }
                    String appendValue = searchParamValue("fndefaultappend", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (appendValue != null)
                    {
                      Log.info(logName, "fndefaultappend = " + appendValue);
                      Permission.defaultAppend = appendValue;
                    }
                    String appendType = searchParamValue("fndefaultappendtype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (appendType != null)
                    {
                      Log.info(logName, "fndefaultappendtype = " + appendType);
                      Permission.defaultAppendType = parseGroupFlag(appendType);
                    }
                  }
                  else if (AppUtil.isContentEngineMode(serverMode))
                  {
                    String editSecurity = searchParamValue("fndefaulteditsecurity", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (editSecurity != null)
                    {
                      Permission.defaultEditSecurity = parseBoolParam(editSecurity, "fndefaulteditsecurity", paramPage);
                    }
                    String deleteValue = searchParamValue("fndefaultdelete", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (deleteValue != null)
                    {
                      Permission.defaultDelete = parseBoolParam(deleteValue, "fndefaultdelete", paramPage);
                    }
                  }
                  else
                  {
                    AppUtil.setDefaultPermissions(parsePermissions("fndefault", lines, lineIndex + 1, paramPage, encoding));
                    String clientPermission = searchParamValue("fndefaultclientpermission", lines, lineIndex + 1, false, true,
                      paramPage, encoding);
                    if (clientPermission != null)
                    {
                      Log.info(logName, "fndefaultclientpermission = " + clientPermission);
                      Permission.defaultClientPermission = clientPermission;
                    }
                    if (Permission.defaultClientPermission.toLowerCase().equals("admin".toLowerCase()))
                    {
                      document.setAdminUser(true);
                    }
                    else
                    {
                      document.setAdminUser(false);
                    }
                  }
                }
                formatError = 0;
              }
              else
              {
                if (isEmptyMarker(type))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Empty annotations file");
                  }
                  return (null);
                }
                if (matchesTag(type, 4))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: LINE...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x1", "y1", "x2", "y2", paramPage, encoding);
                  }
                  item = new Annotation("Line", logName, serverMode, document.getDocumentKey());
                  item.setBounds(4, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("x2", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y2", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 5))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: ARROW...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x1", "y1", "x2", "y2", paramPage, encoding);
                  }
                  if (!FeatureFlags.isEnabled(204) && AppUtil.isFileNetMode() && !contentEngine)
                  {
                    lineWidth = (int)(lineWidth * 2.0);
                  }
                  item = new Annotation("Arrow", logName, serverMode, document.getDocumentKey());
                  item.setBounds(5, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  int arrowCount = 1;
                  String headSizeText = findParamValue("arrowheadsize", lines, lineIndex + 1, false, paramPage, encoding);
                  if (headSizeText != null)
                  {
                    item.setArrowHeadSize(parseIntParam(headSizeText, "arrowheadsize", paramPage));
                  }
                  if (fillColor != null)
                  {
                    item.setHeadColor(fillColor);
                  }
                  else if (lineColor != null)
                  {
                    item.setHeadColor(lineColor);
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y1", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("x2", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y2", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 13))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: HIGHLIGHT...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  item = new Annotation("Highlight", true, fillColor, logName, serverMode, document.getDocumentKey());
                  item.setDocument(document);
                  item.setBounds(13, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setColor(fillColor);
                  if (fillColor != null)
                  {
                    item.setTransparent(true);
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 1))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: RECTANGLE...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    item = new Annotation("Rectangle", false, null, logName, serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Rectangle", true, fillColor, logName, serverMode, document.getDocumentKey());
                  }
                  item.setBounds(1, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 11))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: REDACT...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    fillColor = AppUtil.defaultRedactColor();
                    if (AppUtil.needsColorAdjust())
                    {
                      fillColor = AppUtil.adjustColor(fillColor);
                    }
                  }
                  item = new Annotation("Redact", true, fillColor, logName, serverMode, document.getDocumentKey());
                  item.setBounds(11, bounds.x, bounds.y, bounds.width, bounds.height);
                  item.setDocument(document);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 8))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: NOTE...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  String rawText = searchParamValue("text", lines, lineIndex + 1, false, true, 0, encoding);
                  String resolvedText;
                  if (rawText != null)
                  {
                    resolvedText = resolveText(rawText, "text", 0);
                  }
                  else
                  {
                    resolvedText = "";
                  }
                  String noteText = AppUtil.decodeNoteText(resolvedText);
                  if (fillColor == null)
                  {
                    fillColor = AppUtil.defaultNoteColor();
                    if (AppUtil.needsColorAdjust())
                    {
                      fillColor = AppUtil.adjustColor(fillColor);
                    }
                  }
                  int noteId = AppUtil.getNextNoteId(logName);
                  item = new Annotation("Note", true, fillColor, logName, serverMode, document.getDocumentKey());
                  item.setDocument(document);
                  boolean rectangular = AppUtil.isRectangularNotesDefault();
                  if (!contentEngine)
                  {
                    String rectangularText = findParamValue("rectangular", lines, lineIndex + 1, false, paramPage, encoding);
                    if (rectangularText != null)
                    {
                      rectangular = parseBoolParam(rectangularText, "rectangular", paramPage);
                    }
                  }
                  item.setNote(8, bounds.x + bounds.width / 2,
                    bounds.y + bounds.height / 2, bounds.width,
                    bounds.height, noteText, rectangular);
                  String noteIdText = searchParamValue("noteid", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (noteIdText != null)
                  {
                    Log.info(logName, "noteid = " + noteIdText);
                    item.setNoteId(noteIdText);
                    AppUtil.setNextNoteId(logName, noteId);
                    if (!AppUtil.isFileNetMode())
                    {
                      int currentNoteId = AppUtil.getNextNoteId(logName);
                      if (AppUtil.isNumeric(noteIdText))
                      {
                        int parsedNoteId = AppUtil.toInt(noteIdText, currentNoteId);
                        if (currentNoteId < parsedNoteId)
                        {
                          AppUtil.setNextNoteId(logName, parsedNoteId);
                        }
                      }
                    }
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 2))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: OVAL...");
                  }
                  Rectangle bounds;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    bounds = new Rectangle(0, 0, 10000, 10000);
                  }
                  else
                  {
                    bounds = readRectangle(lines, lineIndex, "x", "y", "width", "height", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    item = new Annotation("Oval", false, null, logName, serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Oval", true, fillColor, logName, serverMode, document.getDocumentKey());
                  }
                  item.setDocument(document);
                  item.setBounds(2, bounds.x, bounds.y, bounds.width, bounds.height);
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 7))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: TEXT...");
                  }
                  Dimension position;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    position = new Dimension(0, 0);
                  }
                  else
                  {
                    position = readDimension(lines, lineIndex, "x", "y", paramPage, encoding);
                  }
                  String rawText = searchParamValue("text", lines, lineIndex + 1, false, true, 0, encoding);
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text1 encoding = " + encoding);
                  }
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text1 = " + rawText);
                  }
                  String resolvedText;
                  if (rawText != null)
                  {
                    resolvedText = resolveText(rawText, "text", 0);
                  }
                  else
                  {
                    resolvedText = "";
                  }
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text2 = " + rawText);
                  }
                  String displayText = AppUtil.replaceAll(resolvedText, "<n>", "\n");
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Text3 = " + rawText);
                  }
                  int textFlags = 0;
                  int fontHeight = Math.max(parseIntParam(searchParamValue("fontheight", lines, lineIndex + 1, true, false, paramPage, encoding),
                    "fontheight", paramPage), 1);
                  double fontScale = 1.0;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: FN8..." + fillColor);
                  }
                  if (fillColor != null)
                  {
                    item = new Annotation("Text", AppUtil.defaultTextFont(), AppUtil.defaultTextColor(), true, fillColor, logName,
                      serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Text", AppUtil.defaultTextFont(), AppUtil.defaultTextColor(), logName, serverMode,
                      document.getDocumentKey());
                  }
                  item.setContent(userId, 7, 0, displayText, position.width, position.height, false);
                  item.setDocument(document);
                  item.setFontHeight(fontHeight);
                  if (AppUtil.isFileNetMode())
                  {
                    String stampText = findParamValue("fnstamp", lines, lineIndex + 1, false, paramPage, encoding);
                    if (stampText != null && parseBoolParam(stampText, "fnstamp", paramPage))
                    {
                      item.setStamp(true);
                    }
                  }
                  String scaleText = findParamValue("scale", lines, lineIndex + 1, false, paramPage, encoding);
                  if (!AppUtil.isBlank(scaleText))
                  {
                    item.setScale(parseDoubleParam(scaleText, "scale", paramPage));
                  }
                  String fontSpec = findParamValue("fontspec", lines, lineIndex + 1, false, paramPage, encoding);
                  String fontSource = null;
                  String fullFontSpec = null;
                  if (FeatureFlags.isEnabled(247))
                  {
                    fontSource = searchParamValue("fontsource", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (AppUtil.isDebug())
                    {
                      Log.print(logName, "FONTSOURCE = " + fontSource);
                    }
                  }
                  if (AppUtil.isBlank(fontSpec) && FeatureFlags.isEnabled(247))
                  {
                    fontSpec = searchParamValue("fonttype", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (!AppUtil.isBlank(fontSpec))
                    {
                      fontHeight = fontHeight * 95 / 100;
                      fontSpec = fontSpec + ", " + 1;
                      fullFontSpec = fontSpec;
                    }
                  }
                  else if (!AppUtil.isBlank(fontSpec) && FeatureFlags.isEnabled(247))
                  {
                    fullFontSpec = searchParamValue("fontspec", lines, lineIndex + 1, false, true, paramPage, encoding);
                  }
                  if (!AppUtil.isBlank(fontSpec) && FeatureFlags.isEnabled(247))
                  {
                    int fontApplied = 0;
                    StringTokenizer tokenizer = new StringTokenizer(fullFontSpec, ",");
                    if (tokenizer.countTokens() >= 2)
                    {
                      item.setFontSpec(fullFontSpec);
                      String fontName = AppUtil.trimText(tokenizer.nextToken());
                      int fontStyle = AppUtil.toInt(AppUtil.trimText(tokenizer.nextToken()), 0);
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "FONTSPEC = " + fullFontSpec);
                      }
                      if (AppUtil.isBlank(fontSource))
                      {
                        fontName = FontFactory.mapFontName(logName, fontName, document);
                      }
                      fontHeight = Math.min(fontHeight, 667);
                      Font font = null;
                      if (!AppUtil.isBlank(fontSource) && Environment.supportsFontFiles())
                      {
                        try
                        {
                          String fontFile = FontFactory.resolveFontFile(document, fontSource, listener, logName);
                          if (fontFile != null)
                          {
                            font = FontFactory.loadFont(fontFile, fontStyle, fontHeight, document, logName);
                            if (font != null)
                            {
                              String family = font.getFamily();
                              int familyChanged = 0;
                              if (fontName == null)
                              {
                                familyChanged = 1;
                              }
                              else if (!family.equals(fontName))
                              {
                                familyChanged = 1;
                              }
                              if (familyChanged != 0)
                              {
                                fontName = font.getFamily();
                                item.setFontSpec(null);
                                item.setMode(1);
                              }
                              item.setFontSource(fontSource);
                            }
                          }
                          else
                          {
                            Log.print(logName, "ERROR: Unable to find font file, reverting to font name: '" + fontName + "'");
                          }
                        }
                        catch (Exception ex)
                        {
                          ex.printStackTrace();
                        }
                      }
                      if (font == null)
                      {
                        font = new Font(fontName, fontStyle, fontHeight);
                      }
                      fontApplied = 1;
                      boolean strikethrough = false;
                      boolean underline = false;
                      String strikethroughText = findParamValue("strikethrough", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(strikethroughText) && parseBoolParam(strikethroughText, "strikethrough", paramPage))
                      {
                        item.setStrikethrough(true);
                        strikethrough = true;
                      }
                      String underlineText = findParamValue("underline", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(underlineText) && parseBoolParam(underlineText, "underline", paramPage))
                      {
                        item.setUnderline(true);
                        underline = true;
                      }
                      FontSettings fontSettings = new FontSettings(fontName, fontHeight, font.isBold(), font.isItalic(),
                        font.isPlain(), font);
                      fontSettings.family = font.getFamily();
                      fontSettings.size = font.getSize();
                      fontSettings.pointSize = font.getSize();
                      fontSettings.bold = font.isBold();
                      fontSettings.italic = font.isItalic();
                      fontSettings.plain = font.isPlain();
                      fontSettings.underline = underline;
                      fontSettings.strikethrough = strikethrough;
                      fontSettings.explicit = true;
                      item.setFontSettings(fontSettings);
                    }
                    else
                    {
                      Log.print(logName, "Annotation font error! (incorrect format spec - need 'name' and 'style' properties): "
                        + fontSpec);
                    }
                    if (fontApplied == 0)
                    {
                      String strikethroughText = findParamValue("strikethrough", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(strikethroughText) && parseBoolParam(strikethroughText, "strikethrough", paramPage))
                      {
                        item.setStrikethrough(true);
                      }
                      String underlineText = findParamValue("underline", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(underlineText) && parseBoolParam(underlineText, "underline", paramPage))
                      {
                        item.setUnderline(true);
                      }
                    }
                  }
                  else
                  {
                    String fontType = findParamValue("fonttype", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(fontType))
                    {
                      item.setFontSettings(FontFactory.createFontSettings(document, listener, logName, fontType));
                    }
                    String strikethroughText = findParamValue("strikethrough", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(strikethroughText) && parseBoolParam(strikethroughText, "strikethrough", paramPage))
                    {
                      item.setStrikethrough(true);
                    }
                  }
                  if (FeatureFlags.isEnabled(150))
                  {
                    String alignmentText = findParamValue("alignment", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(alignmentText))
                    {
                      String alignment = resolveText(alignmentText, "alignment", paramPage);
                      if (!AppUtil.isBlank(alignment) && alignment.equalsIgnoreCase("right"))
                      {
                        item.setAlignment(1);
                      }
                    }
                  }
                  if (fontHeight != 0)
                  {
                    fontScale = (double)fontHeight / item.getFontSettings().size;
                  }
                  item.setFontScale(fontScale);
                  String borderText = searchParamValue("border", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (borderText != null)
                  {
                    item.setBorder(parseBoolParam(borderText, "border", paramPage));
                  }
                  else if (!AppUtil.isFileNetMode())
                  {
                    transparent = parseBoolParam(findParamValue("transparent", lines, lineIndex + 1, false, paramPage, encoding),
                      "transparent", paramPage);
                    if (transparent)
                    {
                      item.setBorder(false);
                    }
                    else
                    {
                      item.setBorder(true);
                    }
                  }
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: FN1..." + AppUtil.isFileNetMode());
                  }
                  if (AppUtil.isFileNetMode())
                  {
                    String transparentText = findParamValue("transparent", lines, lineIndex + 1, false, paramPage, encoding);
                    if (transparentText != null)
                    {
                      transparencySet = 1;
                      transparent = parseBoolParam(transparentText, "transparent", paramPage);
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "Annotation: FN2..." + transparent);
                      }
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "Annotation: FN2A..." + fillColor);
                      }
                      if (transparent)
                      {
                        if (fillColor != null)
                        {
                          if (fillColor.equals(Color.white))
                          {
                            if (AppUtil.isDebug())
                            {
                              Log.print(logName, "Annotation: FN3...");
                            }
                            item.setTransparent(true);
                          }
                          else
                          {
                            if (AppUtil.isDebug())
                            {
                              Log.print(logName, "Annotation: FN4...");
                            }
                            item.setTransparent(false);
                            item.setSemiTransparent(true);
                          }
                        }
                        else
                        {
                          item.setTransparent(true);
                        }
                      }
                      else
                      {
                        item.setTransparent(false);
                      }
                    }
                  }
                  else
                  {
                    String semiTransparentText = findParamValue("semitransparent", lines, lineIndex + 1, false, paramPage, encoding);
                    if (semiTransparentText != null)
                    {
                      item.setSemiTransparent(parseBoolParam(semiTransparentText, "semitransparent", paramPage));
                    }
                  }
                  String borderColorText = searchParamValue("bordercolor", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (borderColorText != null)
                  {
                    Color borderColor = parseColor(borderColorText, "bordercolor", document, paramPage);
                    if (AppUtil.needsColorAdjust())
                    {
                      borderColor = AppUtil.adjustColor(borderColor);
                    }
                    item.setBorderColor(borderColor);
                  }
                  String borderWidthText = searchParamValue("borderwidth", lines, lineIndex + 1, false, false, paramPage, encoding);
                  if (borderWidthText != null)
                  {
                    item.setBorderWidth(parseIntParam(borderWidthText, "borderwidth", paramPage));
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("fonttype", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("fontheight", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  if (useSize)
                  {
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      String widthText = getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding);
                      String heightText = getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (widthText != null && widthText.length() != 0 && heightText != null && heightText.length() != 0)
                      {
                        item.addRawParameter(widthText);
                        item.addRawParameter(heightText);
                        item.setFixedSize(true);
                      }
                    }
                    else
                    {
                      String widthText = findParamValue("width", lines, lineIndex + 1, false, paramPage, encoding);
                      String heightText = findParamValue("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(widthText) && !AppUtil.isBlank(heightText))
                      {
                        int width = parseIntParam(widthText, "width", paramPage);
                        int height = parseIntParam(heightText, "height", paramPage);
                        item.setSize(width, height);
                        item.setOriginalSize(width, height);
                        item.setFixedSize(true);
                      }
                    }
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 3))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: POLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (fillColor == null)
                    {
                      item = new Annotation("Polygon", false, null, logName, serverMode, document.getDocumentKey());
                    }
                    else
                    {
                      item = new Annotation("Polygon", true, fillColor, logName, serverMode, document.getDocumentKey());
                    }
                    item.setPolygon(3, polygon);
                    item.setDocument(document);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 10))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: FREEHAND...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (!FeatureFlags.isEnabled(204) && AppUtil.isFileNetMode() && !contentEngine)
                    {
                      lineWidth = (int)(lineWidth * 2.0);
                    }
                    Object placeholder = null;
                    item = new Annotation("freehand", false, null, logName, serverMode, document.getDocumentKey());
                    item.setDocument(document);
                    item.setPolygon(10, polygon);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      String xOffsetText = findParamValue("xoffset", lines, lineIndex + 1, false, paramPage, encoding);
                      String yOffsetText = findParamValue("yoffset", lines, lineIndex + 1, false, paramPage, encoding);
                      String widthText = findParamValue("width", lines, lineIndex + 1, false, paramPage, encoding);
                      String heightText = findParamValue("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (xOffsetText == null && yOffsetText == null && widthText == null && heightText == null)
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else if (xOffsetText != null && yOffsetText != null && widthText != null && heightText != null)
                      {
                        item.addRawParameter(getStringOrDefault("xoffset", lines, lineIndex + 1, false, paramPage, encoding));
                        item.addRawParameter(getStringOrDefault("yoffset", lines, lineIndex + 1, false, paramPage, encoding));
                        item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                        item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        errorMessage = "To use relative free hand co-ordinates, you must specify xoffset, yoffset, width and height parameters";
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "freehand shapes need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 6))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: OPENPOLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    Object placeholder = null;
                    item = new Annotation("OpenPolygon", false, null, logName, serverMode, document.getDocumentKey());
                    item.setDocument(document);
                    item.setPolygon(6, polygon);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 12))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: REDACTPOLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (fillColor == null)
                    {
                      fillColor = AppUtil.defaultRedactColor();
                      if (AppUtil.needsColorAdjust())
                      {
                        fillColor = AppUtil.adjustColor(fillColor);
                      }
                    }
                    item = new Annotation("RedactPolygon", true, fillColor, logName, serverMode, document.getDocumentKey());
                    item.setDocument(document);
                    item.setPolygon(12, polygon);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 14))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: HIGHLIGHTPOLYGON...");
                  }
                  PointList polygon;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    polygon = new PointList();
                    polygon.addPoint(0, 0);
                    polygon.addPoint(1, 1);
                    polygon.addPoint(2, 2);
                  }
                  else
                  {
                    polygon = parsePoints(lines, lineIndex, paramPage, encoding);
                  }
                  if (polygon.getPointCount() > 2)
                  {
                    if (fillColor == null)
                    {
                      fillColor = Color.yellow;
                      if (AppUtil.needsColorAdjust())
                      {
                        fillColor = AppUtil.adjustColor(fillColor);
                      }
                    }
                    item = new Annotation("HighlightPolygon", true, fillColor, logName, serverMode, document.getDocumentKey());
                    item.setPolygon(14, polygon);
                    item.setDocument(document);
                    if (AppUtil.isDeferredParsing() && document.isRemote())
                    {
                      if (AppUtil.isFileNetMode())
                      {
                        item.setRelativePoints(parseCoordinateSpec(findParamValue("f_points", lines, lineIndex + 1, false, paramPage, encoding)));
                      }
                      else
                      {
                        item.setRelativePoints(readCoordinates(lines, lineIndex, paramPage, encoding));
                      }
                    }
                  }
                  else
                  {
                    errorMessage = "polygons need at least 3 points";
                  }
                  formatError = 0;
                }
                else if (matchesTag(type, 9))
                {
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "Annotation: STAMP...");
                  }
                  Dimension position;
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    position = new Dimension(0, 0);
                  }
                  else
                  {
                    position = readDimension(lines, lineIndex, "x", "y", paramPage, encoding);
                  }
                  if (fillColor == null)
                  {
                    item = new Annotation("Stamp", false, null, logName, serverMode, document.getDocumentKey());
                  }
                  else
                  {
                    item = new Annotation("Stamp", true, fillColor, logName, serverMode, document.getDocumentKey());
                  }
                  item.setDocument(document);
                  String resource;
                  if (customBytesMode)
                  {
                    item.addRawParameter(getStringOrDefault("resource", lines, lineIndex + 1, false, paramPage, encoding));
                    resource = null;
                  }
                  else
                  {
                    resource = findParamValue("resource", lines, lineIndex + 1, true, paramPage, encoding);
                  }
                  item.setContent(userId, 9, 1, resource, position.width, position.height, useSize);
                  String overlayText = findParamValue("OVERLAY", lines, lineIndex + 1, false, paramPage, encoding);
                  boolean overlay = parseBoolParam(overlayText, "OVERLAY", paramPage);
                  if (overlayText != null)
                  {
                    item.setBehindImage(!overlay);
                  }
                  String scaleText = findParamValue("scale", lines, lineIndex + 1, false, paramPage, encoding);
                  if (!AppUtil.isBlank(scaleText))
                  {
                    item.setScale(parseDoubleParam(scaleText, "scale", paramPage));
                  }
                  item.setAutoSize(FeatureFlags.isEnabled(130));
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("width", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("height", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  else
                  {
                    String widthText = findParamValue("width", lines, lineIndex + 1, false, paramPage, encoding);
                    if (!AppUtil.isBlank(widthText))
                    {
                      String heightText = findParamValue("height", lines, lineIndex + 1, false, paramPage, encoding);
                      if (!AppUtil.isBlank(heightText))
                      {
                        int width = parseIntParam(widthText, "width", paramPage);
                        int height = parseIntParam(heightText, "height", paramPage);
                        if (width > 0 && height > 0)
                        {
                          if (AppUtil.isDebug())
                          {
                            Log.print(logName, "Using stamp width and height ( " + width + ", " + height + ")...");
                          }
                          item.setStampSize(width, height);
                          item.setAutoSize(false);
                        }
                        else
                        {
                          Log.print(logName, "*** Warning: Annotaion width/height for stamp is invalid and will be ignored (width="
                            + widthText + ", height=" + heightText + ")");
                        }
                      }
                      else
                      {
                        Log.print(logName, "*** Warning: Annotaion height for stamp is missing and so width will be ignored (width="
                          + widthText + ")");
                      }
                    }
                  }
                  if (AppUtil.isDeferredParsing() && document.isRemote())
                  {
                    item.addRawParameter(getStringOrDefault("x", lines, lineIndex + 1, false, paramPage, encoding));
                    item.addRawParameter(getStringOrDefault("y", lines, lineIndex + 1, false, paramPage, encoding));
                  }
                  formatError = 0;
                }
                else
                {
                  if (type != null)
                  {
                    type = type.toUpperCase();
                  }
                  else
                  {
                    type = "";
                  }
                  if (formatError == 0)
                  {
                    errorMessage = type + " - This line must define annotation type (e.g. [LINE])";
                    Log.print(logName, "--ERROR-- " + errorMessage);
                  }
                }
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
              errorMessage = ex.toString();
            }
            if (item != null)
            {
              item.setTransformed(transformed);
              item.setLoaded(true);
              if (item.getSectionType() != 16 && item.getSectionType() != 17)
              {
                page = parseIntParam(findParamValue("page", lines, lineIndex + 1, true, paramPage, encoding), "page", paramPage);
                String labelText = resolveText(findParamValue("label", lines, lineIndex + 1, false, paramPage, encoding), "label", paramPage);
                if (labelText != null)
                {
                  if (AppUtil.isFileNetMode() && document.isRemote())
                  {
                    item.setLabel(AppUtil.replaceAll(labelText, "<type>", Annotation.typeName(item.getAnnotationType(), logName)));
                  }
                  else
                  {
                    item.setLabel(labelText);
                  }
                }
                String aspectRatio = resolveText(findParamValue("aspectRatio", lines, lineIndex + 1, false, paramPage, encoding),
                  "aspectRatio", paramPage);
                if (aspectRatio != null)
                {
                  if (Annotation.parseAspectRatio(aspectRatio) != null)
                  {
                    item.setAspectRatio(aspectRatio);
                  }
                  else
                  {
                    errorMessage = "invalid aspect ratio value " + aspectRatio + ", expect format 1:1";
                  }
                }
                String rulerText = findParamValue("rulertool", lines, lineIndex + 1, false, paramPage, encoding);
                if (rulerText != null)
                {
                  item.setRulerTool(parseBoolParam(rulerText, "ruler", paramPage));
                }
                String angleText = findParamValue("angletool", lines, lineIndex + 1, false, paramPage, encoding);
                if (angleText != null)
                {
                  item.setAngleTool(parseBoolParam(angleText, "angletool", paramPage));
                }
                String angleFlipText = findParamValue("angletoolflip", lines, lineIndex + 1, false, paramPage, encoding);
                if (angleFlipText != null)
                {
                  item.setAngleToolFlip(parseBoolParam(angleFlipText, "angletoolglip", paramPage));
                }
                if (AppUtil.isFileNetMode() && document.isRemote())
                {
                  String fileNetId = resolveText(findParamValue("fnid", lines, lineIndex + 1, false, paramPage, encoding), "fnid", paramPage);
                  if (fileNetId != null)
                  {
                    item.setFileNetId(fileNetId);
                  }
                }
                if (contentEngine)
                {
                  String annotatedId = resolveText(findParamValue("fnannotatedid", lines, lineIndex + 1, false, paramPage, encoding),
                    "fnannotatedid", paramPage);
                  if (annotatedId != null)
                  {
                    item.setAnnotatedId(annotatedId);
                  }
                }
                String tooltip = resolveText(searchParamValue("tooltip", lines, lineIndex + 1, false, true, paramPage, encoding),
                  "tooltip", paramPage);
                if (tooltip != null)
                {
                  setTooltip(item, tooltip, document);
                }
                String hyperlinkText;
                if (customBytesMode)
                {
                  hyperlinkText = extractParam("hyperlink", false, customBytes);
                }
                else
                {
                  hyperlinkText = searchParamValue("hyperlink", lines, lineIndex + 1, false, true, paramPage, encoding);
                }
                String hyperlink = resolveText(hyperlinkText, "hyperlink", paramPage);
                if (hyperlink != null)
                {
                  item.setHyperlink(hyperlink);
                }
                String hyperlinkSettingsText;
                if (customBytesMode)
                {
                  hyperlinkSettingsText = extractParam("hyperlinksettings", false, customBytes);
                }
                else
                {
                  hyperlinkSettingsText = findParamValue("hyperlinksettings", lines, lineIndex + 1, false, paramPage, encoding);
                }
                String hyperlinkSettings = resolveText(hyperlinkSettingsText, "hyperlinksettings", paramPage);
                if (hyperlinkSettings != null)
                {
                  item.setHyperlinkSettings(hyperlinkSettings, document);
                }
                String id = resolveText(findParamValue("id", lines, lineIndex + 1, false, paramPage, encoding), "id", paramPage);
                if (id != null)
                {
                  item.setId(id);
                }
                if (lineColor != null)
                {
                  item.setColor(lineColor);
                }
                if (AppUtil.isDeferredParsing() && document.isRemote() && FeatureFlags.isEnabled(204))
                {
                  item.addRawParameter(getStringOrDefault("linewidth", lines, lineIndex + 1, false, paramPage, encoding));
                }
                item.setLineWidth(lineWidth);
                item.setOriginalLineWidth(lineWidth);
                String rotationText = findParamValue("rotation", lines, lineIndex + 1, false, paramPage, encoding);
                int rotation = parseIntParam(rotationText, "rotation", paramPage);
                if (rotationText != null)
                {
                  item.setRotation(rotation);
                }
                if (item.getSectionType() == 7)
                {
                  String textRotationText = findParamValue("textrotation", lines, lineIndex + 1, false, paramPage, encoding);
                  int textRotation = parseIntParam(textRotationText, "textrotation", paramPage);
                  if (textRotationText != null)
                  {
                    item.setTextRotation(textRotation);
                  }
                }
                String flipText = findParamValue("flip", lines, lineIndex + 1, false, paramPage, encoding);
                int flip = parseIntParam(flipText, "flip", paramPage);
                if (flipText != null)
                {
                  item.setFlip(flip);
                }
                String invertText = findParamValue("invert", lines, lineIndex + 1, false, paramPage, encoding);
                boolean invert = parseBoolParam(invertText, "invert", paramPage);
                if (invertText != null)
                {
                  item.setInverted(invert);
                }
                String hashText = findParamValue("hash", lines, lineIndex + 1, false, paramPage, encoding);
                long hash = parseLongParam(hashText, "hash", paramPage);
                if (hashText != null)
                {
                  item.setHash(hash);
                }
                if (!AppUtil.isFileNetMode() || contentEngine)
                {
                  int applyTransparency = 1;
                  if (contentEngine)
                  {
                    if (AppUtil.isDebug())
                    {
                      Log.print(logName, "Annotation: FN5C..." + document.isTransparencyAllowed());
                    }
                    if (!document.isTransparencyAllowed())
                    {
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "Annotation: FN5A..." + transparent);
                      }
                      applyTransparency = 0;
                    }
                  }
                  if (applyTransparency != 0)
                  {
                    String transparentText = findParamValue("transparent", lines, lineIndex + 1, false, paramPage, encoding);
                    transparent = parseBoolParam(transparentText, "transparent", paramPage);
                    if (AppUtil.isDebug())
                    {
                      Log.print(logName, "Annotation: FN5..." + transparent);
                    }
                    if (transparentText != null)
                    {
                      item.setTransparent(transparent);
                    }
                  }
                }
                item.setSelectable(selectable);
                item.setSelectColor(selectColor);
                item.setSelector(selector);
                item.setBlankOutImage(blankOut);
                if (contentEngine)
                {
                  item.setDocumentId(documentId);
                }
                userId = null;
                String createdId = searchParamValue("createdid", lines, lineIndex + 1, false, true, paramPage, encoding);
                if (createdId != null)
                {
                  userId = createdId;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "CREATEDID = " + userId);
                  }
                }
                else
                {
                  userId = null;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "CREATEDID = null");
                  }
                }
                String createDateText = findParamValue("createdate", lines, lineIndex + 1, false, paramPage, encoding);
                GregorianCalendar createDate = parseDate(createDateText, "createdate", paramPage);
                if (createDateText != null && createDate != null)
                {
                  item.setCreated(createDate, userId, false);
                  item.setCreateDateText(createDateText);
                }
                if (!AppUtil.isFileNetMode())
                {
                  String securityModelText = findParamValue("securityModel", lines, lineIndex + 1, false, paramPage, encoding);
                  if (securityModelText != null)
                  {
                    item.setSecurityModel(parseIntParam(securityModelText, "securityModel", paramPage));
                  }
                }
                else
                {
                  item.setSecurityModel(2);
                }
                try
                {
                  item.getPermissions().setUpdating(true);
                  if (item.getSecurityModel() == 1)
                  {
                    String editText = findParamValue("edit", lines, lineIndex + 1, false, paramPage, encoding);
                    if (editText != null)
                    {
                      boolean editable = parseBoolParam(editText, "edit", paramPage);
                      item.getPermissions().setModify(editable);
                      item.getPermissions().setDelete(editable);
                    }
                    String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                    int view = parseIntParam(viewText, "view", paramPage);
                    if (viewText != null)
                    {
                      item.getPermissions().setView(view);
                    }
                  }
                  else if (AppUtil.isFileNetMode() && document.isRemote())
                  {
                    if (serverMode == 0)
                    {
                      PermissionSet permissions = item.getPermissions();
                      String readUsers = searchParamValue("fnread", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (readUsers == null)
                      {
                        readUsers = Permission.defaultRead;
                      }
                      else
                      {
                        Log.info(logName, "fnread = " + readUsers);
                      }
                      String readTypeText = findParamValue("fnreadtype", lines, lineIndex + 1, false, paramPage, encoding);
                      int readType;
                      if (readTypeText == null)
                      {
                        readType = Permission.defaultReadType;
                      }
                      else
                      {
                        Log.info(logName, "fnreadtype = " + readTypeText);
                        readType = parseGroupFlag(readTypeText);
                      }
                      permissions.addPermission(new Permission(readUsers, readType, 0, 0));
                      String writeUsers = searchParamValue("fnwrite", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (writeUsers == null)
                      {
                        writeUsers = Permission.defaultWrite;
                      }
                      else
                      {
                        Log.info(logName, "fnwrite = " + writeUsers);
                      }
                      String writeTypeText = findParamValue("fnwritetype", lines, lineIndex + 1, false, paramPage, encoding);
                      int writeType;
                      if (writeTypeText == null)
                      {
                        writeType = Permission.defaultWriteType;
                      }
                      else
                      {
                        Log.info(logName, "fnwritetype = " + writeTypeText);
                        writeType = parseGroupFlag(writeTypeText);
                      }
                      permissions.addPermission(new Permission(writeUsers, writeType, 1, 0));
                      String appendUsers = searchParamValue("fnappend", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (appendUsers == null)
                      {
                        appendUsers = Permission.defaultAppend;
                      }
                      else
                      {
                        Log.info(logName, "fnappend = " + appendUsers);
                      }
                      String appendTypeText = findParamValue("fnappendtype", lines, lineIndex + 1, false, paramPage, encoding);
                      int appendType;
                      if (appendTypeText == null)
                      {
                        appendType = Permission.defaultAppendType;
                      }
                      else
                      {
                        Log.info(logName, "fnappendtype = " + appendTypeText);
                        appendType = parseGroupFlag(appendTypeText);
                      }
                      permissions.addPermission(new Permission(appendUsers, appendType, 2, 0));
                      String clientPermission = searchParamValue("fnclientpermission", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (clientPermission == null)
                      {
                        clientPermission = Permission.defaultClientPermission;
                      }
                      else
                      {
                        Log.info(logName, "fnclientpermission = " + clientPermission);
                      }
                      Permission clientEntry = new Permission(clientPermission, 2, 99, 0);
                      permissions.addPermission(clientEntry);
                      permissions.setClientPermission(clientEntry.value);
                      if (FeatureFlags.isEnabled(28) && item.getAnnotationType() == 8)
                      {
                        String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                        if (viewText != null)
                        {
                          permissions.setView(parseIntParam(viewText, "view", paramPage));
                        }
                      }
                    }
                    else if (AppUtil.isContentEngineMode(serverMode))
                    {
                      PermissionSet permissions = item.getPermissions();
                      PermissionSet updated;
                      if (transformed)
                      {
                        updated = applyEditPermissions(lines, lineIndex + 1, paramPage, permissions, encoding);
                      }
                      else
                      {
                        updated = applyCeSecurity(item, permissions, document);
                      }
                      if (item.getAnnotationType() == 8)
                      {
                        String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                        if (viewText != null)
                        {
                          updated.setView(parseIntParam(viewText, "view", paramPage));
                        }
                      }
                      item.setPermissions(updated);
                    }
                    else
                    {
                      PermissionSet permissions = item.getPermissions();
                      Permission[] entries = parsePermissions("fn", lines, lineIndex + 1, paramPage, encoding);
                      for (int k = 0; k < entries.length; k++)
                      {
                        permissions.addPermission(entries[k]);
                      }
                      String clientPermission = searchParamValue("fnclientpermission", lines, lineIndex + 1, false, true, paramPage, encoding);
                      if (clientPermission == null)
                      {
                        clientPermission = Permission.defaultClientPermission;
                      }
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "fnclientpermission = " + clientPermission);
                      }
                      Permission clientEntry = new Permission(clientPermission, 2, 99, 0);
                      permissions.addPermission(clientEntry);
                      permissions.setClientPermission(clientEntry.value);
                      if (FeatureFlags.isEnabled(28) && item.getAnnotationType() == 8)
                      {
                        String viewText = findParamValue("view", lines, lineIndex + 1, false, paramPage, encoding);
                        if (viewText != null)
                        {
                          permissions.setView(parseIntParam(viewText, "view", paramPage));
                        }
                      }
                    }
                  }
                  else
                  {
                    try
                    {
                      initSecurity(item, document.getDefaultSecurity(), document, "init", false);
                    }
                    catch (Exception ex)
                    {
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, ex.getMessage());
                      }
                    }
                    String customSecurity = searchParamValue("customsecurity", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (customSecurity != null)
                    {
                      if (AppUtil.isDebug())
                      {
                        Log.print(logName, "CUSTOMSECURITY = " + customSecurity);
                      }
                      Permission customEntry = new Permission(customSecurity, 1, 0);
                      item.getPermissions().addPermission(customEntry);
                    }
                    String readText = findParamValue("read", lines, lineIndex + 1, false, paramPage, encoding);
                    if (readText != null)
                    {
                      item.getPermissions().setRead(parseBoolParam(readText, "read", paramPage));
                    }
                    String modifyText = findParamValue("modify", lines, lineIndex + 1, false, paramPage, encoding);
                    if (modifyText != null)
                    {
                      item.getPermissions().setModify(parseBoolParam(modifyText, "modify", paramPage));
                    }
                    String executeText = findParamValue("execute", lines, lineIndex + 1, false, paramPage, encoding);
                    if (executeText != null)
                    {
                      item.getPermissions().setExecute(parseBoolParam(executeText, "execute", paramPage));
                    }
                    String printText = findParamValue("print", lines, lineIndex + 1, false, paramPage, encoding);
                    if (printText != null)
                    {
                      item.getPermissions().setPrint(parseBoolParam(printText, "print", paramPage));
                    }
                    String deleteText = findParamValue("delete", lines, lineIndex + 1, false, paramPage, encoding);
                    if (deleteText != null)
                    {
                      item.getPermissions().setDelete(parseBoolParam(deleteText, "delete", paramPage));
                    }
                    String owner = searchParamValue("owner", lines, lineIndex + 1, false, true, paramPage, encoding);
                    if (owner != null)
                    {
                      Log.info(logName, "owner = " + owner);
                      item.getPermissions().setOwner(owner);
                    }
                    else
                    {
                      item.getPermissions().setOwner(null);
                    }
                    String passwordModify = findParamValue("passwordmodify", lines, lineIndex + 1, false, paramPage, encoding);
                    if (passwordModify != null)
                    {
                      Log.info(logName, "passwordmodify = ****");
                      try
                      {
                        String decoded = AppUtil.decodePassword(passwordModify);
                        item.getPermissions().setModifyPassword(decoded);
                      }
                      catch (Exception ex)
                      {
                        Log.print(logName, "PASSWORDMODIFY: " + ex.toString());
                        item.getPermissions().setModify(false);
                      }
                    }
                    String passwordSecurity = findParamValue("passwordsecurity", lines, lineIndex + 1, false, paramPage, encoding);
                    if (passwordSecurity != null)
                    {
                      Log.info(logName, "passwordsecurity = ****");
                      try
                      {
                        String decoded = AppUtil.decodePassword(passwordSecurity);
                        item.getPermissions().setSecurityPassword(decoded);
                      }
                      catch (Exception ex)
                      {
                        Log.print(logName, "PASSWORDSECURITY: " + ex.toString());
                        item.getPermissions().setModifySecurity(false);
                      }
                    }
                    String passwordText = findParamValue("passwordtext", lines, lineIndex + 1, false, paramPage, encoding);
                    if (passwordText != null)
                    {
                      Log.info(logName, "passwordsecurity = ****");
                      try
                      {
                        String decoded = AppUtil.decodePassword(passwordText);
                        item.getPermissions().setTextPassword(decoded);
                      }
                      catch (Exception ex)
                      {
                        Log.print(logName, "PASSWORDTEXT: " + ex.toString());
                        item.getPermissions().setModifySecurity(false);
                      }
                    }
                    String modifySecurityText = findParamValue("modifysecurity", lines, lineIndex + 1, false, paramPage, encoding);
                    if (modifySecurityText != null)
                    {
                      item.getPermissions().setModifySecurity(parseBoolParam(modifySecurityText, "modifysecurity", paramPage));
                    }
                  }
                }
                finally
                {
                  item.getPermissions().setUpdating(false);
                }
                userId = null;
                String modifiedId = searchParamValue("modifiedid", lines, lineIndex + 1, false, true, paramPage, encoding);
                if (modifiedId != null)
                {
                  userId = modifiedId;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "MODIFIEDID = " + userId);
                  }
                }
                else
                {
                  userId = null;
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "MODIFIEDID = null");
                  }
                }
                String modifiedDateText = findParamValue("modifieddate", lines, lineIndex + 1, false, paramPage, encoding);
                GregorianCalendar modifiedDate = parseDate(modifiedDateText, "modifieddate", paramPage);
                if (modifiedDateText != null && modifiedDate != null)
                {
                  item.setModified(modifiedDate, userId);
                  item.setModifiedDateText(modifiedDateText);
                }
                Object placeholder = null;
                String pageSizeText = findParamValue("pagesize", lines, lineIndex + 1, false, paramPage, encoding);
                Dimension pageSize = parseDimension(pageSizeText, "pagesize", paramPage);
                if (pageSize != null)
                {
                  item.setPageSize(pageSize, getDisplayMode());
                  item.setOriginalPageSize(pageSize, getDisplayMode());
                  if (AppUtil.isDebug())
                  {
                    Log.print(logName, "PAGESIZE = " + pageSizeText);
                  }
                }
                else if (AppUtil.isDebug())
                {
                  Log.print(logName, "PAGESIZE = null");
                }
                String xResText = findParamValue("xres", lines, lineIndex + 1, false, paramPage, encoding);
                if (xResText != null)
                {
                  double defaultXRes = -1.0;
                  double defaultYRes = -1.0;
                  double xRes = Double.parseDouble(xResText);
                  Log.print(logName, "xres = " + xRes + " (" + xResText + ")");
                  String yResText = findParamValue("yres", lines, lineIndex + 1, false, paramPage, encoding);
                  double yRes;
                  if (yResText != null)
                  {
                    yRes = Double.parseDouble(yResText);
                    Log.print(logName, "yres = " + yRes + " (" + yResText + ")");
                  }
                  else
                  {
                    yRes = xRes;
                  }
                  item.setResolution(xRes, yRes, 0);
                }
                String[] customProperties = readCustomProperties(lines, lineIndex, paramPage, encoding);
                if (customProperties != null && customProperties.length > 0)
                {
                  if (AppUtil.isDebug())
                  {
                    for (int k = 0; k < customProperties.length; k++)
                    {
                      Log.print(logName, "CUSTOMPROPERTY = " + customProperties[k]);
                    }
                  }
                  try
                  {
                    if (AppUtil.isOrdinalMode())
                    {
                      int ordinalIndex = 0;
                      String ordinalText = findParamValue("F_ORDINAL", customProperties, 0, false, paramPage, encoding);
                      if (ordinalText != null)
                      {
                        item.setOrdinal(parseIntParam(ordinalText, "F_ORDINAL", paramPage));
                        ordinalsFound = 1;
                      }
                    }
                    if (FeatureFlags.isEnabled(150))
                    {
                      String alignmentText = findParamValue("ALIGNMENT", customProperties, 0, false, paramPage, encoding);
                      if (!AppUtil.isBlank(alignmentText))
                      {
                        String alignment = resolveText(alignmentText, "ALIGNMENT", paramPage);
                        if (!AppUtil.isBlank(alignment) && alignment.equalsIgnoreCase("right"))
                        {
                          item.setAlignment(1);
                        }
                      }
                    }
                    if (AppUtil.isFileNetMode() && transparencySet == 0)
                    {
                      for (int k = 0; k < customProperties.length; k++)
                      {
                        String property = AppUtil.trimText(customProperties[k].toLowerCase());
                        if (property.startsWith("f_text_backmode"))
                        {
                          String rest = property.substring("f_text_backmode".length());
                          int equalsIndex = rest.indexOf("=");
                          if (equalsIndex >= 0)
                          {
                            if (AppUtil.toInt(rest.substring(equalsIndex + 1), 2) == 1)
                            {
                              item.setTransparent(true);
                              item.setBorder(false);
                            }
                            else
                            {
                              item.setTransparent(false);
                              item.setBorder(true);
                            }
                          }
                        }
                      }
                    }
                  }
                  catch (Exception ex)
                  {}
                  int propertyCount = customProperties.length;
                  for (int k = 0; k < propertyCount; k++)
                  {
                    String property = customProperties[k];
                    if (!AppUtil.isOrdinalMode())
                    {
                      item.addCustomProperty(property);
                    }
                    else if (!property.trim().toUpperCase().startsWith("F_ORDINAL".toUpperCase()))
                    {
                      item.addCustomProperty(customProperties[k]);
                    }
                  }
                }
                item.finishLoading();
                if (template)
                {
                  item.setTemplate(true);
                }
              }
              else if (item.getSectionType() == 16)
              {
                String labelText = resolveText(findParamValue("label", lines, lineIndex + 1, false, paramPage, encoding), "label", paramPage);
                if (labelText != null && (!AppUtil.isFileNetMode() || !document.isRemote()))
                {
                  item.setLabel(labelText);
                }
                page = 0;
                page = parseIntParam(findParamValue("page", lines, lineIndex + 1, false, paramPage, encoding), "page", paramPage);
                String[] customProperties = readCustomProperties(lines, lineIndex, paramPage, encoding);
                if (customProperties != null && customProperties.length > 0)
                {
                  if (AppUtil.isDebug())
                  {
                    for (int k = 0; k < customProperties.length; k++)
                    {
                      Log.print(logName, "CUSTOMPROPERTY = " + customProperties[k]);
                    }
                  }
                  for (String property : customProperties)
                  {
                    item.addCustomProperty(property);
                  }
                }
              }
            }
            if (wangSaving && item != null)
            {
              if (!WangSupport.isSupportedType(item.getAnnotationType()))
              {
                errorMessage = "Annotations of type " + type
                  + " are not allowed when Wang annotation saving has been specified";
              }
              else
              {
                item.setMode(1);
              }
            }
            if (errorMessage != null)
            {
              hasErrors = 1;
              String upperType;
              if (type != null)
              {
                upperType = type.toUpperCase();
              }
              else
              {
                upperType = "";
              }
              document.setAnnotationError(errorMessage);
              Log.print(logName, "--ERROR-- " + upperType + " - Annotation failed (" + errorMessage + ")");
            }
            else if (item != null)
            {
              item.setPage(page);
              if (FeatureFlags.getValue(0) != null)
              {
                setCustomTooltip(item, FeatureFlags.getValue(0), userId, tooltipEncoding, document);
              }
              if (annotations == null)
              {
                annotations = new AnnotationSet(logName);
              }
              loaded.addElement(item);
              if (AppUtil.isDebug())
              {
                Log.print(logName, "Annotation OK");
              }
            }
            // Continue with the line before the next annotation definition
            lineIndex = findNextAnnotation(lines, lineIndex + 1) - 1;
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      if (trackProgress != 0)
      {
        try
        {
          linesDone += lineIndex - startIndex;
          untilNextReport -= lineIndex - startIndex;
          if (untilNextReport <= 0)
          {
            untilNextReport = progressStep;
            if (System.currentTimeMillis() - startTime > 1000)
            {
              progressShown = 1;
              reportProgress(document, 100 * linesDone / lineCount);
            }
          }
        }
        catch (Exception ex)
        {}
      }
    }
    if (progressShown != 0)
    {
      reportProgress(document, 100);
    }
    if (formatError != 0)
    {
      hasErrors = 1;
      document.setAnnotationError("Annotation data is not in the required format.");
      Log.print(logName, "Annotation data is not in the required format.");
    }
    if (hasErrors == 0 && annotations != null)
    {
      boolean previousBatch = annotations.setBatchMode(true);
      try
      {
        if (loaded.size() > 0)
        {
          annotations.ensureCapacity(loaded.size());
          while (loaded.size() > 0)
          {
            annotations.addAnnotation((Annotation)loaded.elementAt(0));
            loaded.removeElementAt(0);
          }
          annotations.commit();
        }
      }
      finally
      {
        annotations.setBatchMode(previousBatch);
      }
    }
    if (AppUtil.isOrdinalMode() && ordinalsFound != 0)
    {
      numberAnnotations(annotations);
    }
    if (AppUtil.isDebug())
    {
      Log.print(logName, "End of file.");
      if (hasErrors != 0)
      {
        Log.print(logName, "Parse complete (with errors).");
      }
      else
      {
        Log.print(logName, "Parse complete.");
      }
    }
    if (AppUtil.isFileNetMode() && document.isRemote() && transformed && xslVersion < 311142)
    {
      Log.print(logName, "*** ANNOTATION VERSION ERROR: Incorrect XSL version: " + xslVersion);
      Log.print(logName, "*** ANNOTATION VERSION ERROR: Require as least version: 311142");
      Log.print(logName, "*** ANNOTATION VERSION ERROR: Annotations may not display correctly.");
      AppUtil.showMessage(localize(479),
        "***** Incorrect XSL version, annotations may not display correctly *****\n Minimum XSL version: 311142\nBut found version: "
        + xslVersion, null, 120, null, null, logName);
    }
  }
  if (progressShown != 0)
  {
    reportProgress(document, 1);
  }
  return (annotations);
}
}
