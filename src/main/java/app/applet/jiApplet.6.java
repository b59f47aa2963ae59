package app.applet;

import ji.applet.support.AppletSupport2;
import java.applet.Applet;
import java.awt.Dimension;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import ji.awt.NamedThread;
import ji.document.DocumentPanel;
import ji.ext.ExtensionRegistry;
import ji.font.FontFactory;
import ji.io.Log;
import ji.res.ResourceLoader;
import ji.res.ResourceSettings;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.LocalInstall;
import ji.util.ProductNames;
import ji.util.TextUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;
import ji.v1event.ProgressListener;

              public class jiApplet extends jiAppletContainer implements ActionHandler
              {

				/**
				 * Values 3 and 5 enable the shutdown handler in startApplet.
				 */
				private int appState = 0;
				private int annotationCount = 0;
				DocumentPanel document = null;

				private String querystring = null;
				private String htmlFormFields = null;
				private String fileName = null;
				private String maxFiles = null;
				private String maxImages = null;
				private String fontsUrl = null;
				private String acmEnabled = null;
				private String acmCanRemoveCachedVersion = null;
				private String acmDownloadPrompt = null;
				private String acmDownloadPromptTrigger = null;
				private String buttonResource = null;
				private String[] pageNames = null;
				private String[] backUrls = null;
				private String[] imageList = null;
				private String bookmark = null;
				private String colorReduce = null;
				private String autoColdResolution = null;
				private String coldTextResolution = null;
				private String traceFocus = null;
				private String acmRedirect = null;
				private String traceFile = null;
				private String traceNet = null;
				private String tracePerformance = null;
				private String traceDecomp = null;
				private String tracePro = null;
				private String traceFNSecurity = null;
				private String acmRemove = null;
				private String traceKeys = null;
				private String traceDir = null;
				private String traceJavascript = null;
				private String traceQuickStart = null;
				private String tracePrint = null;
				private String traceFilter = null;
				private String tracePdfDecoderCommands = null;
				private String traceBurn = null;
				private String tracePrefetch = null;
				private String tracePaint = null;
				private String traceTime = null;
				private String traceAnnotManagement = null;
				private String errorText = null;
				private String imageButtonTip = null;
				private String documentBaseFallback = null;
				private String cachePath = null;
				// true for a quickstart instance
				private boolean disposed = false;
				private String extraInfo2 = null;
				private String extraInfo3 = null;
				private String extraInfo4 = null;
				private String extraInfo6 = null;
				private String extraInfo7 = null;
				private String extraInfo8 = null;
				private String extraInfo9 = null;
				private String traceResizable = null;
				private String labelOne = null;
				private String labelTwo = null;
				private String labelThree = null;
				private String altBranding = null;
				private String altBrandingCode = null;
				private String brandCompany = null;
				private String brandProduct = null;
				private String brandUrl = null;
				private String brandSupport = null;

				/**
					Lock that allows just one applet command to run at a time; released by unlockCommand().
				*/ 
				private CacheBuffer commandLock = null;

				/**
					Number of startApplet() calls currently in progress.
				*/ 
				private static int startDepth = 0;

				/**
					Secondary lock; released by releaseSecondaryLock().
				*/ 
				private CacheBuffer commandQueue = null;
				private boolean layoutDeferred = false;
				private Dimension appletSize = null;
				private boolean destroying = false;
				private boolean skipOpenAlt = false;
				/**
				 * Static, so it is shared by every applet instance in the VM.
				 */
				private static boolean restartRequired = false;
				private String statusText = null;
				private CommandProcessor commandProcessor = null;
				private boolean startPending = true; // start() waiting for lock
				private boolean autoNext = false;
				/**
				 * Result of the local-install check; written by checkLocalCache or by an
				 * AppletLoader thread.
				 */
				private boolean destroyed3 = false;
				/**
				 * Static; runStartup clears it on every exit.
				 */
				private static boolean initRunning = false;
				private AppletSupport2 shutdownHook;
				String logTag = null;

				/**
				 * Reads s1, s2, ... up to the first missing number, so a gap ends the list. With
				 * page1 and page2 set and page3 absent, the array has 2 entries. Returns null when
				 * s1 is absent, and an empty value becomes a null entry.
				 */
				private String[] getNumberedParameters(String s)
				{
				    String as[] = null;
				    int i = 0;
				    boolean flag = true;
				    try
				    {
				        while(flag)
				        {
				            if(getParameterWithDefault(String.valueOf((new StringBuffer(String.valueOf((String)s))).append(i + 1)), null) == null)
				                flag = false;
				            else
				                i++;
				        }

				    }
				    catch(Exception exception) { }
				    // The second pass rereads the same names and fills an array sized by the count
				    // from the first pass.
				    if(i > 0)
				    {
				        as = new String[i];
				        flag = true;
				        i = 0;
				        try
				        {
				            while(flag)
				            {
				                String s2 = getParameterWithDefault(String.valueOf((new StringBuffer(String.valueOf((String)s))).append(i + 1)), null);
				                if(s2 == null)
				                    flag = false;
				                else
				                {
				                    if(s2.length() <= 0)
				                        as[i] = null;
				                    else
				                        as[i] = s2;
				                    i++;
				                }
				            }

				        }
				        catch(Exception exception1) { }
				    }
				    return as;
				}

				public  void finalize() {
					if (AppUtil.isTraceFinalize() || AppUtil.traceAll || AppUtil.traceVerbose) Log.d(logTag, "finalize ---- applet "+logTag+"/"+this);
				} // finalize

				/**
				 * initRunning is cleared on every exit. An Exception is swallowed here, while any
				 * other Throwable is rethrown after the reset.
				 */
				private void runStartup() {
					try {
					if (startPending) {
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA1");						
						startApplet();	
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA2");
					 	if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA3");
					} // if
					} // try
					catch (Exception e) {
						initRunning = false;  
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA4");
						return;						
					} // catch
					catch (Throwable t) {
						initRunning = false;
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA4");
						throw t; 
					}
				 initRunning = false;  
				 if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartAA4");					
				} // runStartup

				/**
				 * Returns destroyed3. In threaded mode it is reset to false and a registered
				 * loader thread writes the real answer later, so the value returned is the one
				 * present when this method reads it.
				 */
				private final  boolean checkLocalCache() {
					try {
					  if (AppUtil.useThreads()) {
							destroyed3 = false;
							Thread t2 = new NamedThread(logTag, new AppletLoader(this));
							t2.start();	
							AppUtil.registerThread(t2, logTag);
					  } // if
				 		else {
				 		destroyed3 = LocalInstall.isInstalled(getCodeBase(), this, logTag);
				 		}
				 	} catch (Exception e) {
				 		e.printStackTrace();
				 	}
				 	return destroyed3;
				 } // checkLocalCache

				private final void removeLocalInstall() {
					try {
						// The threaded path returns at once, while the removal is still running.
						// Exceptions are printed and never thrown.
						if (AppUtil.useThreads()) {
							destroyed3 = false;						
							Thread t2 = new NamedThread(logTag, new LocalInstallRemover(this));
							t2.start();						
							AppUtil.registerThread(t2, logTag);
						}
						else {
							Log.d(logTag, "Removing local installation...");
							LocalInstall.remove(getCodeBase(), this, logTag);
							Log.d(logTag, "Removed...");
						}
				 	} catch (Exception e) {
				 		e.printStackTrace();
				 	}
				 } // removeLocalInstall

  			class AppletLoader implements Runnable {
  				
  				Applet applet = null;
  				public AppletLoader(Applet applet) {
  					this.applet = applet;
  				} // constructor
  				
					/**
					 * Writes the enclosing applet's destroyed3, which checkLocalCache reads.
					 */
					public void run() {
							destroyed3 = LocalInstall.isInstalled(getCodeBase(), applet, logTag);
					} // run  	
  			}; // class AppletLoader 

 		class LocalInstallRemover implements Runnable {
  				
  				Applet applet = null;
  				public LocalInstallRemover(Applet applet) {
  					this.applet = applet;
  				} // constructor
  				
		
					public void run() {
						try {
								Log.d(logTag, "Removing local installation...");
								LocalInstall.remove(applet.getCodeBase(), applet, logTag);
								Log.d(logTag, "Removed...");
				 	} catch (Exception e) {
				 		e.printStackTrace();
				 	}
				 } // run 
    }; // class LocalInstallRemover


  		/**
  		 * startDepth is raised inside the try and lowered in finally, so it returns to its old
  		 * value on the early returns and on any exception.
  		 */
  		private void startApplet() {
				if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStart");
				destroying = false;
				skipOpenAlt = false;

				try {						
					startDepth++;						
					// Parameters are reloaded before any of them is read, so the flags below see
					// the fresh values.
					if (AppUtil.needsParamReload(logTag)) initParams();
					// Set ACM download trigger
					if (acmDownloadPrompt!=null) {
						// When the parameter is absent, the download-prompt flag is cleared, while
						// the enabled and can-remove flags go back to their defaults. Flag 35 and
						// the resolution value keep whatever an earlier start left.
						FeatureFlags.set(27, parseBoolean(acmDownloadPrompt));						  	 
					}	
					else {
						FeatureFlags.clear(27);						  	 
					}
					if (acmDownloadPromptTrigger!=null) {
						AppUtil.setDownloadPromptTrigger(parseIntParam(acmDownloadPromptTrigger));
					} // if	

					// Learn current ACM values
					if (acmEnabled!=null) {
						FeatureFlags.set(25, parseBoolean(acmEnabled));						  	 
					}	
					else {
						FeatureFlags.setDefault(25);						  	 
					}
					if (acmCanRemoveCachedVersion!=null) {
						FeatureFlags.set(26, parseBoolean(acmCanRemoveCachedVersion));
					}	
					else {
						FeatureFlags.setDefault(26);						  						  	 	 
					}

					if (autoColdResolution != null) {						
						FeatureFlags.set(35, parseBoolean(autoColdResolution));
					} 

					if (coldTextResolution != null) {
						FeatureFlags.setValue(1, FontFactory.toResolution(parseIntParam(coldTextResolution))); 						 	
					} // if

					if (documentBaseFallback != null) Environment.setDocumentBaseFallback(documentBaseFallback);

					if (cachePath != null) AppUtil.initCache(cachePath, this, logTag); 

					Environment.setCodeBase(getCodeBase());
					Environment.applet = this;
					// restartRequired is static, so once any instance in this VM has removed the
					// local install, every later start only shows this message and then exits, or
					// just returns under noExit.
					if (restartRequired) 	{
						Log.d(logTag, "*** User did not restart all browser instances as requested before trying to use viewONE!");
						Log.d(logTag, "*** Re-promtping user (in English - because local langiage files have been removed)");
						AppUtil.showMessage("Please restart your browser!", (ProgressListener) null, logTag);
						try {
							if (AppUtil.noExit) {
								Log.d(logTag, "System Exit 5");
							}
							else {
								System.exit(0);
							} // else
						}
						catch(Exception e2) {}
						return;
					}  // if -- show restart error
					// In threaded mode the check result arrives later on another thread, so this
					// branch runs only if that thread has already finished.
					if (checkLocalCache()) {
						applyConfigParams();
						if (FeatureFlags.isSet(26))
						{
							if (AppUtil.isTrace())
							Log.d(logTag, "Local removal required....");

							// Branding is applied before the messages are loaded, so
							// ResourceSettings already carries it when the texts are fetched and
							// shown.
							applyBranding();

							ResourceLoader resourceHash = loadMessages();

							AppUtil.showMessage(
							         AppUtil.getMessage(684, logTag, resourceHash)+"\n"+
	            	         AppUtil.getMessage(685, logTag, resourceHash)+"\n"+   
	            	         AppUtil.getMessage(686, logTag, resourceHash)+"\n"+
	            	         AppUtil.getMessage(687, logTag, resourceHash)+"\n"+
	            	         AppUtil.getMessage(688, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(689, logTag, resourceHash)+"\n"+ 					
	                       AppUtil.getMessage(690, logTag, resourceHash)+"\n"+ 	
	            	         AppUtil.getMessage(691, logTag, resourceHash)
	            	           , 
							 (ProgressListener) null, logTag);

							removeLocalInstall();

							Log.d(logTag, "Requesting user restarts browser.");
							AppUtil.showMessage(AppUtil.getMessage(692, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(693, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(694, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(695, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(696, logTag, resourceHash)+"\n"+
	                       AppUtil.getMessage(697, logTag, resourceHash), (ProgressListener) null, logTag);
							// This must be set before exiting or returning, so a later start in
							// the same VM does not try the removal again.
							restartRequired = true;
							Log.d(logTag,"User clicked OK. Ending applet to permit restart.");
							LocalInstall.release(getCodeBase(), logTag); 
							try {
								if (AppUtil.noExit) {								
									Log.d(logTag, "System Exit 6");
								}
								else {
									System.exit(0);
								} // else
							}
							catch(Exception e) {} // System exit
							// Returning here skips the shutdown handler, the layout and the
							// activation below.
							return; // on uninstall -- no config loading
						}
						Log.d(logTag, "Unable to remove cached version due to ACMCanRemoveCachedVersion=FALSE");
						Log.d(logTag, "Continuing...");
					} // if -- local installation removal helper
					if (!destroying && !skipOpenAlt) {
						if (!disposed) {
							// The handler is only installed for appState 5 or 3 with shutdownHook
							// present. A failure is logged and start carries on.
							if (FeatureFlags.isSet(70) && ((appState == 5) || (appState == 3))) {
								if (AppUtil.isTrace() || FeatureFlags.isSet(131))Log.d(logTag, "Attempting to install IE shutdown handler");
								try {
									if (shutdownHook != null) {
										if (AppUtil.isTrace() || FeatureFlags.isSet(131))Log.d(logTag, "Setting IE shutdown handler on EP4");
										ExtensionRegistry container = new ExtensionRegistry(this);
										shutdownHook.setShutdownHandler(container);
									} // if
								}
								catch (Exception e) {
									if (AppUtil.isTrace() || FeatureFlags.isSet(131))Log.d(logTag, "Unable to install IE shutdown handler: "+e.getMessage());
								}
							} // if
						}
						else if (FeatureFlags.isSet(124) || FeatureFlags.isSet(131)) {
							Log.d(logTag, "Not installing IE shutdown handler, this is a quickstart instance");
						}
						if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartA");
						if (!layoutDeferred) {
							if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartB");
							// Saved bounds are reused only when the size is known and no parameter
							// reload is pending. A deferred layout always rebuilds the image.
							if (appletSize != null && (!AppUtil.needsParamReload(logTag))) {
								if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartD");																
								applyInnerBounds();
							}
							else {
								if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartC");							
								initializeImage(false);										
							}
						}
						else {
							if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartE1");																						
							initializeImage(false);
						} // else
					} // if				
					if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartF");
					// The document is activated only when logTag is a reserved name.
					if (document != null  && isReservedName(logTag)){
						document.activate();
					}
				} finally {
					if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartD");							  			
					startDepth--;
				} // finally 
				if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose)Log.d(logTag, "jiStartE2");										
      } // startApplet
        
			/**
			 * Tries the local file language + ".v1" first (for example "en" gives "en.v1"). The
			 * server copy is fetched only if the local read throws. A null local read leaves the
			 * loader empty.
			 */
			private ResourceLoader loadMessages() {
					String localeName = ResourceSettings.getLanguage(logTag);
					ResourceLoader resourceLoader = new ResourceLoader(logTag, "lanMessages");				
					String name = String.valueOf((new StringBuffer(String.valueOf(localeName)))
            .append(".").append("v1"));
          try {  // Try local resource first
            byte[] buff = LocalInstall.readFile(
                getCodeBase(), name,
                this, logTag
            );
            if (buff != null)  {
              if (AppUtil.extendedResources)resourceLoader.loadData(null, buff, null, false);
              else resourceLoader.load(null, buff, null);
            }
            else {                
					    Log.d(logTag, "Local translation " + localeName +" not loaded, using server messages.");              
            } // else 
          }
	     	 catch (Exception e) {
           try { // if still here use remote resource
            URL urlRef = new URL(getCodeBase(), name);
            byte[] buff = downloadBytes(urlRef, false);
            if (buff != null)  {
              // Server bytes go through decodeResource before loading; local bytes are loaded as
              // read.
              byte [] newBuff = AppUtil.decodeResource(buff, name, false,new TextUtil(), logTag);
              if (AppUtil.extendedResources)resourceLoader.loadData(null, newBuff, null, false);
              else resourceLoader.load(null, newBuff, null);              
            }
            else {
            	Log.d(logTag, "Server based, local translation " + localeName +" not loaded, using server messages.");
						} // else
          } catch (Exception notFound) { 
            	e.printStackTrace();
					}
        }  // if
        return resourceLoader;
			}

/**
 * Fetches the whole body at url into a byte array, or returns null if anything throws.
 * localuseonly is passed straight to AppUtil.openConnection.
 */
private final byte[] downloadBytes(URL url, boolean localuseonly) {
    try {
      int
        read,
        l,
        bufferSize = -1,
        fileSize;
      InputStream stream;
      boolean hasRandomData = false;

			URLConnection con = null; 
			con = AppUtil.openConnection(url, localuseonly, logTag);
      fileSize = con.getContentLength();
      stream = con.getInputStream();
      // Length unknown: read whatever is available until the stream runs dry
      if(fileSize < 0) {
        fileSize = stream.available();
        if(fileSize == 0)  {
          // Nothing is buffered yet, so one byte is read to block until data or end of stream
          // arrives. At end of stream fileSize becomes 0 and the result is an empty array.
          bufferSize = stream.read();
          if(bufferSize == -1)
            fileSize = 0;
          else  {
            fileSize = stream.available();
          }
        }
        hasRandomData = true;
      }
      l = fileSize;
      byte[] serverData = null;
			int simDelay = AppUtil.getSimulatedDelay();
      if(hasRandomData)  {
        byte temp[] = null;
        int singleByte = 0;
        Vector bytesList = new Vector();
        // A byte taken by the probe read must go first, or the result would lose its leading byte.
        if(bufferSize != -1)  {
          singleByte++;
          byte b2[] = new byte[1];
          b2[0] = (byte)bufferSize;
          bytesList.addElement(b2);
        }
        while(l > 0)  {
					if (simDelay > 0) {
        		Log.d(logTag, "> Net: Simulated delay(1) "+simDelay+" milliseconds: "+url);
        		AppUtil.simulateDelay(simDelay,3000, logTag);        		
        	}
          if(temp == null)
            temp = new byte[l];
          else
          if(temp.length < l)
            temp = new byte[l];
          read = stream.read(temp, 0, l);
          if(read < 0)
            break;
          singleByte += read;
          if(read > 0)  {
            byte b3[] = new byte[read];
            System.arraycopy(temp, 0, b3, 0, read);
            bytesList.addElement(b3);
            // The next chunk is sized by available(), so reading stops once it reports 0. The
            // result holds only what had arrived by then.
            l = stream.available();
          }
        }
        // singleByte counts every stored byte. For example, a probe byte plus chunks of 100 and 50
        // gives a 151-byte array, copied in arrival order.
        serverData = new byte[singleByte];
        int currByte = 0;
        while(bytesList.size() > 0)  {
          byte b5[] = (byte[])bytesList.elementAt(0);
          System.arraycopy(b5, 0, serverData, currByte, b5.length);
          currByte += b5.length;
          bytesList.removeElementAt(0);
        }
      } else  { 
        // With a known length the array is sized exactly. If the stream ends early, the unread
        // tail stays zero.
        serverData = new byte[fileSize];
        int m2 = 0;
        while(l > 0)  {
      			if (simDelay > 0) {
        			Log.d(logTag, "> Net: Simulated delay(2) "+simDelay+" milliseconds: "+url);
        			AppUtil.simulateDelay(simDelay, 3001, logTag);        		
        		}
          read = stream.read(serverData, m2, l);
          if(read < 0)
            break;
          m2 += read;
         
          l -= read;
        }
      }
      stream.close();
      return serverData;
    }
    catch (Exception e) { 
    	e.printStackTrace();
    	return null;
    }
} // downloadBytes

/**
 * Does nothing when no lock exists. Failures are printed, never thrown.
 */
private final void unlockCommand() {
	try {
		if (commandLock != null) {
			if (AppUtil.isTrace() || AppUtil.traceAll || AppUtil.traceVerbose || AppUtil.isTraceLock())Log.d(logTag, "Unlocking lockCommand");
  		commandLock.release();
			if (AppUtil.isTrace()  || AppUtil.traceAll || AppUtil.traceVerbose || AppUtil.isTraceLock()) Log.d(logTag, "Unlocked lockCommand");				 
  	}
 	} catch (Exception e) {
 		e.printStackTrace();
 	} 
} // unlockCommand

/**
 * Does nothing when no queue lock exists. Failures are printed, never thrown.
 */
private final void releaseSecondaryLock(){
	try {
		if (commandQueue != null) {
  		commandQueue.release();	
		}						 								
 	} catch (Exception e) {
 		e.printStackTrace();
 	} 
}

private final void flushDocument() {
	try {
	  if (document != null) {	
	  	document.flush();
	  }	
	} catch (Exception e) {}
} // flushDocument

/**
 * The flag-239 settings run after the alternate branding and overwrite its company, product, URL
 * and support.
 */
private final void applyBranding() {

	if	((altBranding != null) && parseBoolean(altBranding))
	{
		brandCompany = "Acme Holdings";
		if (altBrandingCode != null) {
			brandProduct = ProductNames.nameFor(parseIntParam(altBrandingCode));
		}
		else {
   		brandProduct = "Imaging Client";
		}
		brandUrl = "http://support.acme.example";
		brandSupport = "";
		ResourceSettings.useTranslations(true);	
	} // if	
	
	if(FeatureFlags.isSet(239)) {
		AppUtil.buttonFile1 = "vnbt1.v1";
		AppUtil.buttonFile2 = "vnbt2.v1";
		AppUtil.buttonFile3 = "vnbt3.v1";
		AppUtil.buttonFile4 = "vnbt4.v1";
	  brandProduct    = "Page Explorer";
		brandCompany = "Globex Partners";
		brandUrl = "http://connect.globex.example";
		brandSupport = "support@globex.example";
		ResourceSettings.useTranslations(true);	
	}
	// Only non-null values are pushed, so any setting already in ResourceSettings stays when its
	// field is null.
	if (brandCompany != null) ResourceSettings.setCompany(brandCompany);
	if (brandProduct != null) ResourceSettings.setProduct(brandProduct);
	if (brandUrl != null) ResourceSettings.setUrl(brandUrl);
	if (brandSupport != null) ResourceSettings.setSupport(brandSupport);		
}

/**
 * Each parameter changes its flag only when present. An exception from any step ends the method
 * quietly and leaves the later settings unapplied.
 */
private final void applyConfigParams() {
try {
		if (acmRemove != null) FeatureFlags.set(36, parseBoolean(acmRemove));
		if (acmRedirect != null) FeatureFlags.set(78, parseBoolean(acmRedirect));
		if (traceNet != null) AppUtil.setTraceNet(parseBoolean(traceNet));
		if (tracePerformance != null) {
			 FeatureFlags.set(159, parseBoolean(tracePerformance));
		} // if
		if (traceFocus != null) {
  			FeatureFlags.set(102, parseBoolean(traceFocus));
		} // if
		applyIntParam(168, "traceScrollbar");
		if (traceDecomp != null) {
			FeatureFlags.set(89, parseBoolean(traceDecomp));
  	} // if
  	if (traceAnnotManagement != null) {
    		FeatureFlags.set(145, parseBoolean(traceAnnotManagement));
  	} // if		
  	if (tracePro != null) {
   		FeatureFlags.set(37, parseBoolean(tracePro));
   	} // if
  	if (traceFNSecurity != null) {
    		FeatureFlags.set(57, parseBoolean(traceFNSecurity));
  	} // if
  	if (traceFile != null) {
  		FeatureFlags.set(84, parseBoolean(traceFile));
  	} // if
  	if (traceDir != null) {
      FeatureFlags.set(4, parseBoolean(traceDir));
   	} // if
  	if (traceKeys != null) { 
   		FeatureFlags.set(34, parseBoolean(traceKeys));
  	} // if
  	if (tracePrint != null) { 
  		FeatureFlags.set(40, parseBoolean(tracePrint));
  	} // if
  	if (traceJavascript != null) { 
    	FeatureFlags.set(6, parseBoolean(traceJavascript));
  	} // if
  	if (traceQuickStart != null) {
    	FeatureFlags.set(105, parseBoolean(traceQuickStart));
  	} // if
  	if (traceFilter != null) { 
    		FeatureFlags.set(5, parseBoolean(traceFilter));    			 				  			
  	} // if
  	if (tracePdfDecoderCommands != null) { 
    		FeatureFlags.set(284, parseBoolean(tracePdfDecoderCommands));    			 				  			
  	} // if
  	if (traceBurn != null) {
    		FeatureFlags.set(126, parseBoolean(traceBurn));
  	} // if
  	if (tracePrefetch != null) {
      AppUtil.setTracePrefetch(parseBoolean(tracePrefetch));
   	} // if
  	if (tracePaint != null) {
   		AppUtil.setTracePaint(parseBoolean(tracePaint));
  	} // if
  	if (traceTime != null) {
  		AppUtil.setTraceTime(parseBoolean(traceTime));
  	} // if	
  	// Unlike the others, flag 95 is forced off when this parameter is absent.
  	if (traceResizable != null) {
  		FeatureFlags.set(95, parseBoolean(traceResizable));
  	} else {
			FeatureFlags.set(95, false);
		} // else
  } catch (Exception e) { } // catch
}  // applyConfigParams

} // class jiApplet
