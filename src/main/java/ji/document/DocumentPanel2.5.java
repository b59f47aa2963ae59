package ji.document;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.EventObject;
import java.util.Properties;
import ji.awt.ItemMap;
import app.graphic.SplitterPane;
import app.image.DecodeParams;
import app.image.Image2;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.FileManager;
import ji.io.Log;
import ji.net.UrlLoader;
import ji.net.jiServerException;
import ji.res.Resources;
import app.sec.FilePermissions;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.HttpUpload;
import ji.v1base.jiPanel;
import ji.v1event.BorderListener;
import ji.v1event.ColorListener;
import ji.v1event.CommandListener;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;
import ji.v1event.ScrollListener;
import ji.v1event.TipListener;
import ji.v1event.ValueListener;

public class DocumentPanel2 extends jiPanel
    implements ProgressListener, CommandListener, BorderListener, ScrollListener, ActionListener, ColorListener, ValueListener
{

    public UndoStack cache = new UndoStack();
    public UrlLoader docLoader = null;
    private boolean dragging = false;
    private boolean closing = false;
    private ItemMap listeners;

    private int thumbWidth = 30;
    private int thumbHeight = 30;

    private Image2 engine = null;
    private PageLayout noteHandler = null;
    private SplitterPane arrowButton = null;
    private int viewMode = -1;
    private ItemMap bookmarks;
    private DocumentReader documentSource = null;

    private static FileManager ioLog = null;

    private boolean flagged = false;
    private DocumentPanel context = null; //Main frame for dialogs
    private boolean cachedImage = false;
    private int selectedTile = 0;
    private boolean autoRotate = true;
    public String jobName = null; //Module name (for error logs)
    private DecodeParams decodeParams = null;
    private boolean disposed = false;
    private boolean annotationsChanged = false;
    private String documentName = null;

    /*
     * Saves the document to the given path, either as a local file or by uploading it to a URL.
     * @return the flags of the saved pages, or null if nothing was saved
     */
    public final boolean[] saveDocument(String filepath, int destCode, boolean[] tileFlags, DocumentPanel notify, boolean asDocument, boolean stripText, boolean resetAttrs, boolean singleOnly, boolean preview, boolean forRip, boolean forSeparation, Properties attrs) throws Exception {
        boolean[] savedFlags = null;
        int pageToSave = -1;

        if (AppUtil.debugThumbs) {
            Log.debug(jobName, "Debugging thumbs saving....");
            preview = true;
        }
        if (!AppUtil.isQuiet()) {
            if (DocumentPanel.useFrame) {
                AppUtil.showNoticeDialog(getMessage(276), getMessage(277), context, null, this, jobName, false);
            } else {
                AppUtil.showNotice(getMessage(276), getMessage(277), this, jobName);
            }
        }
        // When flagged is set nothing is saved and null is returned, but the notice above has
        // already been shown and prepareSave is not run.
        if (flagged) {
            return savedFlags;
        } else {
            prepareSave();
        }
        setupListeners(notify);
        boolean aborted = false;
        String fileExt = null;
        // Saving as a file keeps the target's extension on the temporary file. Saving as a
        // document uses a bare temporary name.
        if (!asDocument) {
            fileExt = AppUtil.getExtension(filepath);
        }
        String previewFile;
        if (fileExt != null) {
            previewFile = documentSource.createTempFile(fileExt);
        } else {
            previewFile = documentSource.createTempName();
        }
        ByteSink out = null; //Output to the local engine
        String sourceFile = getSourcePath();
        // Without a source path nothing is written and null is returned.
        if (sourceFile != null) {
            try {
                String savingStr = getMessage(269) + " " + getMessage(270);
                String imageStr = getMessage(266);
                setPageNumber(0);
                setMessage(savingStr + "...");
                boolean savedLocal = true; //Indicates if save was successful
                boolean needsSave = false;
                boolean singleTile = false;
                int tilesShown = 0;
                // With destCode above 0, tileFlags must be non-null, since it is counted here.
                if (destCode > 0) {
                    singleTile = true;
                    //Count the tiles to be saved
                    for (int k = 0; k < tileFlags.length; k++) {
                        if (tileFlags[k]) {
                            tilesShown++;
                        }
                    }
                }
                boolean printSingle = false;
                if (isTileMode()) {
                    if (singleOnly && tilesShown == 1) {
                        //Remember the one page to save
                        for (int k = 0; k < tileFlags.length; k++) {
                            if (tileFlags[k]) {
                                pageToSave = k + 1;
                            }
                        }
                    }
                    if (FeatureFlags.isEnabled(44) && !isTileMode2()) {
                        // printSingle holds when at most one tile is selected. A single tile is
                        // then re-saved only if the document was modified.
                        printSingle = singleTile && tilesShown <= 1;
                        needsSave = !printSingle || isModified(getDocumentName(), !asDocument, null);
                    }
                } else if (getPageCount() > 1) {
                    if (engine.canSaveAllPages()) {
                        needsSave = singleTile || isModified(getDocumentName(), !asDocument, null);
                    }
                } else {
                    needsSave = isModified(getDocumentName(), !asDocument, null);
                }

                // Each of the following conditions forces an engine save whatever the modification
                // state.
                if (engine.getOptions().saveNative && !isTileMode2()) {
                    needsSave = true;
                }

                if (forSeparation) {
                    //Override saving option
                    needsSave = true;
                }

                String fname = AppUtil.getExtension(filepath);
                if (!AppUtil.isEmpty(fname) && (notify.hasFlag(2) || FeatureFlags.isEnabled(158)) && AppUtil.isNativeFormat(fname)) {
                    needsSave = true;
                }

                if (preview) {
                    needsSave = true;
                }
                if (resetAttrs || notify.hasFlag(1)) {
                    needsSave = true;
                }
                if (needsSave) {
                    savedLocal = false;
                    boolean[] tmpFlags = null;
                    // The engine gets its own copy of the selection, so the caller's tileFlags
                    // array is not passed to it.
                    if (destCode > 0 && tileFlags != null) {
                        tmpFlags = new boolean[tileFlags.length];
                        for (int k = 0; k < tileFlags.length; k++) {
                            tmpFlags[k] = tileFlags[k];
                        }
                    }
                    Dimension previewSize = noteHandler.getPreviewSize();
                    if (preview && noteHandler != null) {
                        savedLocal = false;
                        boolean[] printFlags = new boolean[getPageCount()];
                        int exportPage = 1;
                        String defaultExt = "tif";
                        String exportPrefix = AppUtil.stripExtension(filepath);
                        int baseExtIndex = previewFile.lastIndexOf(".");
                        //Each selected page is written to its own file
                        for (int k = 0; k < printFlags.length; k++) {
                            String baseFile;
                            if (destCode != 1) {
                                // The number counts every page, selected or not, so names follow
                                // page order. With pages 1 and 3 selected and exportPrefix "scan",
                                // the files are scan_1.tif and scan_3.tif.
                                baseFile = exportPrefix + "_" + (exportPage) + "." + defaultExt;
                                exportPage++;
                            } else {
                                // With destCode 1 every selected page is written to the same
                                // filepath, and each one deletes the file written before it.
                                baseFile = filepath;
                            }
                            if (tileFlags != null) {
                                if (k < tileFlags.length) {
                                    printFlags[k] = tileFlags[k];
                                } else {
                                    printFlags[k] = false;
                                }
                            } else {
                                printFlags[k] = true;
                            }
                            if (printFlags[k]) {
                                ByteSink.delete(baseFile, jobName);
                                out = new ByteSink(baseFile, true, false, 0, notify, jobName);
                                savedFlags = engine.save(printFlags, out, getContent(), asDocument, stripText, preview, previewSize.width, previewSize.height, forRip, attrs);
                                out.close(notify);
                                out = null;
                            }
                            printFlags[k] = false;
                        }
                    } else {
                        out = new ByteSink(previewFile, true, false, 0, notify, jobName);
                        savedFlags = engine.save(tmpFlags, out, getContent(), asDocument, stripText, preview, previewSize.width, previewSize.height, forRip, attrs);
                    }

                    // A null result means the save was abandoned, and the temporary output is
                    // deleted below. An empty result asks the user whether to go on with a raw
                    // copy, unless singleOnly is set.
                    if (!preview) {
                        if (savedFlags != null) {
                            if (savedFlags.length > 0) {
                                setMessage(getMessage(272) + ".");
                            } else if (!singleOnly) {
                                String msg2 = getMessage(989) + "\n" + getMessage(998) + "\n" + getMessage(275) + "\n \n";
                                //Pop up dialog alerting condition
                                savedLocal = AppUtil.confirm(Resources.getTitle(), msg2, context, this, jobName);
                            } else {
                                savedLocal = false;
                            }
                        } else {
                            savedLocal = false;
                            aborted = true;
                        }
                    }
                }

                //Copy the source file into the temporary file
                if (savedLocal && !preview) {
                    ByteSink xin = new ByteSink(sourceFile, false, false, 0, notify, jobName);
                    try {
                        long mysize = xin.length();
                        if (xin.isCompressed()) {
                            mysize = xin.getUncompressedLength();
                        }
                        int minNotify = 2048;
                        int maxSendSize = 10240;
                        // Example: a 1,000,000 byte source gives max(2048, 40000) = 40000.
                        int updateEvery = (int) Math.max(minNotify, mysize / 25);
                        long totalSent = 0;
                        long startMillis = 0;
                        // min(updateEvery, 2048) is at most 2048, so sendSize is always 10240.
                        int sendSize = Math.max(Math.min(updateEvery, minNotify), maxSendSize);
                        previewFile = documentSource.createTempName();
                        //Send output to a file
                        out = new ByteSink(previewFile, true, false, 0, false, notify, jobName);
                        byte[] buffer = new byte[sendSize];
                        int len2 = 0;
                        String fsize = AppUtil.formatSize(mysize, jobName);
                        long totalRead = 0;
                        setMessage(savingStr + "...");
                        long stopTime = System.currentTimeMillis();
                        int len = xin.read(buffer, 0, sendSize);
                        long elapsed = System.currentTimeMillis() - stopTime;
                        totalRead += len;
                        while (len > 0 && !aborted) {
                            // Percent read so far. Example: 250,000 of 1,000,000 bytes shows 25.
                            setPageNumber((int) ((100 * totalRead) / mysize));
                            setMessage(savingStr + " " + AppUtil.formatSize(totalRead, jobName) + " " + imageStr + " " + fsize + "...");
                            out.write(buffer, 0, len);
                            stopTime = System.currentTimeMillis();
                            len = xin.read(buffer, 0, sendSize);
                            elapsed = System.currentTimeMillis() - stopTime;
                            totalRead += len;
                            updateProgress();
                        }
                        if (!aborted) {
                            setMessage(getMessage(272) + ".");
                        }
                        Object content = getContent();
                        if (engine != null && content != null) {
                            engine.markSaved(content.toString(), getPageInfo());
                        }
                        AppUtil.saveCount++;

                        if (printSingle) {
                            // With one tile or none selected, the caller's own tileFlags array is
                            // returned. Otherwise every page is reported as saved.
                            savedFlags = tileFlags;
                        } else {
                            savedFlags = new boolean[getPageCount()];
                            for (int k = 0; k < savedFlags.length; k++) {
                                savedFlags[k] = true;
                            }
                        }
                    } finally {
                        try {
                            xin.close(notify);
                            xin = null;
                        } catch (Exception e2) {
                        }
                    }
                }
                updateProgress();
                setPageNumber(0);
            } catch (Exception e) {
                lookupText(31, "SaveDocument Failed(1)", false);
                AppUtil.handleError(e, "SaveDocument", this, 5, this, jobName);
                throw e; //Pass to caller
            } finally {
                try {
                    if (out != null) {
                        out.close(notify);
                        out = null;
                    }
                    if (aborted) {
                        //Delete previewFile as it was potentially truncated
                        ByteSink.delete(previewFile, jobName);
                    } else {
                        String fileName = filepath;
                        if (!preview) {
                            if (asDocument) {
                                Environment.showStatus(getMessage(1100) + "...");
                                // pageToSave is 1-based and set only when singleOnly is given and
                                // exactly one tile is selected. Example: "save.jsp?id=3" with page
                                // 2 becomes "save.jsp?id=3&page=2".
                                if (pageToSave != -1) {
                                    if (fileName.indexOf("?") == -1) {
                                        fileName += "?" + "page=" + pageToSave;
                                    } else {
                                        fileName += "&" + "page=" + pageToSave;
                                    }
                                }
                                boolean ok = saveToUrl(fileName, notify.getSaveMethod(), this, previewFile);
                                if (!ok) {
                                    setMessage(getMessage(1101));
                                    // Throwing from this finally block replaces any exception
                                    // already on its way out of the try block.
                                    throw new jiServerException(getMessage(1101));
                                }
                            } else {
                                FilePermissions.apply(previewFile, jobName);
                                String forceExt = notify.getForcedExtension();
                                if (forceExt != null) {
                                    //Strip off extension from saveto name and attach new one
                                    int ext = fileName.indexOf(".");
                                    if (ext > 0) {
                                        fileName = fileName.substring(0, ext + 1) + forceExt;
                                    } else {
                                        fileName = fileName + "." + forceExt;
                                    }
                                }
                                //Close the target first if the engine still has it open
                                boolean removeOriginal = false;
                                try {
                                    removeOriginal = engine.isOpen(fileName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (removeOriginal) {
                                    engine.closeFile();
                                }
                                //Delete the target in case we are stepping on it
                                try {
                                    ByteSink.delete(fileName, jobName);
                                } catch (Exception e) {
                                }
                                ByteSink.copy(previewFile, fileName, jobName, true);
                                FilePermissions.apply(fileName, jobName);
                                engine.releaseFiles();
                            }
                        } else {
                            FilePermissions.apply(previewFile, jobName);
                        }
                        if (savedFlags == null) {
                            lookupText(31, "SaveDocument Failed(2)", false);
                        } else {
                            lookupText(42, "SaveDocument Complete", false);
                        }
                    }
                } catch (Exception e2) {
                    lookupText(31, "SaveDocument Failed(2)", false);
                    throw e2;
                } finally {
                    try {
                        // The temporary file is always removed, whether it was copied, uploaded or
                        // abandoned.
                        ByteSink.delete(previewFile, jobName);
                    } catch (Exception e3) {
                    }
                    try {
                        engine.releaseFiles();
                    } catch (Exception e5) {
                    }
                }
                // Reached only when the upload or copy steps above finish without throwing.
                finishSave();
            }
        }
        return savedFlags;
    }

    /**
     * Failures while applying the colour are ignored, so a background change never throws.
     */
    public final void setBackground(Color c) {
        try {
            super.setBackground(c);
            Environment.applyBackground(this, c);
            repaint();
        } catch (Exception e) {
        }
    }

	//Sends a local file to a URL; sendTo 0 uses GET, 2 posts to a servlet, any other value uses POST
	private boolean saveToUrl(String urlStr, int sendTo, ProgressListener prog, String inFile) throws Exception {
		boolean status = true;
		HttpUpload myConn = null;
		boolean isServlet = false;
		String xml = null;
		int port = 0;
		ByteSink inFile2 = null;
		int len;

		try {
			try {
				inFile2 = new ByteSink(inFile, false, false, 0, context, jobName);
				// The length is also passed to the upload connection as the content length.
				len = (int) inFile2.length();
			} catch (Exception e) {
				Log.debug(jobName, "Failed to open " + inFile + " for reading");
				status = false;
				return status;
			}

			// A relative urlStr is resolved against the document base. Anything that does not
			// resolve to a URL makes the upload fail.
			Object myObj = AppUtil.resolveUrl(Environment.getDocumentBase(), urlStr, jobName);
			URL fullUrl = null;
			if (myObj instanceof URL) {
				fullUrl = (URL) myObj;
			}

			if (fullUrl == null) {
				Log.debug(jobName, "Failed to validate URL: " + urlStr);
				status = false;
				return status;
			}
			// A GET upload is handed off whole. No response is read here.
			if (sendTo == 0) {
				status = HttpUpload.sendByGet(fullUrl.toString(), inFile, jobName, prog, context, context);
				return status;
			}

			isServlet = (sendTo == 2);
			try {
				myConn = new HttpUpload(fullUrl, jobName, isServlet, len, context, false);
			} catch (Exception e2) {
				Log.debug(jobName, "Failed to make connection to " + fullUrl);
				status = false;
				return status;
			}

			if (AppUtil.isDebug()) {
				if (isServlet) {
					Log.debug(jobName, "Sending image data to servlet " + fullUrl);
				} else {
					Log.debug(jobName, "Sending image using POST " + fullUrl);
				}
			}

			int sent = 0;
			if (AppUtil.isDebug()) {
				Log.debug(jobName, "Sending total of " + len + " bytes...");
			}
			// A failed send marks the upload as failed, but the server reply is still read and
			// logged.
			try {
				if (isServlet) {
					myConn.sendData(prog, inFile2);
				} else {
					myConn.sendPost(prog, inFile2, false);
				}
			} catch (Exception e3) {
				Log.debug(jobName, "Send failed " + e3.getMessage());
				if (prog != null) {
					prog.commandPerformed(new DocumentCommand(this, 1, AppUtil.getString("imageSaveFailed", jobName) + "."));
				}
				status = false;
			}
			if (AppUtil.isDebug()) {
				Log.debug(jobName, "Waiting for reply...");
			}
			xml = myConn.readResponse();

			String errorMsg = HttpUpload.extractError(xml);
			// Warnings reported by the server do not count as errors.
			boolean isError = !errorMsg.equals("") && !(errorMsg != null && HttpUpload.isWarning(errorMsg));
			if (!isError) {
				try {
					// At most 1024 characters of body are read. On failure, header field 0 is put
					// into the thrown message.
					xml = myConn.readBody(1024);
				} catch (IOException e4) {
					String headerField = myConn.getConnection().getHeaderField(0);
					if (headerField != null) {
						throw new IOException("Error saving annotations, server returned: " + headerField);
					}
					throw new IOException("Error saving annotations");
				}
				if (xml != null) {
					//An HTML page is taken as a successful reply
					if (xml.toLowerCase().indexOf("doctype html") >= 0) {
						xml = "<ok>";
					}

					errorMsg = HttpUpload.extractError(xml);
					isError = (!errorMsg.equals("") && !HttpUpload.isWarning(errorMsg));
				}
			}
			// status is only ever set false here, never back to true, so an earlier send failure
			// still stands.
			if (isError) {
				status = false;
				String errStr = "";
				Log.debug(jobName, "Annotation Save: Server response: " + errorMsg);
				errStr += getMessage(1197);
				Log.debug(jobName, errStr);
				if (AppUtil.isEmpty(xml)) {
					Log.debug(jobName, "Reply received: <EMPTY>");
				} else {
					Log.debug(jobName, "Reply received (" + xml.length() + " bytes): " + xml);
				}
			} else {
				if (AppUtil.isDebug()) {
					if (isServlet) {
						if (AppUtil.isEmpty(xml)) {
							Log.debug(jobName, "Reply received: <EMPTY>");
						} else {
							Log.debug(jobName, "Reply received (" + xml.length() + " bytes): " + xml);
						}
					}
				}
			}
		} finally {
			// The input file and the connection are closed on every path, including the early
			// returns.
			try {
				if (inFile2 != null) {
					try {
						inFile2.close(context);
					} catch (Exception e4) {
					}
					inFile2 = null;
				}
			} catch (Exception e5) {
				e5.printStackTrace();
			}

			try {
				if (myConn != null) {
					myConn.close();
					myConn = null;
				}
			} catch (Exception e6) {
				e6.printStackTrace();
			}

		}
		return status;
	}

    public final Color getBackground() {
        return super.getBackground();
    }

    /**
     * Forward events to the engine for processing
     */
    public final boolean forwardEvent(EventObject evt) {
        // Returns false when there is no engine, so the event counts as unhandled.
        if (engine != null) {
            return engine.handleEvent(evt);
        }
        return false;
    }

    public final void removeListener(ProgressListener listener) {
        // Removing a listener that was never added does nothing.
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setRightMouseEmulator(boolean flag) {
        // Without an engine this setting is dropped, not kept for later.
        if (engine != null) {
            engine.setRightMouseEmulator(flag);
        }
    }

    public boolean isRightMouseEmulator() {
        if (engine != null) {
            return engine.isRightMouseEmulator();
        }
        return false;
    }

    public void addToolTipListener(TipListener listener) {
        if (engine != null) {
            engine.addToolTipListener(listener);
        }
    }

    public void removeToolTipListener(TipListener listener) {
        if (engine != null) {
            engine.removeToolTipListener(listener);
        }
    }

    public void addMouseListener(MouseListener listener) {
        // The listener is attached to the engine and to noteHandler, not to this panel itself.
        if (engine != null) {
            engine.addMouseListener(listener);
        }
        if (noteHandler != null) {
            noteHandler.addMouseListener(listener);
        }
    }

}
