package app.applet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.net.URL;
import java.util.StringTokenizer;

import ji.adjustment.AdjustmentParams;
import ji.document.DocumentPanel;
import ji.ext.jiQuickStart;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.Invoker;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

public class jiApplet extends jiAppletContainer implements ActionHandler {
    private int appState = 0;
    private int annotationCount = 0;
    DocumentPanel document = null;
    private String buttonResource3 = null;
    private String appletVersion = null;
    private String pathList = null;
    private String archiveList2 = null;
    private String altDocumentPath = null;
    private String backgroundParam = null;
    private String[] boxNames = null;
    private String[] boxFillColors = null;
    private String[] boxTextValues = null;
    private String[] boxAltNames = null;
    private String[] boxLineColors = null;
    private String[] boxTextColors = null;
    private String cachedCode = null;
    private String dashSpec = null;
    private String errorText = null;
    private String annotationEditButton = null;
    private String fallbackOption = null;
    private String guideOption = null;
    private String imageSize = null;
    private String quickStartPath = null;
    private boolean disposed = false;
    private String extraInfo = null;
    private String cacheDir2 = null;
    private String cookieDomain = null;
    private String extraInfo4 = null;
    private String extraInfo5 = null;
    private String linkedMethodHolder = null;
    private String mainOption2 = null;
    private String initOption = null;
    private String loadOption = null;
    private String commandUrl = null;
    private String reportUrl = null;
    private String outputSlots = null;
    private String servletUrl = null;
    private String postUrl = null;
    private String headerSpec = null;
    private String targetSpec = null;
    private String exportSpec = null;
    private String sourceSpec = null;
    private String printSpec = null;
    private String[] extraParams = null;
    private String annotationDefaults = null;
    private String rulerOptions = null;
    private String shapeNames = null;
    private String shapeSpec = null;
    private String[] shapeArray1 = null;
    private String[] shapeArray2 = null;
    ExitCanvas splashPanel = null;
    private String intSpecA = null;
    private String intSpecB = null;
    private String intSpecC = null;
    private String intSpecD = null;
    private String doubleSpecA = null;
    private String statusText = null;
    private String intSpecF = null;
    private String doubleSpecB = null;
    private String intSpecG = null;
    private String intSpecH = null;
    private String pointSpecX = null;
    private String pointSpecY = null;
    private String pointSpecX1 = null;
    private String pointSpecY1 = null;
    private String doubleSpecC = null;
    private String cachedValue = null;
    private String intSpecI = null;
    private String intSpecJ = null;
    private String boolSpecA = null;
    private String boolSpecB = null;
    private String intArrayA[];
    private String intArrayB[];
    private String intArrayC[];
    private String intArrayD[];
    private String doubleArrayA[];
    private String doubleArrayB[];
    private String pointArrayX[];
    private String pointArrayY[];
    private String pointArrayX1[];
    private String pointArrayY1[];
    private String doubleArrayC[];
    private String doubleArrayD[];
    private String boolArrayA[];
    private String boolArrayB[];
    private String intArrayE[];
    private String intArrayF[];
    private String intArrayG[];
    private String intArrayH[];
    private String intArrayI[];
    private String intArrayJ[];
    private jiQuickStart quickStart = null;
    String logTag = null;

    /**
     * Loads the named document from a path off the caller's thread. Errors are printed rather than
     * thrown.
     */
    class DocLoadTask implements Runnable {
        String docName = null;

        public DocLoadTask(String str) {
            this.docName = str;
        }

        public void run() {
            try {
                jiApplet.loadFromPath(jiApplet.this, this.docName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The startup task is cleared whether loading succeeds or fails.
                jiApplet.setStartupTask(jiApplet.this, null);
            }
        }
    }

