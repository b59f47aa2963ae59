package app.applet;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Window;
import ji.applet.support.AppletSupport2;
import ji.awt.NamedThread;
import ji.document.Command;
import ji.document.DocumentPanel;
import ji.io.DocumentReader;
import ji.io.Log;
import app.sec.Permissions;
import ji.util.AppUtil;
import ji.util.CodeBaseResolver;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.Rights;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

public class jiApplet extends jiAppletContainer 
	implements ActionHandler 
{

	private int appState=0;
	private int initialized=0;
	private Window hostWindow=null;

	DocumentPanel document = null;
	private Applet applet = null;

	private String altDocumentPath = null;

	private String backgroundImagePageNumber = null;
	private String archiveName = null;
	private String[] archiveList = null;
	private String charset = null;

	private String errorText = null;

	private String docButtonsInNw=null;
	private String enhanceButton=null;

	private String extraInfo = null;
	
	private String labelOne = null;
	private String labelTwo = null;
	private String labelThree = null;
	private String labelFour = null;

	String[] appletArgs = null;

    private boolean imageBusy =false;

	class AppletLoader implements Runnable 
	{
		private final jiApplet owner;

		Applet applet = null;
		public AppletLoader(Applet applet_) 
		{ 
			owner = jiApplet.this;
			this.applet = null;
			this.applet = applet_; 
		}

		public void run() 
		{ 
			loadFromPath(owner, CodeBaseResolver.resolve(owner.getCodeBase(), applet, owner.logTag));
		}
	} 

	class AppletReleaser implements Runnable 
	{
		private final jiApplet owner;

		AppletReleaser()
		{ 
			owner = jiApplet.this;
		}

		public void run() 
		{
			AppUtil.releaseApplet(owner.logTag);
		}
	} 

	// shutdown work that destroy() may run on a thread of its own

	class AppletShutdown implements Runnable 
	{
		/**
		 * Holds the outer instance so run() can use its logTag after destroy() hands the work to
		 * another thread.
		 */
		private final jiApplet owner;

		AppletShutdown()
		{ 
			owner = jiApplet.this;
		}

		public void run() 
		{
			if(FeatureFlags.isEnabled(240))
			{
				Permissions.revoke(this, owner.logTag);
			}
			try
			{
				DocumentReader xy=DocumentReader.get((Object)null, owner.logTag);
				if(xy!=null)
				{
					xy.release();
				}
			} 
			catch (Throwable e) 
			{
			}
		}
	} 

	private final Object syncLock = new Object();
	private static boolean synchronizing = true;
	
	private AppletSupport2 shutdownHook;
	String logTag = null;
    
	private boolean destroyRunning=false;
	private boolean stopRequested=false;
	/**
	 * Clearing stopRequested here lets the next stop() run in full; stop() returns early while the
	 * flag is still set from an earlier call.
	 */
	public void start() 
	{
			stopRequested = false;
			try 
			{	
				prepareStart();
				attachHost();
				
				if(FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "start start " + Thread.currentThread().getName() + " " + logTag);
				}
				
				// attachHost() is expected to set hostWindow; without a host window, start() does
				// nothing more. stop() and destroy() make the same check and also skip their work.
				if(hostWindow==null)
				{
					if(FeatureFlags.isEnabled(131))
					{
						Log.d(logTag, "parent container null, aborting");
					}
					return;
				}
				
				if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Start");
				AppUtil.markStarted(logTag);
				if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
				{						
					if(synchronizing)
						Log.d(logTag, "start synchronizing...");
					else
						Log.d(logTag, "start pre-start...");
				}
				
				// start(), stop() and destroy() all take getLock() first and syncLock second. Keep
				// that order everywhere, or two threads can deadlock.
				if(synchronizing)
				{
					synchronized(getLock())
					{
						synchronized(syncLock)
						{
							if(FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "start synchronized");
							}
							startWorker();
							if(FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "start end synchronized");
							}
						}	
					}
				}	
				else
				{
					startWorker();
				}
		}
		catch (Exception  e) 
		{ 
			e.printStackTrace(); 
		}
		finally
		{
			if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Start done");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "start end " + Thread.currentThread().getName()+ " " + logTag);
			}
		}
	}
	
	private void startWorker()
	{
		if(AppUtil.isVerbose()) Log.d(logTag,"startWorker called");

		try
		{
		try
		{
			if(document!=null)
				document.setModified(false);
		}
		catch(Exception ignoredHuh)
		{
		}
		if(isReservedName(logTag))
			AppUtil.setSuspended(false);
		
		// In quick mode, readers are reset and parameters reloaded on each start unless an image
		// is busy.
		if(!imageBusy&&quick)
		{
			DocumentReader.resetAll();
			initParams();
		}
		
		if(!destroyed2)
		{
			if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet) Log.d(logTag,"start");

			// With the command queue in use, startup is queued rather than run on the calling
			// thread. Reserved names, or rights that are not granted, run it directly.
			if(commandsEnabled&&(!isReservedName(logTag))&&Rights.isGranted())
			{
				addCommand(new Command(45));
			}
			else
			{
				runStartup();
			}
			if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet) Log.d(logTag,"start done");
			AppUtil.afterStart();
		}
		} catch(Exception ignoredHuh) {}
		if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)) 
			Log.d(logTag, "start complete.");
	}

	private CommandProcessor commandProcessor=null;
	private boolean commandsEnabled=true;
	private boolean destroyed2=false;
	private boolean quick=false;
	private static boolean destroying2=false;
	public void stop() 	
	{
		try 
		{
			if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Stop");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stop start " + Thread.currentThread().getName() + " " + logTag);
			}
			if (hostWindow!=null) 
			{

				// dont block it
				if(stopRequested)
					return;
				stopRequested=true;
				AppUtil.setStopping(logTag,true);
				destroyRunning=true;
				try
				{
					// start() sets this back to false.
					if(document!=null)
						document.setModified(true); // dont save
				}
				catch(Exception ex)
				{
					AppUtil.handleException(ex);
				}
				if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
				{						
					if(synchronizing)
						Log.d(logTag, "stop synchronizing...");
					else
						Log.d(logTag, "stop pre-start...");
				}
				if(synchronizing)
				{
					if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
					{						
						Log.d(logTag, "stop synchronizing...");
					}
					synchronized(getLock())
					{
						synchronized(syncLock)
						{
							if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "stop synchronized");
							}
							// With the locks held, stopWorker skips waitForCommands(). Only the
							// unsynchronized path waits for queued commands.
							stopWorker(false);
							if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "stop end synchronized");
							}
						}
					}	
				}
				else
					stopWorker(true);
			}
			else
			{
				if(FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "parent container null, aborting");
				}
			}
		} 
		catch (Throwable e) 
		{
			AppUtil.handleException(e);
		}
		finally
		{
			// This runs even when hostWindow is null or stop was already requested.
			if(commandProcessor!=null)
				commandProcessor.requestStop();
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stopFinished called in stop()");
			}
			// stopWorker also calls stopFinished() in its own finally, so the hook may see it
			// twice for one stop().
			if(shutdownHook!=null)
				shutdownHook.stopFinished();
			if(AppUtil.traceLifecycle()) Log.d(logTag, "Applet Stop Done");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stop end " + Thread.currentThread().getName() + " " + logTag);
			}
		}
	}
	
	
	private void stopWorker(boolean waiting) 	
	{
		try
		{
			if (waiting) 
			{
				waitForCommands();
			}
	
			
			if(!destroyed2)
			{
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop()||FeatureFlags.isEnabled(124)||FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "stop quick=" + quick);
					Log.d(logTag, "stop useCommandQueue=" + commandsEnabled);
					Log.d(logTag, "stop isNetscapeStyle(myId)=" + isReservedName(logTag));
				}
				AppUtil.beforeStop();
				// Without quick mode, shutdown is queued as a command when the queue is used.
				// Otherwise it runs here directly.
				if(!quick)
				{
					if(commandsEnabled&&(!isReservedName(logTag)))
					{
						addCommand(new Command(46));
					}
					else
					{
						Frame f = new Frame("test");
						f.setBounds(100, 100, 300, 100);
						Environment.prepareStop();
						shutdownApplet();
					}
				}
				else
				{
					// The static destroying2 flag is set for every instance during this block. The
					// finally below clears it even if shutdown throws.
					destroying2=true;
					if(commandProcessor!=null)
						commandProcessor.requestStop();
					try
					{
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop1");
					    if(isReservedName(logTag))
							AppUtil.setSuspended(true);
					    if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop2");
					    Environment.prepareStop();
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop3");
						shutdownApplet();
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop4");
						// When DocumentPanel.verbose is set, only reserved names get the stopped
						// notification.
						boolean issu=document!=null;
						if(DocumentPanel.verbose)
							issu=document!=null&&isReservedName(logTag);
						if(issu)
							notifyAppletStopped();
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop5");
						destroyApplet2(waiting);
						if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
							Log.d(logTag, "A-Stop6");
					}
					finally
					{
						destroying2=false;
					}
					if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
						Log.d(logTag, "A-Stop7");
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "stopFinished called in stopWorker");
			}
			if(shutdownHook!=null)
				shutdownHook.stopFinished();
		}
		if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)) 
			Log.d(logTag, "stop complete.");
	}

	private final void notifyAppletStopped()
	{
		try
		{
			// The isAppletStopped() check keeps doAppletStopped() from running twice for the same
			// document.
			if(document!=null&&!document.isAppletStopped())
			{
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet||AppUtil.traceStop())
					Log.d(logTag, "doAppletStopped3 ");
				document.doAppletStopped();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void destroy() 
	{
		try 
		{
			if(AppUtil.traceLifecycle()||AppUtil.traceApplet) Log.d(logTag, "Applet Destroy");

			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "destroy start " + Thread.currentThread().getName() + " " + logTag);
			}

			if (hostWindow!=null) 
			{
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet)
					Log.d(logTag,"JVM-destroy1");

				if(AppUtil.isVerbose()||AppUtil.traceSync||AppUtil.traceApplet||FeatureFlags.isEnabled(36)||FeatureFlags.isEnabled(131))
				{						
					if(synchronizing)
						Log.d(logTag, "destroy synchronizing...");
					else
						Log.d(logTag, "destroy pre-start..");
				}
				if(synchronizing)
				{
					if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet)
						Log.d(logTag,"JVM-destroy2");

					synchronized(getLock())
					{
						synchronized(syncLock)
						{
							if(FeatureFlags.isEnabled(36)||AppUtil.traceApplet||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "destroy synchronized");
							}
							destroyApplet(true);
							if(FeatureFlags.isEnabled(36)||AppUtil.traceApplet||FeatureFlags.isEnabled(131))
							{
								Log.d(logTag, "destroy end synchronized");
							}
						}
					}	
				}
				else
					destroyApplet(true);
				if(AppUtil.isVerbose()||AppUtil.traceWorker||AppUtil.traceApplet)
					Log.d(logTag,"JVM-destroy3");
			}
			else
			{
				if(FeatureFlags.isEnabled(131))
				{
					Log.d(logTag, "parent container null, aborting");
				}
			}
		} 
		catch (Throwable e) 
		{
			AppUtil.handleException(e);
		}
		finally
		{
			// Everything in this finally runs even when hostWindow is null or destroyApplet
			// throws. destroyFinished() is signalled before permissions and the reader are
			// released.
			try
			{
				if(shutdownHook!=null)
				{
					if(FeatureFlags.isEnabled(131))
					{
						Log.d(logTag, "notifying shutdown object destroyFinished");
					}
					shutdownHook.destroyFinished();
				}
				else
				{
					if(FeatureFlags.isEnabled(131))
					{
						Log.d(logTag, "not notifying shutdown object destroyFinished (null)");
					}
				}
			}
			catch(Exception EE)
			{
				AppUtil.handleException(EE);
			}
			try
			{
				// This branch does the same work as AppletShutdown.run(); keep the two in step.
				if(AppUtil.useSeparateThread())
				{
					NamedThread xy = new NamedThread(logTag, new AppletShutdown());
					xy.start();
					try
					{
						// If the join is interrupted, destroy carries on while the shutdown thread
						// may still be running.
						xy.join();
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					if(FeatureFlags.isEnabled(240))
					{
						Permissions.revoke(this, logTag);
					}
					try
					{
						DocumentReader xy=DocumentReader.get((Object)null, logTag);
						if(xy!=null)
						{
							xy.release();
						}
					}
					catch(Throwable e)
					{
					}
				}
			}
			finally
			{
				// The nested finally ensures unregister and release run even if the reader release
				// above fails.
				AppUtil.unregister((Object)null, logTag);
				if(AppUtil.useSeparateThread())
				{
					NamedThread abc = new NamedThread(logTag, new AppletReleaser());
					abc.start();
					try
					{
						abc.join();
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					AppUtil.releaseApplet(logTag);
				}
				// The applet is cleared only after it has been released.
				applet = null;
			}

			if(AppUtil.traceLifecycle()||AppUtil.traceApplet) Log.d(logTag, "Applet Destroy done");
			if(FeatureFlags.isEnabled(131))
			{
				Log.d(logTag, "destroy end " + Thread.currentThread().getName() + " " + logTag);
			}
		}
	}

}
