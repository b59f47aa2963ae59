package app.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.StringTokenizer;
import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.ext.jiQuickStart;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.CacheBuffer;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.util.LocalInstaller;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;
import ji.v1event.PageEvent;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class jiApplet extends jiAppletContainer implements ActionHandler
{

   private                int        appState      = 0;
   private                int        annotationCount = 0;
   private                 Window    hostWindow    =                 null;
   DocumentPanel document        =                 null;

   private String appletName        =                 null;
   private String buttonResource3  =                 null;
   private String appletVersion     =                 null;
   private String archiveList2   =                 null;
   private String altDocumentPath   =                 null;
   private String acmRedirect       =                 null;
   private String acmReInstall      =                 null;
   private String acmUpdate         =                 null;
   private String clickFlag        =                 null;

   private String [] docNames                  =                 null;

   private String [] annotationSubstitutions =                 null;
   private String    annotationTemplateValuesFile =                 null;
   private String    backgroundImagePageNumber       =                 null;

   private String    appLabel               =                 null;
   private String [] docArrayCopy           =                 null;

   private String   colorSpec           =                 null;

   private String   errorText           =                 null;

   private String   eventHandler        =                 null;
   private String   eventInterest       =                 null;
   private String   serverEventHandler  =                 null;
   private String   imageHandlerUrl     =                 null;
   private String   imageKeyName        =                 null;

   private String   clickTarget         =                 null;

   private boolean  disposed            =                  false;
   private String   extraInfo           =                 null;
   private String   cacheDir2             =                 null;
   private String   cookieDomain        =                 null;
   private String   backgroundSpec      =                 null;
   private String   mayScript           =                 null;

   private String   widthExpr           =                 null;
   private String   heightExpr          =                 null;
   private String   eventHandlerError   =                 null;

   private String                       lastResult2            =                 null;
   private  int                          layoutPasses          =                    0;
   private  int                          heightPercent             =                    0;

   private  int                          widthMargin       =                    0;
   private  int                          heightMargin     =                    0;
   private  Rectangle                    clipBounds       =                 null;

   private  CacheBuffer                  commandLock     =                 null;
   private  static int                     instanceCount    =                    0;

   private boolean  traceEnabled        =                false;

   private  CacheBuffer                  commandQueue   =                 null;

   private  boolean                      boundsCaptured    =                false;
   private  boolean                      boundsChanged     =                false;
   private  boolean                      imageFailed      =                false;

   private  Dimension                    appletSize    =                 null;


   private  boolean                      mayScriptResult=                false;
   private  boolean                      mayScriptChecked=               false;

   private  boolean                      skipOpenAlt=                    false;
   private  boolean                      destroyRunning=                 false;

   private  String                       statusText                =                 null;

   private  String   doubleSpecC   = null;
   private  String   cachedValue=null;

   private  String   intSpecI       = null;
   private  String   intSpecJ       = null;

   private  String   tagValue5   = null;
   private  String   tagValue6  = null;

   private   boolean autoNext=false;

   private   ItemMap         eventInterests=null;

   private   String eventHandlerResponse=null;

   private   jiQuickStart quickStart=null;

    String logTag = null;


   // Inner class ******************************************************

   class LocalInstallRemover implements Runnable
   {

      Applet         applet = null;

      public LocalInstallRemover(Applet p_applet)
      {
         super();
         applet = p_applet;

      }

      public void run()
      {
         try
         {
            Log.debug(logTag, "Removing local installation...");
            LocalInstaller.removeLocalInstall(applet.getCodeBase(), applet, logTag);
            Log.debug(logTag, "Removed...");
         }
         catch (Exception exp)
         {
            // Failures are printed and never propagated to the thread that runs this.
            exp.printStackTrace();
         }
      }
   }

   // ****************************************************************************
   // private String processEvent(PageEvent p_event)
   //
   //  Purpose: Handles document navigation events and forwards events to the
   //           JavaScript, server and image click handlers.
   // ****************************************************************************
   private final String processEvent(PageEvent p_event)
   {
      String resultS = "";
      if (disposed)
      {
         return resultS;
      }
      try
      {
         // Events are handled only in these modes. Otherwise, and after dispose, the result is the
         // empty string.
         if (isReservedName(logTag) ||
             AppUtil.isHostMode(logTag) ||
             AppUtil.isEmbeddedMode(logTag) ||
             AppUtil.isStandalone() || AppUtil.isScriptMode(logTag)
            )
         {
            if(p_event.getType()==49)
            {
               dispatchLinkCommand(p_event);
            }
            else
            if(p_event.getType()==16)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoNextDoc();
               // The event is rewritten to type 20 with a "Doc i of n" description, such as "Doc 2
               // of 5". Because this is an else-if chain, the rewrite does not reach the type 20
               // branch and does not reopen the document.
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==17)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoPrevDoc();
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==18)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoFirstDoc();
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==19)
            {
               if(FeatureFlags.isEnabled(115) && document.getDoc() && docArrayCopy!=null)
               {
                  autoNext=true;
               }
               gotoLastDoc();
               p_event.setType(20);
               StringBuffer buf = new StringBuffer("Doc ");
               buf.append(getDocIndex());
               buf.append(" of ");
               buf.append(getNumDocs());

               p_event.setDescription(buf.toString());
            }
            else
            if(p_event.getType()==20)
            {
               try
               {
                  // autoNext is true only for the duration of openDoc. The finally block resets it
                  // even when openDoc throws.
                  autoNext=true;
                  openDoc(p_event.getDocNumber());
               }
               finally
               {
                  autoNext=false;
               }
            }

            if (p_event.getType() == 11)
            {
               // For type 11 the description itself is evaluated as the script command, and the
               // result becomes the return value.
               resultS = callEventHandler(p_event.getDescription(), p_event.getType());
            }
            else
            if ((eventHandler != null) ||
               (serverEventHandler != null) ||
               (eventInterest != null) ||
               (imageHandlerUrl != null))
            {
               // Interests alone, without any handler to deliver to, yield an explanatory message
               // instead of a call.
               if (eventHandler == null &&
                  serverEventHandler == null &&
                  eventInterest != null &&
                  imageHandlerUrl == null)
               {
                  resultS = "Javascript event handler has not been defined";
               }
               else
               if (eventHandler != null ||
                  serverEventHandler != null ||
                  imageHandlerUrl != null)
               {
                  if (mayScript == null)
                  {
                     // When only imageHandlerUrl is configured and MayScript is absent, events
                     // other than type 23 still go on to the server and image handlers.
                     if (imageHandlerUrl == null || p_event.getType() == 23)
                     {
                        return("The MayScript tag needs to be included in your HTML, and set to a value of 'TRUE' for " +
                           "your EventHandler to work (" + eventHandler + ").");
                     }
                  }
                  else
                  if (!isMayScript())
                  {
                     return("The MayScript tag needs to be set to a value of 'TRUE' for " +
                        "your EventHandler to work (" + eventHandler + ").");
                  }

                  if (eventHandler != null)
                  {
                     boolean propogate = false;
                     if (eventInterests != null)
                     {
                        // eventInterests is keyed by the event type as a decimal string, for
                        // example "16". Events not listed are not passed to the JavaScript
                        // handler.
                        if (eventInterests.get("" + p_event.getType()) != null)
                        {
                           propogate = true;
                        }
                     }
                     if(FeatureFlags.isEnabled(6))Log.debug(logTag,traceEnabled + ">JS: Event propogate = " +propogate+", event = " + p_event);

                     if (propogate)
                     {
                        // Flagged events get an (NW) suffix on their description
                        if(p_event.isNewWindow() && p_event.getType()!=23)
                        {
                           resultS = callEventHandler(eventHandler + "(" + p_event.getType() +
                              ", '" + escapeScriptString(p_event.getDescription()) + " (NW)')", p_event.getType());
                        }
                        else
                        {
                           resultS = callEventHandler(eventHandler + "(" + p_event.getType() +
                              ", '" + escapeScriptString(p_event.getDescription()) + "')", p_event.getType());
                        }
                     }
                  }
                  if (serverEventHandler != null &&
                     p_event.getType() != 34 &&
                     p_event.getType() != 44 &&
                     p_event.getType() != 45
                     )
                  {
                     String s = new String(serverEventHandler);
                     s = AppUtil.resolveUrl(getCodeBase(), s, logTag).toString();
                     // NOTE : description is url encoded ...
                     s += "id=" + p_event.getType() + "&description=" + AppUtil.urlEncode(p_event.getDescription());
                     if(AppUtil.isDebug())Log.debug(logTag, "Server object = " + s);
                     AppUtil.sendRequest(s, this, null, true, logTag);
                  }
                  if(imageHandlerUrl!=null && p_event.getType()!=23 && p_event.getType()!=44 && p_event.getType()!=45)
                  {
                     boolean doHandleEvent=false;
                     if(clickFlag!=null)
                     {
                        doHandleEvent = !parseBoolean(clickFlag) ? true : false;
                     }
                     else
                     {
                        doHandleEvent = true;
                     }
                     // When clickFlag is absent or not "true", image clicks are taken from event
                     // type 7. When clickFlag is "true", they are taken from type 8.
                     if(doHandleEvent?p_event.getType()==7:p_event.getType()==8)
                     {
                        String mediaType = p_event.getMediaType();
                        if(mediaType!=null && mediaType.toLowerCase().equals("image"))
                        {
                           boolean doMap=true;
                           if(imageKeyName!=null)
                           {
                              // Only the first character of imageKeyName is compared, in both
                              // lower and upper case. The key is consumed only when it matches.
                              int index = 0;
                              char [] chars = imageKeyName.toLowerCase().toCharArray();
                              doMap=false;
                              if(p_event.getKeyChar()==chars[index])
                              {
                                 doMap=true;
                              }
                              chars        = imageKeyName.toUpperCase().toCharArray();
                              if(p_event.getKeyChar()==chars[index])
                              {
                                 doMap=true;
                              }
                              if(doMap)AppUtil.consumeKey();
                           }
                           if(doMap)
                           {
                              String s = new String(imageHandlerUrl);
                              // Fill the <x>, <y>, <r>, <f>, <fo> and <z> placeholders of the handler URL
                              s = AppUtil.urlEncode
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.replaceToken
                                 (
                                 AppUtil.resolveUrl(getCodeBase(), s, logTag).toString(),
                                 "<x>",
                                 ""+p_event.getX()
                                 ),
                                 "<y>",
                                 ""+p_event.getY()
                                 ),
                                 "<r>",
                                 ""+p_event.getR()
                                 ),
                                 "<f>",
                                 ""+p_event.getFormId()
                                 ),
                                 "<fo>",
                                 "" + (AppUtil.mapFormId(p_event.getFormId().toString(), logTag))
                                 ),
                                 "<z>",
                                 ""+p_event.getZ()
                                 )
                                 );
                              if(AppUtil.isDebug())Log.debug(logTag, "Server object = " + s);
                              if(clickTarget!=null)
                              {
                                 Environment.openUrlInTarget(new URL(s),clickTarget,this,null,logTag,"AppletOpenOnClick1");
                              }
                              else
                              {
                                 Environment.openUrl(new URL(s),this,null,logTag,"AppletOpenOnClick2");
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         // Any failure is reported to the caller as the exception text instead of being thrown.
         resultS = e.toString();
         e.printStackTrace();
      }
      return resultS;
   }

   private static String escapeScriptString(String p_string)
   {
      String string = String.valueOf(p_string);
      StringBuffer buf = new StringBuffer(string.length() + 16);
      for (int i = 0; i < string.length(); i++)
      {
         char c = string.charAt(i);
         if (c == '\\' || c == '\'' || c == '"')
         {
            buf.append('\\').append(c);
         }
         else
         if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029' || c == '<' || c == '>')
         {
            String hex = Integer.toHexString(c);
            buf.append("\\u");
            for (int j = hex.length(); j < 4; j++)
            {
               buf.append('0');
            }
            buf.append(hex);
         }
         else
         {
            buf.append(c);
         }
      }
      return buf.toString();
   }

   private final boolean isMayScript()
   {
      try
      {
         // The MayScript value is parsed once and cached. Later changes to mayScript are not seen.
         if(!mayScriptChecked)
         {
            if(mayScript!=null)
            {
               mayScriptResult=parseBoolean(mayScript);
            }
            else
            {
               mayScriptResult=false;
            }
            mayScriptChecked=true;
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      return mayScriptResult;
   }

   private Object getWindowObject()
   {
      try
      {
        JSObject win      = null;
        try
        {
           // When this applet is nested in a different parent applet, the window comes from the
           // parent's getJSWindow. Any failure falls back to JSObject.getWindow on the parent if
           // it is an Applet, otherwise on this applet.
           Object parent           = getParentApplet(logTag);
           if (parent != null && parent!=this)
           {
              win = (JSObject)getParentAppletInvoke(logTag).invoke("getJSWindow");
           }
           else
           {
              win = JSObject.getWindow(this);
           }
        }
        catch(Throwable ex)
        {
           if(AppUtil.isDebug())ex.printStackTrace();
        }
        if(win==null)
        {
           try
           {
              Object parent           = getParentApplet(logTag);
              if (parent != null && parent instanceof Applet)
              {
                 return JSObject.getWindow((Applet)parent);
              }
              return JSObject.getWindow(this);
           }
           catch(Exception ex)
           {
              if(ex instanceof JSException)
              {
                 Log.debug(logTag,"Unable to retrieve JS parent window. Ensure that a mayscript=\"true\" element is listed in the <applet> tag");
              }
              return null;
           }
        }
        return win;
      }
      catch(NoClassDefFoundError ex)
      {
         Log.debug(logTag, "getJSWindow failed: " + ex.getMessage());
         if(AppUtil.isDebug())ex.printStackTrace();
      }
      return null;
   }

   private Object evalScript(String command)
   {
      try
      {
         Object parent           = getParentApplet(logTag);
         if(FeatureFlags.isEnabled(6))Log.debug(logTag,traceEnabled + ">JS: Parent = " + parent);

         // Commands go through the parent applet's evalJSCommand when nested. If that throws,
         // evaluation is retried directly in this applet's window, and null is returned when both
         // fail.
         if (parent != null && parent!=this)
         {
            return getParentAppletInvoke(logTag).invokeWithArg("evalJSCommand", command);
         }
         else
         {
            JSObject win              = JSObject.getWindow(this);
            if(win!=null)
               return win.eval(command);
         }
      }
      catch(Exception ex)
      {
         try
         {
            JSObject win              = JSObject.getWindow(this);
            if(win!=null)
               return win.eval(command);
         }
         catch(Exception ex2)
         {
         }

         return null;
      }
      catch(NoClassDefFoundError ex)
      {
         Log.debug(logTag, "evalJSCommand failed: " + ex.getMessage());
         if(AppUtil.isDebug())ex.printStackTrace();
         return null;
      }
      return null;
   }

   private final boolean isJSReady()
   {
      boolean result=true;
      try
      {
          // JavaScript is reported ready only when MayScript is true, a JSObject window is found,
          // and its string form does not contain "self".
          if(isMayScript())
          {
             Object winO = getWindowObject();
             JSObject win              = null;
             if(winO instanceof JSObject)win = (JSObject)getWindowObject();
             if(win==null)result=false;
             if(win.toString().toLowerCase().indexOf("self")>=0)result=false;
          }
          else
          {
             result=false;
          }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      catch(NoClassDefFoundError ex)
      {
         Log.debug(logTag, "initJS failed: " + ex.getMessage());
         if(AppUtil.isDebug())ex.printStackTrace();
         result=false;
      }
      return result;
   }

   public final void setEventHandlerResponse(String p_string)
   {
      eventHandlerResponse=p_string;
   }

   private final String callEventHandler(String command, int p_eventId)
   {
      try
      {
         Object result;
         if(isMayScript() && (!AppUtil.isScriptDisabled(logTag) || AppUtil.isScriptMode(logTag)))
         {
            result = null;

            if(FeatureFlags.isEnabled(6))Log.debug(logTag,"EventHandler: calling " + command);
            // The response is cleared before evaluating so that a setEventHandlerResponse call
            // made by the script during eval is the one picked up. It replaces a null result or a
            // result starting with "undefined".
            eventHandlerResponse=null;
            result = evalScript(command);
            if(FeatureFlags.isEnabled(6))
            {
               Log.debug(logTag, "EventHandler: " + eventHandler + " returned <" + result + ">");
               Log.debug(logTag, "EventHandler: " + eventHandler + " response <" + eventHandlerResponse + ">");
            }

            if(result==null)
            {
               result=eventHandlerResponse;
            }
            else
            if(result.toString().toLowerCase().startsWith("undefined"))
            {
               result=eventHandlerResponse;
            }
            if(FeatureFlags.isEnabled(6))Log.debug(logTag, "EventHandler: " + eventHandler + " final response <" + result + ">");
            try
            {
               if(result!=null)
               {
                  // Results for event type 23 are always swallowed as "", even when the script
                  // returned a value.
                  if(p_eventId==23)
                     return "";
                  else
                     return result.toString();
               }
            }
            catch(Exception ex)
            {
            }
         }
      }
      catch(Exception ex)
      {
         // skipOpenAlt is set by shutdownApplet, so script errors raised during shutdown are not
         // logged or recorded. They fall through to the final "".
         if(!skipOpenAlt)
         {
            Log.debug(logTag,"Error processing : " + command);
            eventHandlerError=ex.toString();
            ex.printStackTrace();
            return ex.toString();
         }
      }
      return "";
   }

   private final void updateBounds(boolean p_quiet)
   {
       if (!imageFailed && isReservedName(logTag))
       {
           try
           {
              Rectangle       r         = new Rectangle(0, 0, 0, 0);
              if(!isJSReady())
              {
                 return;
              }
              String previousWidth = callEventHandler(widthExpr, -1);
              String previousHeight = callEventHandler(heightExpr, -1);

              // Double.valueOf throws on the empty string that callEventHandler returns when
              // scripting is unavailable. The catch below then clears clipBounds unless the call
              // is quiet.
              double a = Double.valueOf(previousWidth);
              double b = Double.valueOf(previousHeight);

              int _newClient = (int)Math.round(a);
              int _newClient1 = (int)Math.round(b);

              boolean changed = false;
              // appletSize is set only on the first successful measurement and never updated, so
              // changed means "differs from the first size seen", not from the previous call.
              if(appletSize==null)
              {
                 appletSize = new Dimension(_newClient,_newClient1);
              }
              else
              if(appletSize.width!=_newClient || appletSize.height!=_newClient1)
              {
                 changed=true;
              }

              a *= ((double)layoutPasses) / 100.0;
              b *= ((double)heightPercent) / 100.0;
              r.width = _newClient- widthMargin;
              r.height = _newClient1- heightMargin;

              Rectangle fullBounds = getBounds();

              // Reload the page once the window size changed and the applet no longer fits
              if((r.x<fullBounds.x ||
                  r.y<fullBounds.y ||
                  r.width > fullBounds.width + 5 ||
                  r.height > fullBounds.height + 5) && changed && boundsCaptured)
              {
                 boundsChanged=true;
                 if(!p_quiet)
                 {
                    // imageFailed latches, so the page reloads at most once. Every later
                    // updateBounds call returns at the first test because the document panel has
                    // already been removed.
                    if(!imageFailed)
                    {
                       imageFailed=true;
                       remove(document);
                       callEventHandler("location.reload()", -1);
                    }
                 }
              }

              if(!imageFailed && !p_quiet)
              {
                 // clipBounds is the script-reported size minus the margins, clamped to
                 // getBounds(). A non-positive width or height discards it below.
                 if(clipBounds==null)
                 {
                    clipBounds= new Rectangle(0,0,0,0);
                 }
                 clipBounds.x = r.x;
                 clipBounds.y = r.y;
                 clipBounds.width = r.width;
                 clipBounds.height = r.height;
                 if(clipBounds.x<fullBounds.x)
                 {
                    clipBounds.x=fullBounds.x;
                 }
                 if(clipBounds.y<fullBounds.y)
                 {
                    clipBounds.y=fullBounds.y;
                 }
                 if(clipBounds.width>fullBounds.width)
                 {
                    clipBounds.width=fullBounds.width;
                 }
                 if(clipBounds.height>fullBounds.height)
                 {
                    clipBounds.height=fullBounds.height;
                 }

                 boundsCaptured=true;
              }
              if (!p_quiet && clipBounds!=null && (clipBounds.width<=0 || clipBounds.height<=0))
              {
                 clipBounds=null;
              }
           }
           catch (Exception e)
           {
              if (!p_quiet)
                   clipBounds=null;
           }
       }
   }

   public void setBackgound(Color p_color)
   {
      try
      {
         if(p_color!=null)
         {
           if(!disposed)
           {
              // The applet and default backgrounds come from backgroundSpec, while the document
              // panel receives p_color. Nothing changes when p_color is null or after dispose, and
              // errors are silently dropped.
              Environment.setDefaultBackground(AppUtil.parseColor(backgroundSpec));

              super.setBackground(AppUtil.parseColor(backgroundSpec));
              if(document!=null)
              {
                  document.setBackground(p_color);
              }
           }
         }
      }
      catch(Exception ex)
      {
         return;
      }
   }

   /**
    * Only "true" after trimming, in any case, counts as true. Null and every other value are
    * false.
    */
   private static boolean parseBoolean(String p_string)
   {
      String string =    AppUtil.trimValue(p_string);
      if(string!=null)
      {
         if(string.toLowerCase().equals("true"))
         {
            return true;
         }
      }
      return false;
   }
   /**
    * Blank, non-numeric and unparsable input all give 0. isNumeric accepts '-' at any position, so
    * "1-2" passes that check, but the catch turns its parse failure into 0.
    */
   private static int parseIntParam(String p_string)
   {
      int result=0;
      if(!AppUtil.isBlank(p_string))
      {
         String string =    AppUtil.trimValue(p_string);
         try
         {
            if(string!=null)
            {
               if(isNumeric(string))
               {
                  result=Integer.parseInt(string);
               }
            }
         }
         catch(Exception ex)
         {
         }
      }
      return result;
   }
   private static double parseDoubleParam(String p_string)
   {
      return AppUtil.parseDouble(AppUtil.trimValue(p_string), 0.0);
   }
   private boolean [] parseBooleanList(String p_string)
   {
      String string =   AppUtil.trimValue(p_string);
      if(string!=null)
      {
         // StringTokenizer skips empty fields, so "a,,b" yields two entries, not three.
         StringTokenizer st = new StringTokenizer(string,",");
         int nextPos = 0;
         boolean []      booleanArr = new boolean[st.countTokens()];
         while(st.hasMoreTokens())
         {
            String name = st.nextToken();
            if(name!=null)
            {
               // A token counts as true when it contains "true" anywhere, in any case. For
               // example, "true,no" gives {true, false}.
               if(name.toLowerCase().indexOf("true")>=0)booleanArr[nextPos]=true;
            }
            else
            {
               booleanArr[nextPos]=false;
            }
            nextPos++;
         }
         return booleanArr;
      }
      return null;
   }

   private String [] parseStringList(String p_string)
   {
      String string =    AppUtil.trimValue(p_string);
      if(string!=null)
      {
         StringTokenizer st = new StringTokenizer(string,",");
         int nextPos = 0;
         String []      arr = new String[st.countTokens()];
         while(st.hasMoreTokens())
         {
            String name=st.nextToken();
            if(name!=null)
            {
               arr[nextPos]=AppUtil.trimValue(name);
            }

            nextPos++;
         }
         return arr;
      }
      return null;

   }
   private  Rectangle parseRectangle(String p_string)
   {

      String 											string    =  AppUtil.trimValue(p_string);
      if(string!=null)
      {
         Rectangle 			rect =      null;
         StringTokenizer st = new StringTokenizer(string,",");

         // Exactly four comma-separated fields are required, otherwise null. The values 40, 40,
         // 200 and 220 are passed to AppUtil.parseInt for left, top, width and height
         // respectively.
         if(st.countTokens()!=4)return null;

         String left = st.nextToken();
         String top = st.nextToken();
         String width = st.nextToken();
         String height = st.nextToken();

         if(left!=null && top!=null && width!=null && height!=null)
         {
            rect = new Rectangle(AppUtil.parseInt(left, 40), AppUtil.parseInt(top, 40),
               AppUtil.parseInt(width, 200), AppUtil.parseInt(height, 220));
         }
         return rect;
      }
      return null;
   }
   private static boolean isNumeric(String p_string)
   {
    String string =    AppUtil.trimValue(p_string);
      if(string==null)return false;
      if(string.equals(""))return false;
      char[] digits = string.toCharArray();
      boolean retval = true;
    for (int i = 0; i < string.length(); i++)
    {
       if(!Character.isDigit(digits[i]) && digits[i] != '-' )
       {
            retval = false;
            break;
       }
    }
    return retval;
   }
   public final void print(Graphics p_graphics)
   {
    try
      {
         // Nothing is printed while no document panel exists.
         if(document!=null)
         {
            document.print(p_graphics);
         }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
   }

   private void shutdownApplet()
   {
    AppUtil.prepareStop();

    if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
    {
       Log.debug(logTag,"jiStop1 ");
    }
    int threadCount=0;
    try
    {
       // Shutdown order: the quick start is stopped, destroyRunning is set, both buffers are
       // stopped, and skipOpenAlt silences script errors. Only then is the document locked and
       // deactivated.
       shutdownQuickstart();
       destroyRunning=true;
       if(commandLock!=null)
       {
          commandLock.setRunning(false);
       }
       if(commandQueue!=null)
       {
          commandQueue.setRunning(false);
       }
       // instanceCount is static and shared by all applets. It is raised here and lowered in the
       // finally block, so it counts shutdowns currently in progress.
       instanceCount++;
       skipOpenAlt=true;
       if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
       {
          Log.debug(logTag,"jiStop1a ");
       }
       if(quickStart!=null)
       {
          quickStart.setStopped(true);
       }
       if(document!=null)
       {
          document.setLocked(true);
          document.setActive(false);

          document.setFitMode(false,-1);
          // For a reserved name the document gets onAppletStart instead of being reset to view
          // mode 0 and reported as stopped.
          if(!isReservedName(logTag))
          {
             if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
             {
                Log.debug(logTag,"jiStop1b1 ");
             }
             document.setViewMode(0);
             if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
             {
                Log.debug(logTag,"jiStop1b2 ");
             }
             doAppletStopped();
          }
          else
          {
             if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
             {
                Log.debug(logTag,"jiStop1c ");
             }
             document.onAppletStart();
          }

          if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
          {
             Log.debug(logTag,"jiStop1d ");
          }
       }
    }
    catch(Exception ex)
    {
       // On failure destroyRunning is cleared again. The finally block still runs, unlocking the
       // document and lowering instanceCount.
       destroyRunning=false;
       return;
    }
    finally
    {
       // Unlocked on every path, including failures, so the document is never left locked after
       // shutdown.
       if(document!=null)
       {
          document.setLocked(false);
       }
       if(AppUtil.isDebug() || AppUtil.debugStop || AppUtil.debugLifecycle || AppUtil.isTracing())
       {
          Log.debug(logTag,"jiStop2 ");
       }
       instanceCount--;
    }
   }
}
