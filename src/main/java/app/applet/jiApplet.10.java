package app.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Window;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import ji.document.DocumentPanel;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.util.Invoker;
import ji.v1base.jiAppletContainer;
import ji.v1event.PageEvent;
import ji.v1event.ActionHandler;

/**
 * Applet that reads its parameters into fields and opens the configured document into a
 * DocumentPanel. It also forwards link events to itself or to the other applets on the page.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {

  private int appState = 0;
  private int viewerState = 0;
  private Window hostWindow = null;
  DocumentPanel document = null;
  private Applet applet = null;

  private String description = null;
  private String altImageUrl = null;
  private String baseFilename = null;
  private String pageCount = null;
  private String modeParam = null;
  private String optionsParam = null;
  private String altDocumentPath = null;
  private String fileDir = null;
  private String configParam = null;
  private String settingsParam = null;
  private String pageNumber = null;
  private String[] cachedPageUrls = null;
  private String[] pageNames = null;
  private String[] extraPageUrls = null;
  private String[] pageTitles = null;
  private String[] docNames = null;
  private String backgroundImagePageNumber = null;
  private String archiveName = null;
  private String agentName = null;
  private String[] backUrls = null;
  private String annotationProperties = null;
  private String fileNetPoolParam = null;
  private String fileNetColdTemplateResource = null;
  private String fileNetColdSimpleValidation = null;
  private String fileNetColdUseTemplateResolution = null;
  private String fileNetColdUseDefaultFontHeight = null;
  private String option178 = null;
  private String maxColorMemory = null;
  private String maxColorMemoryLimit = null;
  private String scriptParam = null;
  private String separatorAnnotationFile = null;
  private String[] docArrayCopy = null;
  private int currentDocIndex = 0;
  private String[] pageColors = null;
  private String indexList = null;
  private String byteStreamName = null;
  private String overlayUrl = null;
  private String fileBase = null;
  private String docBase = null;
  private String serverParam = null;
  private String documentBaseFallback = null;
  private String newWindow = null;
  private String defaultSaveFilename = null;
  private String sessionParam = null;
  private boolean hideStatus = false;
  private String indexParam1 = null;
  private String indexParam2 = null;
  private String indexParam3 = null;
  private String indexParam4 = null;
  private String indexParam5 = null;
  private String foregroundColor = null;
  private String[] foregroundColors = null;
  private String appName = null;
  private String option111 = null;
  private String menuParam = null;
  private String cropParam = null;
  private String option87 = null;
  private String commandParam = null;
  private String workingDirParam = null;
  private String outputParam = null;
  private String option8a = null;
  private String toolbarParam = null;
  private String titleParam = null;
  private String fontParam = null;
  private boolean linkEnabled = false;
  private String encodingParam = null;
  private String primaryTile = null;
  private String option184 = null;
  private String secondaryTile = null;
  private String tertiaryTile = null;
  private String flagParam = null;
  private String option107 = null;
  String[] appletArgs = null;
  private String option109 = null;
  private String sizeParam = null;
  private boolean openInProgress = false;
  /**
   * Stays false until the first open has finished, and gates link command forwarding.
   */
  private boolean traceEnabled = false;
  private boolean destroying = false;
  private boolean skipOpenAlt = false;
  private String statusParam = null;

  String logTag = null;

  /**
   * Applies all configured parameters to the document panel, then opens at most one source and, if
   * nothing opened, may show the not-found image. doNotProvideSpec is passed through to
   * setScrollEnabled.
   */
  private final void openDocument2(boolean doNotProvideSpec) throws Exception {
    try {
      boolean openIssued = false;
      int docIndex = -1;
      int docCount = -1;
      // docIndex and docCount stay -1 when no document list is configured.
      if (!destroying && !skipOpenAlt) {
        if (AppUtil.isDebugEnabled()
            || AppUtil.traceFlag
            || AppUtil.verboseFlag
            || AppUtil.isDiagnosticMode()) {
          Log.d(logTag, "A-Open1");
        }

        // A document list resets the page colors and sets the current position in the list
        if (docArrayCopy != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open2");
          }
          // A document list clears any earlier page colors before the new position in the list is
          // set.
          document.clearPageColors((int[]) null);
          docIndex = currentDocIndex;
          docCount = docArrayCopy.length;
        }
        document.setDimensions(docIndex, docCount);

        URL codeBase = getCodeBase();

        if (description != null) {
          document.setStatusText(description);
        }

        if (defaultSaveFilename != null) {
          document.setPageLabel(defaultSaveFilename);
        }

        if (fontParam != null) {
          AppUtil.setFontOption(parseBoolean(fontParam));
        }

        if (titleParam != null) {
          document.setCurrentUser(titleParam);
        }

        if (encodingParam != null) {
          document.setStatusMessage2(encodingParam);
        }

        // Tile precedence is primary (base 0), then secondary (base 2), then tertiary (base 1).
        // Option 184 is applied only when one of the tiles is set.
        if (secondaryTile != null || tertiaryTile != null
            || primaryTile != null) {
          String charEncoding = null;
          int base = 0;

          if (primaryTile != null) {
            charEncoding = primaryTile;
          } else if (secondaryTile != null) {
            base = 2;
            charEncoding = secondaryTile;
          } else if (tertiaryTile != null) {
            base = 1;
            charEncoding = tertiaryTile;
          }

          boolean bool = false;
          if (flagParam != null) {
            bool = parseBoolean(flagParam);
          }

          document.setOutput(charEncoding,
                                          base,
                                          bool);

          if (option184 != null) {
            FeatureFlags.set(184, parseBoolean(option184));
          }
        }

        if (option107 != null) {
          FeatureFlags.set(107, parseBoolean(option107));
        }

        if (option109 != null) {
          FeatureFlags.set(109, parseBoolean(option109));
        }

        if (sizeParam != null) {
          document.setNeedsRender(parseBoolean(sizeParam));
        }

        if (cropParam != null) {
          document.setFullscreen(parseBoolean(cropParam));
        }

        if (option87 != null) {
          FeatureFlags.set(87, parseBoolean(option87));
        }

        if (separatorAnnotationFile != null) {
          Object url = AppUtil.resolveResource(getFileBase(),
                                        AppUtil.expandParam(separatorAnnotationFile),
                                        logTag);
          if (url != null) {
            if (url instanceof String) {
              document.setAnnotationSource(url);
            } else {
              document.setAnnotationSource((URL) url);
            }
          }
        }

        if (option8a != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open3");
          }
          Object url = AppUtil.resolveResource(getFileBase(),
                                        AppUtil.expandParam(option8a),
                                        logTag);
          if (url != null) {
            if (url instanceof String) {
              document.loadSource(url);
            } else {
              document.loadSource((URL) url);
            }
          }
        }

        if (toolbarParam != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open4");
          }
          Object url = AppUtil.resolveResource(getFileBase(),
                                        AppUtil.expandParam(toolbarParam),
                                        logTag);
          if (url != null) {
            if (url instanceof String) {
              document.setTemplate(url);
            } else {
              document.setTemplate((URL) url);
            }
          }
        }

        int fallbackPos = 1;

        if (option111 != null) {
          FeatureFlags.set(111, parseBoolean(option111));
        }

        if (maxColorMemory != null) {
          FeatureFlags.set(92, parseBoolean(maxColorMemory));
        }

        // Limit is given in megabytes
        if (maxColorMemoryLimit != null) {
          // The megabyte value is multiplied in int before the cast to long, so it keeps its
          // meaning only up to 2047. For example, 64 becomes 67,108,864 bytes.
          AppUtil.setMaxColorMemory((long) (parseIntParam(
                                                           maxColorMemoryLimit) * 1024
                                                           * 1024));
        }

        if (fileNetColdUseDefaultFontHeight != null) {
          FeatureFlags.set(179,
                                         parseBoolean(
                                                 fileNetColdUseDefaultFontHeight));
        }

        if (option178 != null) {
          FeatureFlags.set(178, parseBoolean(option178));
        }

        if (fileNetColdSimpleValidation != null) {
          AppUtil.setSimpleValidation(parseBoolean(fileNetColdSimpleValidation));
        }

        // This value is read again on every open. If the lookup throws, the value from the earlier
        // open stays in place.
        try {
          fileNetColdUseTemplateResolution = getParameterWithDefault(
                                                                                  "fileNetCOLDUseTemplateResolution",
                                                                                  null);
        } catch (Exception ex) {
        }
        if (fileNetColdUseTemplateResolution != null) {
          FeatureFlags.set(246, parseBoolean(
                                                         fileNetColdUseTemplateResolution));
        }

        if (fileNetColdTemplateResource != null) {
          AppUtil.setTemplateResource(fileNetColdTemplateResource);
        }

        if (annotationProperties != null) {
          AppUtil.setAnnotationProperties(annotationProperties);
        }

        if (fileNetPoolParam != null) {
          AppUtil.setPoolParam(fileNetPoolParam);
        }

        if (archiveName != null) {
          document.setDelay(parseIntParam(archiveName));
        }

        // The background page position is at least 1, so "0" or a negative number gives 1.
        if (backgroundImagePageNumber != null) {
          fallbackPos = Math.max(
                  parseIntParam(backgroundImagePageNumber), 1);
        }

        // Background image: a single one or one per page
        if (agentName != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenBack1");
          }
          Object obj = AppUtil.resolveResource(getFileBase(), agentName, logTag);
          if (obj != null) {
            openIssued = true;
            if (obj instanceof String) {
              document.setBackgroundImage(obj,
                                                     fallbackPos);
            } else {
              document.setBackgroundImage(obj,
                                                     fallbackPos);
            }
          }
        }
        else if (backUrls != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenBack2");
          }
          // If resolving one entry throws, the loop stops. The later entries stay null and the
          // partly filled array is still passed on. The color, page and document loops below
          // behave the same way.
          Object[] backObjects = new Object[backUrls.length];
          try {
            for (int i = 0; i < backUrls.length; i++) {
              backObjects[i] = AppUtil.resolveResource(getFileBase(),
                                                         backUrls[i],
                                                         logTag);
            }
          } catch (Exception ex) {
          }
          document.setBackgroundImages(
                  backObjects,
                  fallbackPos);
        }

        if (foregroundColor != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenForeCol1");
          }
          document.setBackgroundColor(AppUtil.parseColor(
                  foregroundColor));
        }
        else if (foregroundColors != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-OpenForeCol12");
          }
          Color[] colors = new Color[foregroundColors.length];
          try {
            for (int i = 0; i < foregroundColors.length; i++) {
              colors[i] = AppUtil.parseColor(foregroundColors[i]);
            }
          } catch (Exception ex) {
          }
          document.setGradientColors(colors);
        }

        // The start page defaults to 1 and, unlike the background position, is not clamped.
        int startPage = 1;
        if (pageNumber != null) {
          startPage = parseIntParam(
                  pageNumber);
        }

        if (workingDirParam != null) {
          document.setWorkingDir(workingDirParam);
        }

        if (commandParam != null) {
          document.runCommand(commandParam);
        }

        if (indexList != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open5");
          }
          // The index list, byte stream, alternate document path and overlay are resolved against
          // the code base. The other resources are resolved against the file base.
          Object obj = AppUtil.resolveResource(codeBase,
                                          indexList,
                                          logTag);
          if (obj != null) {
            document.sendObject(obj);
          }
        }

        if (byteStreamName != null) {
          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open5a");
          }
          Object obj = AppUtil.resolveResource(codeBase,
                                          byteStreamName,
                                          logTag);
          if (obj != null) {
            document.sendData(obj);
          }
        }

        document.setScrollEnabled(doNotProvideSpec);

        // Nothing is opened once the applet is shut down. This is checked again before the
        // not-found step.
        if (!isShutdown()) {
          if (fileDir != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open6");
            }
            document.openFileAt(fileDir, startPage);
            openIssued = true;
          }
          else if (altDocumentPath != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open7");
            }
            Object file = AppUtil.resolveResource(codeBase,
                                                altDocumentPath,
                                                logTag);
            if (file != null) {
              openIssued = true;
              if (file instanceof String) {
                document.openNamed((String) file,
                    startPage);
              } else {
                document.openUrlOrQueue((URL) file,
                    startPage);
              }
            }
          }
          else if (altImageUrl != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open8");
            }
            Object url = AppUtil.resolveResource(getFileBase(),
                                          altImageUrl,
                                          logTag);
            if (url != null) {
              openIssued = true;
              if (url instanceof String) {
                document.openDocument((String) url,
                    startPage);
              } else {
                document.openUrl((URL) url,
                    startPage);
              }
            }
          }
          // One request per page, built from the base file name and the page count
          else if (baseFilename != null
              && pageCount != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open9");
            }
            int pageCount2 = parseIntParam(pageCount);
            if (pageCount2 > 0) {
              Object[] objs = new Object[pageCount2];
              try {
                for (int i = 0; i < pageCount2; i++) {
                  // The page number is appended to the base name and counts from 1. For example,
                  // "doc?id=7" with a count of 3 gives "doc?id=7&page=1" up to "doc?id=7&page=3".
                  String nextPage = String.valueOf(
                          String.valueOf(new StringBuffer(String.valueOf(String.valueOf(baseFilename))).append(
                          "&page=").append(i + 1)));
                  objs[i] = AppUtil.resolveResource(getFileBase(),
                                                      nextPage,
                                                      logTag);
                }
              } catch (Exception ex) {
              }

              openIssued = true;
              document.openFileList(baseFilename,
                  objs,
                  startPage);
              // Both values are cleared once the list is opened, so a later open falls through to
              // the next source. A count of 0 or less opens nothing, keeps both values and leaves
              // openIssued false.
              pageCount = null;
              baseFilename = null;
            }
          }
          // Explicit list of page files
          else if (pageNames != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open10");
            }
            loadPageIndexes();

            if (pageNames != null) {
              Object[] objs2 = null;
              if (extraPageUrls != null) {
                objs2 = new Object[extraPageUrls.length];
                try {
                  for (int i = 0; i < extraPageUrls.length; i++) {
                    objs2[i] = AppUtil.resolveResource(getFileBase(),
                                                               extraPageUrls[i],
                                                               logTag);
                  }
                } catch (Exception ex) {
                }
              }
              Object[] objs = new Object[pageNames.length];
              try {
                for (int i = 0; i < pageNames.length; i++) {
                  objs[i] = AppUtil.resolveResource(getFileBase(),
                                                       pageNames[i],
                                                       logTag);
                }
              } catch (Exception ex) {
              }
              openIssued = true;
              String baseFileName2 = null;
              // The list name is taken from the document list only while currentDocIndex is within
              // its bounds. Otherwise it is null.
              if (docArrayCopy != null && currentDocIndex < docArrayCopy.length
                  && currentDocIndex >= 0) {
                baseFileName2 = docArrayCopy[currentDocIndex];
              }
              // When extra page URLs are given, they are opened paired with the page files.
              // Otherwise only the page files are opened.
              if (objs2 != null) {
                document.openPairedSources(baseFileName2,
                                                        objs,
                                                        objs2,
                                                        startPage);
              } else {
                document.openFileList(baseFileName2,
                    objs,
                    startPage);
              }
            }
          }

          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open11");
          }

          // With flag 155 set, the fit mode is applied before waitForReady. Without it, the fit
          // mode is applied after the not-found step. Only one of the two calls runs per open. If
          // the open block was skipped and flag 155 is set, neither runs.
          if (newWindow != null && FeatureFlags.isSet(155)) {
            document.setFitMode(parseBoolean(newWindow),
                                              -1);
          }

          // The document must be ready before colors are applied and before the overlay or object
          // list is sent.
          document.waitForReady();

          if (AppUtil.isDebugEnabled()
              || AppUtil.traceFlag
              || AppUtil.verboseFlag
              || AppUtil.isDiagnosticMode()) {
            Log.d(logTag, "A-Open12");
          }
          applyColors();

          // An overlay takes precedence over the document name list. Both are resolved after the
          // main document is open.
          if (overlayUrl != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open13");
            }
            Object obj = AppUtil.resolveResource(codeBase,
                                            overlayUrl,
                                            logTag);
            if (obj != null) {
              if (obj instanceof String) {
                document.openLink(obj);
              } else {
                document.openLink(obj);
              }
            }
          } else if (docNames != null) {
            if (AppUtil.isDebugEnabled()
                || AppUtil.traceFlag
                || AppUtil.verboseFlag
                || AppUtil.isDiagnosticMode()) {
              Log.d(logTag, "A-Open14");
            }
            Object[] objs = new Object[docNames.length];
            try {
              for (int i = 0; i < docNames.length; i++) {
                objs[i] = AppUtil.resolveResource(getFileBase(), docNames[i], logTag);
              }
            } catch (Exception ex) {
            }
            document.setObjects(objs);
          }
        }
      }
      // Everything from here on runs even when destroying or skipOpenAlt skipped the open block
      // above. In that case openIssued is still false, so the not-found image and the repaint
      // below can still run unless isShutdown() is true.
      if (AppUtil.isDebugEnabled()
          || AppUtil.traceFlag
          || AppUtil.verboseFlag
          || AppUtil.isDiagnosticMode()) {
        Log.d(logTag, "A-Open15 openIssued="+String.valueOf(openIssued));
      }

      if (!isShutdown()) {
        // Nothing was opened: show the "not found" image if configured
        if (openIssued == false
            && (AppUtil.isNotFoundImageDefault()
            || AppUtil.isNotFoundImageEnabled(logTag))) {
          int pageNum = 1;
          document.setLocked4(true);
          document.openUrl((URL) AppUtil.resolveResource(getCodeBase(),"notfound.tif", logTag),
                                       pageNum);
          document.waitForReady();
        }
        if (newWindow != null && !FeatureFlags.isSet(155)) {
          document.setFitMode(parseBoolean(newWindow),
                                            -1);
        }
        // This also runs after the not-found image was opened, because opening that image does not
        // set openIssued.
        if (!openIssued) {
          FeatureFlags.trigger(2);
          document.queueRepaint();
          document.refreshButtons();
        }
        document.launchQuickstart(true, openIssued,
                                                    hideStatus);
      }

      if (AppUtil.isDebugEnabled()
          || AppUtil.traceFlag
          || AppUtil.verboseFlag
          || AppUtil.isDiagnosticMode()) {
        Log.d(logTag, "A-Open16");
      }

    } finally {
      // This finally block runs even when an open step throws, so openInProgress is always cleared
      // and traceEnabled becomes true. Link commands are forwarded only after this point, because
      // dispatchLinkCommand needs traceEnabled.
      openInProgress = false;

      traceEnabled = true;
      flushDocument();

    }
  }

  // -------------------------------------------------------------------
  // FileBase Helpers
  // -------------------------------------------------------------------

  private URL getFileBase() throws Exception {
    if (fileBase != null) {
      URL returnValue = null;
      if (FeatureFlags.isSet(270)) {
        returnValue = resolveUrl(fileBase, true);
      } else {
        returnValue = new URL(fileBase);
      }

      // Flag 79 logs the resolved value.
      if (FeatureFlags.isSet(79)) {
        Log.d(logTag, "FileBase Value: "
                                  + String.valueOf(returnValue.toString()));
      }
      return returnValue;
    } else {
      return getCodeBase();
    }
  }

  /**
   * Returns the document base as a string. Without a configured value this is
   * documentBaseFallback, which may be null. With flag 270 the placeholder is resolved with
   * collapseFlag false.
   */
  private String getDocumentBaseString() throws Exception {
    if (docBase != null) {
      String returnValue = null;
      if (FeatureFlags.isSet(270)) {
        returnValue = resolveUrl(docBase, false).toString();
      } else {
        returnValue = docBase;
      }

      if (FeatureFlags.isSet(79)) {
        Log.d(logTag,
                                  "DocumentBase Value: "
                                      + String.valueOf(returnValue));
      }

      return returnValue;
    } else {
      return documentBaseFallback;
    }
  }

  /**
   * The placeholder is found regardless of case. If the applet's document base cannot be
   * normalized, the candidate reaches the URL constructor with the placeholder still in it.
   */
  private URL resolveUrl(String candidate, boolean collapseFlag) throws Exception {
    // Replace a "<documentbase>" placeholder with the applet's document base, if that is known
    if (candidate.toLowerCase().indexOf(
        "<documentbase>") != -1) {
      URL documentBase = AppUtil.normalizeDocumentBase(getDocumentBase(),
                                              logTag);

      if (documentBase != null) {
        return AppUtil.replaceDocumentBase(
                candidate, "<documentbase>", documentBase,
                collapseFlag,
                logTag);
      }
    }

    return new URL(candidate);
  }

  /**
   * Turns each page color entry into an int and hands the array to the document. If parsing
   * throws, the loop stops and the remaining entries keep the int default of 0. This is only
   * called when a list of page files is opened.
   */
  private final void loadPageIndexes() {
    if (pageColors != null) {
      int[] pages = new int[pageColors.length];
      try {
        for (int i = 0; i < pageColors.length; i++) {
          int indexValue = AppUtil.toInt(
                  pageColors[i], 0);
          pages[i] = indexValue;
        }
      } catch (Exception ex) {
      }
      document.setPageColors(pages);
    }
  }

  /**
   * Handles the link event here when it is addressed to this applet, otherwise
   * passes it to the performLinkCommand method of the other applets.
   * @param event the event with the command and link Name
   */
  private void dispatchLinkCommand(PageEvent event) {
    // Nothing is forwarded before the first open completes or while links are disabled.
    if (linkEnabled && traceEnabled) {
      try {
        if (parentOrThis() != null) {
          try {

            Enumeration applets = getAppletContext().getApplets();

            while (applets.hasMoreElements()) {
              Applet next = (Applet) applets.nextElement();

              if (next != null) {
                boolean foundOurselfs = false;

                // Both this applet and the applet field count as this applet.
                if (next.equals(this)) {
                  foundOurselfs = true;
                }

                if (applet != null && next.equals(applet)) {
                  foundOurselfs = true;
                }

                if (foundOurselfs == true) {
                  // Local events go to this document. Other events go to the linked document, and
                  // are dropped when there is none.
                  if (event.isLocal()) {
                    dispatchLink(event,
                                                               appName,
                                                               document);
                  } else if (document.hasLinkedDocument()) {
                    dispatchLink(event,
                                                               appName,
                                                               document.getLinkedDocument());
                  }
                }
                // If a different app, lookup performLinkCommand method and
                // call it
                else {
                  Invoker refl = null;
                  Method refl1 = null;
                  try {
                    // Other applets are called by reflection through their performLinkCommand
                    // method, with the event and appName. Applets without that method are skipped,
                    // and a failure is printed and does not stop the loop.
                    refl = new Invoker(next);
                    refl1 = refl.findMethod("performLinkCommand");
                    if (refl1 != null) {
                      refl.invoke(refl1,
                                               event,
                                               appName);
                    }

                  } catch (Exception ex) {
                    ex.printStackTrace();
                  } finally {
                    refl1 = null;
                    refl.release();
                  }
                }
              }
            }
          } catch (Exception ex) {
            AppUtil.reportException(ex);
          }
        }
      } catch (Exception ex) {
        AppUtil.reportException(ex);
      }
    }
  }

  /**
   * Entry point for script calls. The event is handed to processEvent and its result returned.
   */
  public final String javaScriptUpdate(PageEvent event) {
    return processEvent(event);
  }
}
