package app.applet;

import java.awt.Window;
import java.util.StringTokenizer;
import ji.awt.ItemMap;
import ji.document.DocumentPanel;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ActionHandler;

/*
 This is the standard *Java* implementation of the 
 proper Javascript Applet Interface.
*/
public class jiApplet extends jiAppletContainer implements
	ji.v1event.ActionHandler
{
	private int state = 0;
	private Window hostWindow = null;
	DocumentPanel document = null;
	private String pendingValue = null;
	private String savedValue = null;
	private String optionValue = null;
	private boolean traceEnabled = false;
	String logTag = null;

	/**
	 * Every accessor pair below follows this shape. When flag 6 is on, each call is traced with
	 * traceEnabled as a prefix. The document is touched only after isReady5 passes, and the
	 * getters answer false until then.
	 */
	public void setTopButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setTopButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setMenuEnabled(enabled);
	}

	public boolean isTopButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isTopButtons()");
		}
		if (this.isReady5())
			return this.document.isMenuEnabled();

		return false;
	}


	public void setViewAndTopButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewAndTopButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setStatusEnabled(enabled);
	}

	public boolean isViewAndTopButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewAndTopButtons()");
		}
		if (this.isReady5())
			return this.document.isStatusEnabled();

		return false;
	}



	/**
	 * Unlike the view setters, this does not wait for the document; only the script-access check
	 * guards it.
	 */
	public void setEventHandler(String method)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setEventHandler("+method+")");
		}
		if (AppUtil.isScriptAccessAllowed())
			this.eventHandler = method;
		else
			reportJsPrivilegeError("setEventHandler");
	}

	private ji.awt.ItemMap eventInterests = null;

	/**
	 * Records interest in one event, keyed by its decimal string, so event 7 is stored under "7".
	 * The map is built on first use. Registering the same number again changes nothing and writes
	 * no trace line. Any exception is swallowed, so the caller never learns of a failure.
	 */
	public void registerEventInterest(int event)
	{
		// The map is null both before the first registration and after a clear.
		try {
			if (this.eventInterests == null)
				this.eventInterests = new ji.awt.ItemMap("jiApplet-jsEventList");
			if (this.eventInterests.get(""+event) == null)
			{
				this.eventInterests.put(""+event, ""+event);
				if (FeatureFlags.isEnabled(6)) {
					Log.debug(logTag, traceEnabled+">JS: registerEventInterest("+event+")");
				}
			}
		} catch (Exception ouch) { }
	}

	/**
	 * Takes a comma-separated list of event numbers and registers each in turn. StringTokenizer
	 * skips empty tokens, so "3,,5" registers 3 and 5. The catch sits outside the loop, so a null
	 * list or the first token that fails to parse silently ends the call; numbers registered
	 * before it stay registered.
	 */
	public void registerEventsInterest(String paramStr)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: registerEventsInterest("+paramStr+")");
		}
		try {
			java.util.StringTokenizer tokens = new java.util.StringTokenizer(paramStr, ",");
			while (tokens.hasMoreTokens())
				registerEventInterest(parseIntParam(tokens.nextToken()));
		} catch (Exception ouch) { }
	}

	/**
	 * Removing a number that was never registered, or removing after a clear, leaves everything as
	 * it was.
	 */
	public void unregisterEventInterest(int event)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: unregisterEventInterest("+event+")");
		}
		try {
			if (this.eventInterests != null)
			if (this.eventInterests.get(""+event) != null)
				this.eventInterests.remove(""+event);
		} catch (Exception ouch) { }
	}

	/**
	 * Drops every registered event and releases the map; the next registration builds a fresh one.
	 * The trace line appears only when something was registered, and with nothing registered the
	 * call does nothing.
	 */
	public void clearEventInterest()
	{
		try {
			if (this.eventInterests != null)
			{
				if (this.eventInterests.size() > 0 && FeatureFlags.isEnabled(6)) {
					Log.debug(logTag, traceEnabled+">JS: clearEventInterest()");
				}
				this.eventInterests.clear();
				this.eventInterests = null;
			}
		} catch (Exception ouch) { }
	}

	private String eventHandler = null;
	private String serverEventHandler = null;
	/**
	 * Stored at once, with neither the readiness check nor the script-access check.
	 */
	public void setServerEventHandler(String method)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setServerEventHandler("+method+")");
		}
		this.serverEventHandler = method;
	}


	public void setNewWindowVisible(boolean visible)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setNewWindowVisible("+visible+")");
		}
		if (this.isReady5())
			this.document.setNewWindowVisible(visible, -1);
	}

	public boolean isNewWindowVisible()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isNewWindowVisible()");
		}
		if (this.isReady5())
			return this.document.isNewWindowVisible();

		return false;
	}

	public void setNewWindowButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setNewWindowButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setNewWindowButtonsEnabled(enabled);
	}

	public boolean isNewWindowButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isNewWindowButtons()");
		}
		if (this.isReady5())
			return this.document.isNewWindowButtonsEnabled();

		return false;
	}







	public void setViewButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageLayoutEnabled(enabled);
	}

	public boolean isViewButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewButtons()");
		}
		if (this.isReady5())
			return this.document.isPageLayoutEnabled();
		
		return false;
	}

	/**
	 * This and the other bulk setters act only when script access is allowed, and otherwise report
	 * the refusal under their own name. The access check lies inside the readiness check, so
	 * before the document is ready nothing happens and no refusal is reported.
	 */
	public void setAllButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAllButtons("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setByEnabled(enabled);
			else
				reportJsPrivilegeError("setAllButtons");
		}
	}

	public boolean isAllButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAllButtons()");
		}
		if (this.isReady5())
			return this.document.areAllButtonsEnabled();
		
		return false;
	}

	public void setPageButtons(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPageButtons("+enabled+")");
		}
		if (this.isReady5())
			this.document.setThumbnailsEnabled(enabled);
	}

	public boolean isPageButtons()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPageButtons()");
		}
		if (this.isReady5())
			return this.document.isThumbnailsEnabled();
		
		return false;
	}

	public void setFileKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setFileKeys("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setFileKeysEnabled(enabled);
			else
				reportJsPrivilegeError("setFileKeys");
		}
	}

	public boolean isFileKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isFileKeys()");
		}
		if (this.isReady5())
			return this.document.isFileKeysEnabled();
		
		return false;
	}

	public void setPrintKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPrintKeys("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setPrintEnabled(enabled);
			else
				reportJsPrivilegeError("setPrintKeys");
		}
	}

	public boolean isPrintKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPrintKeys()");
		}
		if (this.isReady5())
			return this.document.isPrintPageEnabled();
		
		return false;
	}

	public void setImageKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setImageKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setImageKeysEnabled(enabled);
	}

	public boolean isImageKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isImageKeys()");
		}
		if (this.isReady5())
			return this.document.isImageKeysEnabled();
		
		return false;
	}

	public void setPageKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPageKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageNavEnabled(enabled);
	}

	public boolean isPageKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPageKeys()");
		}
		if (this.isReady5())
			return this.document.isPageNavEnabled();
		
		return false;
	}

	public void setSelectKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setSelectKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageSelectEnabled(enabled);
	}

	public boolean isSelectKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isSelectKeys()");
		}
		if (this.isReady5())
			return this.document.isPageSelectEnabled();
		
		return false;
	}

	public void setViewKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewKeys("+enabled+")");
		}
		if (this.isReady5())
			this.document.setViewEnabled(enabled);
	}

	public boolean isViewKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewKeys()");
		}
		if (this.isReady5())
			return this.document.isViewEnabled();
		
		return false;
	}

	public void setAllKeys(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAllKeys("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setAllPanelsEnabled(enabled);
			else
				reportJsPrivilegeError("setAllKeys");
		}
	}

	public boolean isAllKeys()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAllKeys()");
		}
		if (this.isReady5())
			return this.document.areAllPanelsEnabled();
		
		return false;
	}

	public void setFileMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setFileMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setMenuGroupsEnabled(enabled);
			else
				reportJsPrivilegeError("setFileMenus");
		}
	}

	public boolean isFileMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isFileMenus()");
		}
		if (this.isReady5())
			return this.document.areMenuGroupsEnabled();
		
		return false;
	}

	public void setPreferenceMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPreferenceMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPreferenceMenusEnabled(enabled);
	}

	public boolean isPreferenceMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPreferenceMenus()");
		}
		if (this.isReady5())
			return this.document.isPreferenceMenusEnabled();
		
		return false;
	}

	public void setPrintMonoAllowed(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPrintMonoAllowed("+enabled+")");
		}
		if (this.isReady5())
			this.document.setMonochrome(enabled);
	}

	public boolean isPrintMonoAllowed()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPrintMonoAllowed()");
		}
		if (this.isReady5())
			return this.document.isMonochrome();
		
		return false;
	}

	public void setPrintMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPrintMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setPrintMenusEnabled(enabled);
			else
				reportJsPrivilegeError("setPrintMenus");
		}
	}

	public boolean isPrintMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPrintMenus()");
		}
		if (this.isReady5())
			return this.document.isPrintMenusEnabled();
		
		return false;
	}

	public void setCacheMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setCacheMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setCacheMenusEnabled(enabled);
			else
				reportJsPrivilegeError("setCacheMenus");
		}
	}

	public boolean isCacheMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isCacheMenus()");
		}
		if (this.isReady5())
			return this.document.isCacheMenusEnabled();
		
		return false;
	}

	public void setImageMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setImageMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setImageMenuEnabled(enabled);
	}

	public boolean isImageMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isImageMenus()");
		}
		if (this.isReady5())
			return this.document.isEditable();
		
		return false;
	}

	public void setViewMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setViewMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setViewMenusEnabled(enabled);
	}

	public boolean isViewMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isViewMenus()");
		}
		if (this.isReady5())
			return this.document.isViewMenusEnabled();
		
		return false;
	}

	public void setPageMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setPageMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setPageMenusEnabled(enabled);
	}

	public boolean isPageMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isPageMenus()");
		}
		if (this.isReady5())
			return this.document.isPageMenusEnabled();
		
		return false;
	}

	public void setSelectMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setSelectMenus("+enabled+")");
		}
		if (this.isReady5())
			this.document.setSelectMenusEnabled(enabled);
	}

	public boolean isSelectMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isSelectMenus()");
		}
		if (this.isReady5())
			return this.document.isSelectMenusEnabled();
		
		return false;
	}

	public void setAllMenus(boolean enabled)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAllMenus("+enabled+")");
		}
		if (this.isReady5()) {
			if (AppUtil.isScriptAccessAllowed())
				this.document.setAllToolsEnabled(enabled);
			else
				reportJsPrivilegeError("setAllMenus");
		}
	}

	public boolean isAllMenus()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAllMenus()");
		}
		if (this.isReady5())
			return this.document.areAllToolsEnabled();
		
		return false;
	}





	/**
	 * Returns the document's title text. Like the three getters below, it gives an empty string
	 * until the document is ready, never null from this method.
	 */
	public final
	String getVersion()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getVersion()");
		}
		if (this.isReady5())
			return this.document.getTitle(true);
		else
			return "";
	}

	/**
	 * The value comes from the document's license key.
	 */
	public final
	String getCompany()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getCompany()");
		}
		if (this.isReady5())
			return this.document.getLicenseKey(true);
		else
			return "";
	}

	/**
	 * The value comes from the document's version text.
	 */
	public final
	String getCopyright()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getCopyright()");
		}
		if (this.isReady5())
			return this.document.getVersionText(true);
		else
			return "";
	}

	/**
	 * The value comes from the document's account name.
	 */
	public final
	String getCacheFile()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getCacheFile()");
		}
		if (this.isReady5())
			return this.document.getAccountName();
		else
			return "";
	}

	public void setAppletBorder(boolean border)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setAppletBorder("+border+")");
		}
		if (this.isReady5())
			this.document.setBorderVisible4(border);
	}

	public boolean isAppletBorder()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: isAppletBorder()");
		}
		if (this.isReady5())
			return this.document.isBorderVisible();
		
		return false;
	}

	/**
	 * There is no isReady5 guard here, so this must not be called before the document exists, or
	 * it fails on the null document. The same holds for getYScroll.
	 */
	public int getXScroll()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getXScroll()");
		}
		return this.document.getXScroll();
	}

	public
	int getYScroll()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getYScroll()");
		}
		return this.document.getYScroll();
	}

	private String allowHeaderTags = null;

	/**
	 * Keeps the current zoom and moves only the position. The second argument fills the same slot
	 * that setZoomAndXYScroll fills with its percent, whatever its name here suggests.
	 */
	public void setXYScroll(int pagenum, int zoomrate)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setXYScroll("+pagenum+", "+zoomrate+")");
		}
		if (this.isReady5())
		{
			// The field is null unless set, and then header tags are allowed. Otherwise its string
			// decides. This local shadows the field for the rest of the block.
			boolean allowHeaderTags = true;
			if (this.allowHeaderTags != null)
				allowHeaderTags = parseBoolean(this.allowHeaderTags);
			this.document.applyViewPosition(this.document.createViewPosition(
				this.document.getCurrentZoom(), pagenum, zoomrate, false), allowHeaderTags);
		}
	}

	/**
	 * Same as setXYScroll, but with an explicit zoom in place of the document's current one.
	 */
	public
	void setZoomAndXYScroll(double zoomrate, int pagenum, int percent)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setZoomAndXYScroll("+zoomrate+", "+pagenum+", "+percent+")");
		}
		if (this.isReady5())
		{
			boolean allowHeaderTags = true;
			if (this.allowHeaderTags != null)
				allowHeaderTags = parseBoolean(this.allowHeaderTags);
			this.document.applyViewPosition(this.document.createViewPosition(
				zoomrate, pagenum, percent, false), allowHeaderTags);
		}
	}

	public final
	void setZoomRate(double zoomFactor)
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: setZoomRate("+zoomFactor+")");
		}
		if (this.isReady5())
			this.document.setZoomRate(zoomFactor);
	}

	/**
	 * Before the document is ready this returns a fixed 25.0, not a value read from the document.
	 */
	public final
	double getZoomRate()
	{
		if (FeatureFlags.isEnabled(6)) {
			Log.debug(logTag, traceEnabled+">JS: getZoomRate()");
		}
		if (this.isReady5())
			return this.document.getZoomRate();
		else
			return 25.0;
	}

}
