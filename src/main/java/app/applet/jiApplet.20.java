package app.applet;

import java.applet.Applet;
import java.awt.Window;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import ji.awt.NamedThread;
import ji.document.Command;
import ji.document.DocumentPanel;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.net.cookie.CookieParser;
import app.sec.Permissions;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.util.Installer;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;
import netscape.javascript.JSObject;

/**
 * Applet that runs queued commands one at a time on a CommandProcessor thread, holding its loader
 * and sync locks.
 */
public class jiApplet extends jiAppletContainer implements ActionHandler {

	/**
	 * When set, opening a document synchronizes on the applet's sync lock
	 */
	private static boolean synchronizing = true;

	private int appState = 0;

	private int annotationCount = 0;
	private Window hostWindow = null;

	DocumentPanel document = null;

	private String buttonResource1 = null; 
	private String appletName = null;
	private String appletVersion = null;

	private String archiveList2 = null;
	private String altDocumentPath = null;
	private String acmUpdate = null;
	private String acmEnabled = null;
	private String [] annotationSubstitutions = null;

	private String backgroundImagePageNumber = null;
	private String agentName = null;
	private String[] backUrls = null;
	private String annotationProperties = null;
	private String[] archiveList = null;
	private String charset = null;
	private String cacheDir = null;
	private String dirPath = null;
	private String deviceName = null;
	private String baseUrl = null;

	private String errorText = null;
	private String extraInfo = null;
	private String labelOne = null;
	private String lastResult2 = null;
	
	String appletArgs[] = null; 
	
	private boolean commandsOpen = true;

	private boolean busy = false;
	
	private String doubleSpecC = null;

	private String[] extraValues;

	private NamedThread commandThread = null;
	private CommandProcessor commandProcessor = null;
	private boolean autoNext = false;
	private boolean commandPending = false;
	private Vector commandQueue2 = null;
	private boolean destroyed3 = false;
	
	private Vector cookieAllowedDomains = null;
	private String cookieString = null;

	private DocLoadTask docLoadTaskRef = null;
	
	String logTag = null;

	private final Object syncLock = new Object();

	/**
	 * Returns the browser cookies, taken from the HTML parameter if set, else from the parent browser window.
	 * Only returned when a cookie domain list is set.
	 */
	public Hashtable getCookies() {
		Hashtable hashtable = null;
		if (cookieAllowedDomains != null && cookieAllowedDomains.size() > 0) {
			try {
				String cookies = null;
				// A cookie string given as an HTML parameter takes precedence over the browser's
				// cookies.
				if (!AppUtil.isEmpty(cookieString)) {
					if (AppUtil.isDebug()) Log.d(logTag, "Obtaining cookies via HTML parameter");
					cookies = cookieString;
				} else {
					try {
						if (AppUtil.isDebug()) Log.d(logTag, "Obtaining cookies via JS");
						Object browserWindow = getBrowserWindow();
						if (browserWindow instanceof JSObject) {
							// Reads window.document.cookie through the browser JavaScript bridge.
							// Any other kind of window object leaves cookies null.
							cookies = (String) ((JSObject) ((JSObject) browserWindow).getMember("document")).getMember("cookie");
						} else if (AppUtil.isDebug()) {
							Log.d(logTag, "JS window is: " + browserWindow);
						}
					} catch (Exception ex) {
						if (AppUtil.isDebug()) Log.d(logTag, "cookieDomainList is set, but a failure was detected when trying to obtain them from the parent browser window: " + ex.getMessage());
						if (AppUtil.isDebug()) ex.printStackTrace();
					} catch (NoClassDefFoundError err) {
						Log.d(logTag, "getCookies failed: " + err.getMessage());
						if (AppUtil.isDebug()) err.printStackTrace();
					}
				}
				// Only the length of the cookie string is logged, and further down only the cookie
				// names; values never reach the log.
				if (AppUtil.isDebug()) Log.d(logTag, "Cookie string: " + (cookies == null ? "null" : "[" + cookies.length() + " characters]"));
				if (!AppUtil.isEmpty(cookies)) {
					hashtable = CookieParser.parse(cookies, null);
					if (AppUtil.isDebug()) {
						for (int i = 0; cookieAllowedDomains != null && i < cookieAllowedDomains.size(); i++) {
							Log.d(logTag, "Cookie allowed domain: " + cookieAllowedDomains.elementAt(i));
						}
						if (hashtable != null) {
							Enumeration enumeration = hashtable.keys();
							while (enumeration.hasMoreElements()) {
								Object name = enumeration.nextElement();
								Log.d(logTag, "Cookie name: " + name + ", value: [hidden]");
							}
						} else {
							Log.d(logTag, "No cookies found.");
						}
					}
				} else if (AppUtil.isDebug()) {
					Log.d(logTag, "No cookies found");
				}
			} catch (Exception ex) {
				if (AppUtil.isDebug()) Log.d(logTag, "cookieDomainList is set, but a failure was detected when trying to obtain them from the parent browser window: " + ex.getMessage());
				if (AppUtil.isDebug()) ex.printStackTrace();
			}
		} else if (AppUtil.isDebug()) {
			Log.d(logTag, "cookieDomainList is not set or empty, not returning cookies");
		}
		// Null when no domain list is set, when no cookie string is found, or when reading fails.
		return hashtable;
	}