    /**
     * UIManager is reached only through reflection, and only when Environment reports Swing
     * available, so this class makes no direct reference to Swing. Any failure, including a null
     * name, is logged and reported rather than thrown.
     */
    private void applyLookAndFeel(String str) {
        if (Environment.isSwingAvailable()) {
            try {
                Class<?> cls = Class.forName("javax.swing.UIManager");
                Invoker invoker = new Invoker();
                invoker.setTargetClass(cls);
                String str2 = null;
                if (FeatureFlags.isEnabled(252)) {
                    Log.debug(this.logTag, "Initial Look And Feel:" + String.valueOf(invoker.invoke("getLookAndFeel").toString()));
                }
                String lowerCase = str.toLowerCase();
                // "system" selects the platform look and feel and "default" selects the
                // cross-platform one. Any other value is matched case-insensitively against the
                // installed names, and the first match wins.
                if (lowerCase.equals("system")) {
                    str2 = (String) invoker.invoke("getSystemLookAndFeelClassName");
                } else if (!lowerCase.equals("default")) {
                    Object[] objArr = (Object[]) invoker.invoke("getInstalledLookAndFeels");
                    int i = 0;
                    while (true) {
                        if (i >= objArr.length) {
                            break;
                        }
                        Invoker invoker2 = new Invoker(objArr[i]);
                        if (((String) invoker2.invoke("getName")).toLowerCase().equals(lowerCase)) {
                            str2 = (String) invoker2.invoke("getClassName");
                            break;
                        }
                        i++;
                    }
                } else {
                    str2 = (String) invoker.invoke("getCrossPlatformLookAndFeelClassName");
                }
                // When no name matched, the current look and feel is left as it is.
                if (str2 != null) {
                    invoker.invokeWith(invoker.findMethod("setLookAndFeel", new String[]{"java.lang.String"}), str2);
                    if (FeatureFlags.isEnabled(252)) {
                        Log.debug(this.logTag, "Look and Feel set to: " + String.valueOf(str2));
                    }
                } else if (FeatureFlags.isEnabled(252)) {
                    Log.debug(this.logTag, "Could not find requested Look and Feel so left as default.");
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = e.toString();
                }
                Log.debug(this.logTag, "Could not set the system Look and Feel: " + String.valueOf(message));
                AppUtil.reportError(e);
            }
        }
    }

    private void applyDocumentOptions() {
        String[][] strArr;
        boolean z;
        boolean z2;
        String stringBuffer2;
        boolean z4 = false;
        String str = this.rulerOptions;
        if (AppUtil.hasRulers() || AppUtil.isTraceOn()) {
            if (str == null) {
                stringBuffer2 = "";
            } else {
                // An existing ruler option list gets a ", " separator before the fixed names are
                // appended. "FOO" becomes "FOO, RULER, ANGLE, SQUARE, CIRCLE", and an unset list
                // becomes just the fixed names.
                stringBuffer2 = String.valueOf(new StringBuffer(String.valueOf(String.valueOf(str))).append(", ").toString());
            }
            str = String.valueOf(new StringBuffer(String.valueOf(String.valueOf(stringBuffer2))).append("RULER, ANGLE, SQUARE, CIRCLE").toString());
        }
        if (str != null) {
            String[] parseStringList = parseStringList(str);
            // The document is refreshed before any filter is added below.
            this.document.refreshAll();
            boolean z6 = true;
            if (parseStringList != null) {
                for (int i = 0; i < parseStringList.length; i++) {
                    // "show", in any case, is a switch and never a filter name. Every other token
                    // is passed to filterByName.
                    if (parseStringList[i].toLowerCase().equals("show")) {
                        z6 = false;
                    } else {
                        this.document.filterByName(parseStringList[i]);
                        z4 = true;
                    }
                }
            }
            // Without "show" the remote flag is set on a document that is not ready yet. With
            // "show" it is cleared, but only on a document that is ready. In every other case the
            // flag is left alone.
            if (z6) {
                if (!this.document.isDocumentReady()) {
                    this.document.setRemoteFlag(true);
                }
            } else if (this.document.isDocumentReady()) {
                this.document.setRemoteFlag(false);
            }
        }
        if (AppUtil.isLoggingEnabled() || AppUtil.traceFlag || AppUtil.debugFlag || AppUtil.isRenderEnabled()) {
            Log.debug(this.logTag, "jiStartInit6");
        }
        this.document.clearHiddenButtons();
        // A single shape spec and the per-index shape specs are alternatives. When the single spec
        // is set, the per-index array is ignored.
        if (this.shapeSpec != null) {
            strArr = new String[1][];
            strArr[0] = parseStringList(this.shapeSpec);
            z = true;
            z2 = false;
        } else if (this.shapeArray2 != null) {
            strArr = new String[this.shapeArray2.length][];
            for (int i2 = 0; i2 < this.shapeArray2.length; i2++) {
                strArr[i2] = parseStringList(this.shapeArray2[i2]);
            }
            z = false;
            z2 = true;
        } else {
            strArr = null;
            z = false;
            z2 = false;
        }
        if (this.shapeNames != null) {
            String[] parseStringList2 = parseStringList(this.shapeNames);
            if (parseStringList2 != null) {
                z4 = true;
                for (int i3 = 0; i3 < parseStringList2.length; i3++) {
                    // The single spec applies to every name only when the names also come as a
                    // single list. When names come that way but the specs come per index, each
                    // name gets an empty spec.
                    if (z) {
                        this.document.addColorStyle(parseStringList2[i3], strArr[0]);
                    } else {
                        this.document.addColorStyle(parseStringList2[i3], new String[0]);
                    }
                }
            }
        } else if (this.shapeArray1 != null) {
            // Any non-empty name array counts as a change, even if its entries yield no names.
            if (this.shapeArray1.length > 0) {
                z4 = true;
            }
            for (int i4 = 0; i4 < this.shapeArray1.length; i4++) {
                String[] parseStringList3 = parseStringList(this.shapeArray1[i4]);
                for (int i5 = 0; i5 < parseStringList3.length; i5++) {
                    // Per-index names pair with the per-index spec at the same index. Indexes
                    // beyond the spec array, or a single spec used with per-index names, get an
                    // empty spec.
                    if (!z2 || i4 >= strArr.length) {
                        this.document.addColorStyle(parseStringList3[i5], new String[0]);
                    } else {
                        this.document.addColorStyle(parseStringList3[i5], strArr[i4]);
                    }
                }
            }
        }
        // Any filter or style added above causes one search reset here, after all of them are in
        // place.
        if (z4) {
            this.document.resetSearch();
        }
    }

