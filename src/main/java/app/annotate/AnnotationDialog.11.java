package app.annotate;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Polygon;

import ji.document.DocumentPanel;
import ji.font.FontSettings;
import ji.font.FontFactory;
import app.image.Image2;
import app.image.DecodeParams;
import ji.io.Log;
import ji.secure.SecurityInfo;
import ji.secure.SecurityEntry;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.ViewerContext;
import ji.v1event.ProgressListener;
import ji.v1event.EventFlag;

/**
 * Builds new annotations of a numbered kind at a page position and fills in their look, text,
 * security and ownership. The kind also decides the label, the starting shape and the line width
 * scaling.
 */
public class AnnotationDialog {
    private static Object lock = new Object();
    private AnnotationContext host;
    private boolean dirty2 = false;
    private boolean editable = false;
    private String userName = null;
    private boolean modified = false;
    static int instanceCount = 0;
    private int activeHandle = -1;
    private long lastTime = -1L;
    private int handleIndex = -1;
    private Image2 canvas = null;
    private int arrowLength = 40;
    private boolean autoSize = true;
    private boolean polygonMode = false;
    private double scale = 1.0;
    private ViewerContext context = null;
    private Label statusLabel = null;
    private Label statusLabel2 = null;
    private int fontSize = 0;
    private AnnotationMarker addTool = null;
    private String logName = null;
    private int editMode2 = 0;
    private boolean debugMode = AppUtil.defaultDebugMode;
    private boolean dirty3 = false;