	public Vector getCookieAllowedDomainList() {
		return cookieAllowedDomains;
	}

	/**
	 * Static accessors let the nested runnables reach private members. Each setter returns the
	 * value it stored.
	 */
	static boolean isRunning(jiApplet applet) {
		return applet.commandsOpen;
	}

	static Vector getCommandQueue(jiApplet applet) {
		return applet.commandQueue2;
	}

	static void refreshState(jiApplet applet, boolean duplicated) {
		applet.destroyApplet(duplicated);
	}

	static void runQueued(jiApplet applet) {
		applet.processQueued();
	}

	static void loadDocument(jiApplet applet, String name) {
		applet.prepareDocument(name);
	}

	static void openUrl(jiApplet applet, URL url, DocumentPanel doc) {
		applet.openDocumentUrl(url, doc);
	}

	static void handleSettingPair(jiApplet applet, String name, String value) {
		applet.applySetting(name, value);
	}

	static void loadFromPath(jiApplet applet, String path) throws Exception {
		applet.loadPath(path);
	}

	static DocLoadTask setStartupTask(jiApplet applet, DocLoadTask task) {
		applet.docLoadTaskRef = task;
		return task;
	}

	static boolean setDestroyed3(jiApplet applet, boolean value) {
		applet.destroyed3 = value;
		return value;
	}

	static boolean isTraceEnabled() {
		return synchronizing;
	}

	static void runOpenDocument(jiApplet applet, boolean synchronous) {
		applet.openDocument(synchronous);
	}

	static boolean setCommandPending(jiApplet applet, boolean value) {
		applet.commandPending = value;
		return value;
	}

	static boolean setBusy(jiApplet applet, boolean value) {
		applet.busy = value;
		return value;
	}

	static NamedThread setCommandThread(jiApplet applet, NamedThread thread) {
		applet.commandThread = thread;
		return thread;
	}

	static Object getLoaderObject(jiApplet applet) {
		return applet.getLoaderLock();
	}

	static Object getSyncLock(jiApplet applet) {
		return applet.syncLock;
	}

	static void runCreate(jiApplet applet) {
		applet.handleCreate();
	}

	static void runStart(jiApplet applet) {
		applet.handleStart();
	}

	static void shutdownApplet(jiApplet applet) {
		applet.handleStop();
	}

	class DocOpener implements Runnable {
		boolean synchronous = true;
		
		public DocOpener(boolean duplicated) {
			synchronous = duplicated;
		}
		