    private void applyColors() {
        Color[] colorArr = null;
        Color[] colorArr2 = null;
        Color[] colorArr3 = null;
        // Each color array matches its string array index for index. An unset string array stays
        // null and is passed on as null.
        if (this.boxFillColors != null) {
            colorArr = new Color[this.boxFillColors.length];
            for (int i = 0; i < this.boxFillColors.length; i++) {
                colorArr[i] = AppUtil.parseColor(this.boxFillColors[i]);
            }
        }
        if (this.boxLineColors != null) {
            colorArr3 = new Color[this.boxLineColors.length];
            for (int i2 = 0; i2 < this.boxLineColors.length; i2++) {
                colorArr3[i2] = AppUtil.parseColor(this.boxLineColors[i2]);
            }
        }
        if (this.boxTextColors != null) {
            colorArr2 = new Color[this.boxTextColors.length];
            for (int i3 = 0; i3 < this.boxTextColors.length; i3++) {
                colorArr2[i3] = AppUtil.parseColor(this.boxTextColors[i3]);
            }
        }
        this.document.setColorScheme(this.boxNames, colorArr, this.boxTextValues, colorArr3);
        // The simple scheme is applied only when alternate names or text colors were given.
        // Otherwise it is left as it was.
        if (this.boxAltNames != null || colorArr2 != null) {
            this.document.setColorSchemeSimple(this.boxAltNames, colorArr2);
        }
    }

