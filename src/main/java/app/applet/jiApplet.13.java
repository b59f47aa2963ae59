package app.applet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.FileOutputStream;
import java.net.URL;

import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.io.Log;
import ji.io.PrefReader;
import ji.res.Resources;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

public class jiApplet extends jiAppletContainer implements
		ActionHandler
{

	private int statusCode = 0;

	private int annotationCount = 0;
	private Window hostWindow = null;
	DocumentPanel document = null;

	private String appletName = null;
	private String altDocumentPath = null;
	private String acmRemove = null;
	private String cachedCode = null;
	private String border = null;
	private String errorText = null;
	private String defaultTransformDoc = null;
	private String extraInfo = null;
	private String cacheDir2 = null;
	private String cookieDomain = null;

	private String extraInfo4 = null;
	private String extraInfo5 = null;
	private String extraInfo6 = null;
	private String extraInfo7 = null;
	private String extraInfo8 = null;
	private String extraInfo9 = null;

	private String labelOne = null;
	private String labelThree = null;
	private String statusText = null;
	private String cachedValue = null;
	private String intSpecI = null;
	private String intSpecJ = null;
	private String tagValue5 = null;
	private String tagValue6 = null;
	private String toolbarText = null;
	private String boolSpecA = null;
	private String boolSpecB = null;

	private static boolean startRequested = false;

	private static int debugLevel = 0;
	private static int iIndex = 0;

	String logTag = null;

	// With rootdir= the viewer walks a directory tree and test-loads every file,
	// otherwise it opens the viewer in its own frame.
	public static void main(String[] args)
	{
		// Each call gets its own id, "-ap0", "-ap1" and so on, which tags every log line and
		// setting of this instance.
		String iid = "-ap" + (iIndex++);
		AppUtil.registerInstance(new Integer(0), iid);
		AppUtil.initialize(iid);
		AppUtil.initDefaults();

		if (startRequested)
		{
			AppUtil.setDebugMode(true);
			Log.e(iid, "Start1");
		}

		try
		{
			String listFile = null;
			String logFile = null;
			String rootDir = null;
			String resourceDir = null;

			if (args != null && args.length > 0)
			{

				// debug= is looked for from args[1] onward, because args[0] is kept for res= or a
				// document path. The first match wins.
				for (int ctr = 1; ctr < args.length; ctr++)
				{
					String temp = args[ctr];
					if (temp.startsWith("debug="))
					{
						debugLevel = AppUtil.parseInt(temp.substring(6), 0);
						break;
					}
				}

			}

			if (args != null && args.length > 0)
			{

				// All option values are cut from the lowercased argument, so the resulting paths
				// are lower case.
				String temp = args[0].toLowerCase();
				if (temp.startsWith("res="))
				{
					resourceDir = temp.substring(4);
				}

				// Positions are fixed: listfile= must be args[1], rootdir= args[2] and logfile=
				// args[3]. None of them is read with fewer than three arguments.
				if (args.length > 2)
				{
					String args1 = args[1].toLowerCase();
					String args2 = args[2].toLowerCase();
					if (args1.startsWith("listfile="))
					{
						listFile = args1.substring(9);

					}

					if (args.length > 3)
					{
						String args3 = args[3].toLowerCase();
						if (args3.startsWith("logfile="))
						{
							logFile = args3.substring(8);
						}
					}

					// A rootdir= value switches main to the directory walk instead of the window.
					if (args2.startsWith("rootdir="))
					{
						rootDir = args2.substring(8);

						Log.d(iid, " ");
						Log.d(iid, " - viewONE image search and test -");
						Log.d(iid, " ");
						Log.d(iid, "Using resource directory : " + resourceDir);
						Log.d(iid, "Using listfile : " + listFile);
						Log.d(iid, "Using rootdir : " + rootDir);

						if (logFile != null)
						{
							Log.d(iid, "Using logfile : " + logFile);

						}
					}
				}

			}

			String forceMode = null;

			// Only levels 1, 2 and 4 preset flags; any other level leaves the defaults.
			if (debugLevel == 1)
			{
				// Debug defaults
				FeatureFlags.setFlag(206, true);
				FeatureFlags.setFlag(237, true);
			}
			else if (debugLevel == 2)
			{

				FeatureFlags.setFlag(7, true);
				FeatureFlags.setFlag(59);
				FeatureFlags.setFlag(115);
			}
			else if (debugLevel == 4)
			{
				// Debug defaults
				FeatureFlags.setFlag(237, true);
				FeatureFlags.setFlag(6, "pro");
				FeatureFlags.setFlag(7, true);
			}

			if (debugLevel == 1)
			{
			}

			// Both the walk and the window use this panel, so it is built before the branch.
			DocumentPanel viewONE = new DocumentPanel(false, null, null, resourceDir,
					null, forceMode, iid, false);
			viewONE.setAllowSave(true);
			if (debugLevel == 1)
			{
			}

			viewONE.enableAllIntelligentZoom(true);

			if (rootDir != null)
			{
				Log.d(iid, " ");
				Log.d(iid, "Starting...");

				ByteSink walkLog = null;

				if (logFile != null)
				{
					try
					{
						// The old log is removed first so each run starts a new one. A failure,
						// such as a missing file, is ignored.
						ByteSink.deleteFile(logFile, iid);
					}
					catch (Exception exo)
					{
						// ignore
					}
					try
					{
						// If the log cannot be opened, the process exits unless noSystemExit is
						// set. In that case the walk goes on with walkLog left null.
						walkLog = new ByteSink(logFile, true, false, 0, false,
								viewONE, iid);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (AppUtil.noSystemExit)
						{
							Log.d(iid, "System Exit 5");
						}
						else
						{
							System.exit(0);
						}

					}

				}

				FileOutputStream listStream = null;

				if (listFile != null)
				{

					try
					{
						// Opened in append mode, so failure lists from earlier runs are kept.
						listStream = new FileOutputStream(listFile, true);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();

						if (AppUtil.noSystemExit)
						{
							Log.d(iid, "System Exit 7");
						}
						else
						{
							System.exit(0);
						}
					}

				}

				int totalFiles = 0;
				int totalFolders = 0;
				int totalFilesFailed = 0;
				int totalImagesFailed = 0;

				long startTime = System.currentTimeMillis();
				long timeOK = 0;
				long timeFailed = 0;
				long timeOther = 0;
				int totalImages = 0;

				// The viewer must start before any file is tried. If it does not, only the summary
				// is written.
				if (!viewONE.openDocument((ActionHandler) null))
				{
					Log.d(iid, "Problem starting.");
				}
				else
				{
					Log.d(iid, "Started OK...");
					Log.d(iid, " ");

					if (walkLog != null)
					{
						Log.d(iid, "Working...");
						logMessage(iid, walkLog, "Searching...");
					}
					else
					{
						Log.d(iid, "Searching...");
					}
					logMessage(iid, walkLog, " ");

					// Breadth-first walk: folders are taken from the front of toProcess and new
					// subfolders go on the back. toDiff holds only the files of the current folder
					// and is emptied before the next folder starts.
					ItemMap toProcess = new ItemMap("jiApplet3");
					ItemMap toDiff = new ItemMap("jiApplet4");
					// Counted as one folder before the walk begins.
					toProcess.add(rootDir);

					String separator = AppUtil.getFileSeparator(iid);

					totalFolders = 1;

					// Time limit of 10 s, used for each document load and for each further page.
					int nMilliseconds = 1000 * 10;

					String emptyText = "";

					DocumentPanel.setGlobalFlag2(false);

					// Reset here so the total time excludes viewer startup.
					startTime = System.currentTimeMillis();

					while (toProcess.size() > 0)
					{

						logMessage(iid, walkLog, " ");

						int subFoldersInFolder = 0;
						int filesInFolder = 0;

						String folder = (String) toProcess.get(0);
						toProcess.remove(0);

						String filenameS[] = ByteSink.listFiles(folder, iid);

						if (filenameS != null)
						{

							// Sub folders are queued for later, files are queued for loading
							for (int k = 0; k < filenameS.length; k++)
							{

								String filename = folder + separator + filenameS[k];

								if (ByteSink.isDirectory(filename, iid))
								{

									totalFolders++;
									subFoldersInFolder++;

									toProcess.add(filename);
								}
								else
								{
									totalFiles++;
									totalImages++;
									filesInFolder++;

									toDiff.add(filename);

								}

							}

							logMessage(iid, walkLog, "---Directory--- ");
							logMessage(iid, walkLog, " ");

							logMessage(iid, walkLog,
									"" + folder + " : " + subFoldersInFolder
											+ " subdirectories");
							logMessage(iid, walkLog, "" + folder + " : "
									+ filesInFolder + " files");

							if (walkLog != null)
							{

								Log.d(iid, " ");
								Log.d(iid, "---Directory--- ");
								Log.d(iid, " ");
								Log.d(iid, "" + folder + " : " + subFoldersInFolder
										+ " subdirectories");
								Log.d(iid, "" + folder + " : " + filesInFolder
										+ " files");

							}

							logMessage(iid, walkLog, " ");

							int currentDiff = 0;
							int progressCount = 0;

							while (toDiff.size() > 0)
							{
								String targetS = (String) toDiff.get(0);
								toDiff.remove(0);

								if (!AppUtil.isIgnoredFile(targetS))
								{
									int attempts = 0;

									long st1 = System.currentTimeMillis();

									viewONE.openDocument(targetS, 1);

									// Wait until the document has loaded or the time limit is passed
									int ipassed = 0;
									try
									{
										do
										{
											if (viewONE.isLoadFinished())
											{
												break;
											}

											Thread.sleep(100);

											ipassed += 100;
										}
										while (ipassed <= nMilliseconds);
									}
									catch (Exception ex)
									{
									}

									boolean bOk;
									String sMess;
									// A timeout is known only by ipassed going past the limit, so
									// this test must match the loop condition above.
									if (ipassed > nMilliseconds)
									{
										bOk = false;
										sMess = "failed to load";
									}
									else
									{
										bOk = viewONE.isLoadOk();
										sMess = DocumentPanel.getLastError();
									}

									if (bOk)
									{

										timeOK += (System.currentTimeMillis() - st1);

										if ((viewONE.getPageCount() > 1))
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1) + ": "
															+ targetS + " ("
															+ viewONE.getPageCount()
															+ " pages)");
										}
										else
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1) + ": "
															+ targetS);
										}

										if ((viewONE.getPageCount() > 1))
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1)
															+ ": OK Page 1");

											// Check the remaining pages one by one
											for (int page = 1; page < viewONE.getPageCount(); page++)
											{
												totalImages++;

												long st2 = System.currentTimeMillis();

												// gotoPage is 1-based while page starts at 1, so the
												// second page is asked for first.
												viewONE.gotoPage(page + 1);

												int pageWait = 0;
												// This sleep is outside any inner try, so an
												// interrupt here is caught by the outer handler of
												// main and ends the whole run.
												while (!viewONE.isPageLoaded())
												{
													Thread.sleep(100);
													pageWait += 100;
													if (pageWait > nMilliseconds)
													{
														break;
													}
												}

												boolean pageOk;
												String pageMess;
												if (pageWait > nMilliseconds)
												{
													pageOk = false;
													pageMess = "page " + (page + 1) + " failed to load";
												}
												else
												{
													pageOk = viewONE.isLoadOk();
													pageMess = DocumentPanel.getLastError();
												}

												// The first failed page stops the checks for this
												// file. The file counts as failed once, and its
												// later pages are not counted as images.
												if (!pageOk)
												{
													timeFailed += (System.currentTimeMillis() - st2);

													totalFilesFailed++;
													totalImagesFailed++;

													logMessage(iid, walkLog,
															String.valueOf(currentDiff + 1)
																	+ ": FAILED PAGE + " + (page + 1)
																	+ " (" + pageMess + ")");

													if (listStream != null)
													{
														// Each line is numbered by the running failure count
														// and ends in CRLF.
														listStream.write((String.valueOf(totalFilesFailed)
																+ ": <PAGE " + (page + 1) + " " + targetS
																+ "> (" + pageMess + ")" + "\r\n").getBytes());
													}
													break;
												}

												timeOK += (System.currentTimeMillis() - st2);

												logMessage(iid, walkLog,
														String.valueOf(currentDiff + 1)
																+ ": OK Page " + (page + 1));
											}
										}
										else
										{
											logMessage(iid, walkLog,
													String.valueOf(currentDiff + 1)
															+ ": OK");
										}
									}
									else
									{
										logMessage(iid, walkLog,
												String.valueOf(currentDiff + 1) + ": "
														+ targetS);

										timeFailed = timeFailed
												+ (System.currentTimeMillis() - st1);

										totalFilesFailed++;
										totalImagesFailed++;

										logMessage(iid, walkLog,
												String.valueOf(currentDiff + 1)
														+ ": FAILED (" + sMess + ")");

										if (listStream != null)
										{
											listStream.write((String.valueOf(totalFilesFailed)
													+ ": " + "<" + targetS + "> (" + sMess + ")" + "\r\n").getBytes());
										}

									}

									// Only files that are not ignored advance currentDiff, but
									// filesInFolder counts every file, so the progress line can
									// stop short of its total.
									currentDiff++;

									// Report progress every ten files
									if (++progressCount > 9)
									{
										progressCount = 0;
										Log.d(iid, currentDiff + " of " + filesInFolder
												+ " processed (" + totalFilesFailed
												+ " failed so far)");
									}

									// Closed after every file so the next openDocument starts
									// empty.
									viewONE.closeDocument();
								}
							}

							logMessage(iid, walkLog, " ");

						}
						else
						{
							// listFiles returned null, so the folder is reported with zero entries
							// and nothing is queued.
							logMessage(iid, walkLog, "" + folder + " : " + 0
									+ " subdirectories");
							logMessage(iid, walkLog, "" + folder + " : " + 0 + " files");

						}
					}
				}

				logMessage(iid, walkLog, " ");

				// Whole seconds; fractions are dropped.
				long timer = (System.currentTimeMillis() - startTime) / 1000;

				logMessage(iid, walkLog, "Complete.");
				logMessage(iid, walkLog, " ");
				logMessage(iid, walkLog, "Total directories processed : "
						+ totalFolders);
				logMessage(iid, walkLog, "Total files processed: " + totalFiles);
				logMessage(iid, walkLog, "Total files OK: "
						+ (totalFiles - totalFilesFailed));
				logMessage(iid, walkLog, "Total images processed: "
						+ totalImages);
				logMessage(iid, walkLog, "Total images OK: "
						+ (totalImages - totalImagesFailed));
				logMessage(iid, walkLog, "Total files failed: "
						+ totalFilesFailed);
				logMessage(iid, walkLog, "Total images failed: "
						+ totalImagesFailed);
				logMessage(iid, walkLog, "Total time taken : " + timer
						+ " seconds");
				logMessage(iid, walkLog, "Total time processing OK images: "
						+ (timeOK / 1000) + " seconds");
				logMessage(iid, walkLog, "Total time processing failed images: "
						+ (timeFailed / 1000) + " seconds");

				if (totalImages - totalImagesFailed > 0)
				{
					// Integer division runs before the conversion to double, so averages are cut
					// to whole milliseconds. For example, timeOK 2500 over 3 images gives 833,
					// shown as 0.833 seconds. The guard above avoids division by zero.
					logMessage(iid, walkLog, "Average time per OK image: "
							+ ((double) (timeOK
									/ (totalImages - totalImagesFailed)) / 1000d)
							+ " seconds");
				}
				if (totalImagesFailed > 0)
				{
					logMessage(iid, walkLog, "Average time per failed image: "
							+ ((double) (timeFailed / totalImagesFailed) / 1000d)
							+ " seconds");
				}

				if (walkLog != null)
				{
					Log.d(iid, "Complete.");
					Log.d(iid, " ");
					Log.d(iid, "Total directories processed : " + totalFolders);
					Log.d(iid, "Total files processed: " + totalFiles);
					Log.d(iid, "Total files OK: "
							+ (totalFiles - totalFilesFailed));
					Log.d(iid, "Total images processed: " + totalImages);
					Log.d(iid, "Total images OK: "
							+ (totalImages - totalImagesFailed));
					Log.d(iid, "Total files failed: " + totalFilesFailed);
					Log.d(iid, "Total images failed: " + totalImagesFailed);
					Log.d(iid, "Total time taken : " + timer + " seconds");
					Log.d(iid, "Total time processing OK images: "
							+ (timeOK / 1000) + " seconds");
					Log.d(iid, "Total time processing failed images: "
							+ (timeFailed / 1000) + " seconds");
					if (totalImages - totalImagesFailed > 0)
					{
						Log
								.d(iid,
										"Average time per OK image: "
												+ ((double) (timeOK / (totalImages - totalImagesFailed)) / 1000d)
												+ " seconds");
					}
					if (totalImagesFailed > 0)
					{
						Log.d(iid, "Average time per failed image: "
								+ ((double) (timeFailed / totalImagesFailed) / 1000d)
								+ " seconds");
					}
				}

				Log.d(iid, " ");

				try
				{
					if (walkLog != null)
					{
						walkLog.close(viewONE);
					}
				}
				catch (Exception ex)
				{
				}

				try
				{
					if (listStream != null)
					{
						listStream.close();
					}
				}
				catch (Exception sdf)
				{
				}

				try
				{
					viewONE.shutdownViewer();
					viewONE.releaseResources();
					viewONE = null;
				}
				catch (Exception e)
				{
				}

				// With noSystemExit set, execution falls through and opens the viewer window as
				// well.
				if (AppUtil.noSystemExit)
				{
					Log.d(iid, "System Exit 8");
				}
				else
				{
					System.exit(0);
				}
			}

			String s_ = Resources.getProductName();

			ProgramWindow applet1 = new ProgramWindow(s_, viewONE, iid);
			Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();

			applet1.getContentPanel().setLayout(new BorderLayout());
			viewONE.setStandaloneMode(true, true);

			PrefReader prefs = new PrefReader(iid);

			Rectangle rB = prefs.getWindowBounds(viewONE);
			if (rB == null)
			{
				// No stored bounds: centre a window of half the screen size
				final int size0 = scr.width / 2;
				final int size1 = scr.height / 2;

				rB = new Rectangle((scr.width - size0) / 2,
						-20 + (scr.height - size1) / 2, size0, size1);
			}

			applet1.setBounds(rB.x, rB.y, rB.width, rB.height);
			applet1.getContentPanel().add(viewONE, "Center");
			viewONE.setMagnifyState(true);
			viewONE.setZoom100State(true);
			viewONE.setFlipState(true);
			viewONE.setClipboardState(true);

			AppUtil.setApplicationMode(true);

			FeatureFlags.setFlag(2);
			viewONE.openDocument((ActionHandler) null);
			viewONE.refreshAnnotationState();

			applet1.setVisible(true);

			// Unless isLocked() holds, the window is disposed and the process exits.
			if (viewONE.isLocked())
			{

				if (viewONE.isModified())
				{
					applet1.setTitle(s_ + " - " + AppUtil.getString(81, iid));
				}

				if (args != null && args.length > 0)
				{
					// Tested on the argument as given. With res= the document comes from the first
					// file= argument; otherwise args[0] itself is opened.
					if (args[0].startsWith("res="))
					{
						for (int kkk = 1; kkk < args.length; kkk++)
						{
							String temp = args[kkk];
							if (temp.startsWith("file="))
							{
								viewONE.openDocument(temp.substring(5),
										1);
								break;
							}

						}
					}
					else
					{
						viewONE.openDocument(args[0], 1);
					}
				}

				if (debugLevel == 1)
				{
					String[] testImages = new String[9];
					testImages[0] = "image:v1t.bmp";
					testImages[1] = "image:v1.bmp";
					testImages[2] = "image:v1tmono.bmp";
					testImages[3] = "image:manualp1.jpg";
					testImages[4] = "some text1<n>line2";
					testImages[5] = "image:http://fileserver.example/SampleDemo/docs/filenet/signature1.tif";
					testImages[6] = "image:http://fileserver.example/SampleDemo/docs/filenet/sig.tif";
					testImages[7] = "image:http://fileserver2.example/userA/docs/mixed/signature.tif";
					testImages[8] = "image:http://fileserver2.example/userA/docs/mixed/sample2.tif";
					String[] watermarks = new String[3];
					watermarks[0] = "<Watermark - 4 bit trans><white>";
					watermarks[1] = "<ViewONE Watermark><white>";
					watermarks[2] = "<ViewONE Watermark - 1 bit trans><white>";
					viewONE.setTitle("test");
					AppUtil.setTraceMode(true);
					FeatureFlags.setFlag(235, true);
					FeatureFlags.setFlag(234, true);
					AppUtil.extendedTrace = true;
					viewONE.setViewMode(1);
					FeatureFlags.setFlag(247, true);
					viewONE.openDocument("D:/images/big.tif", 2);
					if (viewONE.getCurrentDocument() == null)
					{
						FeatureFlags.setFlag(2);
						viewONE.refreshButtons();
						viewONE.relayout();
					}
				}
				else if (debugLevel == 2)
				{
					FeatureFlags.setFlag(137, true);
					viewONE.setStandaloneMode(true, true);
					viewONE.setNameOverride("redact {burnable=true}");
					viewONE.openDocument("http://localhost:8080/burner/burner?file=pdf.pdf", 1);
				}
				else if (debugLevel == 4)
				{
					viewONE.setVerbose(true);
					FeatureFlags.setFlag(188, true);
					viewONE.setPermission(24, true);
					FeatureFlags.setFlag(79, true);
					String coldField1 = "";
					String coldField2 = "";
					String coldField3 = "";
					String coldField4 = "";
					String coldField5 = "";
					String coldField6 = "";
					String coldField7 = "";
					String coldField8 = "";
					String coldField9 = "";
					String coldField10 = "";
					String coldPage1 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_1.FOB";
					String coldPage2 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_2.FOB";
					String coldPage3 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_3.FOB";
					String coldPage4 = "http://fileserver2.example/userB/docs/COLD/doc42/1416082180_4.FOB";
					viewONE.openDocument(new URL("http://fileserver.example/userB/Java/doctypes/docs/spiro2.ps"), 1);
					if (viewONE.getCurrentDocument() == null)
					{
						FeatureFlags.setFlag(2);
						viewONE.refreshButtons();
						viewONE.relayout();
					}
				}
				else
				{
					FeatureFlags.setFlag(2);
					viewONE.refreshButtons();
					viewONE.relayout();
				}

			}
			else
			{

				applet1.setVisible(false);
				try
				{
					applet1.removeNotify();
					applet1.dispose();
				}
				catch (Exception q)
				{
				}
				Log.d(iid, "Start error: " + viewONE.getTitle());
				if (AppUtil.noSystemExit)
				{
					Log.d(iid, "System Exit 9");
				}
				else
				{
					System.exit(0);
				}

			}

		}
		catch (Exception err)
		{

			err.printStackTrace();
		}

	}

	/**
	 * Logs the message and shows it on document. Any exception is swallowed, so reporting never
	 * throws to the caller.
	 */
	private final void reportJsPrivilegeError(String methodCall)
	{
		try
		{
			String der = "You do not have sufficient privileges to call the "
					+ methodCall + "() Javascript method.";
			Log.d(logTag, der);
			AppUtil.showMessage(der, document, logTag);
		}
		catch (Exception e)
		{
		}
	}

}
