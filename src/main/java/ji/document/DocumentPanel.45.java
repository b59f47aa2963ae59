package ji.document;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

import ji.adjustment.Adjustable;
import app.applet.jiApplet;
import ji.awt.ItemMap;
import ji.awt.NamedThread;
import ji.font.FontFactory;
import app.graphic.ColorSelectionListener;
import app.graphic.DocumentListener;
import ji.io.Log;
import ji.io.PrefReader;
import ji.net.ConnectionHandler;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.DocumentModel;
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
 * The panel receives UI and document events through the listener interfaces below and runs queued
 * document commands through CommandProcessor.
 */
public class DocumentPanel extends jiPanel implements ActionListener, CommandListener, ProgressListener,
		BorderListener, ScrollListener, ActionHandler, MouseListener, ImageStateListener, ItemListener, PageListener,
		ColorListener, Adjustable, LoadListener, DocumentListener, ClosingListener, MenuActions, ModeListener {

	public static boolean verbose = false;

	private boolean enabled = true;

	private DocumentModel host = null;

	private MenuFactory toolbar2 = null;

	protected DocumentPanel2 engine = null;

	private String fileName = null;

	private String baseUrl = null;

	private String documentName = null;

	private String caption = null;

	private boolean loaded = false;

	private boolean visible = true;

	private URL documentUrl = null;

	private boolean annotBurning = false;

	private boolean pending = false;

	private boolean burning = false;

	private boolean closingState = false;

	private ColorSelectionListener annotationRenderer = null;

	private NamedThread scroller = null;

	private boolean alwaysSaveAnnotations = false;

	private boolean showToolbar = true;

	private boolean zoomEnabled = true;

	private boolean zoomEnabled2 = true;

	private boolean ready = true;

	private boolean optionEnabled = true;

	private boolean featureEnabled = true;

	private boolean flowState = true;

	private long lastClickTime = 0L;

	private long lastMoveTime = 0L;

	private NamedThread overlay = null;

	private boolean busy = false;

	private boolean suspended = false;

	private boolean closing = false;

	private boolean closeRequested = false;

	private boolean showToolbar2 = true;

	private String pendingTarget = null;

	private Object pendingResult = null;

	private boolean awaitingReply = false;

	private Object syncLock = new Object();

	private boolean inBatch = false;

	private PrefReader viewState = null;

	private boolean locked = false;

	private boolean aboutShown = true;

	private boolean autoLayout = true;

	private boolean modified = false;

	private Vector entries = new Vector<>();

	private boolean blocked = false;

	private ConnectionHandler connection = null;

	private DocumentListener annotationCursor = null;

	private String traverseEvent = null;

	private int pageIndex = 0;

	/**
	 * The engine can be null here, in which case the command does nothing.
	 */
	private boolean hasPages = false;

	private DocPopupMenu bodyStyle = null;

	private boolean dirty = false;

	private boolean defaultMode = true;

	private boolean disposed = false;

	private jiApplet applet = null;

	private boolean external = false;

	private int fontStyle = 0;

	private static boolean globalFlag = false;

	private NamedThread worker = null;

	private ItemMap itemCache = new ItemMap("jiDocument7");

	private String annotKey = null;

	/**
	 * Runs document commands one at a time; each Command carries a numeric kind that picks the
	 * handler, plus the arguments that handler reads.
	 */
	class CommandProcessor implements Runnable {
	  DocumentPanel panel;

	  private Object lock;
	  private ItemMap commandQueue;
	  private boolean idle;
	  private BulkScriptQueue bulkQueue;
	  private final DocumentPanel document;

	  CommandProcessor() {
	    // The processor always works on the panel that created it.
	    document = DocumentPanel.this;
	  }

	  /**
	   * Executes every queued command in order while holding the queue lock, then empties the
	   * queue and wakes one thread waiting on it.
	   */
	  private final void flushQueue() {
	    try {
	      synchronized (commandQueue) {
	        for (int i1 = 0; i1 < commandQueue.size(); i1++)
	          ((Command) commandQueue.get(i1)).execute();

	        commandQueue.clear();
	        commandQueue.notify();
	      }
	    } catch (Exception exc) {};
	  }

	  /**
	   * Runs every command that is pending and not yet finished, and repeats the pass as long as
	   * at least one ran, so commands queued while a pass runs are picked up; the queue lock is
	   * held during execution.
	   */
	  public final void runPending() {
	    try {
	      Command cL = null;

	      do {
	        cL = null;

	        synchronized (commandQueue) {
	          int b1 = commandQueue.size();
	          boolean happy = false;

	          for (int i1 = 0; i1 < b1; i1++) {
	            cL = (Command) commandQueue.get(i1);

	            if (cL.isPending() && !cL.isFinished()) {
	              happy = true;
	              cL.setStarted(true);
	              cL.execute();
	            }
	          }

	          // With no command run in this pass, clearing cL ends the loop even though it still
	          // refers to the last element.
	          if (!happy)
	            cL = null;
	        }
	      } while (cL != null);
	    } catch (Exception exc) {}
	  }

	  private final void processCommand(Command cL) {
	    try {
	      Command parentCL = null;

	      // skip commands that are already finished
	      if (cL.isFinished())
	        return;

	      if (cL != null)
	        parentCL = cL.getParent();

	      if (AppUtil.isTraceEnabled())
	        Log.d(getMzName(document), getLogPrefix(document) + ": Document: Processing command: " + cL);

	      setProcessing(document, true);

	      try {
	        if (cL != null) {
	          switch(cL.kind) {
	            case 0:
	              openNamedDocument(document, true, cL.text);
	              break;

	            case 1:
	              document.openPath(cL.arg);
	              break;

	            case 2:
	              applyPendingData(document, cL.arg);
	              break;

	            case 3:
	              document.loadDocument(cL.source, cL.arg);
	              break;

	            case 4:
	              document.applyBackgroundImage(cL.target, cL.arg);
	              break;

	            case 5:
	              document.openSource(cL.source, cL.source2, cL.arg);
	              break;

	            case 6:
	              document.openFileList(cL.target, cL.list, cL.arg);
	              break;

	            case 7:
	              document.openFileContents(cL.ref, cL.strings, cL.arg);
	              break;

	            case 8:
	              document.openPairedSourcesNow(cL.ref, cL.strings, cL.strings2, cL.arg);
	              break;

	            case 9:
	              if (FeatureFlags.isSet(227)) {
	                if (cL.isWaitable()) {
	                  document.refreshPage2();
	                  printCommand(document, cL.arg);
	                  document.refreshPage2();
	                } else {
	                  printCommandAlt(document, cL.arg);
	                };
	              } else if (AppUtil.isPrintRefreshEnabled()) {
	                document.refreshPage2();
	                printCommand(document, cL.arg);
	                document.refreshPage2();
	              } else {
	                printCommandAlt(document, cL.arg);
	              };
	              break;

	            case 10:
	              setLinkedName(document, cL.text);
	              break;

	            case 12:
	              applyViewMode(document, cL.arg);
	              break;

	            case 13:
	              applyZoomSetting(document, cL.arg);
	              break;

	            case 14:
	              applyFontName(document, cL.text);
	              break;

	            case 15:
	              document.setStatusName(cL.text);
	              break;

	            case 16:
	              applyHeaderName(document, cL.text);
	              break;

	            case 17:
	              applyFooterSetting(document, cL.arg);
	              break;

	            case 18:
	              applyGridFlags(document, false, false);
	              break;

	            case 19:
	              applyGridFlagsAlt(document, false, false);
	              break;

	            case 20:
	              applyFooterName(document, cL.text);
	              document.relayout();
	              break;

	            case 21:
	              applyTitleName(document, cL.text);
	              document.relayout();
	              break;

	            case 22:
	              applyCaptionName(document, cL.text);
	              document.relayout();
	              break;

	            case 23:
	              applyLabelName(document, cL.text);
	              document.relayout();
	              break;

	            case 24:
	              applyTooltipName(document, cL.text);
	              document.relayout();
	              break;

	            case 25:
	              applyNoteName(document, cL.text);
	              document.relayout();
	              break;

	            case 26:
	              applyColorName(document, cL.text);
	              document.relayout();
	              break;

	            case 27:
	              applyStyleName(document, cL.text);
	              document.relayout();
	              break;

	            case 28:
	              applyBorderName(document, cL.text);
	              document.relayout();
	              break;

	            case 29:
	              applyFontFamilyName(document, cL.text);
	              document.relayout();
	              break;

	            case 30:
	              applyLocaleName(document, cL.text);
	              document.relayout();
	              break;

	            case 31:
	              showAllAnnotations(document);
	              break;

	            case 32:
	              hideAllAnnotations(document);
	              break;

	            case 33:
	              toggleRuler(document);
	              break;

	            case 34:
	              toggleGrid(document);
	              break;

	            case 35:
	              resetZoom(document);
	              break;

	            case 36:
	              applyObjectFlag(document, cL.arg);
	              break;

	            case 37:
	              closeAllPages(document);
	              break;

	            case 38:
	              applyStringFlag(document, cL.arg);
	              break;

	            case 39:
	              fitPage(document);
	              break;

	            case 40:
	              applyRotationFlag(document, cL.arg);
	              break;

	            case 41:
	              zoomIn(document);
	              break;

	            case 42:
	              zoomOut(document);
	              break;

	            case 43:
	              applyColorSchemeTo(document, (String[]) cL.strings, (Color[]) cL.colors, (String[]) cL.strings2, (Color[]) cL.colors2);
	              break;

	            case 48:
	              applyTextName(document, cL.text);
	              document.relayout();
	              break;

	            case 49:
	              applyNamedFlag(document, cL.text, cL.flag);
	              break;

	            case 52:
	              if (cL.payload instanceof byte[]) {
	                document.loadBytes((byte[]) cL.payload);
	              } else if (cL.payload instanceof String) {
	                document.loadString((Object) (String) cL.payload);
	              } else if (cL.payload instanceof URL) {
	                document.loadUrl ((URL) cL.payload);
	              };
	              break;

	            case 53:
	              openFileFromTarget(document, cL.target, cL.source);
	              break;

	            case 54:
	              resetState(document);
	              resetSelection(document);
	              break;

	            case 55:
	              openNamedFlag(document, cL.text, cL.flag);
	              break;

	            case 57:
	              showRegionOf(document, cL.bounds.x, cL.bounds.y, cL.bounds.width, cL.bounds.height, cL.text, cL.arg);
	              break;

	            case 58:
	              document.setPageByName(cL.text);
	              break;

	            case 59:
	              openText(document, (String) cL.payload);
	              break;

	            // Commands that return a value run only when waitable: the result or the failure
	            // is stored while holding the command's lock, and notifyAll runs after either one,
	            // so a waiting caller is released even when the action throws.
	            case 60:
	              if (cL.isWaitable()) {
	                synchronized (cL) {
	                  try {
	                    cL.setValue(loadStringNow(document, (String) cL.payload));

	                    cL.signal();
	                  } catch (Throwable t) {
	                    cL.fail(t);
	                  };

	                  cL.notifyAll();
	                }
	              } else {
	                // A command that cannot be waited on is only logged here; it still goes
	                // through execute() and is discarded in the finally block.
	                Log.d(getMzName(document), "Cannot run command " + cL.kind + " without waiting for result");
	              };
	              break;

	            case 61:
	              openLocation(document, cL.arg, cL.target2);
	              break;

	            case 62:
	              openUrlFlagged(document, cL.source, cL.target3, true);
	              break;

	            case 63:
	              loadStringNow(document, cL.text);
	              break;

	            case 64:
	              loadStringInto(document, (String) cL.payload);
	              break;

	            case 65:
	              document.setHintMessage(cL.bounds2);
	              break;

	            case 66:
	              document.setNamedValue(cL.source, cL.text);
	              break;

	            case 67:
	              refreshDisplay(document);
	              break;

	            case 68:
	              if (cL.payload instanceof byte[]) {
	                loadBytesInto(document, (byte[]) cL.payload);
	              } else if (cL.payload instanceof String) {
	                loadStringInto(document, (String) cL.payload);
	              } else if (cL.payload instanceof URL) {
	                loadUrlInto(document, (URL) cL.payload);
	              };
	              break;

	            case 69:
	              if (cL.payload instanceof byte[]) {
	                loadBytesNow(document, (byte[]) cL.payload);
	              } else if (cL.payload instanceof String) {
	                loadStringNow(document, (String) cL.payload);
	              } else if (cL.payload instanceof URL) {
	                loadUrlNow(document, (URL) cL.payload);
	              };
	              break;

	            case 70:
	              openFileWithBase(document, cL.arg, true);
	              break;

	            case 71:
	              addColorStyle(document, (String[]) cL.strings);
	              break;

	            case 72:
	              document.applyStrings(cL.payload);
	              break;

	            case 73:
	              setAnnotationText(document, cL.payload);
	              break;

	            case 74:
	              saveAllState(document);
	              break;

	            case 75:
	              document.saveDocument2();
	              break;

	            case 76:
	              setSavedFlag(document, cL.arg);
	              break;

	            case 78:
	              openPairedFlag(document, cL.target, cL.arg);
	              break;

	            case 79:
	              openPairedNamed(document, cL.ref, cL.source, cL.arg);
	              break;

	            case 80:
	              resetAllFlags(document, false, false, false);
	              break;

	            case 81:
	              document.setBackgroundImageName(cL.source, cL.text);
	              break;

	            case 82:
	              document.setDisplayName(cL.text);
	              break;

	            case 83:
	              applyIndexedNames(document, cL.strings, cL.arg);
	              break;

	            case 84:
	              applyRefValue(document, cL.ref, cL.arg);
	              break;

	            case 86:
	              applyIntArray(document, (int[]) cL.payload);
	              break;

	            case 87:
	              applyTargetName(document, cL.target, cL.text);
	              break;

	            case 90:
	              applyStringArray(document, (String[]) cL.strings);
	              break;

	            case 91:
	              document.setAnnotationSource(cL.payload);
	              break;

	            case 92:
	              applyColorsSimple(document, (String[]) cL.strings, (Color[]) cL.strings2);
	              break;

	            case 93:
	              applyNamedArg(document, cL.text, cL.arg);
	              break;

	            case 94:
	              loadStringInto(document, cL.text);
	              break;

	            case 96:
	              requestPrint(document);
	              break;

	            case 97:
	              document.showPage(cL.source, cL.arg);
	              break;

	            case 98:
	              document.applyPath((String) cL.payload);
	              break;

	            case 99:
	              applyPairedArgs(document, cL.arg, cL.target2);
	              break;

	            case 100:
	              applyBounds(document, cL.bounds2);
	              break;

	            case 101:
	              applyTargetArg(document, cL.arg, cL.text);
	              break;

	            case 102:
	              applyDisplayFlag(document, cL.arg);
	              break;

	            case 103:
	              enterBusy(document);
	              break;

	            case 104:
	              leaveBusy(document);
	              break;

	            case 105:
	              resetBusy(document);
	              break;

	            case 106:
	              setZoomFlag(document, cL.arg);
	              break;

	            case 107:
	              setLayoutFlag(document, cL.arg);
	              break;

	            case 108:
	              setViewFlag(document, cL.arg);
	              break;

	            case 109:
	              toggleSelectionMode(document);
	              break;

	            case 110:
	              toggleEditMode(document);
	              break;

	            case 111:
	              setNamedState(document, cL.text);
	              break;

	            case 112:
	              resetPageState(document);
	              break;

	            case 113:
	              applyFourArgs(document, cL.arg, cL.target2, cL.extra, cL.extra2);
	              break;

	            case 114:
	              applyArg(document, cL.arg);
	              break;

	            case 115:
	              applyNamedPair(document, cL.text, cL.flag);
	              break;

	            case 116:
	              applyTwoArgs(document, cL.arg, cL.target2);
	              break;

	            case 117:
	              applyThreeArgs(document, cL.arg, cL.target2, cL.bounds2);
	              break;

	            case 118:
	              applyTargetFlag(document, cL.arg);
	              break;

	            case 119:
	              clearAllState(document);
	              break;

	            case 120:
	              document.setObjectsLayer((Object[]) cL.objects, cL.text);
	              break;

	            case 121:
	              refreshAllPages(document);
	              break;

	            case 122:
	              reloadAllPages(document);
	              break;

	            case 123:
	              applyNamedArgAlt(document, cL.text, cL.arg);
	              break;

	            case 124:
	              if (cL.isWaitable()) {
	                synchronized (cL) {
	                  try {
	                    cL.setResult(runAction(document, cL.source, cL.arg));

	                    cL.signal();
	                  } catch(Throwable t) {
	                    cL.fail(t);
	                  };

	                  cL.notifyAll();
	                }
	              } else {
	                Log.d(getMzName(document), "Cannot run command " + cL.kind + " without waiting for result");
	              };
	              break;

	            case 125:
	              if (cL.isWaitable()) {
	                synchronized (cL) {
	                  try {
	                    cL.setResult(document.runCommandTarget(cL.source, cL.arg, cL.target2));

	                    cL.signal();
	                  } catch(Throwable t) {
	                    cL.fail(t);
	                  };

	                  cL.notifyAll();
	                }
	              } else {
	                Log.d(getMzName(document), "Cannot run command " + cL.kind + " without waiting for result");
	              };
	              break;

	            case 126:
	              if (cL.isWaitable()) {
	                synchronized (cL) {
	                  try {
	                    cL.setValue(getGroupValue(document, cL.source, cL.arg));

	                    cL.signal();
	                  } catch(Throwable t) {
	                    cL.fail(t);
	                  };

	                  cL.notifyAll();
	                }
	              } else {
	                Log.d(getMzName(document), "Cannot run command " + cL.kind + " without waiting for result");
	              };
	              break;

	            case 127:
	              if (cL.isWaitable()) {
	                synchronized (cL) {
	                  try {
	                    cL.setResult(document.getPageCountValue());

	                    cL.signal();
	                  } catch(Throwable t) {
	                    cL.fail(t);
	                  };

	                  cL.notifyAll();
	                }
	              } else {
	                Log.d(getMzName(document), "Cannot run command " + cL.kind + " without waiting for result");
	              };
	              break;

	            case 128:
	              applyNamedFlagFalse(document, false, cL.text);
	              break;

	            case 129:
	              openUrlFlagged(document, cL.source, cL.target3, false);
	              break;

	            case 130:
	              refreshPreview(document);
	              break;

	            case 131:
	              finishEditingAll(document);
	              break;

	            case 132:
	              document.setPageDataAt((MenuActions) cL.ref, cL.source, cL.text, cL.flag, cL.extra3);
	              break;

	            case 133:
	              FontFactory.applyFont(DocumentPanel.getMzName(document), cL.text);
	              break;

	            case 134:
	              AppUtil.applyConfig((String) cL.payload);
	              break;

	            case 135:
	              if (cL.isWaitable()) {
	                synchronized (cL) {
	                  try {
	                    cL.setResult((Object) document.getRegionValue(cL.source, cL.arg));

	                    cL.signal();
	                  } catch(Throwable t) {
	                    cL.fail(t);
	                  };

	                  cL.notifyAll();
	                }
	              } else {
	                Log.d(getMzName(document), "Cannot run command " + cL.kind + " without waiting for result");
	              };
	              break;

	            case 136:
	              document.saveDocumentDirect();
	              break;

	            case 137:
	              document.setNamedValueInt(cL.source, cL.arg);
	              break;

	            case 138:
	              getViewer(document).update();
	              break;

	            case 139:
	              applyNamedText(document, cL.text);
	              break;

	            case 141:
	              applyStringsWith(document, (String[]) cL.strings, (IndexedItem) cL.ref);
	              break;

	            case 142:
	              showAllAnnotationsFlag(document, cL.bounds2);
	              break;

	            case 143:
	              if (document.engine != null)
	                document.engine.resetThumbState();

	              break;

	            case 144:
	              document.setMenuText(cL.text);
	              break;

	            case 145:
	              runCommandTask(document, cL);
	              break;

	            case 146:
	              BulkScriptQueue.transferStatic((BulkScriptQueue) cL.payload);
	              break;

	            case 147:
	              BulkScriptQueue.finishStatic((BulkScriptQueue) cL.payload);
	              break;

	            // Unknown kinds do nothing here but are still finished and discarded in the
	            // finally block.
	            default:
	              break;
	          };
	        };
	      } catch (Throwable t) {
	        // A failure in any handler is recorded on the command instead of escaping, so the
	        // finally block still runs for it.
	        if (cL != null)
	          cL.failWith(t);
	      };

	      if (AppUtil.isTraceEnabled())
	        Log.d(DocumentPanel.getMzName(document), getLogPrefix(document) + ": Document: Processed command: " + parentCL);
	    } catch (Exception exc) {
	      exc.printStackTrace();
	    } finally {
	      // Every path through this method, including failures and unknown kinds, ends with
	      // execute() on the command; only waitable commands survive it, so their caller can still
	      // read the result.
	      if (cL != null) {
	        cL.execute();

	        // discard command if it is not waitable
	        if (!cL.isWaitable())
	          cL.discard();
	      };

	      // The processing flag is cleared even when the command threw, so one failing command
	      // does not leave the document marked as busy.
	      setProcessing(document, false);
	    };
	  }

	  public void beginBulk() {
			synchronized (bulkQueue) {
				if (FeatureFlags.isSet(6))
					Log.d(DocumentPanel.getMzName(document), "Bulk JS queue created");

				boolean flag = true;
				int count = 5;

				// wait a limited time for a running flush to finish
				while (flag) {
					if (BulkScriptQueue.isFlushing(bulkQueue)) {
						if (count-- > 0) {
							try {
								// wait releases the lock on bulkQueue, so finishProcessing, which
								// locks the same object, can run and call notifyAll to end this
								// wait early.
								bulkQueue.wait(100);
							} catch (InterruptedException exc) {
								// An interrupt returns at once, leaving the queue and its flags
								// untouched.
								return;
							};
						} else {
							flag = false;
						}
					} else {
						flag = false;
					}
				};

				// If a flush is still running after the wait, the queued scripts are kept and the
				// flags are not reset; only an idle queue is emptied and marked executing.
				if (!BulkScriptQueue.isFlushing(bulkQueue)) {
					bulkQueue.removeAllElements();

	        BulkScriptQueue.setExecuting(bulkQueue, true);
	        BulkScriptQueue.setFlushing(bulkQueue, false);
	      };
			}
	  }

	  public void executeBulk() {
			synchronized (bulkQueue) {
				if (!BulkScriptQueue.isFlushing(bulkQueue)) {
					if (FeatureFlags.isSet(6))
						Log.d(DocumentPanel.getMzName(document), "Bulk JS queue executing");

					// An empty queue queues nothing and leaves both flags unchanged.
					if (bulkQueue.size() > 0) {
				    // The finish command goes in before the transfer is queued, so it is
				    // dispatched after every script already in the queue and its reset of the
				    // flags wakes anyone waiting in beginBulk.
				    bulkQueue.addElement(new Command(147, bulkQueue));
				    // Setting flushing before queueing the transfer makes a second executeBulk, or
				    // a beginBulk, see the queue as busy until command 147 clears the flag.
				    BulkScriptQueue.setFlushing(bulkQueue, true);
						// The transfer itself runs later on the normal command processor as
						// command 146; this method returns without waiting for it.
						addCommand(new Command(146, bulkQueue), false);
					};

				} else {
					if (FeatureFlags.isSet(6))
						Log.d(DocumentPanel.getMzName(document), "Bulk JS queue execute attempt blocked; already executing");
				}
			}
	  }

	  /**
	   * Static accessors let the enclosing and nested classes reach this processor's private
	   * members.
	   */
	  static DocumentPanel getDocument(CommandProcessor processor) {
	    return processor.document;
	  }

	  static void dispatch(CommandProcessor processor, Command command) {
	    processor.processCommand(command);
	  }

	  static void flush(CommandProcessor processor) {
	    processor.flushQueue();
	  }

		/**
		 * Holds script commands collected between beginBulk and executeBulk; executing and
		 * flushing are read and written only through the static helpers below or while holding
		 * this object's lock.
		 */
		private class BulkScriptQueue extends Vector {
			private boolean executing;
			private boolean flushing;
			private final CommandProcessor processor;

			private BulkScriptQueue() {
				processor = CommandProcessor.this;
				executing = false;
				flushing = false;
			}

			/**
			 * Reached as the last command of a flush, because executeBulk appends command 147
			 * after the queued scripts; clearing both flags lets the next beginBulk or executeBulk
			 * proceed.
			 */
			private synchronized void finishProcessing() {
				if (FeatureFlags.isSet(6))
					Log.d(DocumentPanel.getMzName(CommandProcessor.getDocument(processor)), "Bulk JS queue has finished processing");

				flushing = false;
				executing = false;

				notifyAll();
			}

			/**
			 * Hands each queued command, in order, to the document's command runner, then empties
			 * the queue; this includes the trailing command 147 that ends the flush.
			 */
			private synchronized void transferCommands() {
				if (FeatureFlags.isSet(6))
					Log.d(DocumentPanel.getMzName(CommandProcessor.getDocument(processor)), "Bulk JS queue adding all JS calls to standard command processor");

				Command command = null;
				for (int i1 = 0; i1 < size(); i1++) {
					command = (Command) elementAt(i1);

					// Runs on the bulk queue's own lock, the same monitor that beginBulk and
					// executeBulk synchronize on.
					DocumentPanel.runCommandOn(CommandProcessor.getDocument(processor), command);
				};

				removeAllElements();
			}

	    /**
	     * Returns the value just assigned, so it can be used inside a condition.
	     */
	    static boolean setExecuting(BulkScriptQueue b1, boolean value1) {
				return (b1.executing = value1);
			}

	    static boolean setFlushing(BulkScriptQueue b1, boolean value1) {
				return (b1.flushing  = value1);
			}

	    static boolean isExecuting(BulkScriptQueue b1) {
	    	return b1.executing;
	    }

	    static boolean isFlushing(BulkScriptQueue b1) {
	    	return b1.flushing;
	    }

	    static void transferStatic(BulkScriptQueue b1) {
	    	b1.transferCommands();
	    }

	    static void finishStatic(BulkScriptQueue b1) {
	    	b1.finishProcessing();
	    }
		}
	}

	private class DocumentWorker extends NamedThread {
		public DocumentWorker(String name5, Runnable in) {
			super(name5, in);
		}
	}

	/**
	 * Forwards a window close to the panel's close request; any exception from it is dropped so it
	 * does not escape the window event handler.
	 */
	class WindowCloseAdapter extends WindowAdapter {
		private final DocumentPanel owner;

		WindowCloseAdapter() {
			owner = DocumentPanel.this;
		}

		public void windowClosing(WindowEvent e) {
			try {
				DocumentPanel.requestClose(owner);
			} catch (Exception exc) {}
		}
	}

}