    private final void configureDocument(URL url, DocumentPanel documentPanel) {
        if (this.headerSpec != null) {
            documentPanel.setAnnotationPath(this.headerSpec);
        }
        // At most one annotation source is opened, with precedence post, then command, then
        // servlet. The report URL below is loaded whether or not one of these was opened.
        if (this.postUrl != null) {
            documentPanel.openAnnotationFrom(AppUtil.buildUrl(url, this.postUrl, this.logTag).toString(), "post");
        } else if (this.commandUrl != null) {
            documentPanel.openAnnotation(AppUtil.buildUrl(url, this.commandUrl, this.logTag).toString());
        } else if (this.servletUrl != null) {
            documentPanel.openAnnotationFrom(AppUtil.buildUrl(url, this.servletUrl, this.logTag).toString(), "servlet");
        }
        if (this.reportUrl != null) {
            documentPanel.loadAnnotationUrl(AppUtil.buildUrl(url, this.reportUrl, this.logTag).toString(), true);
        }
        if (this.targetSpec != null) {
            documentPanel.setDiagnostics(parseBoolean(this.targetSpec));
        }
        if (this.sourceSpec != null) {
            documentPanel.setVerbose(parseBoolean(this.sourceSpec));
        }
        if (this.exportSpec != null) {
            AppUtil.applyOption(parseBoolean(this.exportSpec));
        }
        if (this.printSpec != null) {
            documentPanel.setTraceEnabled(parseBoolean(this.printSpec));
        }
        // loadStrings is always called, with null when no extra parameters were given.
        if (this.extraParams != null) {
            documentPanel.loadStrings(this.extraParams);
        } else {
            documentPanel.loadStrings((String[]) null);
        }
        if (this.initOption != null) {
            FeatureFlags.setFlag(223, parseBoolean(this.initOption));
        }
        if (this.loadOption != null && documentPanel != null) {
            documentPanel.setAnnotationEditing(parseBoolean(this.loadOption), false);
        }
        if (this.annotationEditButton != null) {
            FeatureFlags.setFlag(0, parseBoolean(this.annotationEditButton));
        }
        // This runs after the edit-button flag is set, so a true fallback option turns flag 0 off
        // whatever the edit-button parameter said. Moving it above that step would reverse the
        // outcome.
        if (this.fallbackOption != null) {
            if (parseBoolean(this.fallbackOption)) {
                FeatureFlags.setFlag(0, false);
            }
            documentPanel.setAnnotationsHidden2(parseBoolean(this.fallbackOption));
        }
        // With flag 258 on, the ruler, filter and shape options are skipped entirely.
        if (FeatureFlags.isEnabled(258)) {
            return;
        }
        applyDocumentOptions();
    }