    /**
     * Returns null without firing any event when canAddAnnotation refuses the document. When a
     * style is given, its values replace the colors, font, text option, width flags, opacity,
     * name, caption and title passed in. Note that background is taken from style.lineColor and
     * strokeColor from style.fillColor.
     */
    public Annotation createAnnotation(DecodeParams params, int pageIndex, int kind, int posX, int posY, Color background, Color strokeColor, int baseWidth, DocumentPanel document, double zoom, String text, int subtype, FontSettings fontSettings, int fontSize, int option, AnnotationSet annotationSet, ProgressListener progressListener, String name, String caption, String title, AnnotationStyle style) throws Exception {
        Annotation annotation = null;
        if (!canAddAnnotation(document)) {
            Log.warn(logName, "Adding an annotation has been disabled");
            return null;
        } else {
            if (style != null) {
                background = style.lineColor;
            }
    
            if (style != null) {
                strokeColor = style.fillColor;
            }
    
            if (style != null) {
                fontSettings = style.font;
            }
    
            if (style != null) {
                option = style.textOption;
            }
            // Coordinates are adjusted once here, and every shape built below uses the adjusted
            // values.
            posX = adjustX(params, posX, pageIndex);
            posY = adjustY(params, posY, pageIndex);
            boolean minimalWidth = false;
            boolean minimalPolylineWidth = false;
            boolean polylineFlag = false;
            if (style != null) {
                minimalWidth = style.minimalWidth;
            }
    
            if (style != null) {
                minimalPolylineWidth = style.minimalPolylineWidth;
            }
    
            if (style != null) {
                polylineFlag = style.polylineFlag;
            }
    
            double opacity = 1.0;
            if (style != null) {
                opacity = style.opacity;
            }
    
            modified = false;
            int lineWidth = AppUtil.defaultLineWidth();
            // Zero or negative widths become 1 before the value is stored on the annotation and
            // written into the secured label.
            baseWidth = Math.max(baseWidth, 1);
            clearSelection2();
            activeHandle = kind;
            handleIndex = -1;
            autoSize = true;
            polygonMode = false;
    
            boolean isNote = false;
            switch(kind) {
            case 1:
                if (!AppUtil.isCompatibilityMode()) {
                    if (strokeColor == null) {
                        // Outside compatibility mode the default width grows as zoom shrinks but
                        // never drops below the default. For example, width 3 at zoom 0.25 gives
                        // 3*0.45/0.25 = 5.4, so 5. At zoom 1 it gives 1.35, which truncates to 1,
                        // so the default 3 is kept. Kinds 1 to 3 scale only when no fill color was
                        // given.
                        lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                    }
                } else {
                    // Compatibility mode scales by image resolution against 200 instead. Width 3
                    // at 300 dpi gives 4.5, truncated to 4. At 100 dpi it gives 1, and low
                    // resolutions can truncate to 0, which the clamp below raises to 1.
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(558)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, 0L, 0L);
                annotation.setDocument(document);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 2:
                if (!AppUtil.isCompatibilityMode()) {
                    if (strokeColor == null) {
                        lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                    }
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(565)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                annotation.setShape(activeHandle, posX, posY, 1L, 1L);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 3:
                if (!AppUtil.isCompatibilityMode()) {
                    if (strokeColor == null) {
                        lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                    }
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(566)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon polygon = new Polygon();
                polygon.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)polygon);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 4:
                if (!AppUtil.isCompatibilityMode()) {
                    // Unlike kinds 1 to 3, this scaling does not depend on whether a fill color
                    // was given.
                    lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
                // The minimal width flag wins over both scaling paths and forces a one pixel line.
                if (minimalWidth) {
                    lineWidth = 1;
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(554)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, posX, posY);
                annotation.setDocument(document);
                if (minimalWidth) {
                    annotation.setMinimalWidth(true);
                }
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 5:
                if (!AppUtil.isCompatibilityMode()) {
                    // This kind scales by 0.7 rather than 0.45. Width 3 at zoom 0.5 gives 4.2, so
                    // 4.
                    lineWidth = Math.max((int)((double)lineWidth * 0.7D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(555)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, posX, posY);
                annotation.setDocument(document);
                if (background != null) {
                    annotation.setLineColor(background);
                    // For this kind the background fills the shape as well. The strokeColor block
                    // further down skips kind 5, so this is its only fill source.
                    annotation.setFillColor(background);
                }
                break;
            case 6:
                if (!AppUtil.isCompatibilityMode()) {
                    lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
                // Applied after scaling, so the flag always yields width 1.
                if (minimalPolylineWidth) {
                    lineWidth = 1;
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(567)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon polyline = new Polygon();
                polyline.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)polyline);
                if (minimalPolylineWidth) {
                    annotation.setMinimalPolylineWidth(true);
                }
    
                if (polylineFlag) {
                    annotation.setPolylineFlag(true);
                }
    
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 7:
                annotation = new Annotation(annotationSet.getLabel(localize(556)), AppUtil.defaultTextColor(), AppUtil.defaultLineWidth(), logName, editMode2, document.getViewerId());
                annotation.setResolution(params.xResolution, params.yResolution, params.resolutionUnit);
                annotation.setDocument(document);
                annotation.setTextMode(true);
                annotation.setActive(true);
                // Set once before the flag check. When flag 247 is on, the same object is refilled
                // with the default font and set again.
                annotation.setFont(fontSettings);
                if (FeatureFlags.isEnabled(247)) {
                    int size = FontFactory.defaultSize();
                    if (AppUtil.isCompatibilityMode() && FeatureFlags.isEnabled(247)) {
                        // Scale the default font size to the image resolution
                        int scaledSize = (int)Math.round(params.xResolution * size / 73.0D);
                        if (zoom > 0.0D) {
                            scaledSize = (int)((double)scaledSize / (2.0D * zoom));
                        }
    
                        size = Math.max(scaledSize, 12);
                    }
    
                    // This writes into the FontSettings instance passed in, or the style's font,
                    // so the caller's object keeps the default font afterward.
                    fontSettings.font = new Font(FontFactory.defaultFamily(), FontFactory.defaultStyle(), size);
                    fontSettings.family = fontSettings.font.getFamily();
                    fontSettings.size = fontSettings.font.getSize();
                    fontSettings.pointSize = fontSettings.font.getSize();
                    fontSettings.bold = fontSettings.font.isBold();
                    fontSettings.italic = fontSettings.font.isItalic();
                    fontSettings.plain = fontSettings.font.isPlain();
                    annotation.setFontSize(fontSettings.pointSize);
                    annotation.setFont(fontSettings);
                } else {
                    annotation.setFontSize(fontSize);
                }
    
                annotation.initText(userName, 7, 0, " ", posX, posY, debugMode);
                // With flag 247 on, text is scaled by the page scale factor instead of being
                // measured against the document.
                if (FeatureFlags.isEnabled(247)) {
                    if (params.isScaled()) {
                        annotation.setTextScale(1.0D * params.getScaleFactor());
                    } else {
                        annotation.setTextScale(1.0D);
                    }
                } else {
                    annotation.measureText(document, logName, progressListener, params.isScaled() ? params.getScaleFactor() : 1);
                }
    
                annotation.setTextOption(option);
                if (AppUtil.isCompatibilityMode()) {
                    annotation.setTransparent(true);
                }
    
                if (background != null) {
                    annotation.setLineColor(background);
                }
    
                // Without a fill color the text box is left unfilled. When a fill color is given,
                // the block after the switch fills it and turns transparency back off.
                if (strokeColor == null) {
                    annotation.setFillEnabled(false);
                }
                // A rotated or flipped page turns auto fit off for text.
                if (document.getRotation() != 0 || document.getFlip() != 0) {
                    annotation.setAutoFit(false);
                }
                break;
            case 8:
                isNote = true;
                // The note scale is inverse to zoom. For example, zoom 2 gives 0.2 and zoom 0.5
                // gives 0.8.
                scale = 0.4D / zoom;
                annotation = new Annotation(annotationSet.getLabel(localize(559)), AppUtil.defaultLineColor(), 1, logName, editMode2, document.getViewerId());
                annotation.initNote(8, "", AppUtil.defaultNoteColor(), AppUtil.defaultNoteStyle());
                annotation.setResizable(false);
                annotation.setDocument(document);
                break;
            case 9:
                // The color defaults here, so the stamp is built with a non-null color and the
                // line color check below always applies.
                if (background == null) {
                    background = AppUtil.defaultTextColor();
                }
    
                String stampText = AppUtil.normalizeText(text);
                annotation = new Annotation(annotationSet.getLabel(localize(557)), background, 0, logName, editMode2, document.getViewerId());
                annotation.setResolution(params.xResolution, params.yResolution, params.resolutionUnit);
                annotation.setDocument(document);
                applyStampText(document, annotation, stampText);
                // The text setup below runs only when applyStampText has made this a text stamp.
                // Other stamps get only text, color, opacity and the scaling flag.
                if (annotation.isTextStamp()) {
                    annotation.setFont(fontSettings);
                    if (FeatureFlags.isEnabled(247)) {
                        int size = FontFactory.defaultSize();
                        if (AppUtil.isCompatibilityMode() && FeatureFlags.isEnabled(247)) {
                            // Scale the default font size to the image resolution
                            int scaledSize = (int)Math.round(params.xResolution * size / 73.0D);
                            if (zoom > 0.0D) {
                                scaledSize = (int)((double)scaledSize / (2.0D * zoom));
                            }
    
                            size = Math.max(scaledSize, 12);
                        }
    
                        fontSettings.font = new Font(FontFactory.defaultFamily(), FontFactory.defaultStyle(), size);
                        fontSettings.family = fontSettings.font.getFamily();
                        fontSettings.size = fontSettings.font.getSize();
                        fontSettings.pointSize = fontSettings.font.getSize();
                        fontSettings.bold = fontSettings.font.isBold();
                        fontSettings.italic = fontSettings.font.isItalic();
                        fontSettings.plain = fontSettings.font.isPlain();
                        annotation.setFontSize(fontSettings.pointSize);
                        annotation.setFont(fontSettings);
                    } else {
                        annotation.setFontSize(fontSize);
                    }
    
                    annotation.initText(userName, 9, 0, stampText, posX, posY, debugMode);
                    if (background != null) {
                        annotation.setLineColor(background);
                    }
    
                    if (FeatureFlags.isEnabled(247)) {
                        if (params.isScaled()) {
                            annotation.setTextScale(1.0D * params.getScaleFactor());
                        } else {
                            annotation.setTextScale(1.0D);
                        }
                    } else {
                        annotation.measureText(document, logName, progressListener, params.isScaled() ? params.getScaleFactor() : 1);
                    }
    
                    if (FeatureFlags.isEnabled(113)) {
                        // Auto fit follows debugMode, but a rotated or flipped page always forces
                        // it off. Layout is reset before the value is applied.
                        boolean autoFit = debugMode;
                        if (autoFit && (document.getRotation() != 0 || document.getFlip() != 0)) {
                            autoFit = false;
                        }
    
                        annotation.resetLayout();
                        annotation.setAutoFit(autoFit);
                    }
    
                    annotation.setTextOption(option);
                    if (AppUtil.isCompatibilityMode()) {
                        annotation.setTransparent(true);
                    }
    
                    if (strokeColor == null) {
                        annotation.setFillEnabled(false);
                    }
                } else {
                    annotation.initText(userName, 9, 0, stampText, posX, posY, debugMode);
                    if (background != null) {
                        annotation.setLineColor(background);
                    }
    
                    annotation.setOpacity(opacity);
                    annotation.setStampScaling(FeatureFlags.isEnabled(130));
                }
                break;
            case 10:
                polygonMode = true;
                if (!AppUtil.isCompatibilityMode()) {
                    lineWidth = Math.max((int)((double)lineWidth * 0.45D / zoom), lineWidth);
                } else {
                    lineWidth = (int)(lineWidth * params.xResolution / 200.0D);
                }
    
                lineWidth = Math.max(lineWidth, 1);
                annotation = new Annotation(annotationSet.getLabel(localize(568)), AppUtil.defaultLineColor(), lineWidth, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon area = new Polygon();
                area.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)area);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 11:
                annotation = new Annotation(annotationSet.getLabel(localize(560)), AppUtil.defaultLineColor(), 0, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, 0L, 0L);
                annotation.setDocument(document);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 12:
                annotation = new Annotation(annotationSet.getLabel(localize(561)), AppUtil.defaultLineColor(), 1, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon outline = new Polygon();
                outline.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)outline);
                if (background != null) {
                    annotation.setLineColor(background);
                }
                break;
            case 13:
                String label;
                // Subtype 1 picks a different label and later loses its fill. This case never
                // calls setDocument.
                if (subtype == 1) {
                    label = annotationSet.getLabel(localize(563));
                } else {
                    label = annotationSet.getLabel(localize(562));
                }
    
                annotation = new Annotation(label, AppUtil.defaultLineColor(), 0, logName, editMode2, document.getViewerId());
                annotation.setShape(activeHandle, posX, posY, 0L, 0L);
                annotation.setTransparent(true);
                if (background != null) {
                    annotation.setLineColor(background);
                }
    
                if (subtype == 1) {
                    annotation.setFillColor((Color)null);
                    // Clearing strokeColor keeps the fill block after the switch from filling this
                    // annotation again.
                    strokeColor = null;
                }
                break;
            case 14:
                annotation = new Annotation(annotationSet.getLabel(localize(564)), AppUtil.defaultLineColor(), 1, logName, editMode2, document.getViewerId());
                annotation.setDocument(document);
                Polygon shape = new Polygon();
                shape.addPoint(posX, posY);
                annotation.setPolygon(activeHandle, (Polygon)shape);
                annotation.setTransparent(true);
                if (background != null) {
                    annotation.setLineColor(background);
                }
            }
    
            if (annotation != null) {
                annotation.setCreating(true);
                try {
                    // Failures from the document defaults are logged only when logging is on.
                    // Creation then carries on without those defaults.
                    applyDefaults(annotation, document.getAnnotationDefaults(), document, true);
                } catch (Exception e) {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, e.getMessage());
                    }
                }
    
                // The style font size overrides any size set in the switch or by the defaults.
                if (style != null) {
                    annotation.setFontSize(style.fontSize);
                }
    
                if (style != null && style.styleName != null) {
                    annotation.setStyleName(style.styleName);
                }
    
                if (style != null && style.template != null) {
                    annotation.setTemplate(style.template);
                }
    
                // Secured documents in compatibility mode get a generated label built from
                // baseWidth and the sequence number, and security comes from initSecurity. All
                // other documents take custom security if it exists, then the current user as
                // owner.
                if (AppUtil.isCompatibilityMode() && document.isSecured()) {
                    annotation.setOriginalId(annotation.getAnnotationId());
                    applyLabel(annotation, String.valueOf((new StringBuffer("<type> ")).append(Integer.toString(baseWidth)).append('-').append(annotation.getSequenceNumber())), document);
                }
    
                SecurityInfo security = annotation.getSecurity();
                if (AppUtil.isCompatibilityMode() && document.isSecured()) {
                    security = initSecurity(annotation, security, document);
                } else {
                    if (document.getCustomSecurity() != null) {
                        security = initCustomSecurity(annotation, security, document);
                    }
    
                    security.setOwner(userName);
                }
    
                // An owner id is copied only for notes, and only when the document has one,
                // meaning not -1.
                if (AppUtil.supportsOwnerId(editMode2) && isNote && document.getOwnerId() != -1) {
                    security.setOwnerId(document.getOwnerId());
                }
    
                annotation.setState(2);
                annotation.setBaseWidth(baseWidth);
                annotation.setSized(true);
                annotation.setPageGeometry(new Dimension(params.width, params.height), params.xResolution, params.yResolution, params.resolutionUnit);
                annotation.setPageSource(params.getPage().getIndex(), baseWidth);
                // A fill color fills every kind except 5. Kinds 3, 6, 10, 11, 12, 13 and 14 take
                // it as line color only when no background was given. Kinds 1 and 7 keep their
                // line color. Any other kind has its line color replaced unconditionally.
                if (strokeColor != null) {
                    if (annotation.getType() == 7) {
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                        // This undoes the transparency that compatibility mode set on text in case
                        // 7.
                        annotation.setTransparent(false);
                    } else if (annotation.getType() == 1) {
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 11) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 12) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 13) {
                        // Subtype 1 of kinds 13 and 14 is never filled. For kind 14 this check is
                        // the only guard, because case 14 does not clear strokeColor.
                        if (subtype != 1) {
                            if (background == null) {
                                annotation.setLineColor(strokeColor);
                            }
    
                            annotation.setFilled(true);
                            annotation.setFillColor(strokeColor);
                        }
                    } else if (annotation.getType() == 14) {
                        if (subtype != 1) {
                            if (background == null) {
                                annotation.setLineColor(strokeColor);
                            }
    
                            annotation.setFilled(true);
                            annotation.setFillColor(strokeColor);
                        }
                    } else if (annotation.getType() == 3) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 6) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() == 10) {
                        if (background == null) {
                            annotation.setLineColor(strokeColor);
                        }
    
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    } else if (annotation.getType() != 5) {
                        annotation.setLineColor(strokeColor);
                        annotation.setFilled(true);
                        annotation.setFillColor(strokeColor);
                    }
                }
    
                // All security name, caption, title and owner changes happen between this call and
                // the matching false call below. Keep new security setters inside that range.
                annotation.getSecurity().setBatchUpdate(true);
                if (style != null) {
                    name = style.name;
                }
    
                if (style != null) {
                    caption = style.caption;
                }
    
                if (style != null) {
                    title = style.title;
                }
    
                if (name != null) {
                    annotation.getSecurity().setName(AppUtil.normalizeValue(name));
                }
    
                if (caption != null) {
                    annotation.getSecurity().setCaption(AppUtil.normalizeValue(caption));
                }
    
                if (title != null) {
                    annotation.getSecurity().setTitle(AppUtil.normalizeValue(title));
                }
    
                // When a style is given, these calls overwrite the name, caption, title and owner
                // set just above with whatever the style holds. The creator, when present, wins
                // over style.owner.
                if (style != null) {
                    annotation.getSecurity().setName(style.securityName);
                }
    
                if (style != null) {
                    annotation.getSecurity().setDefaultName(style.defaultName);
                }
    
                if (style != null) {
                    annotation.getSecurity().setOwner(style.owner);
                }
    
                if (style != null) {
                    annotation.getSecurity().setAccessLevel(style.accessLevel);
                }
    
                if (style != null) {
                    annotation.getSecurity().setCaption(style.securityCaption);
                }
    
                if (style != null) {
                    annotation.getSecurity().setTitle(style.securityTitle);
                }
    
                if (style != null && style.creator != null) {
                    annotation.getSecurity().setOwner(style.creator);
                }
    
                annotation.getSecurity().setBatchUpdate(false);
                annotation.setOwner(true, userName, editable);
                annotation.setSaved(true);
                lastTime = annotation.getCreationTime();
                annotation.setModification(AppUtil.currentTimestamp(), userName, true);
                annotation.setNote(null);
    
                // This comes after every setter above, so the changed flag they may have raised is
                // cleared before the annotation is returned.
                annotation.setChanged(false);
                if (FeatureFlags.getValue(0) != null) {
                    applyExtension(annotation, FeatureFlags.getValue(0), null, userName, document);
                }
            }
    
            // This runs whenever adding was allowed, even for a kind outside 1 to 14, where
            // annotation is still null.
            annotation.setFinished(true);
            // Listeners are told only after the annotation is fully set up and marked finished.
            canvas.fireEvent(new EventFlag(canvas, 19, activeHandle));
            return annotation;
        }
    }

    /**
     * Fills the security for a new annotation on a secured document in compatibility mode. The
     * branch depends on editMode2. Every branch then appends a creator entry and makes it the
     * default name.
     */
    private SecurityInfo initSecurity(Annotation annotation, SecurityInfo security, DocumentPanel document) {
        if (editMode2 == 0) {
            // Mode 0 adds fixed owner, group and everyone entries in that order.
            SecurityEntry ownerEntry = new SecurityEntry(SecurityEntry.OWNER, SecurityEntry.OWNER_ACCESS, 0, 2);
            SecurityEntry groupEntry = new SecurityEntry(SecurityEntry.GROUP, SecurityEntry.GROUP_ACCESS, 1, 2);
            SecurityEntry everyoneEntry = new SecurityEntry(SecurityEntry.EVERYONE, SecurityEntry.EVERYONE_ACCESS, 2, 2);
            security.addEntry(ownerEntry);
            security.addEntry(groupEntry);
            security.addEntry(everyoneEntry);

            SecurityEntry creatorEntry = new SecurityEntry(SecurityEntry.CREATOR, 2, 99, 0);
            security.addEntry(creatorEntry);
            security.setDefaultName(creatorEntry.name);
        } else if (AppUtil.usesP8Security(editMode2)) {
            security.setInheritance(true, SecurityEntry.INHERITED, SecurityEntry.INHERITED_ACCESS);
            // A null dialog skips the lookup, leaving only inheritance and the creator entry.
            P8SecurityDialog dialog = createP8SecurityDialog(logName, document);
            if (dialog != null) {
                String documentId = annotation.getDocumentId();
                String requestUrl = document.getRequestUrl();
                String securityXml = null;

                try {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, String.valueOf((new StringBuffer("Calling P8 Security dialog for new annotation - docID=")).append(documentId).append(" annotationID=null requestURL=").append(requestUrl).append(" show:false")));
                    }

                    // The dialog is queried without being shown, and with no annotation id,
                    // because the annotation is new.
                    securityXml = dialog.getSecurityXml(documentId, null, requestUrl, false);
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, "XML returned from security dialog:" + String.valueOf(String.valueOf(securityXml)));
                    }
                } catch (Exception e) {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, "Failed during call to Filenet Ce Security library: " + String.valueOf(String.valueOf(e.getMessage())));
                        e.printStackTrace();
                    }
                }

                // A failed or empty lookup adds no entry, and creation continues.
                if (securityXml != null) {
                    SecurityEntry entry = new SecurityEntry(securityXml, 0, 0);
                    annotation.getSecurity().addEntry(entry);
                }

                try {
                    // Dispose runs whether or not the lookup threw. A failure here is only logged.
                    dialog.dispose();
                } catch (Exception e) {
                    if (AppUtil.isLoggingEnabled()) {
                        Log.debug(logName, "Failed during call to clean up Ce Security library");
                    }
                }
            }
        } else {
            SecurityEntry[] entries = AppUtil.defaultSecurityEntries();
            if (entries != null) {
                for(int index = 0; index < entries.length; ++index) {
                    // Every default entry is forced to level 2, and a blank display name falls
                    // back to the entry name. These changes are made on the array returned by
                    // defaultSecurityEntries.
                    entries[index].level = 2;
                    if (AppUtil.isBlank(entries[index].displayName)) {
                        entries[index].displayName = entries[index].name;
                    }

                    security.addEntry(entries[index]);
                }
            }
        }

        SecurityEntry creator = new SecurityEntry(SecurityEntry.CREATOR, 2, 99, 0);
        security.addEntry(creator);
        security.setDefaultName(creator.name);
        return security;
    }

    /**
     * Asks the custom security dialog, without showing it, for data about the new annotation.
     * Unlike the P8 path, it passes the annotation id. Any returned entry is added to
     * annotation.getSecurity(), and the security passed in is returned as is.
     */
    private SecurityInfo initCustomSecurity(Annotation annotation, SecurityInfo security, DocumentPanel document) {
        CustomSecurityDialog dialog = createCustomSecurityDialog(logName, document);
        if (dialog != null) {
            // The document id is looked up through the annotation's page key with -1.
            String documentId = document.getDocumentId(annotation.getPageKey(-1));
            String requestUrl = document.getCustomRequestUrl();
            String securityData = null;

            try {
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, String.valueOf((new StringBuffer("Calling Custom Security dialog for new annotation - docID=")).append(documentId).append(" annotationID=null requestURL=").append(requestUrl).append(" show:false")));
                }

                securityData = dialog.getSecurityData(documentId, annotation.getAnnotationId(), requestUrl, false);
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, "Data returned from security dialog:" + String.valueOf(String.valueOf(securityData)));
                }
            } catch (Exception e) {
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, "Failed during call to Custom Security library: " + String.valueOf(String.valueOf(e.getMessage())));
                    e.printStackTrace();
                }
            }

            // A null result, whether from a failure or from the dialog, adds nothing.
            if (securityData != null) {
                SecurityEntry entry = new SecurityEntry(securityData, 1, 0);
                annotation.getSecurity().addEntry(entry);
            }

            try {
                // The dialog is always disposed after the lookup. A failure here is only logged.
                dialog.dispose();
            } catch (Exception e) {
                if (AppUtil.isLoggingEnabled()) {
                    Log.debug(logName, "Failed during call to clean up Custom Security library");
                }
            }
        }

        return security;
    }

    /**
     * Applies the document's default attribute string to the annotation, with null as the fourth
     * argument of applyAttributes.
     */
    private final void applyDefaults(Annotation annotation, String settings, DocumentPanel document, boolean flag) throws Exception {
        this.applyAttributes(annotation, settings, document, null, flag);
    }
}
