package app.annotate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.Theme;
import ji.awt.Tokenizer;
import ji.document.DocumentPanel;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.io.Log;
import ji.net.ConnectionErrors;
import ji.secure.AccessRights;
import ji.secure.SecurityDefaults;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.HttpUpload;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;
import ji.zip.Gzip;

public class AnnotationDialog
{
	private static Object lock = new Object();
	private AnnotationContext host;
	private boolean dirty2 = false;
	private boolean editable = false;
	static int instanceCount = 0;
	private Theme annotationTheme = null;
	private int arrowLength = 40;
	private int cachedY = 0;
	private boolean autoScale = false;
	private int markerWidth = 0;
	private static int sleepInterval = 100;
	private boolean polygonMode = false;
	private int offsetY2 = 0;
	private boolean sendFailed = false;
	private ItemMap annotations = new ItemMap("jiAnnotate1");
	private DocumentReader store = null;
	private AnnotationEncoder encoder = null;
	private ChoiceListener itemListener = null;
	private Label statusLabel = null;
	private Label statusLabel2 = null;
	private static String annotationId = null;
	private String defaultValue = null;
	private String logName = null;
	private String errorText = null;
	private int customPropertyIndex = 0;
	private int editMode2 = 0;
	private boolean dirty3 = false;
	private ItemMap bindings = null;
	/**
	 * Encodes the annotations, gzips them if document flag 17 is set, and sends them by servlet
	 * stream or POST. It then reads the status header and the reply body, and applies any
	 * server-assigned IDs. Document task 24 or 25 always fires at the end, and the return value
	 * matches it.
	 */
	private final boolean sendAnnotations(AnnotationSet updatedForPages,URL url,String send,String mimeFormat,DocumentPanel doc,ProgressListener progress,String currentEncoding,boolean alwaysUseErrorStream,String fileName,boolean emptyResponseAllowed,boolean[] allowExt,boolean[] ageAllowed)
	{
		boolean success = true;
		String type = null;
		String urlName = null;
		boolean sendMethod = true;
		HttpUpload socket = null;
		boolean getAsPost = AppUtil.isGetAsPost();
		try
		{
			if(AppUtil.isDebug())
			{
				Log.write(logName,"Sending annotations encoding : "+currentEncoding);
			}
			if(annotations!=null)
			{
				// Only a value starting with "post", in any case, selects POST. A null or any
				// other value keeps the servlet stream.
				if(send!=null)
				{
					if(send.toLowerCase().startsWith("post"))
					{
						sendMethod = false;
					}
				}
				if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						Log.write(logName,"Sending annotations to servlet "+url);
					}
					else
					{
						Log.write(logName,"Sending annotations using POST "+url);
					}
				}
				postMessage(progress,localize(487)+"...");
				byte[] bi = encodeAnnotations(updatedForPages,doc,doc,false,allowExt,currentEncoding,alwaysUseErrorStream,true,ageAllowed);
				if(doc.getFlag(17))
				{
					// Compression must happen before the HttpUpload is built, because bi.length is
					// passed as the content length.
					bi = Gzip.compress(bi);
					if(FeatureFlags.isSet(253))
					{
						Log.write(logName,"Annotation Data is being sent with a GZIP content encoding.");
						Log.write(logName,"GZipped Data: \n"+new String(bi) );
					}
				}
				socket = new HttpUpload(url,logName,sendMethod,bi.length,doc,doc.getFlag(17));
				String message = localize(1100) + "...";
				DocumentCommand update = new DocumentCommand(doc,17,message);
				update.setIndeterminate(true);
				update.setValue(0);
				update.setText(message);
				postEvent(progress,update);
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Sending total of "+bi.length+" bytes...");
				}
				if(sendMethod==true)
				{
					socket.send(progress,bi);
				}
				else
				{
					// Escaped GET handling needs both global escaping and an escaped document.
					boolean acceptsGet = (AppUtil.isEscaping() && doc.isEscaped());
					socket.post(progress,bi,acceptsGet,getAsPost,currentEncoding,fileName,doc.getFlag(17));
				}
				String responseN = "";
				message = localize(1091) + "...";
				update = new DocumentCommand(doc,17,message);
				update.setIndeterminate(true);
				update.setValue(0);
				update.setText(message);
				postEvent(progress,update);
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Waiting for reply...");
				}
				String response = socket.readHeader();
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Header response: "+response);
				}
				String data = null;
				String keyword2 = null;
				boolean errorsFound = true;
				if(response!=null)
				{
					data = HttpUpload.parseResponse(response);
				}
				// a non-empty status in the header that is not a success marks the save as failed
				errorsFound = (data == null) ? false : true;
				// A null header, an empty status, or a success status all count as no error.
				if(data!=null)
				{
					errorsFound = (data.equals("")) ? false : errorsFound;
					errorsFound = HttpUpload.isSuccess(data) ? false : errorsFound;
				}
				// The reply body is read only when the header did not already report a failure.
				if(errorsFound==false)
				{
					try
					{
						response = socket.readReply(1024);
					}
					catch(IOException e)
					{
						String error = socket.getConnection().getHeaderField(0);
						if(error!=null)
						{
							throw new IOException("Error saving annotations, server returned: "+error);
						}
						else
						{
							throw new IOException("Error saving annotations");
						}
					}
					if(AppUtil.isDebug())
					{
						Log.write(logName,"Response3: "+response);
					}
					if(response!=null)
					{
						// An HTML page in the reply is treated as a plain success.
						if(response.toLowerCase().indexOf("doctype html")>=0)
						{
							response = "<ok>";
						}
						if(AppUtil.isDebug())
						{
							Log.write(logName,"Response4: "+response);
						}
						// A reply starting "RESPONSE" carries ID replacements, one "key=value"
						// pair per <N> tag, ended by a "status" key.
						if(response.toUpperCase().startsWith("RESPONSE"))
						{
							if(AppUtil.isDebug())
							{
								Log.write(logName,"Replacing FileNET ID's");
							}
							boolean finished = false;
							int n = 0;
							// skip past response tag
							while(finished==false)
							{
								// n is moved to two past the tag start, so n+1 is the character
								// right after "<N>". Tags followed by '#' are skipped.
								n = response.indexOf("<N>",n+1);
								n+=2;
								if(n!=-1) 
								{
									// skip ID TAG eg <N>#56
									finished = (response.charAt(n+1)=='#') ? false : true;
								}
								else
								{
									finished = true;
								}
							}	
							// idList starts right after the first <N> tag not followed by '#'.
							String idList = response.substring(n+1);
							int st = 0;
							int p = 0;
							finished = false;
							// For example, "a=b<N>c=d<N>status=ok" gives replaceId(a,b) and
							// replaceId(c,d), then stops. The loop also ends on the last pair or
							// when no '=' remains.
							while(finished==false)
							{
								p = idList.indexOf('=', st);
								n = idList.indexOf("<N>",st);
								if(p!=-1)
								{
									String keyword = idList.substring(st,p).trim();
									if(keyword.toLowerCase().equals("status"))
									{
										finished = true;
									}
									else
									{
										String value;
										if(n!=-1)
										{
											value = idList.substring(p + 1,n).trim();
										}
										else
										{
											value = idList.substring(p + 1).trim();
											finished = true;
										}
										// A pair with an empty value leaves the old ID in place.
										if(value.length() > 0)
										{
											replaceId(keyword,value,updatedForPages);
										}
										// The 3 skips the characters of the "<N>" tag.
										st = n + 3;
									}
								}
								else
								{
									finished = true;
								}
							}
						}
						else
						{
							// Any other reply is read as a status: empty or success clears the
							// error.
							data = HttpUpload.parseResponse(response);
							if(AppUtil.isDebug())
							{
								Log.write(logName,"Response5: "+data);
							}
							errorsFound = (data.equals("")) ? false : true;
							errorsFound = HttpUpload.isSuccess(data) ? false : errorsFound;
						}
					}
				}
				if(errorsFound)
				{
					sendFailed = true;
					success = false;
					if(data!=null)
					{
						// Text after "<dialog>" (8 characters) is the server's own message and
						// replaces the generic one.
						if(data.toLowerCase().indexOf("<dialog>")>-1)
						{
							int n1 = data.toLowerCase().indexOf("<dialog>");
							keyword2 = data.substring(n1+8);
						}
					}
					if(keyword2!=null)
					{
						// errorText is appended to, never reset here, so messages from earlier
						// sends stay in front.
						errorText=errorText+keyword2;
					}
					else
					{
						Log.write(logName,"Annotation Save: Server response: "+data);
						errorText = errorText+localize(1197);
					}
					if(AppUtil.isDebug())
					{
						Log.write(logName,errorText);
						if(AppUtil.isEmpty(response))
						{
							Log.write(logName,"Reply received: <EMPTY>");
						}
						else
						{
							Log.write(logName,"Reply received ("+response.length()+" bytes): "+response);
						}
					}
					if(Environment.responseHandler!=null)
					{
						if(data!=null)
						{
							// An empty status reaches the response handler as "<EMPTY>". A null
							// status is not passed on.
							if(data.equals(""))
							{       
								Environment.handleResponse("<EMPTY>",doc,logName);
							}
							else
							{
								Environment.handleResponse(data,doc,logName);
							}
						}
					}
				}
				else if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						if(AppUtil.isEmpty(response))
						{
							Log.write(logName,"Reply received: <EMPTY>");
						}
						else
						{
							Log.write(logName,"Reply received ("+response.length()+" bytes): "+response);
						}
					}
				}
				socket.finish();
				if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						Log.write(logName,"Closing servlet stream...");
					}
					else
					{
						Log.write(logName,"Closing POST stream...");
					}
				}
				socket.close();
				if(AppUtil.isDebug())
				{
					if(sendMethod==true)
					{
						Log.write(logName,"Closed servlet stream.");
					}
					else
					{
						Log.write(logName,"Closed POST stream.");
					}
				}
				if(AppUtil.isDebug())
				{
					if(sendFailed)
					{
						Log.write(logName,"Send failed");
					}
					else
					{
						Log.write(logName,"Sent OK");
					}
				}
				postProgress(progress,0);
				DocumentCommand update2 = null;
				if(sendFailed)
				{
					postMessage(progress,localize(486)+".");
					Environment.setStatus(localize(486));
					update2 = new DocumentCommand(this,9,"");
					progress.handle(update2);
				}
				else
				{
					postMessage(progress,localize(480)+".");
					Environment.setStatus(localize(480));
					update2 = new DocumentCommand(this,9,"");
					progress.handle(update2);
				}
				// Only a clean send resets the document state and commits the sent pages in the
				// encoder. A failing reset is ignored.
				if(sendFailed==false)
				{
					try
					{
						doc.resetState();
					}
					catch(Exception e)
					{
					}
					if(encoder!=null)
					{
						encoder.commit(updatedForPages,editMode2);
					}
				}
			}
			else
			{
				// With annotations released, nothing is sent and only sendFailed is set.
				sendFailed = true;
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Send aborted");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errorText=errorText+e.toString();
			sendFailed = true;
			success = false;
			if(AppUtil.isDebug())
			{
				Log.write(logName,"Annotation send failed...");
			}
			if(progress!=null)
			{
				String error = AppUtil.getString("annotSaveFailed",logName);
				progress.handle(new DocumentCommand(this,1,error+"."));
			}
			try
			{
				Log.write(logName,url.toString());
			}
			catch(Exception ee)
			{
			}
			try
			{
				if(socket !=null)
				{
					String errorResp = ConnectionErrors.readError(socket.getConnection(),logName);
					Log.write(logName,errorResp);
					if(ConnectionErrors.isReportable())
					{
						AppUtil.setUiEnabled(false);
						AppUtil.showMessage(localize(479),localize(486)+"#1: "+errorResp,null,120,null,null,logName);
					}
				}
			}
			catch(Exception e1)
			{
			}
			finally
			{
				AppUtil.setUiEnabled(true);
			}
		}
		finally
		{
			// Runs on every path: the progress bar is cleared and the connection is dropped.
			postProgress(progress,0);
			try
			{
				if(socket!=null)
				{
					socket.disconnect();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if(success)
		{
			doc.notifyTask(this,24,"annotationsave: ok",1,1,0,0);
		}
		else
		{
			doc.notifyTask(this,25,"annotationsave: failed",1,1,0,0);
		}
		return success;
	}
	/**
	 * Gives the first annotation whose ID equals f the new ID and stops there. Returns false for
	 * an empty set or when no ID matches.
	 */
	private final boolean replaceId(String f,String replaceString,AnnotationSet pag)
	{
		Annotation aj = null;
		int n = pag.size();
		boolean replaced = false;
		if(AppUtil.isDebug())
		{
			Log.write(logName,"Replacing ID:"+f+" with:"+replaceString);
		}
		if(n>0)
		{
			AwtHelper en = pag.keys();
			String tok = null;
			while(en.hasMore() && replaced==false)
			{
				tok = en.next();
				aj = pag.get(tok);
				if(aj!=null)
				{
					tok = aj.getId();
					if(tok!=null)
					{
						if(tok.equals(f))
						{
							aj.setId(replaceString);
							replaced=true;
						}
					}
				}
			}
		}
		return replaced;
	}
	/**
	 * Writes the encoded data to a file and uploads it. Gzip here follows flag 12, not flag 17.
	 * The written file is removed from the store whether or not the upload worked.
	 */
	private final boolean saveAnnotations(AnnotationSet updatedForPages,URL url,String fileName,Component popup,DocumentPanel doc,ProgressListener progress,String encoding,boolean[] allowExt,boolean[] ageAllowed)
	{
		String m = null;
		boolean success = true;
		if(annotations!=null)
		{
			try
			{
				if(AppUtil.isDebug())
				{
					Log.write(logName,"Sending annotations");
				}
				postMessage(progress,localize(487)+"...");
				m = saveToFile(updatedForPages,doc,true,null,allowExt,encoding,doc.isStatsEnabled(),ageAllowed,doc.getFlag(12));
				if(doc.getFlag(17) && doc.getFlag(12) == false)
				{
					Log.warn(logName,"Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");
				}
				if(fileName!=null)
				{
				}
				else
				{
					fileName = "-";
				}
				success = HttpUpload.upload(url.toString(),m,logName,progress,this,doc);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				success = false;
			}
			try
			{
				if(store!=null)
				{
					if(m!=null)
					{
						store.remove(m);        
					}
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		else
		{
			sendFailed = true;
			errorText=errorText+"Send aborted";
			if(AppUtil.isDebug())
			{
				Log.write(logName,errorText);
			}
		}
		return success;
	}
	/**
	 * The encoding is kept in the static annotationId, which all instances share. When pages are
	 * selected, only those pages that changed are encoded, and the set is marked partial.
	 * Otherwise the whole updatedForPages set is encoded.
	 */
	public final byte[] encodeAnnotations(AnnotationSet updatedForPages,Component popup,DocumentPanel doc,boolean encodeMode,boolean[] allowExt,String encoding,boolean dostats,boolean originalEncoding,boolean[] ageAllowed) throws Exception
	{
		if(encoding==null)
		{
			encoding = AppUtil.getEncoding(logName); 
		}    
		annotationId = encoding;
		openPopup();
		encoder.reset(0,logName); 
		boolean usedPageChooser = false;
		byte[] bi = null;
		if(AppUtil.hasPageSelection(doc))
		{
			Vector choices = doc.getSelectedPages();
			if(choices!=null)
			{
				int op = choices.size();
				if(op>0)
				{
					usedPageChooser = true;
					Hashtable uniquePages = new Hashtable();
					for(int t=0;t<op;t++)
					{
						// Keying the Hashtable by the page value drops duplicate selections.
						uniquePages.put(choices.elementAt(t),choices.elementAt(t));
					}
					Enumeration e = uniquePages.keys();
					AnnotationSet fixedSet = new AnnotationSet(logName);
					String key = null;
					while(e.hasMoreElements())
					{
						key = (String) uniquePages.get(e.nextElement());
						// A page key that is not a number is treated as page 1.
						int page = AppUtil.toInt(key,1);
						if(AnnotationLoader.isPageChanged(page,logName,doc,false))
						{
							if(AppUtil.isDebug())
							{
								Log.write(logName,"Sending update for annotations on page: "+page);
							}
							// A changed page that loads with no annotations gets a type 18
							// "Remove" entry, so the send still carries that page.
							if(AnnotationLoader.loadPage(page,doc.getPageSource(),fixedSet,logName,popup,doc) && fixedSet.countOnPage(page)==0)
							{
								Annotation removal = new Annotation("Remove",logName,editMode2,doc.getOwner());
								removal.setDocument(doc);
								removal.setType(18);
								removal.setPage(page);
								removal.setFlags(1);
								fixedSet.add(removal);
							}
						}
					}
					fixedSet.setPartial(true);
					// The escaped form is used only when originalEncoding is set and the document
					// is escaped.
					bi = encoder.encode(logName,fixedSet,popup,doc,encodeMode,allowExt,encoding,dostats,originalEncoding && doc.isEscaped(),editMode2,editable,ageAllowed,false,false);
				}
			}
		}
		if(usedPageChooser==false)
		{
			bi = encoder.encode(logName,updatedForPages,popup,doc,encodeMode,allowExt,encoding,dostats,originalEncoding && doc.isEscaped(),editMode2,editable,ageAllowed,false,false);
		}
		if(AppUtil.isDebug())
		{
			String s = new String(bi,encoding);
			if(AppUtil.isEscaping() && doc.isEscaped())
			{
				String unescapedText = AppUtil.unescape(s);
				Log.write(logName,"Sending Unescape for Reference:\n"+unescapedText);
			}
			else
			{
				Log.write(logName,"Sending:\n"+s);
			}
		}
		return bi;
	}
	/**
	 * Writes the encoded, optionally gzipped, bytes and returns the file name. It returns null if
	 * encoding produced nothing. Despite its name, contentEncoding holds the target file name.
	 * When it is null, the store's file is used, and the store is created on first need.
	 */
	public final String saveToFile(AnnotationSet updatedForPages,DocumentPanel doc,boolean alwaysUseErrorStream,String contentEncoding,boolean[] allowExt,String encoding,boolean dostats,boolean[] ageAllowed,boolean zip) throws Exception
	{
		byte[] bi = null;
		bi = encodeAnnotations(updatedForPages,doc,doc,alwaysUseErrorStream,allowExt,encoding,dostats,false,ageAllowed);
		if(bi==null)
		{
			return null;
		}
		if(zip)
		{
			bi = Gzip.compress(bi);
			if(FeatureFlags.isSet(253))
			{
				Log.write(logName,"Annotation Data saved to file is being gzipped.");
				Log.write(logName,"GZipped Data: \n"+new String(bi) );
			}
		}
		if(contentEncoding==null)
		{
			if(store==null)
			{
				store = DocumentReader.create(doc,logName);
			}
			contentEncoding = store.getFileName();
		}
		// An existing file is deleted first, so no bytes from an earlier, longer save remain.
		if(ByteSink.exists(contentEncoding,logName))
		{
			ByteSink.delete(contentEncoding,logName);
		}
		ByteSink dmf = new ByteSink(contentEncoding,true,false,0,false,doc,logName);
		dmf.write(bi);
		dmf.close(doc);
		String saveFile = contentEncoding;
		return saveFile;
	}
	private final void release()
	{
		try
		{
			if(annotations!=null)
			{
				annotations.dispose();
				annotations=null;
			}
		}
		catch(Exception e)
		{
		}
		try
		{
			if(store!=null)
			{
				store=null;
			}
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * All four values are looked up from startAt+1. Each one goes through parseIntParam with the
	 * given errorMode.
	 */
	private final Rectangle readRectangle(String[] strings,int startAt,String xtoken,String ytoken,String widthToken,String heightToken,int errorMode,String id)
	{
		Rectangle invalidRect = new Rectangle(0,0,0,0);
		invalidRect.x = parseIntParam(findParamValue(xtoken,strings,startAt+1,true,errorMode,id),xtoken,errorMode);
		invalidRect.y = parseIntParam(findParamValue(ytoken,strings,startAt+1,true,errorMode,id),ytoken,errorMode);
		invalidRect.width = parseIntParam(findParamValue(widthToken,strings,startAt+1,true,errorMode,id),widthToken,errorMode);
		invalidRect.height = parseIntParam(findParamValue(heightToken,strings,startAt+1,true,errorMode,id),heightToken,errorMode);
		return invalidRect;
	}
	private final Dimension readDimension(String[] strings,int startAt,String wtoken,String hToken,int errorMode,String id)
	{
		Dimension invalid = new Dimension(0,0);
		invalid.width = parseIntParam(findParamValue(wtoken,strings,startAt+1,true,errorMode,id),wtoken,errorMode);
		invalid.height = parseIntParam(findParamValue(hToken,strings,startAt+1,true,errorMode,id),hToken,errorMode);
		return invalid;
	}
	/**
	 * Reads x1,y1,x2,y2,… in order. It stops at the first missing x or y, so a trailing x without
	 * its y is still counted.
	 */
	private final ItemMap readCoordinates(String[] strings,int startAt,int errorMode,String id)
	{
		String xtoken = null;
		String ytoken = null;
		String p1 = null;
		String p2 = null;
		ItemMap vp = new ItemMap("jiAnnotate7");
		int n=1;
		while(true)
		{
			xtoken="x"+n;
			ytoken="y"+n;
			p1 = findParamValue(xtoken,strings,startAt+1,false,errorMode,id);
			if(AppUtil.isEmpty(p1))
			{
				break;
			}
			vp.add(defaultValue);
			p2 = findParamValue(ytoken,strings,startAt+1,false,errorMode,id);
			if(AppUtil.isEmpty(p2))
			{
				break;
			}
			vp.add(defaultValue);
			n++;
		}
		return vp;
	}
	/**
	 * "10 20 30 40" gives "X1 = 10", "Y1 = 20", "X2 = 30", "Y2 = 40". An odd count leaves a final
	 * X with no Y. A tokenizer exception returns whatever was built so far.
	 */
	private final ItemMap parseCoordinateSpec(String coords)
	{
		ItemMap vp = new ItemMap("jiAnnotate7a");
		try
		{
			Tokenizer tokens = new Tokenizer(coords," ");
			if(tokens.countTokens()>0)
			{
				String m = null;
				int n = 1;
				boolean isXcoord = true;
				while(tokens.hasMoreTokens())
				{
					m = tokens.nextToken();
					if(isXcoord)
					{
						vp.add("X"+n+" = "+m);
					}
					else
					{
						vp.add("Y"+n+" = "+m);
						n++;
					}
					isXcoord = (isXcoord) ? false : true;
				}
			}
		}
		catch(Exception e)
		{
		}
		return vp;
	}
	private final String[] readCustomProperties(String[] strings,int startAt,int errorMode,String id)
	{
		String xtoken = null;
		ItemMap vp = new ItemMap("jiAnnotate7a");
		String p1 = null;
		String p2 = null;
		int n=startAt;
		while(true)
		{
			// This loop ends only when the search comes back empty, so customPropertyIndex must
			// move past each match. Otherwise the same property repeats forever.
			p1 = searchParamValue("customproperty",strings,n+1,false,true,errorMode,id);
			if(AppUtil.isEmpty(p1))
			{
				break;
			}
			vp.add(p1);
			n=customPropertyIndex;
		}
		String[] properties = new String[vp.size()];
		for(int op=0;op<vp.size();op++)
		{
			properties[op] = (String)vp.get(op);
		}
		return properties;
	}
	/**
	 * fnedit defaults to false when absent. fneditsecurity and fndelete fall back to
	 * SecurityDefaults. The result is built on sp.copy(), not on sp itself.
	 */
	private final AccessRights applyEditPermissions(String[] strings,int startAt,int errorMode,AccessRights sp,String id)
	{
		AccessRights rights = sp.copy();
		String key3 = "fnedit";
		String val3 = findParamValue(key3,strings,startAt+1,true,errorMode,id);
		boolean fnEdit = (val3==null) ? false : parseBoolParam(val3,key3,errorMode);
		if(AppUtil.isDebug())
		{
			Log.write(logName,key3+" = "+fnEdit);
		}
		key3 = "fneditsecurity";
		val3 = findParamValue(key3,strings,startAt+1,true,errorMode,id);
		boolean fnEditSecure = (val3==null) ? SecurityDefaults.editSecurity : parseBoolParam(val3,key3,errorMode);
		if(AppUtil.isDebug())
		{
			Log.write(logName,key3+" = "+fnEditSecure);
		}
		key3 = "fndelete";
		val3 = findParamValue(key3,strings,startAt+1,true,errorMode,id);
		boolean fnDelete = (val3==null) ? SecurityDefaults.canDelete : parseBoolParam(val3,key3,errorMode);
		if(AppUtil.isDebug())
		{
			Log.write(logName,key3+" = "+fnDelete);
		}
		rights.set(fnEdit,fnEditSecure,fnDelete);
		return rights;
	}
}