    private void applyGraphData(DocumentPanel documentPanel) {
        double[] dArr;
        int[] iArr;
        int[] iArr2;
        boolean[] zArr;
        Point[] pointArr = null;
        double[] dArr3 = null;
        int[] iArr3 = null;
        int[] iArr4 = null;
        int[] iArr5 = null;
        boolean[] zArr2 = null;
        if (this.statusText != null) {
            // A single-value parameter takes precedence over its list form. Only when it is unset
            // is the list read, and when both are unset an empty array is used, never null.
            iArr = new int[]{parseIntParam(this.statusText)};
        } else if (this.intArrayC != null) {
            iArr = new int[this.intArrayC.length];
            for (int i3 = 0; i3 < this.intArrayC.length; i3++) {
                iArr[i3] = parseIntParam(this.intArrayC[i3]);
            }
        } else {
            iArr = new int[0];
        }
        int length = iArr.length;
        if (this.intSpecF != null) {
            iArr2 = new int[]{parseIntParam(this.intSpecF)};
        } else if (this.intArrayD != null) {
            iArr2 = new int[this.intArrayD.length];
            for (int i4 = 0; i4 < this.intArrayD.length; i4++) {
                iArr2[i4] = parseIntParam(this.intArrayD[i4]);
            }
        } else {
            iArr2 = new int[0];
        }
        // The count handed to the document is the longest list seen so far. With one int, no
        // second int list and three doubles, it becomes 3. Shorter lists are passed as they are,
        // not padded.
        int max = Math.max(length, iArr2.length);
        if (this.doubleSpecB != null) {
            dArr = new double[]{parseDoubleParam(this.doubleSpecB)};
        } else if (this.doubleArrayB != null) {
            dArr = new double[this.doubleArrayB.length];
            for (int i5 = 0; i5 < this.doubleArrayB.length; i5++) {
                dArr[i5] = parseDoubleParam(this.doubleArrayB[i5]);
            }
        } else {
            dArr = new double[0];
        }
        int max2 = Math.max(max, dArr.length);
        if (this.pointSpecX1 != null || this.pointSpecY1 != null) {
            // Writes the one-point path's x and y straight into this element; where a coordinate
            // parameter is absent, that coordinate keeps the value AdjustmentParams.x already
            // holds.
            pointArr = new Point[]{AdjustmentParams.x};
            if (this.pointSpecX1 != null) {
                pointArr[0].x = parseIntParam(this.pointSpecX1);
            }
            if (this.pointSpecY1 != null) {
                pointArr[0].y = parseIntParam(this.pointSpecY1);
            }
        } else if (this.pointArrayX1 != null || this.pointArrayY1 != null) {
            // The point count is the longer of the x and y lists, so the two lists need not match.
            // With 3 x values and 1 y value this gives 3 points, and points 1 and 2 keep the
            // default y.
            int length2 = this.pointArrayX1 != null ? this.pointArrayX1.length : 0;
            if (this.pointArrayY1 != null && this.pointArrayY1.length > length2) {
                length2 = this.pointArrayY1.length;
            }
            pointArr = new Point[length2];
            for (int i6 = 0; i6 < length2; i6++) {
                // Each point starts as a copy of AdjustmentParams.x, so a coordinate missing from
                // the shorter list keeps its default rather than being zero.
                pointArr[i6] = new Point(AdjustmentParams.x);
                if (this.pointArrayX1 != null && this.pointArrayX1.length > i6) {
                    pointArr[i6].x = parseIntParam(this.pointArrayX1[i6]);
                }
                if (this.pointArrayY1 != null && this.pointArrayY1.length > i6) {
                    pointArr[i6].y = parseIntParam(this.pointArrayY1[i6]);
                }
            }
        } else {
            pointArr = new Point[0];
        }
        int length3 = Math.max(max2, pointArr.length);
        if (this.cachedValue != null) {
            dArr3 = new double[]{parseDoubleParam(this.cachedValue)};
        } else if (this.doubleArrayD != null) {
            dArr3 = new double[this.doubleArrayD.length];
            for (int i7 = 0; i7 < this.doubleArrayD.length; i7++) {
                dArr3[i7] = parseDoubleParam(this.doubleArrayD[i7]);
            }
        } else {
            dArr3 = new double[0];
        }
        int max3 = Math.max(length3, dArr3.length);
        if (this.intSpecG != null) {
            iArr3 = new int[]{parseIntParam(this.intSpecG)};
        } else if (this.intArrayH != null) {
            iArr3 = new int[this.intArrayH.length];
            for (int i8 = 0; i8 < this.intArrayH.length; i8++) {
                iArr3[i8] = parseIntParam(this.intArrayH[i8]);
            }
        } else {
            iArr3 = new int[0];
        }
        int max4 = Math.max(max3, iArr3.length);
        if (this.intSpecH != null) {
            iArr4 = new int[]{parseIntParam(this.intSpecH)};
        } else if (this.intArrayJ != null) {
            iArr4 = new int[this.intArrayJ.length];
            for (int i9 = 0; i9 < this.intArrayJ.length; i9++) {
                iArr4[i9] = parseIntParam(this.intArrayJ[i9]);
            }
        } else {
            iArr4 = new int[0];
        }
        int max5 = Math.max(max4, iArr4.length);
        if (this.intSpecJ != null) {
            iArr5 = new int[]{parseIntParam(this.intSpecJ)};
        } else if (this.intArrayF != null) {
            iArr5 = new int[this.intArrayF.length];
            for (int i10 = 0; i10 < this.intArrayF.length; i10++) {
                iArr5[i10] = parseIntParam(this.intArrayF[i10]);
            }
        } else {
            iArr5 = new int[0];
        }
        int max6 = Math.max(max5, iArr5.length);
        if (this.boolSpecB != null) {
            zArr = new boolean[]{parseBoolean(this.boolSpecB)};
        } else if (this.boolArrayB != null) {
            zArr2 = new boolean[this.boolArrayB.length];
            for (int i11 = 0; i11 < this.boolArrayB.length; i11++) {
                zArr2[i11] = parseBoolean(this.boolArrayB[i11]);
            }
            zArr = zArr2;
        } else {
            zArr = new boolean[0];
        }
        // The first argument is the length of the longest list, including the boolean list. Every
        // array passed here is non-null, though some may be empty.
        documentPanel.applyBackgroundAdjustments(Math.max(max6, zArr.length), iArr, iArr2, dArr, pointArr, dArr3, iArr4, iArr3, iArr5, zArr);
    }