		public void run() {
			try {
				if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc synchronizing...");
				// With synchronizing set, opening a document waits for the sync lock, so it never
				// overlaps a command that CommandProcessor is processing.
				if (jiApplet.isTraceEnabled()){
					synchronized (jiApplet.getSyncLock(jiApplet.this)) {
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc synchronized");
						jiApplet.runOpenDocument(jiApplet.this, synchronous);
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc complete..");
					}
				} else {
					if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "OpenDoc pre-start..");
					jiApplet.runOpenDocument(jiApplet.this, synchronous);
					if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36) || FeatureFlags.isEnabled(131)) Log.d(logTag, "OpenDoc complete..");
				}
			} catch (Exception ex) {
				AppUtil.handleException(ex);
			} finally {
				if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "OpenDoc finally complete..");
			}
		}

	}

	class LocalInstallRemover implements Runnable {
		Applet applet = null;

		public LocalInstallRemover(Applet a) {
			applet = a;
		}

		public void run() {
			try {
				Log.d(logTag, "Removing local installation...");
				Installer.uninstall(applet.getCodeBase(), applet, logTag);
				Log.d(logTag, "Removed...");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	class AppletLoader implements Runnable {
		Applet applet = null;

		public AppletLoader(Applet a) {
			applet = a;
		}

		public void run() {
			// destroyed3 takes the result of the install check against the code base.
			jiApplet.setDestroyed3(jiApplet.this, Installer.check(getCodeBase(), applet, logTag));
		}

	}

	class DocLoadTask implements Runnable {
		String docName = null;
		
		public DocLoadTask(String pathName) {
			docName = pathName;
		}
		
		public void run() {
			try {
				jiApplet.loadFromPath(jiApplet.this, docName);
			} catch (Exception th) {
				th.printStackTrace();
			} finally {
				// The startup task reference is cleared even when loading fails, so it is non-null
				// only while a load is running.
				jiApplet.setStartupTask(jiApplet.this, null);
			}
		}

	}

	/**
	 * Process incoming commands from the command queue
	 */
	private class CommandProcessor implements Runnable {

		/**
		 * We can signal the thread to stop
		 */
		private boolean stopRequested = false;
		Object monitor = new Object();
		jiApplet owner = null;

		public CommandProcessor(jiApplet owner) {
			this.owner = owner;
		}

		/**
		 * Wakes the processing thread if it is waiting
		 */
		public void wake() {
			// notify wakes at most one thread waiting on monitor. The run loop also wakes on its
			// own after 5 seconds.
			if (monitor != null) {
				synchronized (monitor) {
					monitor.notify();
				}
			}
		}

		/**
		 * Thread startup point - continually monitor the incoming commands queue and execute each item when available
		 */
		public void run() {
			Command eventJITemp = null;
			try {
				// stopRequested is not part of this condition. A stop request only makes
				// processCommand skip commands; the loop ends when commandsOpen is false or
				// AppUtil.shuttingDown is set.
				while (jiApplet.isRunning(jiApplet.this) && !AppUtil.shuttingDown) {
					while (jiApplet.getCommandQueue(jiApplet.this).size() > 0) {
						try {
							//Pick the first pending command and process it
							jiApplet.setCommandPending(jiApplet.this, true);
							// The head of the queue is read here but not removed. A new Command
							// built from it is processed, and the head stays queued until the
							// removal below, so the queue never looks empty while a command runs.
							eventJITemp = new Command((Command) jiApplet.getCommandQueue(jiApplet.this).elementAt(0));
							processCommand(eventJITemp);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							jiApplet.setCommandPending(jiApplet.this, false);
						}
						try {
							// Removal runs after processing no matter how processing ended, so a
							// command that fails is dropped rather than picked up again.
							jiApplet.getCommandQueue(jiApplet.this).removeElementAt(0);
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
						try {
							if (eventJITemp != null) {
								// Only the Command built from the queue head is destroyed here.
								// Errors are ignored so the loop always moves on to the next item.
								eventJITemp.destroy();
							}
						} catch (Exception ex4) {
						}
					} //The command queue is empty - wait for more
					if (jiApplet.isRunning(jiApplet.this) && monitor != null) {
						synchronized (monitor) {
							try {
								// The 5 second timeout bounds the wait when a wake came before
								// this thread was waiting. It also lets the loop re-check
								// isRunning and AppUtil.shuttingDown without any notify.
								monitor.wait(5000L);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			} catch (Exception ex) {
				AppUtil.handleException(ex);
			} catch (Error err) {
				AppUtil.handleException(err);
			} finally {
				// Runs whether the loop ended normally, by an Exception or by an Error. It drops
				// owner, releases every thread waiting on monitor, then clears busy and the
				// command thread reference.
				owner = null;
				synchronized (monitor) {
					if (FeatureFlags.isEnabled(131)) Log.d(logTag, "notifyAll monitor");
					monitor.notifyAll();
				}
				jiApplet.setBusy(jiApplet.this, false);
				// AppUtil.shuttingDown is a shared static flag, and it is reset here once this
				// processor's loop has ended.
				AppUtil.shuttingDown = false;
				jiApplet.setCommandThread(jiApplet.this, null);
			}
		} //run

		/**
		 * Sets the stop flag and wakes one waiter under the monitor. Exceptions are ignored so
		 * super.finalize always runs.
		 */
		protected void finalize() throws Throwable {
			try {
				if (monitor != null) {
					synchronized (monitor) {
						stopRequested = true;
						monitor.notify();
					}
				}
			} catch (Exception tex) {
			} finally {
				super.finalize();
			}
		}

		/**
		 * Executes a command while holding the applet's loader and sync locks
		 * @param cmd Command
		 */
		private final void processCommand(Command cmd) {
			try {
				if (cmd != null) {
					if (AppUtil.isCommandLogging() || AppUtil.traceCommands || AppUtil.traceAll || AppUtil.isEventLogging()) Log.d(logTag, "Applet processing command: "+cmd);

					if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" synchronizing...");
					// The loader lock is always taken before the sync lock. Any other code holding
					// both must keep this order, or the two threads can deadlock.
					synchronized (jiApplet.getLoaderObject(jiApplet.this)) {
					synchronized (jiApplet.getSyncLock(jiApplet.this)) {
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command = "+cmd+" synchronized");
					//Runs only while no stop was requested and the command is not a destroy (47)
					boolean continueProcess = true;
					if (!(stopRequested || cmd.type == 47)) {
						continueProcess = true;
					} else {
						continueProcess = false;
					}

					if (DocumentPanel.verbose) { //In verbose mode, run unless a stop was requested and the command is not a destroy
						continueProcess = (!(stopRequested && cmd.type != 47));
					}
					if (!continueProcess) {
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" not executed because stop already called");
					} else {
						if (cmd.type == 47) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletDestroy start "+Thread.currentThread().getName()+" "+logTag);
						}	else if (cmd.type == 46) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletStop start "+Thread.currentThread().getName()+" "+logTag);
						}
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" starting..");
						dispatchCommand(cmd);
						if (AppUtil.isDebug() || AppUtil.traceSync || AppUtil.traceAll || FeatureFlags.isEnabled(36)) Log.d(logTag, "command "+cmd+" complete..");
						if (cmd.type == 47) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletDestroy end "+Thread.currentThread().getName()+" "+logTag);
						}	else if (cmd.type == 46) {
							if (FeatureFlags.isEnabled(131)) Log.d(logTag, "cmdAppletStop end "+Thread.currentThread().getName()+" "+logTag);
						}
					}
				}//synchronized
					}//synchronized
					
					if (AppUtil.isCommandLogging() || AppUtil.traceCommands || AppUtil.traceAll || AppUtil.isEventLogging()) Log.d(logTag, "Applet processed command: "+cmd);
				} //command not null
			} catch (Exception ex) {
				ex.printStackTrace();
			}//catch
		}

		/**
		 * Set the stop flag to notify the instance to stop processing
		 */
		public void requestStop() {
			if (AppUtil.isDebug() || FeatureFlags.isEnabled(131)) Log.d(logTag, "Applet command processor stop request");
			stopRequested = true;
			wake();
		}

		private final void dispatchCommand(Command ecmd) {
			try {
				switch (ecmd.type) {
					case 44:
						// owner is cleared in the finally block of run. Cases 44 to 47 and 93 go
						// through owner, while 88 and 89 use the enclosing applet directly.
						jiApplet.runCreate(owner);
					break;
					case 45:
						jiApplet.runStart(owner);
					break;
					case 46:
						//Stops executing the command queue
						stopRequested = true;
						jiApplet.shutdownApplet(owner);
					break;
					case 47:
						jiApplet.refreshState(owner, false);
					break;
					case 88:
						//Load the specified document
						jiApplet.loadDocument(jiApplet.this, (String) ecmd.data);
						// The document prepared by loadDocument is opened against the code base,
						// then its linked document, if any, the same way.
						jiApplet.openUrl(jiApplet.this, getCodeBase(), document);
						if (document.getLinkedDocument() != null) {
							jiApplet.openUrl(jiApplet.this, getCodeBase(), document.getLinkedDocument());
						}
					break;
					case 89:
						jiApplet.handleSettingPair(jiApplet.this, ecmd.name, ecmd.value);
					break;
					case 93:
						jiApplet.runQueued(owner);
					break;
					default:
					break;
				} //switch
			} finally {
				if (AppUtil.isDebug() || AppUtil.traceCommands || AppUtil.traceAll || AppUtil.isEventLogging()) Log.d(logTag, "Processed: "+ecmd);
			}
		}
	}

	class AppletReleaser implements Runnable {
		AppletReleaser() {
		}

		public void run() {
			AppUtil.release(logTag);
		}
	}

	class AppletShutdown implements Runnable {
		public void run() {
			// Permissions are cleared only when feature flag 240 is enabled.
			if (FeatureFlags.isEnabled(240)) Permissions.clear(this, jiApplet.this.logTag);
			try {
				DocumentReader pr2 = DocumentReader.getInstance((Object) null, jiApplet.this.logTag);
				if (pr2 != null) {
					pr2.release();
				}
			} catch (Throwable aa) {
			}
		}

	}
}