    private void applyGraphDataAlt(DocumentPanel documentPanel) {
        double[] dArr;
        int[] iArr;
        int[] iArr2;
        boolean[] zArr;
        Point[] pointArr = null;
        double[] dArr3 = null;
        int[] iArr3 = null;
        int[] iArr4 = null;
        int[] iArr5 = null;
        boolean[] zArr2 = null;
        if (this.intSpecA != null) {
            iArr = new int[]{parseIntParam(this.intSpecA)};
        } else if (this.intArrayA != null) {
            iArr = new int[this.intArrayA.length];
            for (int i3 = 0; i3 < this.intArrayA.length; i3++) {
                iArr[i3] = parseIntParam(this.intArrayA[i3]);
            }
        } else {
            iArr = new int[0];
        }
        int length = iArr.length;
        if (this.intSpecB != null) {
            iArr2 = new int[]{parseIntParam(this.intSpecB)};
        } else if (this.intArrayB != null) {
            iArr2 = new int[this.intArrayB.length];
            for (int i4 = 0; i4 < this.intArrayB.length; i4++) {
                iArr2[i4] = parseIntParam(this.intArrayB[i4]);
            }
        } else {
            iArr2 = new int[0];
        }
        int max = Math.max(length, iArr2.length);
        if (this.doubleSpecA != null) {
            dArr = new double[]{parseDoubleParam(this.doubleSpecA)};
        } else if (this.doubleArrayA != null) {
            dArr = new double[this.doubleArrayA.length];
            for (int i5 = 0; i5 < this.doubleArrayA.length; i5++) {
                dArr[i5] = parseDoubleParam(this.doubleArrayA[i5]);
            }
        } else {
            dArr = new double[0];
        }
        int max2 = Math.max(max, dArr.length);
        if (this.pointSpecX != null || this.pointSpecY != null) {
            pointArr = new Point[]{AdjustmentParams.x};
            if (this.pointSpecX != null) {
                pointArr[0].x = parseIntParam(this.pointSpecX);
            }
            if (this.pointSpecY != null) {
                pointArr[0].y = parseIntParam(this.pointSpecY);
            }
        } else if (this.pointArrayX != null || this.pointArrayY != null) {
            int length2 = this.pointArrayX != null ? this.pointArrayX.length : 0;
            if (this.pointArrayY != null && this.pointArrayY.length > length2) {
                length2 = this.pointArrayY.length;
            }
            pointArr = new Point[length2];
            for (int i6 = 0; i6 < length2; i6++) {
                pointArr[i6] = new Point(AdjustmentParams.x);
                if (this.pointArrayX != null && this.pointArrayX.length > i6) {
                    pointArr[i6].x = parseIntParam(this.pointArrayX[i6]);
                }
                if (this.pointArrayY != null && this.pointArrayY.length > i6) {
                    pointArr[i6].y = parseIntParam(this.pointArrayY[i6]);
                }
            }
        } else {
            pointArr = new Point[0];
        }
        int length3 = Math.max(max2, pointArr.length);
        if (this.doubleSpecC != null) {
            dArr3 = new double[]{parseDoubleParam(this.doubleSpecC)};
        } else if (this.doubleArrayC != null) {
            dArr3 = new double[this.doubleArrayC.length];
            for (int i7 = 0; i7 < this.doubleArrayC.length; i7++) {
                dArr3[i7] = parseDoubleParam(this.doubleArrayC[i7]);
            }
        } else {
            dArr3 = new double[0];
        }
        int max3 = Math.max(length3, dArr3.length);
        if (this.intSpecC != null) {
            iArr3 = new int[]{parseIntParam(this.intSpecC)};
        } else if (this.intArrayG != null) {
            iArr3 = new int[this.intArrayG.length];
            for (int i8 = 0; i8 < this.intArrayG.length; i8++) {
                iArr3[i8] = parseIntParam(this.intArrayG[i8]);
            }
        } else {
            iArr3 = new int[0];
        }
        int max4 = Math.max(max3, iArr3.length);
        if (this.intSpecD != null) {
            iArr4 = new int[]{parseIntParam(this.intSpecD)};
        } else if (this.intArrayI != null) {
            iArr4 = new int[this.intArrayI.length];
            for (int i9 = 0; i9 < this.intArrayI.length; i9++) {
                iArr4[i9] = parseIntParam(this.intArrayI[i9]);
            }
        } else {
            iArr4 = new int[0];
        }
        int max5 = Math.max(max4, iArr4.length);
        if (this.intSpecI != null) {
            iArr5 = new int[]{parseIntParam(this.intSpecI)};
        } else if (this.intArrayE != null) {
            iArr5 = new int[this.intArrayE.length];
            for (int i10 = 0; i10 < this.intArrayE.length; i10++) {
                iArr5[i10] = parseIntParam(this.intArrayE[i10]);
            }
        } else {
            iArr5 = new int[0];
        }
        int max6 = Math.max(max5, iArr5.length);
        if (this.boolSpecA != null) {
            zArr = new boolean[]{parseBoolean(this.boolSpecA)};
        } else if (this.boolArrayA != null) {
            zArr2 = new boolean[this.boolArrayA.length];
            for (int i11 = 0; i11 < this.boolArrayA.length; i11++) {
                zArr2[i11] = parseBoolean(this.boolArrayA[i11]);
            }
            zArr = zArr2;
        } else {
            zArr = new boolean[0];
        }
        // Same rules as the background path, but it reads the other set of parameters and feeds
        // the foreground adjustments.
        documentPanel.applyForegroundAdjustments(Math.max(max6, zArr.length), iArr, iArr2, dArr, pointArr, dArr3, iArr4, iArr3, iArr5, zArr);
    }

    /**
     * The document panel is removed first so the splash occupies the applet alone. A null layout
     * is needed because centerSplash positions the splash by hand.
     */
    private final void showSplash(String str, String str2) {
        try {
            if (this.document != null) {
                remove(this.document);
            }
            setLayout(null);
            this.splashPanel = new ExitCanvas(str2);
            Graphics graphics = getGraphics();
            // Horizontal margin in pixels on each side of the text.
            int i = 10;
            // widest line, starting from a minimum of two margins
            int i2 = 2 * 10;
            // One line of the message per newline-separated token.
            StringTokenizer stringTokenizer = new StringTokenizer(str, "\n");
            int countTokens = stringTokenizer.countTokens();
            int height = graphics.getFontMetrics().getHeight();
            // The height starts at one line and adds one per token. For 3 lines at a 15-pixel
            // font: 15 + 3×15 = 60, plus two more lines below gives 90. Empty tokens are skipped
            // by StringTokenizer and do not count.
            int i4 = height;
            for (int i5 = 0; i5 < countTokens; i5++) {
                String nextToken = stringTokenizer.nextToken();
                i2 = Math.max(i2, graphics.getFontMetrics().stringWidth(nextToken));
                i4 += height;
            }
            int i7 = i4 + (2 * height);
            // For lines 100 and 40 pixels wide, the width is max(20, 100) + 2×10 = 120.
            int i6 = i2 + (2 * i);
            this.splashPanel.getSize();
            this.splashPanel.setText("", false);
            this.splashPanel.setWidth(i6);
            this.splashPanel.setHeight(i7);
            // Must come after the width and height are set, because centering reads the splash's
            // current size.
            centerSplash();
            add(this.splashPanel);
            validate();
            // The message is set only after the splash has been added and the layout validated.
            this.splashPanel.setSecondaryText(str, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quick start runs only when it was initialized, is available and the browser is supported.
     * Each refusal is logged only when flag 105 is on, and exceptions are printed, never thrown.
     */
    private final void startQuickStart() {
        try {
            initQuickstart();
            if (this.quickStart != null) {
                if (!this.quickStart.isAvailable()) {
                    if (FeatureFlags.isEnabled(105)) {
                        Log.debug(this.logTag, "QuickStart Applet: not starting quick start, because this classloader is not linked to the DLL");
                    }
                } else if (this.quickStart.isBrowserSupported()) {
                    // The disposed state is passed on as the second argument.
                    this.quickStart.start(false, this.disposed);
                } else if (FeatureFlags.isEnabled(105)) {
                    Log.debug(this.logTag, "QuickStart Applet: not starting quick start, because this browser is not supported");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void centerSplash() {
        try {
            Dimension size = getSize();
            Dimension size2 = this.splashPanel.getSize();
            // Offsets are clamped at 0, so a splash larger than the applet sits at the top-left
            // edge instead of off-screen. An applet of 400×300 with a splash of 120×90 gives (140,
            // 105).
            int max = Math.max((size.height - size2.height) / 2, 0);
            this.splashPanel.setBounds(Math.max((size.width - size2.width) / 2, 0), max, size2.width, size2.height);
        } catch (Exception e) {
        }
    }

    public String getAnnotationDefaults() {
        return this.annotationDefaults;
    }

    public String getQuickstartURL() {
        try {
            // Returns null when no quick start path is set, when the path cannot be resolved, or
            // when resolving throws. Otherwise the path is resolved against the code base.
            if (this.quickStartPath != null) {
                Object url = AppUtil.buildUrl(getCodeBase(), this.quickStartPath, this.logTag);
                // a String result means the path could not be resolved to a URL
                if (url instanceof String) {
                    Log.debug(this.logTag, "QuickStart URL is not valid: " + String.valueOf(url));
                    return null;
                }
                return url.toString();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
